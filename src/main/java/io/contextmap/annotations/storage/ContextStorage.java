package io.contextmap.annotations.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a storage that the application uses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextStorage {

	/**
	 * The name of the storage, which may be a placeholder or SpEL expression; an empty name is
	 * skipped.
	 */
	String name();

	/**
	 * The kind of store the class stands for, e.g. FILE_SYSTEM for files kept on disk.
	 */
	StorageType type();

	enum StorageType {
		CACHE, ELASTIC, JDBC, MONGODB, COSMOSDB, SOLR, FILE_SYSTEM
	}
}
