/*
 * Starts StorageApplication through ScanReceiver and checks the first scan it receives. The scan
 * should hold a JDBC storage for H2, a cache storage and an annotated file-system storage. The
 * tables come from storage/schema.sql, the cache names from properties, and the annotated name
 * from the app.store placeholder. The final count of three shows the annotated class with an empty
 * name adds no storage.
 */
package io.contextmap.spring.runtime.storage;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JDBC, cache and annotated storages, scanned from a started application.
 */
class StorageScanTest {

	@Test
	void storagesOfTheApplicationAreSent() throws Exception {
		// Try-with-resources closes the context first and then the receiver, the reverse of the
		// order they were opened.
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(StorageApplication.class,
					 "--spring.datasource.url=jdbc:h2:mem:shop", "--spring.datasource.username=sa",
					 "--spring.sql.init.schema-locations=classpath:storage/schema.sql",
					 "--spring.cache.cache-names=customers,purchases", "--app.store=invoice-files")) {
			JsonNode storages = receiver.next().scan().at("/storages");

			// The JDBC storage is named by catalog and schema, both upper-cased by H2.
			assertThat(storages.findValuesAsText("name")).contains("SHOP/PUBLIC", "Cache", "invoice-files");
			JsonNode jdbc = byName(storages, "SHOP/PUBLIC");
			assertThat(jdbc.at("/type").asText()).isEqualTo("JDBC");
			assertThat(jdbc.at("/properties/Name").asText()).isEqualTo("H2");
			assertThat(jdbc.at("/properties/Username").asText()).isEqualTo("SA");
			assertThat(jdbc.at("/properties/URL").asText()).isEqualTo("jdbc:h2:mem:shop");
			assertThat(jdbc.at("/properties/Version").asText()).isNotEmpty();

			JsonNode entities = jdbc.at("/entities");
			// Tables come before the view here, and the indexes below depend on this order.
			assertThat(names(entities)).containsExactly("CUSTOMER", "PURCHASE", "CUSTOMER_PURCHASES");
			JsonNode customer = entities.get(0);
			assertThat(customer.at("/type").asText()).isEqualTo("TABLE");
			// Columns keep their declared order, and the data type carries its length.
			assertThat(customer.at("/columns/1").toString())
					.isEqualTo("{\"name\":\"NAME\",\"dataType\":\"varchar(80)\",\"nullable\":false}");
			assertThat(customer.at("/columns/0/dataType").asText()).isEqualTo("bigint");
			assertThat(customer.at("/columns/2/nullable").asBoolean()).isTrue();
			assertThat(customer.at("/primaryKey/columnNames").toString()).isEqualTo("[\"ID\"]");
			assertThat(customer.at("/primaryKey/name").asText()).isNotEmpty();
			assertThat(entities.get(1).at("/foreignKeys/0").toString()).isEqualTo("{\"name\":\"FK_PURCHASE_CUSTOMER\","
					+ "\"columnNames\":[\"CUSTOMER_ID\"],\"targetStorageEntityName\":\"CUSTOMER\",\"targetStorageEntityColumnNames\":[\"ID\"]}");
			assertThat(entities.get(2).at("/type").asText()).isEqualTo("VIEW");
			assertThat(names(entities.get(2).at("/columns"))).containsExactly("NAME", "ID");

			JsonNode cache = byName(storages, "Cache");
			assertThat(cache.at("/cache").asBoolean()).isTrue();
			// Cache names arrive as one comma-separated text, so order is not checked.
			assertThat(cache.at("/properties/Cache-names").asText().split(", ")).containsExactlyInAnyOrder("customers", "purchases");

			assertThat(byName(storages, "invoice-files").at("/type").asText()).isEqualTo("FILE_SYSTEM");
			assertThat(storages).hasSize(3);
		}
	}
}
