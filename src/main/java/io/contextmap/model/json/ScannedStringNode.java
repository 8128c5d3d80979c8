package io.contextmap.model.json;

/**
 * A string value; an enum also lists its constants as example.
 */
public class ScannedStringNode extends ScannedJsonNode {

	/**
	 * For enums, up to 8 constants separated by commas.
	 */
	private String example;

	public void setExample(String example) {
		this.example = example;
	}
}
