/*
 * Describes every DataSource bean as a JDBC storage, opening one connection per data source to
 * read its name, product details and entities. getDataSources converts each bean and keeps only
 * those that produce a storage. convertToStorage closes the connection through try-with-resources
 * and turns any failure into an empty result after a debug log. The entities come from
 * DatabaseMetadataScanner, which is driven by the context's parameters.
 */
package io.contextmap.spring.runtime.scanner.storage.jdbc;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageEntity;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.storage.jdbc.metadata.DatabaseMetadataScanner;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcStorageScanner extends AbstractRuntimeScanner {

	private static final Logger logger = LoggerFactory.getLogger(JdbcStorageScanner.class);

	private final ScanApplicationContext context;

	public JdbcStorageScanner(ScanApplicationContext context) {
		this.context = context;
	}

	@Override
	public void scan(Scan data) {
		logger.info("Scanning JDBC storages");
		data.getExecution().setScannedStorages(true);
		final List<Storage> storages = getDataSources();
		data.addStorages(storages);
	}

	private List<Storage> getDataSources() {

		// An empty map means no DataSource beans are registered, so no storages are added.
		final Map<String, DataSource> beanMap = context.getBeansOfType("javax.sql.DataSource");

		if (beanMap.isEmpty()) {
			return Collections.emptyList();
		}

		return beanMap.values()
				.stream()
				.map(this::convertToStorage)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}

	private Optional<Storage> convertToStorage(DataSource dataSource) {

		try (Connection con = dataSource.getConnection()) {

			final Storage storage = new Storage();

			// The catalog and schema are joined by a slash, skipping null or empty parts: catalog
			// shop with schema public gives shop/public, and catalog shop alone gives shop.
			String name = Stream.of(DatabaseMetadataScanner.getDatabaseCatalog(con),
							DatabaseMetadataScanner.getDatabaseSchema(con))
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining("/"));
			// With neither part present, the JDBC URL is used; if that is also empty, the data
			// source is skipped.
			if (name == null || name.isEmpty()) {
				name = con.getMetaData().getURL();
			}
			if (name == null || name.isEmpty()) {
				return Optional.empty();
			}

			storage.setName(name);
			storage.setType(StorageType.JDBC);
			storage.addProperty("Name", con.getMetaData().getDatabaseProductName());
			storage.addProperty("Version", con.getMetaData().getDatabaseProductVersion());
			storage.addProperty("Username", con.getMetaData().getUserName());
			storage.addProperty("URL", con.getMetaData().getURL());

			// Runs while the connection is still open, so entity scanning has to finish inside
			// this try block.
			final List<StorageEntity> storageEntities = new DatabaseMetadataScanner().execute(
					con,
					context.getParameters()
			);
			storage.setEntities(storageEntities);

			return Optional.of(storage);

		} catch (Exception e) {
			// Failures, including being unable to connect, are logged only at debug level, and the
			// data source is left out.
			logger.debug("Error while scanning datasource", e);
		}

		return Optional.empty();
	}
}
