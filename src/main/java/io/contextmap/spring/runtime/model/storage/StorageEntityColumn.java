/*
 * Plain bean for one column's name, data type text and nullability, each read and written through
 * its own getter and setter with no checks.
 */
package io.contextmap.spring.runtime.model.storage;

/**
 * A column of a table or view.
 */
public class StorageEntityColumn {

	private String name;
	private String dataType;
	/**
	 * Reads as false until setNullable is called, so a column whose nullability is never set
	 * reports not nullable.
	 */
	private boolean nullable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
