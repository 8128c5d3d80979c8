package io.contextmap.spring.runtime.storage;

import io.contextmap.annotations.storage.ContextStorage;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * An application with a data source, a cache manager and annotated storages.
 */
@SpringBootApplication
@EnableCaching
public class StorageApplication {

	/**
	 * The name is a placeholder, resolved from the app.store property.
	 */
	@ContextStorage(name = "${app.store}", type = ContextStorage.StorageType.FILE_SYSTEM)
	public static class Invoices {
	}

	/**
	 * An empty name; the scan test expects this class to give no storage.
	 */
	@ContextStorage(name = "", type = ContextStorage.StorageType.FILE_SYSTEM)
	public static class Unnamed {
	}
}
