/*
 * Holds a foreign key as a plain bean, written only through its setters. The columnNames and
 * targetStorageEntityColumnNames lists are parallel: they are matched by position. Both are kept
 * exactly as given, with no check that their lengths agree.
 */
package io.contextmap.spring.runtime.model.storage;

import java.util.List;

/**
 * A foreign key: its columns refer, index for index, to the columns of the target entity.
 */
public class ForeignKey {

	private String name;
	/**
	 * Entry i here pairs with entry i of targetStorageEntityColumnNames, so the two lists must be
	 * built in the same order.
	 */
	private List<String> columnNames;
	private String targetStorageEntityName;
	private List<String> targetStorageEntityColumnNames;

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public void setTargetStorageEntityName(String targetStorageEntityName) {
		this.targetStorageEntityName = targetStorageEntityName;
	}

	public List<String> getTargetStorageEntityColumnNames() {
		return targetStorageEntityColumnNames;
	}

	public void setTargetStorageEntityColumnNames(List<String> targetStorageEntityColumnNames) {
		this.targetStorageEntityColumnNames = targetStorageEntityColumnNames;
	}
}
