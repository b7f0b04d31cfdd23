package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.List;

/**
 * The in-memory metadata: the data dictionaries of the loaded modules and their tables.
 */
public class MetaDataUtil
{
    private static final String DD_ISSUE = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";
    private static final String DB_ISSUE = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private MetaDataUtil()
    {
    }

    /**
     * Returns the definition of the named table, or null when no loaded module has it.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Returns the data dictionary of the module, or null when it is not loaded.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Registers the data dictionary under its name, unless one is already registered.
     */
    public static void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Parses the data dictionary at the URL, registers it and, when createTables is true, creates
     * its tables.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException, DataAccessException
    {
        throw new UnsupportedOperationException(DB_ISSUE);
    }

    /**
     * Returns the named foreign key of any loaded table, or null when there is none.
     */
    public static ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Returns the foreign keys that refer to the given column of the table; never null.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Returns the foreign keys that refer to the table, or null when there are none.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Returns the names of the loaded modules.
     */
    public static List<String> getAllModuleNames()
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Brings the cache in step with the catalog rows of the given SB_Applications data object.
     */
    public static void updateCache(DataObject sbDO) throws MetaDataException, DataAccessException
    {
        throw new UnsupportedOperationException(DB_ISSUE);
    }

    /**
     * Removes the named table from the cache.
     */
    public static void removeTableDefinition(String tableName)
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }
}
