/*
 * Records an Elasticsearch cluster as an ELASTIC storage. It uses a high-level client bean if
 * there is one and falls back to a plain low-level client bean only when the first path produced
 * nothing. Each path first checks that the client class is on the classpath and returns empty
 * before any bean lookup if it is not. Only the first client bean found is used, and the storage
 * name comes from that client's nodes.
 */
package io.contextmap.spring.runtime.scanner.storage.elastic;

import io.contextmap.spring.runtime.ScanAtStartup;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticStorageScanner extends AbstractRuntimeScanner {

	private static final Logger logger = LoggerFactory.getLogger(ElasticStorageScanner.class);

	private final ScanApplicationContext context;

	public ElasticStorageScanner(ScanApplicationContext context) {
		this.context = context;
	}

	@Override
	public void scan(Scan data) {
		logger.info("Scanning Elastic storages");
		data.getExecution().setScannedStorages(true);
		List<Storage> storages = getStoragesFromHighLevelClients();
		// The fallback also runs when a high-level client exists but reading its nodes failed,
		// since that leaves the list empty too.
		if (storages.isEmpty()) {
			storages = getStoragesFromRestClients();
		}
		data.addStorages(storages);
	}

	private List<Storage> getStoragesFromHighLevelClients() {

		final String fullyQualifiedName = "org.elasticsearch.client.RestHighLevelClient";

		// Without the class on the classpath, no beans are requested and the result is empty.
		if (!ScanAtStartup.isClassAvailable(fullyQualifiedName)) {
			return Collections.emptyList();
		}

		final Map<String, RestHighLevelClient> clients = context.getBeansOfType(fullyQualifiedName);

		if (clients.isEmpty()) {
			return Collections.emptyList();
		}

		final List<Storage> storages = new ArrayList<>();

		// findFirst means at most one storage per path, even when several client beans exist.
		clients.values().stream().findFirst().ifPresent(client -> {
			try {
				final Storage storage = new Storage();
				storage.setType(StorageType.ELASTIC);
				storage.addProperty("Name", "Elastic");
				// the low-level client is held in a private field of the high-level client
				final Field restClientField = RestHighLevelClient.class.getDeclaredField("client");
				restClientField.setAccessible(true);
				RestClient restClient = (RestClient) restClientField.get(client);
				// Each node overwrites the name, so with nodes a and b the storage is named after
				// b's host URI.
				restClient.getNodes().forEach(n -> {
					storage.setName(n.getHost().toURI());
				});
				// Reached only when nothing threw; any failure drops this client silently, which
				// leads scan to try the low-level clients.
				storages.add(storage);
			} catch (Exception ignored) {
			}
		});

		return storages;
	}

	private List<Storage> getStoragesFromRestClients() {

		final String fullyQualifiedName = "org.elasticsearch.client.RestClient";

		if (!ScanAtStartup.isClassAvailable(fullyQualifiedName)) {
			return Collections.emptyList();
		}

		final Map<String, RestClient> clients = context.getBeansOfType(fullyQualifiedName);

		if (clients.isEmpty()) {
			return Collections.emptyList();
		}

		final List<Storage> storages = new ArrayList<>();

		// The same single-client rule applies; with an empty node list the storage is still added,
		// but without a name.
		clients.values().stream().findFirst().ifPresent(restClient -> {
			try {
				final Storage storage = new Storage();
				storage.setType(StorageType.ELASTIC);
				storage.addProperty("Name", "Elastic");
				restClient.getNodes().forEach(n -> {
					storage.setName(n.getHost().toURI());
				});
				storages.add(storage);
			} catch (Exception ignored) {
			}
		});

		return storages;
	}
}
