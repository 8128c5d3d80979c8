package io.contextmap.spring.runtime.scanner;

import io.contextmap.spring.runtime.model.Scan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to serve as the basis for scanners.
 * <p>
 * Provides functionality that should be reused across multiple scanners. 
 */
public abstract class AbstractRuntimeScanner {
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractRuntimeScanner.class);
	
	/**
	 * Run the scan and add its results to the given Scan object.
	 * 
	 * @param data The object into which the scan results are to be added.
	 */
	public abstract void scan(Scan data);
	
	/**
	 * Runs the task on its own thread and waits at most maxDurationSeconds; zero or negative means
	 * 30 seconds. Failures and timeouts are logged, never rethrown.
	 */
	protected void runWithMaxDurationBeforeTimeout(int maxDurationSeconds, Runnable runnable, String errorMessage) {
		if (maxDurationSeconds <= 0) {
			// fall back to a default of 30 seconds
			maxDurationSeconds = 30;
		}
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(runnable);
		try {
			// wait at most the given duration; on timeout or failure the task is cancelled
			future.get(maxDurationSeconds, TimeUnit.SECONDS);
		} catch (Throwable e) {
			logger.warn("*** Failed to " + errorMessage + ", due to " + e.getMessage());
			logger.warn("*** If this would cause unwanted side-effects, then you may want to opt to disable this scan.");
			logger.debug("Caught exception", e);
			future.cancel(true);
		}
		// Always stops the executor so its thread does not outlive the call; errors while shutting
		// down are ignored.
		try { executor.shutdownNow(); } catch (Throwable e) { }
	}

}
