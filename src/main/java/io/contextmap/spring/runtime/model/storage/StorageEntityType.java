package io.contextmap.spring.runtime.model.storage;

/**
 * The types of entities found in storages.
 */
public enum StorageEntityType {
	
	/**
	 * Kind of entity that a storage holds.
	 */
	TABLE, VIEW, COLLECTION;

}
