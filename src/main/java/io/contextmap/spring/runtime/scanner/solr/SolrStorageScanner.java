/*
 * Collects the Solr templates registered in the scanned application context and records each one
 * as a storage on the scan. Each template's client supplies the storage name, and a fixed fallback
 * name covers clients that have none.
 */
package io.contextmap.spring.runtime.scanner.solr;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.data.solr.core.SolrTemplate;

public class SolrStorageScanner extends AbstractRuntimeScanner {
    private final ScanApplicationContext context;

    public SolrStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        // The flag is set before the lookup, so it is true even when no templates exist.
        data.getExecution().setScannedStorages(true);
        List<Storage> storages = getSolrStorages();
        data.addStorages(storages);
    }

    private List<Storage> getSolrStorages() {
        Map<String, SolrTemplate> templates = context.getBeansOfType("org.springframework.data.solr.core.SolrTemplate");
        if(templates.isEmpty()) {
            return Collections.emptyList();
        }

        // Every template maps to one storage; convertToStorage always returns a present Optional,
        // so the filter drops nothing.
        return templates.values()
                .stream()
                .map(this::convertToStorage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<Storage> convertToStorage(SolrTemplate template) {
        SolrClient client = template.getSolrClient();

        String dbName = null;
        // Only an HttpSolrClient yields a base URL here; any other client type leaves the name
        // null.
        if(client instanceof HttpSolrClient) {
            HttpSolrClient httpSolrClient = (HttpSolrClient) client;
            dbName = httpSolrClient.getBaseURL();
        }

        // A non-HTTP client or an empty base URL both end up named "solr-no-name".
        if (dbName == null || dbName.isEmpty()) {
            dbName = "solr-no-name";
        }

        Storage storage = new Storage();
        storage.setName(dbName);
        // The name holds the URL, while this property records the storage kind.
        storage.addProperty("Name", "Solr");

        return Optional.of(storage);
    }
}
