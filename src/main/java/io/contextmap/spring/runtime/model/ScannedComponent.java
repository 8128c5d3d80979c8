package io.contextmap.spring.runtime.model;

/**
 * The component (application) that was scanned.
 */
public class ScannedComponent {

	/**
	 * Replaced by the multi-module component name when one is given, as the name scanner does.
	 */
	private String name;
	private String moduleName;

	public void setName(String name) {
		this.name = name;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
