/*
 * Turns Azure Cosmos template beans, both blocking and reactive, into COSMOSDB storage entries.
 * scan marks the execution, then adds the storages from each kind of template, looked up in the
 * context by class name. A template is converted only when reflection finds a non-empty database
 * name in its private field. The service endpoint is added as a property when the template's
 * client holds one. Reflection failures are rethrown unchecked, so they abort the scan instead of
 * skipping the bean.
 */
package io.contextmap.spring.runtime.scanner.storage.cosmosdb;

import com.azure.cosmos.CosmosAsyncClient;
import com.azure.spring.data.cosmos.core.CosmosTemplate;
import com.azure.spring.data.cosmos.core.ReactiveCosmosTemplate;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosmosStorageScanner extends AbstractRuntimeScanner {

	private static final Logger logger = LoggerFactory.getLogger(CosmosStorageScanner.class);

	private final ScanApplicationContext context;

	public CosmosStorageScanner(ScanApplicationContext context) {
		this.context = context;
	}

	@Override
	public void scan(Scan data) {
		logger.info("Scanning CosmosDB storages");
		data.getExecution().setScannedStorages(true);
		data.addStorages(getCosmosStoragesFromTemplates());
		data.addStorages(getCosmosStoragesFromReactiveTemplates());
	}

	private List<Storage> getCosmosStoragesFromTemplates() {

		// Beans are looked up by fully qualified class name; an empty map means no such template
		// is registered.
		final Map<String, CosmosTemplate> templates = context.getBeansOfType("com.azure.spring.data.cosmos.core.CosmosTemplate");

		if (templates.isEmpty()) {
			return Collections.emptyList();
		}

		// Templates without a database name produce an empty Optional and are dropped here.
		return templates.values()
				.stream()
				.map(this::convertToStorage)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}

	private List<Storage> getCosmosStoragesFromReactiveTemplates() {

		final Map<String, ReactiveCosmosTemplate> templates = context.getBeansOfType("com.azure.spring.data.cosmos.core.ReactiveCosmosTemplate");

		if (templates.isEmpty()) {
			return Collections.emptyList();
		}

		return templates.values()
				.stream()
				.map(this::convertToStorage)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}

	/**
	 * The stream's element type picks this overload for blocking templates; the body matches the
	 * reactive overload below.
	 */
	private Optional<Storage> convertToStorage(CosmosTemplate cosmosTemplate) {

		String dbName = reflectDatabaseName(cosmosTemplate);

		if (dbName != null && !dbName.isEmpty()) {
			final Storage storage = new Storage();
			storage.setName(dbName);
			storage.setType(StorageType.COSMOSDB);
			// The storage name holds the database name, while this property holds the product
			// label.
			storage.addProperty("Name", "CosmosDB");

			String serviceEndpoint = reflectServiceEndpoint(cosmosTemplate);
			if (serviceEndpoint != null && !serviceEndpoint.isEmpty()) {
				storage.addProperty("Service Endpoint", serviceEndpoint);
			}
			return Optional.of(storage);
		}

		return Optional.empty();
	}

	/**
	 * Chosen for reactive templates; it builds the same entry, with the same name and endpoint
	 * rules.
	 */
	private Optional<Storage> convertToStorage(ReactiveCosmosTemplate cosmosTemplate) {

		String dbName = reflectDatabaseName(cosmosTemplate);

		if (dbName != null && !dbName.isEmpty()) {
			final Storage storage = new Storage();
			storage.setName(dbName);
			storage.setType(StorageType.COSMOSDB);
			storage.addProperty("Name", "CosmosDB");

			String serviceEndpoint = reflectServiceEndpoint(cosmosTemplate);
			if (serviceEndpoint != null && !serviceEndpoint.isEmpty()) {
				storage.addProperty("Service Endpoint", serviceEndpoint);
			}
			return Optional.of(storage);
		}

		return Optional.empty();
	}

	private String reflectDatabaseName(Object template) {
		try {
			// The field is looked up on the template's runtime class only, not on its
			// superclasses.
			final Field dbNameField = template.getClass().getDeclaredField("databaseName");
			dbNameField.setAccessible(true);
			return (String) dbNameField.get(template);
		} catch (Exception e) {
			// Any reflection failure, including a missing field, leaves scan as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	// The endpoint is only reachable through private fields of the template and its client
	private String reflectServiceEndpoint(Object template) {
		try {
			final Field clientField = template.getClass().getDeclaredField("cosmosAsyncClient");
			clientField.setAccessible(true);
			CosmosAsyncClient client = (CosmosAsyncClient) clientField.get(template);
			// A template with no client gives no endpoint, so only the database name is recorded.
			if (client == null) {
				return null;
			}

			final Field endpointField = client.getClass().getDeclaredField("serviceEndpoint");
			endpointField.setAccessible(true);
			return (String) endpointField.get(client);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
