package io.contextmap.model.json;

/**
 * An array, described by one element; the element is null when nothing is known of it.
 */
public class ScannedArrayNode extends ScannedJsonNode {

	/**
	 * Null when nothing is known of the element; a later merge can fill it.
	 */
	private ScannedJsonNode element;

	public ScannedJsonNode getElement() {
		return element;
	}

	public void setElement(ScannedJsonNode element) {
		this.element = element;
	}
}
