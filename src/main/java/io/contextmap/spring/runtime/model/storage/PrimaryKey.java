package io.contextmap.spring.runtime.model.storage;

import java.util.List;

/**
 * The primary key of a table, with its columns in key order.
 */
public class PrimaryKey {

	private String name;
	/**
	 * In key order, so a composite key (order_id, line_no) keeps order_id first.
	 */
	private List<String> columnNames;

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
}
