/*
 * Checks how sampled BSON documents merge into one schema. Each document becomes a scanned node
 * and is folded into a single merger. The result is serialized as it would be sent and read back
 * as a Jackson tree, so the pointer paths (properties, element, kind, dataType) test the sent
 * JSON.
 */
package io.contextmap.spring.runtime.mongodb;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.contextmap.core.reflection.ScannedJsonNodeMerger;
import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.scanner.storage.mongodb.DocumentToJsonConverter;

import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

/**
 * The rules by which sampled documents become one schema.
 */
class DocumentSchemaRulesTest {

	/**
	 * Documents are merged in argument order, so each later one adds to or widens what earlier
	 * ones gave.
	 */
	private JsonNode merged(Document... documents) throws Exception {
		ScannedJsonNodeMerger merger = new ScannedJsonNodeMerger();
		for (Document document : documents) {
			merger.merge(DocumentToJsonConverter.toScannedJsonNode(document));
		}
		return new ObjectMapper().readTree(SendClient.toJson(merger.getMergeResult()));
	}

	@Test
	void documentsNestedDeeperThanFiveLevelsAreCutOff() throws Exception {
		// Seven nested levels: a through e stay objects, and f, the sixth level, gets a marker
		// data type instead of its content.
		JsonNode schema = merged(Document.parse("{a: {b: {c: {d: {e: {f: {g: 1}}}}}}}"));

		assertThat(schema.at("/properties/a/properties/b/properties/c/properties/d/properties/e/kind").asText()).isEqualTo("ScannedObjectNode");
		assertThat(schema.at("/properties/a/properties/b/properties/c/properties/d/properties/e/properties/f/dataType").asText()).isEqualTo("<too deep>");
	}

	@Test
	void arraysAreDescribedByTheirFirstElement() throws Exception {
		// The first entry of lines is an object, so its fields describe the element. An empty
		// array keeps its array kind but gets no element.
		JsonNode schema = merged(new Document("lines", List.of(new Document("sku", "x"), 5)).append("none", List.of()));

		assertThat(schema.at("/properties/lines/element/properties/sku/dataType").asText()).isEqualTo("String");
		assertThat(schema.at("/properties/none/kind").asText()).isEqualTo("ScannedArrayNode");
		assertThat(schema.at("/properties/none/element").isMissingNode()).isTrue();
	}

	@Test
	void binaryIsNamedByItsSubtype() throws Exception {
		// Subtype 4 is reported as a UUID, and 0x80, in the user-defined range, as custom.
		JsonNode schema = merged(new Document("id", new Binary((byte) 4, new byte[16])).append("raw", new Binary((byte) 0x80, new byte[1])));

		assertThat(schema.at("/properties/id/dataType").asText()).isEqualTo("Binary (UUID)");
		assertThat(schema.at("/properties/raw/dataType").asText()).isEqualTo("Binary (custom)");
	}

	@Test
	void differingShapesOfOneFieldAreMerged() throws Exception {
		// code is a string twice and an integer once, so the types are joined. owner is null
		// twice, but its object fields are kept. The element fields of both items arrays are
		// joined in first-seen order, though the third document has no items.
		JsonNode schema = merged(
				Document.parse("{code: 'A1', owner: null, items: [{sku: 'x'}]}"),
				Document.parse("{code: 7, owner: {name: 'Ann'}, items: [{qty: 2}]}"),
				Document.parse("{code: 'B2', owner: null}"));

		assertThat(schema.at("/properties/code/dataType").asText()).isEqualTo("String | Integer");
		assertThat(schema.at("/properties/owner/properties/name/dataType").asText()).isEqualTo("String");
		assertThat(schema.at("/properties/items/element/properties").fieldNames()).toIterable().containsExactly("sku", "qty");
	}
}
