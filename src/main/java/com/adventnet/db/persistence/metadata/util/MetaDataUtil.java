package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory metadata: the data dictionaries of the loaded modules by name and their tables by
 * name. Definitions are validated by a LocalMetaDataInfo of the class named by the System property
 * {@code LocalMetaData} when it is used (LocalMetaDataInfo itself when unset).
 */
public class MetaDataUtil
{
    private static final String DB_ISSUE = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private static final Map<String, DataDictionary> DICTIONARIES = new LinkedHashMap<String, DataDictionary>();
    private static final Map<String, TableDefinition> TABLES = new HashMap<String, TableDefinition>();
    private static LocalMetaDataInfo localMetaDataInfo;

    private MetaDataUtil()
    {
    }

    /**
     * Returns the definition of the named table, or null when no loaded module has it.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        return TABLES.get(tableName);
    }

    /**
     * Returns the data dictionary of the module, or null when it is not loaded.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException
    {
        return DICTIONARIES.get(moduleName);
    }

    /**
     * Registers the data dictionary and its tables by name, unless a dictionary of that name is
     * already registered (that one is kept). Each table is validated through the LocalMetaDataInfo
     * once all tables of the dictionary are known; when one fails, nothing is registered.
     */
    public static void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException
    {
        if (DICTIONARIES.containsKey(dd.getName()))
        {
            return;
        }
        LocalMetaDataInfo info = getLocalMetaDataInfo();
        Map<String, TableDefinition> replaced = new HashMap<String, TableDefinition>();
        DICTIONARIES.put(dd.getName(), dd);
        for (TableDefinition td : dd.getTableDefinitions())
        {
            TableDefinition old = TABLES.put(td.getTableName(), td);
            if (old != null)
            {
                replaced.put(td.getTableName(), old);
            }
        }
        TableDefinition current = null;
        try
        {
            for (TableDefinition td : dd.getTableDefinitions())
            {
                current = td;
                info.validateTableDefinition(td);
            }
        }
        catch (IllegalArgumentException | MetaDataException e)
        {
            DICTIONARIES.remove(dd.getName());
            for (TableDefinition td : dd.getTableDefinitions())
            {
                TABLES.remove(td.getTableName());
            }
            TABLES.putAll(replaced);
            throw new MetaDataException("Invalid table " + current.getTableName() + " in data dictionary " + dd.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parses the data dictionary at the URL, registers it and returns the registered dictionary of
     * its name. Creating the tables (createTables true) comes with the database layer.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException, DataAccessException
    {
        if (createTables)
        {
            throw new UnsupportedOperationException(DB_ISSUE);
        }
        DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
        addDataDictionaryConfiguration(dd);
        return getDataDictionary(dd.getName());
    }

    /**
     * Returns the named foreign key of any loaded table, or null when there is none.
     */
    public static ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException
    {
        for (TableDefinition td : TABLES.values())
        {
            ForeignKeyDefinition fk = td.getForeignKeyDefinitionByName(fkName);
            if (fk != null)
            {
                return fk;
            }
        }
        return null;
    }

    /**
     * Returns the foreign keys of loaded tables that refer to the given column of the table; never
     * null.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException
    {
        List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : TABLES.values())
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                if (tableName.equals(fk.getMasterTableName()) && fk.getFkRefColumns().contains(columnName))
                {
                    referring.add(fk);
                }
            }
        }
        return referring;
    }

    /**
     * Returns the foreign keys of loaded tables that refer to the table, or null when there are
     * none.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException
    {
        List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : TABLES.values())
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                if (tableName.equals(fk.getMasterTableName()))
                {
                    referring.add(fk);
                }
            }
        }
        return referring.isEmpty() ? null : referring;
    }

    /**
     * Returns the names of the loaded modules, in the order they were registered.
     */
    public static List<String> getAllModuleNames()
    {
        return new ArrayList<String>(DICTIONARIES.keySet());
    }

    /**
     * Brings the cache in step with the catalog rows of the given SB_Applications data object.
     */
    public static void updateCache(DataObject sbDO) throws MetaDataException, DataAccessException
    {
        throw new UnsupportedOperationException(DB_ISSUE);
    }

    /**
     * Removes the named table from the cache and from the dictionary that holds it.
     */
    public static void removeTableDefinition(String tableName)
    {
        TableDefinition td = TABLES.remove(tableName);
        if (td == null)
        {
            return;
        }
        for (DataDictionary dd : DICTIONARIES.values())
        {
            dd.getTableDefinitions().remove(td);
        }
    }

    /**
     * Validates the alter-table query against the cache through the LocalMetaDataInfo (which may
     * log and ignore problems, as PPMMetaDataInfo does).
     *
     * @throws MetaDataException when the query does not fit the cached metadata
     */
    public static void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException
    {
        try
        {
            getLocalMetaDataInfo().validateAlterTableQuery(alterTableQuery);
        }
        catch (IllegalArgumentException e)
        {
            throw new MetaDataException("Invalid alter query on table " + alterTableQuery.getTableName() + ": " + e.getMessage(), e);
        }
    }

    private static synchronized LocalMetaDataInfo getLocalMetaDataInfo() throws MetaDataException
    {
        String className = System.getProperty("LocalMetaData", LocalMetaDataInfo.class.getName());
        if (localMetaDataInfo == null || !localMetaDataInfo.getClass().getName().equals(className))
        {
            try
            {
                localMetaDataInfo = (LocalMetaDataInfo) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | ClassCastException e)
            {
                throw new MetaDataException("Cannot create the LocalMetaData class " + className, e);
            }
        }
        return localMetaDataInfo;
    }
}
