package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory metadata: the data dictionaries of the loaded modules by name and their tables by
 * name. Once SchemaBrowserUtil is ready, a module or table not in the cache is loaded from the
 * catalog (the table's module found through updateCache's record or the catalog). Definitions
 * are validated by a LocalMetaDataInfo of the class named by the System property
 * {@code LocalMetaData} when it is used (LocalMetaDataInfo itself when unset).
 */
public class MetaDataUtil
{
    /**
     * Insertion order is kept so that getAllModuleNames lists modules in the order they were
     * registered.
     */
    private static final Map<String, DataDictionary> DICTIONARIES = new LinkedHashMap<String, DataDictionary>();
    /**
     * Holds tables of all modules under one name space. A later dictionary's table of the same
     * name replaces the earlier entry here.
     */
    private static final Map<String, TableDefinition> TABLES = new HashMap<String, TableDefinition>();
    /**
     * Filled by updateCache. It is consulted before asking the catalog which module holds a table.
     */
    private static final Map<String, String> TABLE_MODULES = new HashMap<String, String>();
    /**
     * Set while this thread reads the catalog. Lookups made during that read then answer from the
     * cache only, instead of starting another catalog load.
     */
    private static final ThreadLocal<Boolean> LOADING = new ThreadLocal<Boolean>();
    /**
     * Replaced whenever the LocalMetaData property names another class. It is accessed only
     * through the synchronized getLocalMetaDataInfo.
     */
    private static LocalMetaDataInfo localMetaDataInfo;

    /**
     * Returns the definition of the named table, loading its module from the catalog when needed;
     * null when neither the cache nor the catalog has it.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        TableDefinition td = TABLES.get(tableName);
        // A cache miss is returned as null when the catalog is not ready or this thread is already
        // inside a catalog read.
        if (td != null || !canLoad())
        {
            return td;
        }
        String moduleName = TABLE_MODULES.get(tableName);
        if (moduleName == null)
        {
            // Guards the catalog lookup so that its own metadata calls cannot recurse into
            // loading.
            LOADING.set(Boolean.TRUE);
            try
            {
                moduleName = SchemaBrowserUtil.getModuleName(tableName);
            }
            catch (DataAccessException e)
            {
                throw new MetaDataException("Cannot find the module of table " + tableName + " in the catalog", e);
            }
            finally
            {
                // The guard is removed, not set to false, because canLoad treats any non-null
                // value as loading.
                LOADING.remove();
            }
        }
        // An unknown module gives null. A module that is already loaded is not read again, so a
        // table missing from it stays null.
        if (moduleName != null && !DICTIONARIES.containsKey(moduleName))
        {
            loadFromCatalog(moduleName);
        }
        return TABLES.get(tableName);
    }

    /**
     * Returns the data dictionary of the module, loading it from the catalog when needed; null
     * when neither the cache nor the catalog has it.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException
    {
        DataDictionary dd = DICTIONARIES.get(moduleName);
        if (dd == null && canLoad())
        {
            loadFromCatalog(moduleName);
            dd = DICTIONARIES.get(moduleName);
        }
        return dd;
    }

    /**
     * Returns the cached data dictionary of the module, or null; never reads the catalog.
     */
    public static DataDictionary getCachedDataDictionary(String moduleName)
    {
        return DICTIONARIES.get(moduleName);
    }

    /**
     * Returns the cached definition of the table, or null; never reads the catalog.
     */
    public static TableDefinition getCachedTableDefinition(String tableName)
    {
        return TABLES.get(tableName);
    }

    private static boolean canLoad()
    {
        // Both are needed: the catalog must be ready, and this thread must not already be reading
        // it.
        return SchemaBrowserUtil.isReady() && LOADING.get() == null;
    }

    private static void loadFromCatalog(String moduleName) throws MetaDataException
    {
        DataDictionary dd;
        // The same recursion guard as in getTableDefinitionByName.
        LOADING.set(Boolean.TRUE);
        try
        {
            dd = SchemaBrowserUtil.getDataDictionary(moduleName);
        }
        catch (DataAccessException e)
        {
            throw new MetaDataException("Cannot read the data dictionary " + moduleName + " from the catalog: " + e.getMessage(), e);
        }
        finally
        {
            LOADING.remove();
        }
        // When the catalog has no such module, the cache is left unchanged.
        if (dd != null)
        {
            // This runs after the guard is removed, so validation may itself load other modules
            // from the catalog.
            addDataDictionaryConfiguration(dd);
        }
    }

    /**
     * Adds the table to the module's dictionary (a new, registered one when the module has none)
     * and to the tables by name, unless the dictionary already has a table of that name.
     */
    public static void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException
    {
        // This may load the module from the catalog first, so a module known only to the catalog
        // gets the table added to its loaded dictionary.
        DataDictionary dd = getDataDictionary(moduleName);
        if (dd == null)
        {
            // A dictionary created here is registered without going through the LocalMetaDataInfo
            // validation.
            dd = new DataDictionary(moduleName);
            DICTIONARIES.put(moduleName, dd);
        }
        // When the dictionary already has a table of this name, neither it nor TABLES changes.
        if (dd.getTableDefinitionByName(td.getTableName()) == null)
        {
            dd.addTableDefinition(td);
            TABLES.put(td.getTableName(), td);
        }
    }

    /**
     * Registers the data dictionary and its tables by name, unless a dictionary of that name is
     * already registered (that one is kept). Each table is validated through the LocalMetaDataInfo
     * once all tables of the dictionary are known; when one fails, nothing is registered.
     */
    public static void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException
    {
        // The first dictionary registered under a name wins; a later one is ignored without error.
        if (DICTIONARIES.containsKey(dd.getName()))
        {
            return;
        }
        // The validator is obtained before the maps change, so failing to create it leaves the
        // cache untouched.
        LocalMetaDataInfo info = getLocalMetaDataInfo();
        Map<String, TableDefinition> replaced = new HashMap<String, TableDefinition>();
        // All tables are registered before any is validated, so validating one can look up the
        // others of the same dictionary. Displaced definitions are kept for rollback.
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
                // Remembered so the error names the table that failed.
                current = td;
                info.validateTableDefinition(td);
            }
        }
        catch (IllegalArgumentException | MetaDataException e)
        {
            // Rollback: the new tables are removed first and the displaced ones restored after. In
            // the other order, the removal would drop the restored entries.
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
     * Same as MetaDataAccess.loadDataDictionary.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException, DataAccessException
    {
        return MetaDataAccess.loadDataDictionary(url, createTables);
    }

    /**
     * Returns the named foreign key of any loaded table, or null when there is none.
     */
    public static ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException
    {
        // HashMap order decides which table's key is returned when several tables have a foreign
        // key of this name.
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
     * Returns the foreign keys of loaded tables that refer to the given column of the table (to any
     * column when columnName is null); never null.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException
    {
        List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : TABLES.values())
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                // tableName must not be null. A key matches when any of its reference columns is
                // columnName.
                if (tableName.equals(fk.getMasterTableName()) && (columnName == null || fk.getFkRefColumns().contains(columnName)))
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
        List<ForeignKeyDefinition> referring = getReferringForeignKeyDefinitions(tableName, null);
        // Returns null instead of an empty list, so callers must check for null.
        return referring.isEmpty() ? null : referring;
    }

    /**
     * Returns the names of the loaded modules, in the order they were registered.
     */
    public static List<String> getAllModuleNames()
    {
        // A copy, so changes to it do not touch the cache.
        return new ArrayList<String>(DICTIONARIES.keySet());
    }

    /**
     * Records the module of each TableDetails row of the SB_Applications/TableDetails data object,
     * for loading tables from the catalog.
     */
    public static void updateCache(DataObject sbDO) throws MetaDataException, DataAccessException
    {
        Iterator<Row> rows = sbDO.getRows("TableDetails");
        while (rows.hasNext())
        {
            Row row = rows.next();
            // Rows without a matching SB_Applications row are skipped. A later call overwrites the
            // module recorded for the same table name.
            Row application = sbDO.getRow("SB_Applications", row);
            if (application != null)
            {
                TABLE_MODULES.put((String) row.get("TABLE_NAME"), (String) application.get("APPL_NAME"));
            }
        }
    }

    /**
     * Removes the named table from the cache and from the dictionary that holds it.
     */
    public static void removeTableDefinition(String tableName)
    {
        TableDefinition td = TABLES.remove(tableName);
        // The recorded module is dropped too, so the next lookup asks the catalog which module
        // holds the table.
        TABLE_MODULES.remove(tableName);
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
            // Wrapped so callers only have to handle MetaDataException, with the table name added.
            throw new MetaDataException("Invalid alter query on table " + alterTableQuery.getTableName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Synchronized so concurrent first callers end up sharing one instance.
     */
    private static synchronized LocalMetaDataInfo getLocalMetaDataInfo() throws MetaDataException
    {
        // The property is read on every call, so changing it takes effect on the next use and
        // discards the previous instance.
        String className = System.getProperty("LocalMetaData", LocalMetaDataInfo.class.getName());
        if (localMetaDataInfo == null || !localMetaDataInfo.getClass().getName().equals(className))
        {
            try
            {
                // Needs a no-argument constructor. An inaccessible constructor, a missing class or
                // a class that is not a LocalMetaDataInfo all end up as MetaDataException.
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
