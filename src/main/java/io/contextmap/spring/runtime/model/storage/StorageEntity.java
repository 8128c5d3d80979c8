package io.contextmap.spring.runtime.model.storage;

import io.contextmap.model.json.ScannedJsonNode;

import java.util.List;

/**
 * A table, view or collection of a storage.
 */
public class StorageEntity {

	private String name;
	private StorageEntityType type;
	/**
	 * All fields start null; nothing here requires columns or schemaAnalysis to be set, or keeps
	 * them apart.
	 */
	private List<StorageEntityColumn> columns;
	private PrimaryKey primaryKey;
	/**
	 * Each key names its target entity by name only, not by a reference to another StorageEntity.
	 */
	private List<ForeignKey> foreignKeys;
	/**
	 * The schema found by sampling documents, for storages without a fixed schema.
	 */
	private ScannedJsonNode schemaAnalysis;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(StorageEntityType type) {
		this.type = type;
	}

	public void setColumns(List<StorageEntityColumn> columns) {
		this.columns = columns;
	}

	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setForeignKeys(List<ForeignKey> foreignKeys) {
		this.foreignKeys = foreignKeys;
	}

	public void setSchemaAnalysis(ScannedJsonNode schemaAnalysis) {
		this.schemaAnalysis = schemaAnalysis;
	}
}
