/*
 * Finds the application's MongoTemplate and ReactiveMongoTemplate beans and turns each one into a
 * Storage record that is added to the scan. For every template it runs the buildInfo command to
 * get the server version and reads the database name. It then hands the storage to the matching
 * metadata scanner, which fills in collections and their schemas. Blocking and reactive templates
 * go through parallel conversion methods. A template whose conversion throws is logged and left
 * out, while the others still contribute.
 */
package io.contextmap.spring.runtime.scanner.storage.mongodb;

import com.mongodb.reactivestreams.client.MongoDatabase;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.model.storage.StorageType;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;

public class MongoStorageScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(MongoStorageScanner.class);
    /**
     * Source of the template beans; it is queried afresh on each scan call.
     */
    private final ScanApplicationContext context;

    public MongoStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        logger.info("Scanning MongoDB storages");
        // The flag is set before any lookup, so it is true even when no Mongo template exists or
        // every conversion fails.
        data.getExecution().setScannedStorages(true);
        data.addStorages(getMongoStoragesFromTemplates());
        data.addStorages(getMongoStoragesFromReactiveTemplates());
    }

    private List<Storage> getMongoStoragesFromTemplates() {
        // Beans are requested by fully qualified class name and then cast, so each returned bean
        // must be a MongoTemplate.
        Map<String, Object> templates = context.getBeansOfType("org.springframework.data.mongodb.core.MongoTemplate");
        if (templates.isEmpty()) {
            return Collections.emptyList();
        }

        // Failed conversions come back as empty Optionals and are dropped here, so the list holds
        // one storage per template that answered.
        return templates.values().stream().map(r -> (MongoTemplate) r).map(this::convertToStorage).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private List<Storage> getMongoStoragesFromReactiveTemplates() {
        Map<String, Object> templates = context.getBeansOfType("org.springframework.data.mongodb.core.ReactiveMongoTemplate");
        if (templates.isEmpty()) {
            return Collections.emptyList();
        }

        return templates.values().stream().map(r -> (ReactiveMongoTemplate) r).map(this::convertToStorage).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private Optional<Storage> convertToStorage(MongoTemplate mongoTemplate) {
        // As in the reactive variant, a failing buildInfo call is caught, so the other templates
        // still give their storages.
        try {
            Document buildInfoDocument = mongoTemplate.executeCommand("{ buildInfo: 1 }");
            // The reply may lack a version; in that case neither the Version nor the Name property
            // is added below.
            Object dbVersion = buildInfoDocument.get("version");

            String dbName = mongoTemplate.getDb().getName();
            // A missing or empty database name falls back to "MongoDB", so the storage always gets
            // a name.
            if (dbName == null || dbName.isEmpty()) {
                dbName = "MongoDB";
            }

            Storage storage = new Storage();
            storage.setName(dbName);
            storage.setType(StorageType.MONGODB);
            if (dbVersion != null) {
                storage.addProperty("Version", String.valueOf(dbVersion));
                storage.addProperty("Name", "MongoDB");
            }

            // Errors from walking the collections are caught inside the metadata scanner, so they
            // do not remove this storage.
            MongoTemplateMetadataScanner.enrichMongoWithMetadata(storage, mongoTemplate);

            return Optional.of(storage);
        } catch (Exception e) {
            logger.info("Unable to scan mongo due to: " + e.getMessage());
            logger.debug("Error:", e);
            return Optional.empty();
        }
    }

    private Optional<Storage> convertToStorage(ReactiveMongoTemplate mongoTemplate) {
        try {
            // Waits at most 20 seconds for the reply. A timeout throws and lands in the catch,
            // while an empty reply leaves the version null.
            Document buildInfoDocument = mongoTemplate.executeCommand("{ buildInfo: 1 }").block(Duration.ofSeconds(20));
            Object dbVersion = buildInfoDocument == null ? null : buildInfoDocument.get("version");

            String dbName;
            // Inspecting the declared return type at runtime lets the same code handle a
            // getMongoDatabase that returns a Mono and one that returns the database directly.
            Method method = mongoTemplate.getClass().getDeclaredMethod("getMongoDatabase");
            if (method.getReturnType().getSimpleName().equals("Mono")) {
                // This also blocks for up to 20 seconds. An empty Mono gives null here, and the
                // resulting NullPointerException is caught below.
                dbName = mongoTemplate.getMongoDatabase().block(Duration.ofSeconds(20)).getName();
            } else { // getMongoDatabase() may return the MongoDatabase directly instead of a Mono
                dbName = ((MongoDatabase) mongoTemplate.getMongoDatabase()).getName();
            }

            if (dbName == null || dbName.isEmpty()) {
                dbName = "MongoDB";
            }

            Storage storage = new Storage();
            storage.setName(dbName);
            storage.setType(StorageType.MONGODB);
            if (dbVersion != null) {
                storage.addProperty("Version", String.valueOf(dbVersion));
                storage.addProperty("Name", "MongoDB");
            }

            ReactiveMongoTemplateMetadataScanner.enrichReactiveMongoWithMetadata(storage, mongoTemplate);

            return Optional.of(storage);
        } catch (Exception e) {
            logger.info("Unable to scan reactive mongo due to: " + e.getMessage());
            logger.debug("Error:", e);
            return Optional.empty();
        }
    }
}
