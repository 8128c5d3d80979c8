package io.contextmap.model.json;

/**
 * An object whose properties are not described, such as an id, binary data or a cut-off level.
 */
public class ScannedAnonymousObjectNode extends ScannedJsonNode {
}
