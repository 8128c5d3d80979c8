package io.contextmap.spring.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.ScanExecution;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;

/**
 * Takes the scans posted on a loopback port, and starts applications that send them there.
 */
public class ScanReceiver implements AutoCloseable {

	/**
	 * Must decode to a user and a secret joined by a colon; otherwise the start fails.
	 */
	public static final String KEY = "c2Nhbi11c2VyOnMzY3JldA=="; // scan-user:s3cret

	public record Request(String authorization, JsonNode scan) {
	}

	/**
	 * Unbounded, so the server thread never blocks on add; scans wait here in arrival order until
	 * next() takes them.
	 */
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
	private final HttpServer server;

	public ScanReceiver() throws IOException {
		// Port 0 takes any free port, so several receivers can run side by side; bound to loopback
		// only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(new Request(exchange.getRequestHeaders().getFirst("Authorization"),
					new ObjectMapper().readTree(exchange.getRequestBody())));
			// -1 means no response body; close then ends the exchange.
			exchange.sendResponseHeaders(201, -1);
			exchange.close();
		});
		server.start();
	}

	public String host() {
		// Reads the port actually bound, so the server must be created first.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Starts the application enabled, with a key, a name and this receiver as host; the arguments
	 * given override these.
	 */
	public ConfigurableApplicationContext start(Class<?> application, String... arguments) {
		// Without a web server, only the scan traffic uses the network. These are default
		// properties, the lowest rank, so a command-line argument such as --contextmap.key=
		// overrides them.
		return new SpringApplicationBuilder(application).web(WebApplicationType.NONE)
				.properties("contextmap.enabled=true", "contextmap.key=" + KEY,
						"spring.application.name=orders-service", "contextmap.host=" + host())
				.run(arguments);
	}

	/**
	 * @return the next scan, waiting for it at most a minute
	 */
	public Request next() throws InterruptedException {
		// null means a minute passed with nothing posted.
		Request request = requests.poll(60, TimeUnit.SECONDS);
		if (request == null) {
			throw new AssertionError("No scan received");
		}
		return request;
	}

	/**
	 * Waits for the scan thread, if one was started, and tells whether anything was received.
	 */
	public boolean receivedAnything() throws InterruptedException {
		// Only threads alive now are seen; a scan thread that has already ended needs no wait.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("contextmap-scan")) {
				thread.join(60_000);
			}
		}
		// Checked after the join, so a send made at the very end of the scan is counted.
		return !requests.isEmpty();
	}

	/**
	 * Runs one scanner over an application context that holds the given beans, each named after
	 * its class as Spring names a component (the first of its class), and gives the scan as it
	 * would be sent.
	 */
	public static JsonNode scan(Parameters parameters, Function<ScanApplicationContext, AbstractRuntimeScanner> scanner,
			Object... beans) throws Exception {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			for (Object bean : beans) {
				String name = StringUtils.uncapitalize(bean.getClass().getSimpleName());
				// A second bean of the same class gets its identity hash appended, e.g.
				// cachingConnectionFactory#1234, so both can register.
				context.registerBean(context.containsBean(name) ? name + "#" + System.identityHashCode(bean) : name, Object.class, () -> bean);
			}
			// Refresh creates the beans before the scanner reads the context.
			context.refresh();
			Scan scan = new Scan();
			scan.setExecution(new ScanExecution());
			scanner.apply(new ScanApplicationContext(context, context.getBeanFactory(), parameters, "orders-service")).scan(scan);
			// Goes through SendClient.toJson, so assertions see the JSON that would be sent.
			return new ObjectMapper().readTree(SendClient.toJson(scan));
		}
	}

	/**
	 * Returns the first node with that name; fails the test when none matches and lists all the
	 * nodes.
	 */
	public static JsonNode byName(JsonNode nodes, String name) {
		for (JsonNode node : nodes) {
			if (name.equals(node.at("/name").asText())) {
				return node;
			}
		}
		throw new AssertionError("No " + name + " in " + nodes);
	}

	/**
	 * Names in node order, duplicates kept, so containsExactly checks both.
	 */
	public static List<String> names(JsonNode nodes) {
		List<String> names = new ArrayList<>();
		nodes.forEach(node -> names.add(node.at("/name").asText()));
		return names;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
