/*
 * Collects the Solr stores an application uses, as part of a runtime scan. scan marks the
 * execution as having scanned storages, fetches every SolrTemplate bean from the shared context,
 * turns each into a SOLR Storage, and adds the list to the scan data.
 */
package io.contextmap.spring.runtime.scanner.storage.solr;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.solr.core.SolrTemplate;

public class SolrStorageScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(SolrStorageScanner.class);

    private final ScanApplicationContext context;

    public SolrStorageScanner(final ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(final Scan data) {
        logger.info("Scanning Solr storages");
        // The flag is set before the lookup, so the execution counts as scanned even when no
        // templates exist.
        data.getExecution().setScannedStorages(true);
        final List<Storage> storages = getSolrStorages();
        data.addStorages(storages);
    }

    private List<Storage> getSolrStorages() {
        final Map<String, SolrTemplate> templates = context.getBeansOfType("org.springframework.data.solr.core.SolrTemplate");
        // Returns early with an empty list when there are no SolrTemplate beans.
        if (templates.isEmpty()) {
           return Collections.emptyList();
        }
        return templates
                .values()
                .stream()
                .map(this::convertToStorage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Always returns a present Optional, so the filter in getSolrStorages keeps every template.
     */
    private Optional<Storage> convertToStorage(final SolrTemplate template) {
        final SolrClient client = template.getSolrClient();
        String dbName = null;
        // Only an HttpSolrClient exposes a base URL, so any other client type keeps a null name
        // here.
        if (client instanceof HttpSolrClient) {
            final HttpSolrClient httpSolrClient = (HttpSolrClient) client;
            dbName = httpSolrClient.getBaseURL();
        }
        // A null or empty name, such as one from a non-HTTP client, becomes "solr-no-name".
        if (dbName == null || dbName.isEmpty()) {
            dbName = "solr-no-name";
        }
        final Storage storage = new Storage();
        storage.setName(dbName);
        storage.setType(StorageType.SOLR);
        storage.addProperty("Name", "Solr");
        return Optional.of(storage);
    }
}
