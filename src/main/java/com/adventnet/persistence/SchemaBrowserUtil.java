package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

/**
 * Static access to the schema catalog (SB_Applications, TableDetails, ColumnDetails, ...).
 */
public final class SchemaBrowserUtil
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private SchemaBrowserUtil()
    {
    }

    /**
     * Catalog rows are written only once this was set to true.
     */
    public static void setReady(boolean ready)
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void init() throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static DataObject getSBDO() throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadAllDDs(DataObject sbDO) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Builds the data dictionary of the module from the catalog tables.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Adds the catalog rows describing the table (TableDetails, ColumnDetails, ...) to the DataObject.
     */
    public static void addTableDefinitionInDO(String ddName, TableDefinition tableDefinition, DataObject dataObject)
        throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
