/*
 * Turns the cache names reported by all CacheManager beans into at most one CACHE Storage and adds
 * it to the Scan. getCacheStorage merges the names through getCacheNames, which turns a failing
 * manager into no names. No storage is produced when there are no managers, no names, or only the
 * single ignored name.
 */
package io.contextmap.spring.runtime.scanner.storage.cache;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;

/**
 * <p>
 * Scans the Storages (Cache) used by the Spring-Boot application.
 * All cache names of all cache managers are merged into a single storage called "Cache".
 * </p>
 */
public class CacheStorageScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(CacheStorageScanner.class);

    private final ScanApplicationContext context;

    public CacheStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        // The flag is set before the lookup, so storages count as scanned even when no cache
        // storage is found.
        data.getExecution().setScannedStorages(true);
        getCacheStorage().ifPresent(cacheStorage -> data.addStorages(Collections.singletonList(cacheStorage)));
    }

    private Optional<Storage> getCacheStorage() {
        final Map<String, CacheManager> beanMap = context.getBeansOfType("org.springframework.cache.CacheManager");
        if (beanMap.isEmpty()) {
            return Optional.empty();
        }

        logger.info("Scanning cache storages");
        // Collecting into a set removes duplicates across managers: managers reporting [a, b] and
        // [b, c] give {a, b, c}.
        final Set<String> cacheNames = beanMap.values().stream()
                .map(this::getCacheNames)
                .filter(col -> !col.isEmpty())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        if (cacheNames.isEmpty()) {
            return Optional.empty();
        }

        // if the only cache is CachingServiceInstanceListSupplierCache, then ignore
        if (cacheNames.size() == 1 && cacheNames.contains("CachingServiceInstanceListSupplierCache")) {
            return Optional.empty();
        }

        final Storage mergedCaches = new Storage();
        mergedCaches.setCache(true);
        mergedCaches.setType(StorageType.CACHE);
        mergedCaches.setName("Cache");
        // Set iteration order is unspecified, so the order of names in this comma-separated value
        // can differ between runs.
        mergedCaches.addProperty("Cache-names", cacheNames.stream().collect(Collectors.joining(", ")));
        return Optional.of(mergedCaches);
    }

    private Collection<String> getCacheNames(CacheManager cacheManager) {
        // A null result or any Exception yields an empty list, so one failing manager does not
        // stop the others from being read.
        try {
            final Collection<String> cacheNames = cacheManager.getCacheNames();
            if (cacheNames == null || cacheNames.isEmpty()) {
                return Collections.emptyList();
            }
            return cacheNames;
        } catch (final Exception e) {
            return Collections.emptyList();
        }
    }
}
