/*
 * Lists the collections behind a blocking MongoTemplate and records each one as a storage entity
 * with an inferred schema. Inside a single database callback it walks the collection names and
 * creates an entity for each. For every entity, analyzeSchema reads a limited sample of documents,
 * converts each with DocumentToJsonConverter and merges the results into one node. The reactive
 * scanner reuses this class's limits and entity factory.
 */
package io.contextmap.spring.runtime.scanner.storage.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import io.contextmap.core.reflection.ScannedJsonNodeMerger;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageEntity;
import io.contextmap.spring.runtime.model.storage.StorageEntityType;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoTemplateMetadataScanner {

    /**
     * At most this many collections get an entity; further names are ignored.
     */
    public static final int MAX_NR_OF_COLLECTIONS = 100;
    /**
     * Number of documents read per collection for schema inference, applied as a query limit.
     */
    public static final int MAX_NR_OF_SAMPLES = 100;

    private static final Logger logger = LoggerFactory.getLogger(MongoTemplateMetadataScanner.class);

    public static void enrichMongoWithMetadata(Storage storage, MongoTemplate mongoTemplate) {
        List<StorageEntity> entities = new ArrayList<>();
        storage.setEntities(entities);
        try {
            mongoTemplate.execute(db -> {

                // try-with-resources closes the cursor on the early return and on an exception too.
                try (MongoCursor<String> cursor = db.listCollectionNames().iterator()) {
                    while (cursor.hasNext()) {
                        String collectionName = cursor.next();
                        // The check runs after the name is taken, so with 100 entities the 101st
                        // name is read and then the walk ends, and no more than 100 entities are
                        // added.
                        if (entities.size() >= MAX_NR_OF_COLLECTIONS) {
                            return null;
                        }

                        logger.debug("Found collection " + collectionName);
                        StorageEntity entity = createCollectionEntity(collectionName);
                        entities.add(entity);
                        ScannedJsonNode analysis = analyzeSchema(collectionName, mongoTemplate);
                        entity.setSchemaAnalysis(analysis);
                    }
                }

                return null;
            });
        } catch (Exception e) {
            logger.debug("Error: " + e.getMessage());
        }
    }

    private static ScannedJsonNode analyzeSchema(String collectionName, MongoTemplate mongoTemplate) {
        ScannedJsonNodeMerger merger = new ScannedJsonNodeMerger();

        mongoTemplate.execute(collectionName, collection -> {
            Document document = null;
            FindIterable<Document> results = collection.find();
            results.limit(MAX_NR_OF_SAMPLES);

            try (MongoCursor<Document> iterDoc = results.iterator()) {
                while (iterDoc.hasNext()) {
                    document = iterDoc.next();
                    ScannedJsonNode scannedJsonNode = DocumentToJsonConverter.toScannedJsonNode(document);
                    merger.merge(scannedJsonNode);
                }
            }
            // The last document read is returned only to satisfy the callback; the caller ignores
            // it and uses the merged result.
            return document;
        });

        return merger.getMergeResult();
    }

    /**
     * Public so the reactive scanner builds its entities the same way.
     */
    public static StorageEntity createCollectionEntity(String collectionName) {
        StorageEntity entity = new StorageEntity();
        entity.setName(collectionName);
        entity.setType(StorageEntityType.COLLECTION);
        return entity;
    }

}
