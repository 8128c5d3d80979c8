/*
 * Reports the application's caches as a single storage entry. scan marks storages as scanned and
 * then asks the context for every CacheManager bean. It collects the cache names each manager
 * reports and merges them into one Storage named Cache. When there are no managers or no names,
 * nothing is added, though the scanned flag is still set.
 */
package io.contextmap.spring.runtime.scanner.cache;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.cache.CacheManager;

public class CacheStorageScanner extends AbstractRuntimeScanner {

    private final ScanApplicationContext context;

    public CacheStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        data.getExecution().setScannedStorages(true);
        getCacheStorage().ifPresent(cacheStorage -> data.addStorages(Collections.singletonList(cacheStorage)));
    }

    private Optional<Storage> getCacheStorage() {
        final Map<String, CacheManager> beanMap = context.getBeansOfType("org.springframework.cache.CacheManager");
        if (beanMap.isEmpty()) {
            return Optional.empty();
        }
        // Names are deduplicated across managers, so two managers that both hold a cache called
        // users contribute it once.
        final Collection<String> cacheNames = beanMap.values().stream()
                .map(this::getCacheNames)
                .filter(col -> !col.isEmpty())
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        if (cacheNames.isEmpty()) {
            return Optional.empty();
        }
        Storage mergedCaches = new Storage();
        mergedCaches.setCache(true);
        mergedCaches.setName("Cache");
        // The merged names become one comma-separated property; for example, caches users and
        // orders give "users, orders".
        mergedCaches.addProperty("Cache-names", cacheNames.stream().collect(Collectors.joining(", ")));
        return Optional.of(mergedCaches);
    }

    private Collection<String> getCacheNames(CacheManager cacheManager) {
        // A manager that throws or returns null counts as having no caches, so one broken manager
        // does not stop the others from being read.
        try {
            final Collection<String> cacheNames = cacheManager.getCacheNames();
            if (cacheNames == null || cacheNames.isEmpty()) {
                return Collections.emptyList();
            } else {
                return cacheNames;
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
