package io.contextmap.model.json;

/**
 * A number value.
 */
public class ScannedNumberNode extends ScannedJsonNode {
}
