/*
 * Checks which tables the JDBC scanner reads from an in-memory H2 database, as set by the default
 * storage schema parameter. Each test uses its own named database. DB_CLOSE_DELAY=-1 keeps it
 * open, so tables created over one DriverManager connection are still there when the scanner
 * connects through a new DataSource.
 */
package io.contextmap.spring.runtime.storage;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static io.contextmap.spring.runtime.ScanReceiver.scan;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.scanner.storage.jdbc.JdbcStorageScanner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class JdbcStorageRulesTest {

	private JsonNode scanEntities(String url, String defaultSchema) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setDefaultStorageSchema(defaultSchema);
		// Only the entities of the first storage are checked.
		return scan(parameters, JdbcStorageScanner::new, new DriverManagerDataSource(url)).at("/storages/0/entities");
	}

	private void execute(String url, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	@Test
	void defaultSchemaPicksTheSchemaThatIsRead() throws Exception {
		String url = "jdbc:h2:mem:schemas;DB_CLOSE_DELAY=-1";
		execute(url, "CREATE SCHEMA SALES", "CREATE TABLE SALES.INVOICE (ID INT PRIMARY KEY, TOTAL INT)",
				"CREATE TABLE INVOICE (NR INT PRIMARY KEY)");

		// Lowercase sales and the bracketed [sales] both select SALES, which H2 stores in upper
		// case. An empty name falls back to the current schema, where the other INVOICE table
		// lives.
		JsonNode sales = scanEntities(url, "sales");
		assertThat(names(sales)).containsExactly("INVOICE");
		assertThat(names(sales.at("/0/columns"))).containsExactly("ID", "TOTAL");
		assertThat(sales.at("/0/primaryKey/columnNames").toString()).isEqualTo("[\"ID\"]");
		assertThat(names(scanEntities(url, "[sales]").at("/0/columns"))).containsExactly("ID", "TOTAL");
		JsonNode current = scanEntities(url, "");
		assertThat(names(current.at("/0/columns"))).containsExactly("NR");
		assertThat(current.at("/0/primaryKey/columnNames").toString()).isEqualTo("[\"NR\"]");
	}

	@Test
	void underscoresInNamesMatchOnlyThemselves() throws Exception {
		String url = "jdbc:h2:mem:patterns;DB_CLOSE_DELAY=-1";
		// As LIKE patterns, ORDER_DB would also match ORDERXDB and ORDER_LINE would also match
		// ORDERXLINE, since _ stands for any one character. The assertions show no such extra
		// matches: ARCHIVE is absent and ORDER_LINE has no CODE column.
		execute(url, "CREATE SCHEMA ORDER_DB", "CREATE SCHEMA ORDERXDB", "CREATE TABLE ORDERXDB.ARCHIVE (ID INT)",
				"CREATE TABLE ORDER_DB.ORDER_LINE (ID INT)", "CREATE TABLE ORDER_DB.ORDERXLINE (CODE INT)");

		JsonNode entities = scanEntities(url, "order_db");

		assertThat(names(entities)).containsExactlyInAnyOrder("ORDER_LINE", "ORDERXLINE");
		assertThat(names(byName(entities, "ORDER_LINE").at("/columns"))).containsExactly("ID");
	}

	@Test
	void atMostOneHundredEntitiesAreRead() throws Exception {
		String url = "jdbc:h2:mem:many;DB_CLOSE_DELAY=-1";
		// With 101 tables plus one view the cap of 100 is passed. Since all 100 returned entities
		// are tables, the view is not among them.
		for (int i = 0; i < 101; i++) {
			execute(url, "CREATE TABLE T" + i + " (ID INT)");
		}
		execute(url, "CREATE VIEW V AS SELECT * FROM T0");

		JsonNode entities = scanEntities(url, null);

		assertThat(entities).hasSize(100);
		assertThat(entities.findValuesAsText("type")).containsOnly("TABLE");
	}
}
