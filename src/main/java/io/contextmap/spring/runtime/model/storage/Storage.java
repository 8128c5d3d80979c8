package io.contextmap.spring.runtime.model.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A storage used by the application, such as a database, a cache or a search index.
 */
public class Storage {

	private String name;
	private StorageType type;
	private boolean cache;
	/**
	 * LinkedHashMap keeps insertion order; adding a key again replaces its value but keeps its
	 * first position.
	 */
	private final Map<String, String> properties = new LinkedHashMap<>();
	/**
	 * Starts empty, not null; setEntities replaces the list itself and accepts null.
	 */
	private List<StorageEntity> entities = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public void setType(StorageType type) {
		this.type = type;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public void setEntities(List<StorageEntity> entities) {
		this.entities = entities;
	}
}
