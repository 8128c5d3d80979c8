package io.contextmap.model.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object with named properties, in the order they were found.
 */
public class ScannedObjectNode extends ScannedJsonNode {

	/**
	 * Insertion order is kept; adding an existing name replaces its node but keeps its position.
	 */
	private final Map<String, ScannedJsonNode> properties = new LinkedHashMap<>();

	public Map<String, ScannedJsonNode> getProperties() {
		return properties;
	}

	public void addProperty(String name, ScannedJsonNode node) {
		properties.put(name, node);
	}
}
