package com.adventnet.persistence;

import java.util.List;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/**
 * Static entry point for reading and writing rows and for changing the schema.
 */
public final class DataAccess
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private DataAccess()
    {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Returns the rows of the table matching the criteria; a null criteria means all rows.
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Returns the rows of the tables, joined through their foreign keys, matching the criteria.
     */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Inserts the rows and returns them with their generated values filled in.
     */
    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void update(DataObject dataObject) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void update(UpdateQuery query) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void delete(Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void delete(Row row) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Deletes the rows of the table matching the criteria; a null criteria deletes all rows.
     */
    public static void delete(String tableName, Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void alterTable(AlterTableQuery query, boolean validate) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Creates every table of the already loaded data dictionary of the module.
     */
    public static void createTables(String moduleName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void dropTable(String tableName, boolean cascade) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void dropTable(String tableName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Stores the details of the data dictionary in the catalog tables.
     */
    public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static TransactionManager getTransactionManager()
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
