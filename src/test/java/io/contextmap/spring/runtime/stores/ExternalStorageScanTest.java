/*
 * Starts ExternalStorageApplication once, before all tests, and keeps the storages of its first
 * scan for the tests to read. The Cosmos DB client reads its database account over HTTPS while it
 * is built. So a local HTTPS server runs first, as a separate Java process from
 * stubs/CosmosServerStub.java. The last test instead runs the Elasticsearch scanner directly on
 * clients it builds itself.
 */
package io.contextmap.spring.runtime.stores;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static io.contextmap.spring.runtime.ScanReceiver.scan;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;
import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.scanner.storage.elastic.ElasticStorageScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Cosmos DB (against the stand-in of stubs/, started as a user starts it), Elasticsearch and Solr
 * storages, scanned from one started application.
 */
class ExternalStorageScanTest {

	private static Process cosmos;
	private static String cosmosEndpoint;
	private static JsonNode storages;

	@BeforeAll
	static void startApplication() throws Exception {
		int port;
		// Binding port 0 yields a free port, which is then handed to the child process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A new temporary directory holds no keystore, so the child process creates one before it
		// listens.
		Path keystore = Files.createTempDirectory("cosmos").resolve("cosmos.p12");
		cosmos = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/CosmosServerStub.java", String.valueOf(port), keystore.toString()).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(cosmos.getInputStream()));
		// The child's output is echoed until the line reporting that it listens, which it prints
		// only after its server has started.
		for (String line = output.readLine(); !line.contains("listening"); line = output.readLine()) {
			System.out.println(line);
		}
		// The JVM-wide trust store points at the child's keystore so the Cosmos client accepts its
		// certificate. This must be set before the application starts.
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// the Cosmos client would otherwise ask the Azure VM metadata service, off this machine
		System.setProperty("COSMOS.DISABLE_IMDS_ACCESS", "true");
		cosmosEndpoint = "https://127.0.0.1:" + port + "/";

		// Mongo auto-configuration is excluded, so the scan holds no MongoDB storages.
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(ExternalStorageApplication.class,
					 "--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration,"
							 + "org.springframework.boot.autoconfigure.mongo.MongoReactiveAutoConfiguration",
					 "--spring.cloud.azure.cosmos.endpoint=" + cosmosEndpoint, "--spring.cloud.azure.cosmos.key=c2VjcmV0",
					 "--spring.cloud.azure.cosmos.database=shop", "--spring.elasticsearch.uris=http://127.0.0.1:9200")) {
			// Only this first scan is kept. The receiver and context close before any test reads
			// it.
			storages = receiver.next().scan().at("/storages");
		}
	}

	@AfterAll
	static void stopCosmos() {
		cosmos.destroy();
	}

	@Test
	void cosmosTemplatesGiveTheirDatabase() {
		// Two COSMOSDB storages are expected for the one configured database.
		assertThat(storages.findValuesAsText("type").stream().filter("COSMOSDB"::equals)).hasSize(2);
		JsonNode shop = byName(storages, "shop");
		assertThat(shop.at("/properties/Name").asText()).isEqualTo("CosmosDB");
		assertThat(shop.at("/properties/Service Endpoint").asText()).isEqualTo(cosmosEndpoint);
	}

	@Test
	void elasticsearchClientGivesItsNode() {
		assertThat(byName(storages, "http://127.0.0.1:9200").at("/type").asText()).isEqualTo("ELASTIC");
	}

	@Test
	void solrTemplateGivesItsBaseUrl() {
		assertThat(byName(storages, "http://127.0.0.1:8983/solr").at("/type").asText()).isEqualTo("SOLR");
	}

	@Test
	void highLevelElasticsearchClientsWinOverPlainOnes() throws Exception {
		RestClient plain = RestClient.builder(new HttpHost("127.0.0.1", 9201)).build();
		RestHighLevelClient highLevel = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", 9200)));

		// With both clients present only the high-level client's node is reported; alone, the
		// plain client's node is.
		assertThat(names(scan(new Parameters(), ElasticStorageScanner::new, plain, highLevel).at("/storages")))
				.containsExactly("http://127.0.0.1:9200");
		assertThat(names(scan(new Parameters(), ElasticStorageScanner::new, plain).at("/storages")))
				.containsExactly("http://127.0.0.1:9201");
	}
}
