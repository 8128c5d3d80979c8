package io.contextmap.example.storage;

import io.contextmap.annotations.storage.ContextStorage;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

/**
 * With caching enabled, Spring Boot's auto-configuration creates a cache manager.
 */
@Configuration
@EnableCaching
public class StorageConfiguration {

    /**
     * Invoices kept as files: the scan shows them as a storage named by app.invoice-store.
     */
    @ContextStorage(name = "${app.invoice-store}", type = ContextStorage.StorageType.FILE_SYSTEM)
    public static class InvoiceFiles {
    }
}
