package io.contextmap.model.json;

/**
 * A boolean value.
 */
public class ScannedBooleanNode extends ScannedJsonNode {
}
