package io.contextmap.model.json;

/**
 * A null value.
 */
public class ScannedNullNode extends ScannedJsonNode {
}
