/*
 * Holds eleven boolean flags, one per kind of scan, each read and written through its own getter
 * and setter pair. Every flag starts as false by Java's default for fields, so a scan kind counts
 * as executed only after its setter has been called with true. The class keeps no rule between
 * flags: they are set and read independently, and nothing is validated or synchronised.
 */
package io.contextmap.spring.runtime.model;

/**
 * Model to track which parts of a scan have been executed.
 */
public class ScanExecution {

	/**
	 * Each field is false until its setter runs, so a fresh instance reports that nothing has been
	 * scanned.
	 */
	private boolean scannedProperties;
	private boolean scannedSystem;
	private boolean scannedEntities;
	private boolean scannedCommitLog;
	private boolean scannedRestApi;
	private boolean scannedSubscribedEndpoints;
	private boolean scannedDecisionRecords;
	private boolean scannedReleases;
	private boolean scannedPublishedEvents;
	private boolean scannedSubscribedEvents;
	private boolean scannedStorages;
	
	/**
	 * Each getter returns its field as it stands and each setter overwrites it; setting the same
	 * value twice has no further effect, and a flag can be set back to false.
	 */
	public boolean isScannedStorages() {
		return scannedStorages;
	}

	public void setScannedStorages(boolean scannedStorages) {
		this.scannedStorages = scannedStorages;
	}

	public boolean isScannedPublishedEvents() {
		return scannedPublishedEvents;
	}

	public void setScannedPublishedEvents(boolean scannedPublishedEvents) {
		this.scannedPublishedEvents = scannedPublishedEvents;
	}

	public boolean isScannedSubscribedEvents() {
		return scannedSubscribedEvents;
	}

	public void setScannedSubscribedEvents(boolean scannedSubscribedEvents) {
		this.scannedSubscribedEvents = scannedSubscribedEvents;
	}

	public boolean isScannedProperties() {
		return scannedProperties;
	}

	public void setScannedProperties(boolean scannedProperties) {
		this.scannedProperties = scannedProperties;
	}

	public boolean isScannedSystem() {
		return scannedSystem;
	}

	public void setScannedSystem(boolean scannedSystem) {
		this.scannedSystem = scannedSystem;
	}

	public boolean isScannedEntities() {
		return scannedEntities;
	}

	public void setScannedEntities(boolean scannedEntities) {
		this.scannedEntities = scannedEntities;
	}

	public boolean isScannedCommitLog() {
		return scannedCommitLog;
	}

	public void setScannedCommitLog(boolean scannedCommitLog) {
		this.scannedCommitLog = scannedCommitLog;
	}

	public boolean isScannedRestApi() {
		return scannedRestApi;
	}

	public void setScannedRestApi(boolean scannedRestApi) {
		this.scannedRestApi = scannedRestApi;
	}

	public boolean isScannedSubscribedEndpoints() {
		return scannedSubscribedEndpoints;
	}

	public void setScannedSubscribedEndpoints(boolean scannedSubscribedEndpoints) {
		this.scannedSubscribedEndpoints = scannedSubscribedEndpoints;
	}

	public boolean isScannedDecisionRecords() {
		return scannedDecisionRecords;
	}

	public void setScannedDecisionRecords(boolean scannedDecisionRecords) {
		this.scannedDecisionRecords = scannedDecisionRecords;
	}

	public boolean isScannedReleases() {
		return scannedReleases;
	}

	public void setScannedReleases(boolean scannedReleases) {
		this.scannedReleases = scannedReleases;
	}
	
}
