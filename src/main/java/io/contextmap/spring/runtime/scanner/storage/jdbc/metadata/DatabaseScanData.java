/*
 * Mutable holder shared across DatabaseMetadataScanner's steps for one scan: the metadata handle,
 * the configured schema-or-catalog name, the connection's current catalog and schema, and the two
 * filters derived from them. The filters are set once during filter initialization and then read
 * by every table lookup.
 */
package io.contextmap.spring.runtime.scanner.storage.jdbc.metadata;

import java.sql.DatabaseMetaData;

public class DatabaseScanData {

    private String currentCatalog;
    private String currentSchema;
    private String schemaOrCatalogToScan;
    private String schemaFilter;
    private String catalogFilter;
    private DatabaseMetaData metaData;

    public String getSchemaOrCatalogToScan() {
        return schemaOrCatalogToScan;
    }

    public void setSchemaOrCatalogToScan(final String schemaOrCatalogToScan) {
        this.schemaOrCatalogToScan = schemaOrCatalogToScan;
    }

    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(final DatabaseMetaData metaData) {
        this.metaData = metaData;
    }

    public String getCurrentCatalog() {
        return currentCatalog;
    }

    public void setCurrentCatalog(final String currentCatalog) {
        this.currentCatalog = currentCatalog;
    }

    public String getCurrentSchema() {
        return currentSchema;
    }

    public void setCurrentSchema(final String currentSchema) {
        this.currentSchema = currentSchema;
    }

    public String getSchemaFilter() {
        return schemaFilter;
    }

    /**
     * An empty schema is stored as null, because in JDBC table lookups an empty name selects only
     * objects without a schema, while null drops the restriction.
     */
    public void setSchemaFilter(final String schemaFilter) {
        if (schemaFilter != null && schemaFilter.isEmpty()) {
            this.schemaFilter = null;
        } else {
            this.schemaFilter = schemaFilter;
        }
    }

    public String getCatalogFilter() {
        return catalogFilter;
    }

    /**
     * An empty catalog is stored as null for the same reason as the schema filter.
     */
    public void setCatalogFilter(final String catalogFilter) {
        if (catalogFilter != null && catalogFilter.isEmpty()) {
            this.catalogFilter = null;
        } else {
            this.catalogFilter = catalogFilter;
        }
    }
}
