package io.contextmap.spring.runtime.model;

import io.contextmap.model.json.ScannedJsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A published or subscribed event, such as an exchange, topic, queue or event hub.
 */
public class Event {

	private final String name;
	private final String displayName;
	/**
	 * A later value for the same key replaces the earlier one.
	 */
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final List<ScannedJsonNode> payloadsAsJsonNode = new ArrayList<>();
	private boolean adhocCreatedFromPayload;

	/**
	 * Event overrides neither equals nor hashCode, so a set holds two events with the same name as
	 * separate entries.
	 */
	public Event(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Null, empty and whitespace-only values are skipped, so they never replace an earlier value
	 * for the key.
	 */
	public void addPropertyIfValueNotBlank(String key, String value) {
		if (value != null && !value.trim().isEmpty()) {
			properties.put(key, value);
		}
	}

	/**
	 * Returns the live list; payloads are added to it directly.
	 */
	public List<ScannedJsonNode> getPayloadsAsJsonNode() {
		return payloadsAsJsonNode;
	}

	public boolean isAdhocCreatedFromPayload() {
		return adhocCreatedFromPayload;
	}

	public void setAdhocCreatedFromPayload(boolean adhocCreatedFromPayload) {
		this.adhocCreatedFromPayload = adhocCreatedFromPayload;
	}
}
