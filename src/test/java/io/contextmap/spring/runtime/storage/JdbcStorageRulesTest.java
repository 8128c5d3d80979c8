package io.contextmap.spring.runtime.storage;

import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.ScanExecution;
import io.contextmap.spring.runtime.scanner.storage.jdbc.JdbcStorageScanner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class JdbcStorageRulesTest {

	private JsonNode scanEntities(String url, String defaultSchema) throws Exception {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBean(DataSource.class, () -> new DriverManagerDataSource(url));
			context.refresh();
			Parameters parameters = new Parameters();
			parameters.setDefaultStorageSchema(defaultSchema);
			Scan scan = new Scan();
			scan.setExecution(new ScanExecution());
			new JdbcStorageScanner(new ScanApplicationContext(context, context.getBeanFactory(), parameters, "app")).scan(scan);
			return new ObjectMapper().readTree(SendClient.toJson(scan)).at("/storages/0/entities");
		}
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
		execute(url, "CREATE SCHEMA SALES", "CREATE TABLE SALES.INVOICE (ID INT)", "CREATE TABLE NOTE (ID INT)");

		assertThat(names(scanEntities(url, "sales"))).containsExactly("INVOICE");
		assertThat(names(scanEntities(url, "[sales]"))).containsExactly("INVOICE");
		assertThat(names(scanEntities(url, ""))).containsExactly("NOTE");
	}

	@Test
	void atMostOneHundredEntitiesAreRead() throws Exception {
		String url = "jdbc:h2:mem:many;DB_CLOSE_DELAY=-1";
		for (int i = 0; i < 101; i++) {
			execute(url, "CREATE TABLE T" + i + " (ID INT)");
		}
		execute(url, "CREATE VIEW V AS SELECT * FROM T0");

		JsonNode entities = scanEntities(url, null);

		assertThat(entities).hasSize(100);
		assertThat(entities.findValuesAsText("type")).containsOnly("TABLE");
	}
}
