package io.contextmap.spring.runtime.model;

import io.contextmap.spring.runtime.model.storage.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The result of one runtime scan, filled in by every scanner and sent to the server as JSON.
 */
public class Scan {

	private String pluginName;
	private String pluginVersion;
	private ScanExecution execution;
	private ScannedComponent scannedComponent;
	/**
	 * Always present, so the JSON carries an empty list when no storage was found.
	 */
	private final List<Storage> storages = new ArrayList<>();
	/**
	 * Null until a scanner adds events, so a scan without event scanners sends no event lists.
	 */
	private Set<Event> publishedEvents;
	/**
	 * Like publishedEvents, this stays null until addSubscribedEvents is called.
	 */
	private Set<Event> subscribedEvents;

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public ScanExecution getExecution() {
		return execution;
	}

	public void setExecution(ScanExecution execution) {
		this.execution = execution;
	}

	public ScannedComponent getScannedComponent() {
		return scannedComponent;
	}

	public void setScannedComponent(ScannedComponent scannedComponent) {
		this.scannedComponent = scannedComponent;
	}

	/**
	 * Appends to the existing storages; a null list throws.
	 */
	public void addStorages(List<Storage> storages) {
		this.storages.addAll(storages);
	}

	public Set<Event> getPublishedEvents() {
		return publishedEvents;
	}

	/**
	 * The set is created on the first call, so even an empty argument makes the list appear in the
	 * JSON as [].
	 */
	public void addPublishedEvents(Set<Event> events) {
		if (publishedEvents == null) {
			publishedEvents = new HashSet<>();
		}
		// Events are compared by identity, so adding the same object twice keeps only one.
		publishedEvents.addAll(events);
	}

	/**
	 * The given set is copied, so later changes to it do not reach the scan; a null argument
	 * throws.
	 */
	public void replacePublishedEvents(Set<Event> events) {
		publishedEvents = new HashSet<>(events);
	}

	public void addSubscribedEvents(Set<Event> events) {
		if (subscribedEvents == null) {
			subscribedEvents = new HashSet<>();
		}
		subscribedEvents.addAll(events);
	}
}
