package io.contextmap.model.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A node of a scanned JSON structure: it describes the shape and data type of a value, never the
 * value itself. The node kind is sent as "kind", e.g. "ScannedStringNode".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
public abstract class ScannedJsonNode {

	/**
	 * A simple class name, or several names joined by " | " after merging.
	 */
	private String dataType;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
