package io.contextmap.core.reflection;

import io.contextmap.model.json.ScannedArrayNode;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.model.json.ScannedNullNode;
import io.contextmap.model.json.ScannedObjectNode;

import java.util.Arrays;

/**
 * Merges the scanned trees of several samples (such as the documents of one collection) into one
 * tree that holds every property found in any sample, once. Nested objects and array elements are
 * merged in turn; a null value gives way to any other; when the shapes of one property differ, the
 * first shape is kept and its data type lists every data type seen, e.g. "String | Integer".
 */
public class ScannedJsonNodeMerger {

	private ScannedJsonNode mergeResult;

	/**
	 * Call this once per sample. Order matters, because the first sample's shape wins when shapes
	 * conflict.
	 */
	public void merge(ScannedJsonNode node) {
		mergeResult = merge(mergeResult, node);
	}

	public ScannedJsonNode getMergeResult() {
		return mergeResult;
	}

	private ScannedJsonNode merge(ScannedJsonNode merged, ScannedJsonNode node) {
		// The first non-null node is adopted as it is, and later samples are merged into it in
		// place, so the first sample's tree is changed.
		if (merged == null || merged instanceof ScannedNullNode) {
			return node == null ? merged : node;
		}
		if (node == null || node instanceof ScannedNullNode) {
			return merged;
		}
		// New properties are appended after the existing ones and existing ones keep their place.
		// {address:{city}} merged with {address:{street}} gives address {city, street}.
		if (merged instanceof ScannedObjectNode && node instanceof ScannedObjectNode) {
			ScannedObjectNode mergedObject = (ScannedObjectNode) merged;
			((ScannedObjectNode) node).getProperties().forEach((name, property) ->
					mergedObject.addProperty(name, merge(mergedObject.getProperties().get(name), property)));
		} else if (merged instanceof ScannedArrayNode && node instanceof ScannedArrayNode) {
			ScannedArrayNode mergedArray = (ScannedArrayNode) merged;
			mergedArray.setElement(merge(mergedArray.getElement(), ((ScannedArrayNode) node).getElement()));
		}
		// Each data type is added only once: String, then Integer, then String again gives "String
		// | Integer".
		String dataType = merged.getDataType();
		if (node.getDataType() != null && (dataType == null || !Arrays.asList(dataType.split(" \\| ")).contains(node.getDataType()))) {
			merged.setDataType(dataType == null ? node.getDataType() : dataType + " | " + node.getDataType());
		}
		return merged;
	}
}
