/*
 * Turns every DataSource bean in the context into a Storage entry by opening a connection and
 * reading its metadata. scan sets the scanned flag first, then getDataSources converts each bean
 * through convertToStorage. Only the conversions that succeed are kept, so a data source that
 * cannot connect is left out instead of failing the whole scan.
 */
package io.contextmap.spring.runtime.scanner.jdbc;

import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.model.storage.Storage;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcStorageScanner extends AbstractRuntimeScanner {
    private static Logger logger = LoggerFactory.getLogger(JdbcStorageScanner.class);

    private final ScanApplicationContext context;

    public JdbcStorageScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        data.getExecution().setScannedStorages(true);

        List<Storage> storages = getDataSources();

        data.addStorages(storages);
    }

    private List<Storage> getDataSources() {
        final Map<String, DataSource> beanMap = context.getBeansOfType("javax.sql.DataSource");
        if (beanMap.isEmpty()) {
            return Collections.emptyList();
        }
        return beanMap.values().stream()
                .map(this::convertToStorage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<Storage> convertToStorage(DataSource dataSource) {
        // try-with-resources closes the connection after the metadata is read, whether or not
        // conversion succeeds. Any exception is logged at debug level and drops just this data
        // source.
        try (Connection con = dataSource.getConnection()) {
            Storage storage = new Storage();
            // The name joins the non-empty catalog and schema with a slash: catalog shop and
            // schema public give "shop/public", and catalog shop with no schema gives "shop".
            String name = Stream.of(getConnectionCatalog(con), getConnectionSchema(con))
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.joining("/"));
            // With neither catalog nor schema, the JDBC URL stands in as the name; if that is
            // empty too, no storage is produced.
            if (name == null || name.isEmpty()) {
                name = con.getMetaData().getURL();
            }
            if (name == null || name.isEmpty()) {
                return Optional.empty();
            }
            storage.setName(name);

            storage.addProperty("Name", con.getMetaData().getDatabaseProductName());
            storage.addProperty("Version", con.getMetaData().getDatabaseProductVersion());
            storage.addProperty("Username", con.getMetaData().getUserName());
            storage.addProperty("URL", con.getMetaData().getURL());

            return Optional.of(storage);
        } catch (Exception e) {
            logger.debug("Error while scanning datasource", e);
            return Optional.empty();
        }
    }

    private String getConnectionCatalog(Connection con) {
        // A driver that fails here is treated as having no catalog. Throwable is caught, so errors
        // as well as exceptions fall back to an empty string, which the name filter then skips;
        // the schema lookup below works the same way.
        try {
            return con.getCatalog();
        } catch (Throwable t) {
            return "";
        }
    }

    private String getConnectionSchema(Connection con) {
        try {
            return con.getSchema();
        } catch (Throwable t) {
            return "";
        }
    }
}
