/*
 * Turns a BSON Document into a tree of ScannedJsonNode objects that describes the shape of its
 * data rather than its values. The public entry starts at depth 0. Nested documents go back to the
 * document converter, and every other value goes to the value converter, which handles nulls,
 * primitives, ObjectIds, binaries and collections. A collection's first element is routed the same
 * way, so the two private methods recurse into each other. The depth counter rises on each step
 * into a nested document or collection element, but only the document converter compares it with
 * the limit.
 */
package io.contextmap.spring.runtime.scanner.storage.mongodb;

import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.PrimitiveChecker;
import io.contextmap.model.json.ScannedAnonymousObjectNode;
import io.contextmap.model.json.ScannedArrayNode;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.model.json.ScannedNullNode;
import io.contextmap.model.json.ScannedObjectNode;

import java.util.Collection;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

public class DocumentToJsonConverter {

    /**
     * The root is depth 0, so documents at depths 1 to 5 are expanded and a document at depth 6
     * becomes a "<too deep>" placeholder.
     */
    public static final int MAX_JSON_PROPERTY_DEPTH = 5;

    public static ScannedJsonNode toScannedJsonNode(Document document) {
        return convertDocumentToScannedJsonNode(document, 0);
    }

    private static ScannedJsonNode convertDocumentToScannedJsonNode(Document document, int depth) {
        // The placeholder keeps the property present in the parent while cutting off the recursion
        // below it.
        if (depth > MAX_JSON_PROPERTY_DEPTH) {
            ScannedAnonymousObjectNode node = new ScannedAnonymousObjectNode();
            node.setDataType("<too deep>");
            return node;
        }

        ScannedObjectNode jsonNode = new ScannedObjectNode();
        jsonNode.setDataType("Object");
        // An empty document yields an object node with no properties.
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Document) {
                jsonNode.addProperty(key, convertDocumentToScannedJsonNode((Document) value, depth + 1));
            } else {
                // A plain value adds no nesting level, so the same depth is passed on; only a
                // collection raises it for its element.
                jsonNode.addProperty(key, convertNonDocumentValueToScannedJsonNode(value, depth));
            }
        }
        return jsonNode;
    }

    private static ScannedJsonNode convertNonDocumentValueToScannedJsonNode(Object value, int depth) {
        if (value == null) {
            return new ScannedNullNode();
        }

        Class<?> valueType = value.getClass();
        if (PrimitiveChecker.isPrimitive(valueType)) {
            return ObjectToJsonConverter.getPrimitiveJsonType(valueType);
        } else if (value instanceof ObjectId) {
            ScannedAnonymousObjectNode node = new ScannedAnonymousObjectNode();
            node.setDataType("ObjectId");
            return node;
        } else if (value instanceof Binary) {
            Binary binary = (Binary) value;
            ScannedAnonymousObjectNode node = new ScannedAnonymousObjectNode();
            // BSON binary subtype bytes 0x00 to 0x07 each get their own label, and any other
            // subtype byte, such as 0x80, falls to the custom label.
            if (binary.getType() == (byte) 0x00) {
                node.setDataType("Binary (generic)");
            } else if (binary.getType() == (byte) 0x01) {
                node.setDataType("Binary (function)");
            } else if (binary.getType() == (byte) 0x02) {
                node.setDataType("Binary (old)");
            } else if (binary.getType() == (byte) 0x03) {
                node.setDataType("Binary (UUID old)");
            } else if (binary.getType() == (byte) 0x04) {
                node.setDataType("Binary (UUID)");
            } else if (binary.getType() == (byte) 0x05) {
                node.setDataType("Binary (MD5)");
            } else if (binary.getType() == (byte) 0x06) {
                node.setDataType("Binary (BSON)");
            } else if (binary.getType() == (byte) 0x07) {
                node.setDataType("Binary (time)");
            } else {
                node.setDataType("Binary (custom)");
            }
            return node;
        } else if (value instanceof Collection) {
            ScannedArrayNode node = new ScannedArrayNode();
            node.setDataType("Array");
            Collection<?> collection = (Collection<?>) value;
            // An empty collection gives an array node with no element set.
            if (!collection.isEmpty()) {
                // only the first element is used to describe the element type
                Object firstElement = collection.iterator().next();
                if (firstElement instanceof Document) {
                    node.setElement(convertDocumentToScannedJsonNode((Document) firstElement, depth + 1));
                } else {
                    // Depth rises even for non-document elements, so in a value like [[{...}]] the
                    // inner document is checked two levels below the outer array.
                    node.setElement(convertNonDocumentValueToScannedJsonNode(firstElement, depth + 1));
                }
            }
            return node;
        }
        // Values of any other type get an anonymous node with no data type set.
        return new ScannedAnonymousObjectNode();
    }

}
