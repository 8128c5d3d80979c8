/*
 * Reads JDBC metadata from a connection and turns each table and view it finds into a
 * StorageEntity carrying its columns, primary key and foreign keys. execute fills one
 * DatabaseScanData with the DatabaseMetaData, the configured schema-or-catalog name and the
 * connection's current catalog and schema, then resolves these into a catalog filter and a schema
 * filter before any table lookup reads them. Tables are collected before views, and both passes
 * add to one shared list capped at MAX_NR_OF_ENTITIES. Every metadata call catches its own errors,
 * so a failing driver gives partial or empty results instead of an exception.
 */
package io.contextmap.spring.runtime.scanner.storage.jdbc.metadata;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.model.storage.ForeignKey;
import io.contextmap.spring.runtime.model.storage.PrimaryKey;
import io.contextmap.spring.runtime.model.storage.StorageEntity;
import io.contextmap.spring.runtime.model.storage.StorageEntityColumn;
import io.contextmap.spring.runtime.model.storage.StorageEntityType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-scan state of its own; each call to execute creates its own DatabaseScanData and
 * result list.
 */
public class DatabaseMetadataScanner {

    /**
     * At most this many tables and views are collected.
     */
    private static final int MAX_NR_OF_ENTITIES = 100;

    private static Logger logger = LoggerFactory.getLogger(DatabaseMetadataScanner.class);

    /**
     * Returns the connection's current catalog, or an empty string when the driver throws
     * anything, including for an unsupported operation; the filter setup treats empty like null.
     */
    public static String getDatabaseCatalog(final Connection con) {
        try {
            return con.getCatalog();
        } catch (final Throwable t) {
            return "";
        }
    }

    /**
     * Same as getDatabaseCatalog, for the current schema: any Throwable from the driver gives an
     * empty string.
     */
    public static String getDatabaseSchema(final Connection con) {
        try {
            return con.getSchema();
        } catch (final Throwable t) {
            return "";
        }
    }

    /**
     * Returns whatever was collected before a failure, so an exception from getMetaData gives an
     * empty list and a failure in the view pass still keeps the tables.
     */
    public List<StorageEntity> execute(final Connection con, final Parameters parameters) {
        final List<StorageEntity> storageEntities = new ArrayList<>();

        try {
            final DatabaseScanData scanData = new DatabaseScanData();
            scanData.setMetaData(con.getMetaData());
            // A null or empty configured name is left unset, so the filters fall back to the
            // connection's current catalog and schema.
            if (parameters.getDefaultStorageSchema() != null && !parameters.getDefaultStorageSchema().isEmpty()) {
                scanData.setSchemaOrCatalogToScan(parameters.getDefaultStorageSchema());
            }
            scanData.setCurrentCatalog(getDatabaseCatalog(con));
            scanData.setCurrentSchema(getDatabaseSchema(con));
            // Must run after the metadata, the configured name and the current catalog and schema
            // are set, because it reads all four.
            initializeSchemaAndCatalogFilters(scanData);

            logger.debug("Filter on catalog: " + scanData.getCatalogFilter());
            logger.debug("Filter on schema: " + scanData.getSchemaFilter());

            // Tables go first, so when the cap is reached tables win over views; with 100 tables
            // found, the view pass returns at once and adds nothing.
            extractStorageEntities(storageEntities, scanData, "TABLE", StorageEntityType.TABLE);
            extractStorageEntities(storageEntities, scanData, "VIEW", StorageEntityType.VIEW);
        } catch (final Throwable throwable) {
            // fail silently
        }


        return storageEntities;
    }

    /**
     * With a configured name, schemas are searched first and catalogs only if no schema matches,
     * so at most one of the two filters is set. Without one, both the current catalog and the
     * current schema become filters. If a configured name matches nothing, both stay null and
     * getTables is not narrowed at all.
     */
    private void initializeSchemaAndCatalogFilters(final DatabaseScanData scanData) {
        String schemaFilter = null;
        String catalogFilter = null;

        if (scanData.getSchemaOrCatalogToScan() != null) {
            // user has configured the schema OR catalog to scan
            // this should be used with the appropriate JDBC call to limit the analysis to the respective entity

            final Optional<String> matchingSchema = getSchemas(scanData).stream().filter(name -> isNameOfSchemaOrCatalog(name, scanData)).findFirst();
            if (matchingSchema.isPresent()) {
                // The filter takes the spelling the database reports, not the configured one:
                // configured "dbo" matching schema "DBO" gives the filter "DBO".
                schemaFilter = matchingSchema.get();
            } else {
                final Optional<String> matchingCatalog = getCatalogs(scanData).stream().filter(name -> isNameOfSchemaOrCatalog(name, scanData)).findFirst();
                if (matchingCatalog.isPresent()) {
                    catalogFilter = matchingCatalog.get();
                }
            }
        } else {
            // use default schema / catalog
            if (scanData.getCurrentCatalog() != null && !scanData.getCurrentCatalog().isEmpty()) {
                catalogFilter = scanData.getCurrentCatalog();
            }
            if (scanData.getCurrentSchema() != null && !scanData.getCurrentSchema().isEmpty()) {
                schemaFilter = scanData.getCurrentSchema();
            }
        }

        scanData.setCatalogFilter(catalogFilter);
        scanData.setSchemaFilter(schemaFilter);
    }

    private boolean isNameOfSchemaOrCatalog(final String name, final DatabaseScanData scanData) {
        // Matches ignoring case, and also when the configured name is the reported name in square
        // brackets, so configured "[Sales]" matches a schema reported as "sales". A null reported
        // name never matches.
        return name != null && (name.equalsIgnoreCase(scanData.getSchemaOrCatalogToScan()) || ("[" + name + "]").equalsIgnoreCase(scanData.getSchemaOrCatalogToScan()));
    }

    /**
     * Reads every object of the given JDBC table type under the current filters and appends one
     * entity per row, with its columns and keys, stopping when the shared list holds
     * MAX_NR_OF_ENTITIES entries.
     */
    private void extractStorageEntities(final List<StorageEntity> storageEntities,
                                        final DatabaseScanData scanData,
                                        final String type,
                                        final StorageEntityType storageEntityType) {
        // Checked before querying so a list already full from the table pass skips the getTables
        // call for views.
        if (storageEntities.size() >= MAX_NR_OF_ENTITIES) {
            logger.warn("Not adding storage entities of type " + type + ", because maximum of " + MAX_NR_OF_ENTITIES + " was reached.");
            return;
        }

        final String[] types = {type};
        // The catalog argument is an exact name where null means no restriction, while the schema
        // argument is a pattern and goes through toPattern; a null table name pattern matches
        // every name.
        try (final ResultSet rs = scanData.getMetaData().getTables(scanData.getCatalogFilter(), toPattern(scanData, scanData.getSchemaFilter()), null, types)) {
            while (rs.next()) {
                // Checked per row as well, so a single pass cannot push the list past the cap.
                if (storageEntities.size() >= MAX_NR_OF_ENTITIES) {
                    logger.warn("Not adding any more storage entities of type " + type + ", because maximum of " + MAX_NR_OF_ENTITIES + " was reached.");
                    return;
                }

                // Each value goes through getSafeString, so a column the driver cannot supply
                // gives an empty string and the row still becomes an entity.
                final String tableName = getSafeString(rs, "TABLE_NAME");
                final String tableCatalog = getSafeString(rs, "TABLE_CAT");
                final String tableSchema = getSafeString(rs, "TABLE_SCHEM");
                final String tableRemarks = getSafeString(rs, "REMARKS");
                final StorageEntity storageEntity = new StorageEntity();
                storageEntity.setType(storageEntityType);
                storageEntity.setName(tableName);
                // The entity is added before its details are read; the lookups below use the row's
                // own catalog and schema, not the filters.
                storageEntities.add(storageEntity);
                logger.debug("Found " + type.toLowerCase() + ": " + tableName + ", category " + tableCatalog + ", schema " + tableSchema + ", remarks " + tableRemarks);

                // columns
                storageEntity.setColumns(getColumns(scanData, tableCatalog, tableSchema, tableName));

                // primary keys and foreign keys
                storageEntity.setPrimaryKey(getPrimaryKey(scanData, tableCatalog, tableSchema, tableName));
                storageEntity.setForeignKeys(getForeignKeys(scanData, tableCatalog, tableSchema, tableName));

                // indices
                getIndices(scanData, tableCatalog, tableSchema, tableName);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }

    }

    /**
     * Reads a column by label as text, returning an empty string if the driver throws, for example
     * on a label it does not provide.
     */
    private String getSafeString(final ResultSet resultSet, final String property) {
        try {
            return resultSet.getString(property);
        } catch (final Throwable tt) {
            return "";
        }
    }

    /**
     * Escapes the wildcards '_' and '%' in a name that the driver reads as a pattern, so that it
     * matches that name alone.
     */
    private String toPattern(final DatabaseScanData scanData, final String name) throws SQLException {
        // The escape string is asked of the driver on every call, since the metadata handle is the
        // only source for it.
        final String escape = scanData.getMetaData().getSearchStringEscape();
        // A null name stays null so it still means no restriction; without an escape string the
        // name passes unescaped and "_" or "%" in it still act as wildcards.
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape is doubled first so escape characters already in the name are not read as
        // escaping what follows; with escape "\" the name "my_schema" becomes "my\_schema" and
        // "a\b_c" becomes "a\\b\_c".
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Lists every schema name the driver reports, including empty strings for unreadable rows; an
     * error returns the names read so far.
     */
    private List<String> getSchemas(final DatabaseScanData scanData) {
        final List<String> schemaNames = new ArrayList<>();
        try (final ResultSet schemas = scanData.getMetaData().getSchemas()) {
            while (schemas.next()) {
                final String schema = getSafeString(schemas, "TABLE_SCHEM");
                schemaNames.add(schema);
                logger.debug("Found schema " + schema);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }
        return schemaNames;
    }

    /**
     * Lists every catalog name the driver reports, with the same error handling as getSchemas.
     */
    private List<String> getCatalogs(final DatabaseScanData scanData) {
        final List<String> catalogNames = new ArrayList<>();
        try (final ResultSet catalogs = scanData.getMetaData().getCatalogs()) {
            while (catalogs.next()) {
                final String catalog = getSafeString(catalogs, "TABLE_CAT");
                catalogNames.add(catalog);
                logger.debug("Found catalog " + catalog);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }
        return catalogNames;
    }

    /**
     * Schema and table name are passed as patterns and so are escaped, the catalog is an exact
     * name, and a null column pattern returns all columns.
     */
    private List<StorageEntityColumn> getColumns(final DatabaseScanData scanData, final String catalog, final String schema, final String tableName) {
        final List<StorageEntityColumn> storageEntityColumns = new ArrayList<>();
        try (final ResultSet columns = scanData.getMetaData().getColumns(catalog, toPattern(scanData, schema), toPattern(scanData, tableName), null)) {
            while (columns.next()) {
                final String columnName = getSafeString(columns, "COLUMN_NAME");
                // Size and type code are read as text; the type code is parsed back to a number in
                // convertDataTypeCodeToName.
                final String columnSize = getSafeString(columns, "COLUMN_SIZE");
                final String datatype = getSafeString(columns, "DATA_TYPE");
                final String isNullable = getSafeString(columns, "IS_NULLABLE");

                final StorageEntityColumn storageEntityColumn = new StorageEntityColumn();
                storageEntityColumn.setName(columnName);
                storageEntityColumn.setDataType(convertDataTypeCodeToName(datatype, columnSize));
                storageEntityColumn.setNullable(convertNullableCodeToIsNullable(isNullable));
                storageEntityColumns.add(storageEntityColumn);

                logger.trace("  column " + storageEntityColumn.getName() + ": " + storageEntityColumn.getDataType() + " " + storageEntityColumn.isNullable());
            }
        } catch (final Throwable throwable) {
            // fail silently
        }
        return storageEntityColumns;
    }

    /**
     * The driver returns one row per key column; the first row creates the key and takes its name,
     * later rows only add column names in row order. Returns null when the table has no key or the
     * query fails before the first row.
     */
    private PrimaryKey getPrimaryKey(final DatabaseScanData scanData, final String catalog, final String schema, final String tableName) {
        PrimaryKey primaryKey = null;
        // getPrimaryKeys takes exact names, not patterns, so nothing is escaped here.
        try (final ResultSet primaryKeys = scanData.getMetaData().getPrimaryKeys(catalog, schema, tableName)) {
            while (primaryKeys.next()) {

                final String primaryKeyColumnName = getSafeString(primaryKeys, "COLUMN_NAME");
                final String primaryKeyName = getSafeString(primaryKeys, "PK_NAME");

                // there can be multiple columns for a primary key
                if (primaryKey == null) {
                    primaryKey = new PrimaryKey();
                    primaryKey.setName(primaryKeyName);
                    primaryKey.setColumnNames(new ArrayList<>());
                }
                primaryKey.getColumnNames().add(primaryKeyColumnName);

                logger.trace("  primary key " + primaryKeyColumnName + " named " + primaryKeyName);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }
        return primaryKey;
    }

    /**
     * Rows are grouped by FK_NAME; each row adds its local column and the referenced column at the
     * same index, so the two lists pair up. Example: key "fk_order_cust" with rows cust_id to id
     * and region to region gives columns [cust_id, region] and targets [id, region]. Rows whose
     * FK_NAME is null are grouped under one null map key.
     */
    private List<ForeignKey> getForeignKeys(final DatabaseScanData scanData, final String catalog, final String schema, final String tableName) {
        final Map<String, ForeignKey> fkNameToObjectMap = new HashMap<>();
        try (final ResultSet foreignKeys = scanData.getMetaData().getImportedKeys(catalog, schema, tableName)) {
            while (foreignKeys.next()) {
                final String pkTableName = getSafeString(foreignKeys, "PKTABLE_NAME");
                final String fkTableName = getSafeString(foreignKeys, "FKTABLE_NAME");
                final String pkColumnName = getSafeString(foreignKeys, "PKCOLUMN_NAME");
                final String fkColumnName = getSafeString(foreignKeys, "FKCOLUMN_NAME");
                final String foreignKeyName = getSafeString(foreignKeys, "FK_NAME");

                ForeignKey fk = fkNameToObjectMap.get(foreignKeyName);
                if (fk == null) {
                    fk = new ForeignKey();
                    fk.setName(foreignKeyName);
                    fk.setColumnNames(new ArrayList<>());
                    fk.setTargetStorageEntityColumnNames(new ArrayList<>());
                    // The referenced table is taken from the first row of each key only.
                    fk.setTargetStorageEntityName(pkTableName);
                    fkNameToObjectMap.put(foreignKeyName, fk);
                }
                fk.getColumnNames().add(fkColumnName);
                fk.getTargetStorageEntityColumnNames().add(pkColumnName);

                logger.trace("  foreign key " + fkTableName + "." + fkColumnName + " -> " + pkTableName + "." + pkColumnName + " named " + foreignKeyName);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }

        // Built from a HashMap, so the order of the returned keys is not defined.
        return new ArrayList<>(fkNameToObjectMap.values());
    }

    private void getIndices(final DatabaseScanData scanData, final String catalog, final String schema, final String tableName) {
        // unique=false asks for all indexes, approximate=true lets the driver return estimated
        // statistics.
        try (final ResultSet indices = scanData.getMetaData().getIndexInfo(catalog, schema, tableName, false, true)) {
            while (indices.next()) {
                final String indexName = getSafeString(indices, "INDEX_NAME");
                final String columnName = getSafeString(indices, "COLUMN_NAME");
                final String nonUnique = getSafeString(indices, "NON_UNIQUE");

                logger.trace("  index on " + columnName + " named " + indexName + " nonUnique? " + nonUnique);
            }
        } catch (final Throwable throwable) {
            // fail silently
        }
    }

    /**
     * Anything other than "NO" in any case, including "YES", an empty string or null, counts as
     * nullable.
     */
    private boolean convertNullableCodeToIsNullable(final String code) {
        return !"NO".equalsIgnoreCase(code);
    }

    /**
     * The codes are the java.sql.Types constants, for example VARCHAR gives "varchar(255)" when
     * the size is "255". Only the character types include a size. A code that does not parse as a
     * number, or is not listed, gives "unknown".
     */
    private String convertDataTypeCodeToName(final String code, final String size) {
        final int codeAsInt;
        try {
            // A null or non-numeric code throws NumberFormatException here, so it falls into
            // "unknown".
            codeAsInt = Integer.parseInt(code);
        } catch (final Exception e) {
            return "unknown";
        }
        switch (codeAsInt) {
            case Types.LONGNVARCHAR:
                // The size is appended as the driver's text, unchecked, so an empty size gives the
                // bare type name.
                if (size != null && !size.isEmpty()) {
                    return "longnvarchar(" + size + ")";
                }
                return "longnvarchar";
            case Types.NCHAR:
                if (size != null && !size.isEmpty()) {
                    return "nchar(" + size + ")";
                }
                return "nchar";
            case Types.NVARCHAR:
                if (size != null && !size.isEmpty()) {
                    return "nvarchar(" + size + ")";
                }
                return "nvarchar";
            case Types.ROWID:
                return "rowid";
            case Types.BIT:
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.BIGINT:
                return "bigint";
            case Types.LONGVARBINARY:
                return "longvarbinary";
            case Types.VARBINARY:
                return "varbinary";
            case Types.BINARY:
                return "binary";
            case Types.LONGVARCHAR:
                if (size != null && !size.isEmpty()) {
                    return "longvarchar(" + size + ")";
                }
                return "longvarchar";
            case Types.NULL:
                return "null";
            case Types.CHAR:
                if (size != null && !size.isEmpty()) {
                    return "char(" + size + ")";
                }
                return "char";
            case Types.NUMERIC:
                return "numeric";
            case Types.DECIMAL:
                return "decimal";
            case Types.INTEGER:
                return "integer";
            case Types.SMALLINT:
                return "smallint";
            case Types.FLOAT:
                return "float";
            case Types.REAL:
                return "real";
            case Types.DOUBLE:
                return "double";
            case Types.VARCHAR:
                if (size != null && !size.isEmpty()) {
                    return "varchar(" + size + ")";
                }
                return "varchar";
            case Types.BOOLEAN:
                return "boolean";
            case Types.DATALINK:
                return "datalink";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.OTHER:
                return "other";
            case Types.JAVA_OBJECT:
                return "javaobject";
            case Types.DISTINCT:
                return "distinct";
            case Types.STRUCT:
                return "struct";
            case Types.ARRAY:
                return "array";
            case Types.BLOB:
                return "blob";
            case Types.CLOB:
                return "clob";
            case Types.REF:
                return "ref";
            case Types.SQLXML:
                return "sqlxml";
            case Types.NCLOB:
                return "nclob";
            case Types.REF_CURSOR:
                return "ref-cursor";
            case Types.TIME_WITH_TIMEZONE:
                return "time-with-timezone";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp-with-timezone";
            default:
                return "unknown";
        }
    }
}
