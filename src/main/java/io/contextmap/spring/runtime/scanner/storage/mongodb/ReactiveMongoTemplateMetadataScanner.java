/*
 * Does for a ReactiveMongoTemplate what the blocking metadata scanner does: each collection name
 * becomes a COLLECTION entity with a schema merged from a limited sample of its documents. Both
 * the name stream and each sample stream are consumed with blockLast. The method therefore returns
 * only after every name has been handled, sharing limits and the entity factory with the blocking
 * scanner.
 */
package io.contextmap.spring.runtime.scanner.storage.mongodb;

import com.mongodb.reactivestreams.client.FindPublisher;
import com.mongodb.reactivestreams.client.MongoDatabase;

import io.contextmap.core.reflection.ScannedJsonNodeMerger;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageEntity;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

public class ReactiveMongoTemplateMetadataScanner {

    private static final Logger logger = LoggerFactory.getLogger(ReactiveMongoTemplateMetadataScanner.class);

    public static void enrichReactiveMongoWithMetadata(Storage storage, ReactiveMongoTemplate mongoTemplate) {
        List<StorageEntity> entities = new ArrayList<>();
        storage.setEntities(entities);
        try {
            // The names are taken on a thread that may block: blocking on the driver's own threads
            // would wait for answers that only those threads can read.
            mongoTemplate.execute(MongoDatabase::listCollectionNames).publishOn(Schedulers.boundedElastic()).map(collectionName -> {
                // The stream is not cancelled at the limit, so names past 100 still flow through
                // here but are skipped.
                if (entities.size() < MongoTemplateMetadataScanner.MAX_NR_OF_COLLECTIONS) {
                    logger.debug("Found collection " + collectionName);

                    StorageEntity entity = MongoTemplateMetadataScanner.createCollectionEntity(collectionName);
                    entities.add(entity);

                    ScannedJsonNode analysis = analyzeSchema(collectionName, mongoTemplate);
                    entity.setSchemaAnalysis(analysis);
                }

                return collectionName;
            }).blockLast();
        } catch (Exception e) {
            logger.debug("Error: " + e.getMessage());
        }
    }

    private static ScannedJsonNode analyzeSchema(
            String collectionName,
            ReactiveMongoTemplate mongoTemplate
    ) {
        ScannedJsonNodeMerger merger = new ScannedJsonNodeMerger();

        // The mapping step receives documents one at a time, so calls to merge on the shared
        // merger don't overlap.
        mongoTemplate.getCollection(collectionName).flatMapMany(collection -> {
            FindPublisher<Document> results = collection.find();
            results.limit(MongoTemplateMetadataScanner.MAX_NR_OF_SAMPLES);
            return Flux.from(results);
        }).map(document -> {
            ScannedJsonNode scannedJsonNode = DocumentToJsonConverter.toScannedJsonNode(document);
            merger.merge(scannedJsonNode);
            return document;
        }).blockLast();

        return merger.getMergeResult();
    }

}
