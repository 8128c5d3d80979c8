/*
 * Scans MongoDB storages through Spring's blocking and reactive templates against an in-memory
 * mongo-java-server. Two customer documents of different shapes are inserted once before all
 * tests, so the collection schema must show the union of their fields. Both tests give their
 * templates to the scanner through ScanReceiver.scan and check the same JSON with
 * assertMergedCustomers.
 */
package io.contextmap.spring.runtime.mongodb;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.scan;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.netty.NettyStreamFactoryFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.scanner.storage.mongodb.MongoStorageScanner;

import java.time.Duration;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;

/**
 * MongoDB storages, scanned from templates on the in-process server of mongo-java-server.
 */
class MongoStorageScanTest {

	private static MongoServer server;
	private static String uri;

	@BeforeAll
	static void startServerWithDocumentsOfTwoShapes() {
		server = new MongoServer(new MemoryBackend());
		// bind() picks a free port, so the URI is only known after binding. Every template in the
		// tests connects through it.
		uri = "mongodb://127.0.0.1:" + server.bind().getPort();
		// The two documents share only name. They differ in address fields, and each has one field
		// the other lacks.
		new MongoTemplate(MongoClients.create(uri), "shop").getCollection("customers").insertMany(List.of(
				Document.parse("{name: 'Ann', address: {city: 'Ghent'}, tags: ['a']}"),
				Document.parse("{name: 'Bob', address: {street: 'Main'}, age: 42}")));
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	private void assertMergedCustomers(JsonNode storages) {
		JsonNode storage = byName(storages, "shop");
		assertThat(storage.at("/type").asText()).isEqualTo("MONGODB");
		assertThat(storage.at("/properties/Version").asText()).isNotEmpty();
		JsonNode customers = byName(storage.at("/entities"), "customers");
		assertThat(customers.at("/type").asText()).isEqualTo("COLLECTION");
		JsonNode schema = customers.at("/schemaAnalysis/properties");
		// Fields appear in first-seen order across both documents, with the _id the driver adds on
		// insert coming first.
		assertThat(schema.fieldNames()).toIterable().containsExactly("_id", "name", "address", "tags", "age");
		// Nested objects are merged the same way, giving city from one document and street from
		// the other.
		assertThat(schema.at("/address/properties").fieldNames()).toIterable().containsExactly("city", "street");
		assertThat(schema.at("/tags/element/dataType").asText()).isEqualTo("String");
		// age is present in only one document yet still appears; its kind is checked, not its data
		// type.
		assertThat(schema.at("/age/kind").asText()).isEqualTo("ScannedNumberNode");
	}

	@Test
	void mongoTemplateGivesCollectionsWithMergedSchemas() throws Exception {
		// The 500 ms server selection timeout in the first URI bounds how long the scan waits on
		// port 1 before it drops that template.
		assertMergedCustomers(scan(new Parameters(), MongoStorageScanner::new,
				// a server that can't be reached gives no storage, and the other templates are still read
				new MongoTemplate(MongoClients.create("mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=500"), "lost"),
				new MongoTemplate(MongoClients.create(uri), "shop")).at("/storages"));
	}

	@Test
	void reactiveMongoTemplateGivesCollectionsWithMergedSchemas() throws Exception {
		// A preemptive one-minute timeout turns a reactive scan that never completes into a
		// failure instead of a hang.
		assertMergedCustomers(assertTimeoutPreemptively(Duration.ofMinutes(1), () -> scan(new Parameters(), MongoStorageScanner::new,
				new ReactiveMongoTemplate(com.mongodb.reactivestreams.client.MongoClients.create(MongoClientSettings.builder()
						// Netty, as Spring Boot configures it when Netty is on the classpath
						.applyConnectionString(new ConnectionString(uri)).streamFactoryFactory(NettyStreamFactoryFactory.builder().build())
						.build()), "shop")).at("/storages")));
	}
}
