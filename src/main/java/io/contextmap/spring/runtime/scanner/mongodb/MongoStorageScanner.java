/*
 * Reports each MongoTemplate bean in the context as a Storage entry. scan sets the scanned flag,
 * then getMongoStorages passes each template to convertToStorage. That method asks the server for
 * its build info and names the storage after the template's database. Templates whose command
 * fails yield nothing and are dropped from the list.
 */
package io.contextmap.spring.runtime.scanner.mongodb;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoStorageScanner extends AbstractRuntimeScanner {

    private final ScanApplicationContext context;

    public MongoStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        data.getExecution().setScannedStorages(true);

        List<Storage> storages = getMongoStorages();

        data.addStorages(storages);
    }

    private List<Storage> getMongoStorages() {
        final Map<String, MongoTemplate> templates = context.getBeansOfType("org.springframework.data.mongodb.core.MongoTemplate");
        if (templates.isEmpty()) {
            return Collections.emptyList();
        }
        return templates.values().stream()
                .map(this::convertToStorage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<Storage> convertToStorage(MongoTemplate mongoTemplate) {
        // Runs a buildInfo command against the server, so this needs a reachable database; when
        // it fails, this template gives no storage and the others are still scanned.
        final Document buildInfoDocument;
        try {
            buildInfoDocument = mongoTemplate.executeCommand("{ buildInfo: 1 }");
        } catch (Exception e) {
            return Optional.empty();
        }
        // The version comes from the buildInfo reply and may be absent; in that case the storage
        // carries only its name, and neither property below is added.
        final Object dbVersion = buildInfoDocument.get("version");
        String dbName = mongoTemplate.getDb().getName();
        // A database without a name falls back to the label MongoDB, so every returned storage has
        // a name.
        if (dbName == null || dbName.isEmpty()) {
            dbName = "MongoDB";
        }
        Storage storage = new Storage();
        storage.setName(dbName);
        if (dbVersion != null) {
            storage.addProperty("Version", String.valueOf(dbVersion));
            storage.addProperty("Name", "MongoDB");
        }
        return Optional.of(storage);
    }
}
