package io.contextmap.spring.runtime.model.storage;

/**
 * An enumeration of storage types discovered in a spring application.
 */
public enum StorageType {
	
	/**
	 * Kind of storage backend a found entity belongs to.
	 */
	CACHE, ELASTIC, JDBC, MONGODB, COSMOSDB, SOLR, FILE_SYSTEM;

}
