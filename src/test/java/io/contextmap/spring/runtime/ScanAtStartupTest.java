/*
 * Starts a Spring Boot application with caching and one named cache, then takes the first scan
 * posted to the loopback receiver. It checks the Basic credentials, the component name, the plugin
 * name and version, and the cache storage built from the cache names.
 */
package io.contextmap.spring.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ConfigurableApplicationContext;

class ScanAtStartupTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@EnableCaching
	static class Application {
	}

	@Test
	void applicationStartSendsItsScan() throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(Application.class, "--spring.cache.cache-names=orders")) {
			ScanReceiver.Request request = receiver.next();
			JsonNode scan = request.scan();

			// The receiver's key is sent unchanged after the Basic scheme word.
			assertEquals("Basic " + ScanReceiver.KEY, request.authorization());
			assertEquals("orders-service", scan.at("/scannedComponent/name").asText());
			assertEquals("io.contextmap.spring-runtime", scan.at("/pluginName").asText());
			// Needs the build to pass a project.version system property; without it getProperty
			// gives null, which cannot equal the text read.
			assertEquals(System.getProperty("project.version"), scan.at("/pluginVersion").asText());
			JsonNode cache = ScanReceiver.byName(scan.at("/storages"), "Cache");
			assertEquals("CACHE", cache.at("/type").asText());
			// The property key is spelled Cache-names as the scan writes it, and its value is the
			// cache name given on the command line.
			assertEquals("orders", cache.at("/properties/Cache-names").asText());
		}
	}
}
