/*
 * Reads and writes the schema catalog tables, the rows that describe each module's tables,
 * columns, allowed values and keys. The read path starts with init, which loads the module list.
 * getDataDictionary then rebuilds a DataDictionary from the rows, and loadAllDDs registers it with
 * MetaDataUtil. The write path collects new catalog rows in a caller's DataObject:
 * addDataDictionaryInDO and addTableDefinitionInDO do this for whole tables, and alterCatalog
 * mirrors one alter query. Rows are written as id strings built from table, column and constraint
 * names, so one method can refer to rows another added in the same batch before any of them are
 * stored. The ready flag and the sbDO result of init are the only shared static state.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

/**
 * Static access to the schema catalog (SB_Applications, TableDetails, ColumnDetails, AllowedValues,
 * AllowedRange, ConstraintDefinition, FKDefinition, ConstraintColumns). New ids are written as
 * pattern Strings ("Table:COLUMN:tag") that DataAccess.add generates. CONSTRAINT_TYPE is 1 primary
 * key, 2 unique key, 3 foreign key, 4 index.
 */
public final class SchemaBrowserUtil
{
    private static final Logger LOGGER = Logger.getLogger(SchemaBrowserUtil.class.getName());

    /**
     * Volatile so a change made by setReady on one thread is seen by the other threads that call
     * isReady.
     */
    private static volatile boolean ready;

    /**
     * Null until init has run; each call of init replaces it.
     */
    private static DataObject sbDO;

    /**
     * Catalog rows are written only once this was set to true.
     */
    public static void setReady(boolean isReady)
    {
        ready = isReady;
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Reads SB_Applications with their TableDetails (LEFT join) into the DO getSBDO returns.
     */
    public static void init() throws DataAccessException
    {
        // The LEFT join keeps a module that has no TableDetails rows, so getSBDO still lists it.
        SelectQuery sq = QueryConstructor.get("SB_Applications", null);
        sq.addJoin(new Join("SB_Applications", "TableDetails", new String[] {"APPL_ID"}, new String[] {"APPL_ID"}, Join.LEFT_JOIN));
        sq.addSortColumn(new SortColumn(new Column("SB_Applications", "APPL_ID"), true));
        sbDO = DataAccess.get(sq);
    }

    public static DataObject getSBDO() throws DataAccessException
    {
        return sbDO;
    }

    /**
     * Registers the dictionary, read from the catalog, of every module of sbDO not yet loaded.
     */
    public static void loadAllDDs(DataObject sbDataObject) throws DataAccessException
    {
        // sbDataObject is expected to hold SB_Applications rows, as the one init builds does.
        Iterator<Row> rows = sbDataObject.getRows("SB_Applications");
        try
        {
            while (rows.hasNext())
            {
                String moduleName = (String) rows.next().get("APPL_NAME");
                // A module already in the MetaDataUtil cache is skipped, so a dictionary that is
                // already registered is never built a second time or replaced.
                if (MetaDataUtil.getCachedDataDictionary(moduleName) == null)
                {
                    DataDictionary dd = getDataDictionary(moduleName);
                    // getDataDictionary returns null when the catalog has no row for the name, and
                    // such a module is skipped without an error.
                    if (dd != null)
                    {
                        MetaDataUtil.addDataDictionaryConfiguration(dd);
                    }
                }
            }
        }
        catch (MetaDataException e)
        {
            // The MetaDataException is wrapped so that callers only have to handle
            // DataAccessException.
            throw new DataAccessException("Cannot register a data dictionary read from the catalog: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the name of the module whose catalog holds the table, or null.
     */
    public static String getModuleName(String tableName) throws DataAccessException
    {
        List<String> tables = new ArrayList<String>();
        tables.add("TableDetails");
        tables.add("SB_Applications");
        // The criteria filters on the table name. The module name is read from the SB_Applications
        // row in the result, and that result has no such row when the catalog lacks the table.
        Row row = DataAccess.get(tables, equal("TableDetails", "TABLE_NAME", tableName)).getRow("SB_Applications");
        return row == null ? null : (String) row.get("APPL_NAME");
    }

    /**
     * Builds the data dictionary of the module from the catalog tables; null when the catalog
     * has no such module.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws DataAccessException
    {
        Row appRow = DataAccess.get("SB_Applications", equal("SB_Applications", "APPL_NAME", moduleName)).getRow("SB_Applications");
        if (appRow == null)
        {
            return null;
        }
        DataDictionary dd = new DataDictionary(moduleName);
        dd.setDescription((String) appRow.get("APPL_DESC"));
        // TableDetails rows are sorted by TABLE_ORDER, then by TABLE_ID, so tables are added to
        // the dictionary in the order addTableDefinitionInDO recorded them.
        DataObject tableDO = DataAccess.get(sorted("TableDetails", equal("TableDetails", "APPL_ID", appRow.get("APPL_ID")), "TABLE_ORDER", "TABLE_ID"));
        // Maps TABLE_ID to its definition, so that column and constraint rows, which point to
        // tables only by id, can find their TableDefinition.
        Map<Object, TableDefinition> tables = new HashMap<Object, TableDefinition>();
        Iterator<Row> rows = tableDO.getRows("TableDetails");
        while (rows.hasNext())
        {
            Row row = rows.next();
            TableDefinition td = new TableDefinition();
            td.setTableName((String) row.get("TABLE_NAME"));
            // ISTEMPLATE is compared with Boolean.TRUE, so a null value reads as not a template.
            td.setTemplate(Boolean.TRUE.equals(row.get("ISTEMPLATE")));
            td.setModuleName(moduleName);
            dd.addTableDefinition(td);
            tables.put(row.get("TABLE_ID"), td);
        }
        // A module with no tables returns here, so no IN criteria is ever built from an empty key
        // set.
        if (tables.isEmpty())
        {
            return dd;
        }
        Map<Object, ColumnDefinition> columns = new HashMap<Object, ColumnDefinition>();
        // Sorting by COLUMN_ID sets the order in which columns are added to each table.
        DataObject columnDO = DataAccess.get(sorted("ColumnDetails", in("ColumnDetails", "TABLE_ID", tables.keySet()), "COLUMN_ID"));
        rows = columnDO.getRows("ColumnDetails");
        while (rows.hasNext())
        {
            Row row = rows.next();
            // Each ColumnDetails row was selected by a TABLE_ID in this map, so the lookup finds
            // its table.
            TableDefinition td = tables.get(row.get("TABLE_ID"));
            ColumnDefinition cd = columnOf(row, td.getTableName());
            td.addColumnDefinition(cd);
            columns.put(row.get("COLUMN_ID"), cd);
        }
        // This runs before the referenced columns of other modules are added below, so only this
        // module's columns get AllowedValues and AllowedRange data.
        readAllowedValues(columns);
        DataObject constraintDO = DataAccess.get(sorted("ConstraintDefinition", in("ConstraintDefinition", "TABLE_ID", tables.keySet()), "CONSTRAINT_ID"));
        // A LinkedHashMap keeps the CONSTRAINT_ID sort order, so keys are added to their tables in
        // that order.
        Map<Object, Row> constraints = new LinkedHashMap<Object, Row>();
        rows = constraintDO.getRows("ConstraintDefinition");
        while (rows.hasNext())
        {
            Row row = rows.next();
            constraints.put(row.get("CONSTRAINT_ID"), row);
        }
        if (constraints.isEmpty())
        {
            return dd;
        }
        // Sorting by CONSTRAINT_ID and then COLUMN_ORDER keeps each key's columns in their
        // declared order. The per-constraint filter further down relies on that.
        DataObject keyDO = DataAccess.get(sorted("ConstraintColumns", in("ConstraintColumns", "CONSTRAINT_ID", constraints.keySet()), "CONSTRAINT_ID", "COLUMN_ORDER"));
        DataObject fkDO = DataAccess.get("FKDefinition", in("FKDefinition", "FK_CONSTRAINT_ID", constraints.keySet()));
        // Collects each REF_COLUMN_ID that is not a column of this module, such as a column of a
        // table in another module that a foreign key references. Each id is listed only once.
        List<Object> missing = new ArrayList<Object>();
        rows = keyDO.getRows("ConstraintColumns");
        while (rows.hasNext())
        {
            Object refId = rows.next().get("REF_COLUMN_ID");
            if (refId != null && !columns.containsKey(refId) && !missing.contains(refId))
            {
                missing.add(refId);
            }
        }
        if (!missing.isEmpty())
        {
            List<String> joined = new ArrayList<String>();
            joined.add("ColumnDetails");
            joined.add("TableDetails");
            // Reads the missing columns together with their TableDetails rows, so that each
            // ColumnDefinition gets its own table's name.
            DataObject refDO = DataAccess.get(joined, in("ColumnDetails", "COLUMN_ID", missing));
            rows = refDO.getRows("ColumnDetails");
            while (rows.hasNext())
            {
                Row row = rows.next();
                // These definitions go into the columns map only, as referenced columns for
                // foreign keys. They are never added to a table of this dictionary.
                columns.put(row.get("COLUMN_ID"), columnOf(row, (String) refDO.getRow("TableDetails", row).get("TABLE_NAME")));
            }
        }
        for (Map.Entry<Object, Row> entry : constraints.entrySet())
        {
            Row row = entry.getValue();
            TableDefinition td = tables.get(row.get("TABLE_ID"));
            String name = (String) row.get("CONSTRAINT_NAME");
            // CONSTRAINT_TYPE holds the code listed in the class comment. It is read as a Number,
            // so whatever numeric type the row holds works.
            int type = ((Number) row.get("CONSTRAINT_TYPE")).intValue();
            List<Row> keyRows = new ArrayList<Row>();
            // Filters the ConstraintColumns rows already loaded, so each constraint costs no
            // further query.
            rows = keyDO.getRows("ConstraintColumns", equal("ConstraintColumns", "CONSTRAINT_ID", entry.getKey()));
            while (rows.hasNext())
            {
                keyRows.add(rows.next());
            }
            if (type == 3)
            {
                Row fkRow = fkDO.getRow("FKDefinition", equal("FKDefinition", "FK_CONSTRAINT_ID", entry.getKey()));
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(name);
                fk.setSlaveTableName(td.getTableName());
                // ON_DELETE defaults to 0 and BIDIRECTIONAL to false when the constraint has no
                // FKDefinition row.
                fk.setConstraints(fkRow == null ? 0 : ((Number) fkRow.get("ON_DELETE")).intValue());
                fk.setBidirectional(fkRow != null && Boolean.TRUE.equals(fkRow.get("BIDIRECTIONAL")));
                // The master table is looked up among this module's tables only. For a table in
                // another module master is null, and the name is taken from the referenced
                // column's table instead.
                TableDefinition master = fkRow == null ? null : tables.get(fkRow.get("FK_REF_TABLE_ID"));
                for (Row keyRow : keyRows)
                {
                    ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                    fkc.setLocalColumnDefinition(columns.get(keyRow.get("COLUMN_ID")));
                    ColumnDefinition ref = columns.get(keyRow.get("REF_COLUMN_ID"));
                    if (ref == null)
                    {
                        LOGGER.log(Level.WARNING, "The catalog has no referenced column of foreign key {0}", name);
                        // A key column whose referenced column could not be found is logged and
                        // left out. The foreign key is still added, possibly with no columns at
                        // all.
                        continue;
                    }
                    fkc.setReferencedColumnDefinition(ref);
                    // The name is set again for each column pair. Every pair gives the same answer
                    // when master is known; otherwise the referenced column of the last pair wins.
                    fk.setMasterTableName(master != null ? master.getTableName() : ref.getTableName());
                    fk.addForeignKeyColumns(fkc);
                }
                td.addForeignKey(fk);
                continue;
            }
            List<String> names = new ArrayList<String>();
            for (Row keyRow : keyRows)
            {
                // Key and index columns are named by their local COLUMN_ID. Those ids come from
                // this module's columns, as addConstraintInDO writes them.
                names.add(columns.get(keyRow.get("COLUMN_ID")).getColumnName());
            }
            if (type == 1)
            {
                td.setPrimaryKey(IndexDefinition.of(new PrimaryKeyDefinition(), name, names));
            }
            else if (type == 2)
            {
                td.addUniqueKey(IndexDefinition.of(new UniqueKeyDefinition(), name, names));
            }
            else
            {
                td.addIndex(IndexDefinition.of(new IndexDefinition(), name, names));
            }
        }
        return dd;
    }

    /**
     * Adds the catalog rows describing the table (TableDetails, ColumnDetails, ...) to the
     * DataObject, with the APPL_ID of the module's SB_Applications row (a new row in the DO
     * when there is none).
     */
    public static void addTableDefinitionInDO(String ddName, TableDefinition tableDefinition, DataObject dataObject)
        throws DataAccessException
    {
        DataDictionary cached = MetaDataUtil.getCachedDataDictionary(ddName);
        // The description comes from the cached dictionary. It is used only when no
        // SB_Applications row for the module exists yet and a new one has to be added.
        Object applId = addApplicationInDO(ddName, cached == null ? null : cached.getDescription(), dataObject);
        String tableName = tableDefinition.getTableName();
        Integer order = null;
        // TABLE_ORDER is the 1-based position of the table in the cached dictionary. Example: a
        // table third in the list gets 3. A table the cache does not list, or a module that is not
        // cached, gets null.
        for (int i = 0; cached != null && i < cached.getTableDefinitions().size(); i++)
        {
            if (tableName.equals(cached.getTableDefinitions().get(i).getTableName()))
            {
                order = i + 1;
            }
        }
        // Example: table Foo gets the id "TableDetails:TABLE_ID:Foo". Column and constraint rows
        // of this batch refer to the table by this string.
        String tableId = "TableDetails:TABLE_ID:" + tableName;
        Row row = new Row("TableDetails");
        row.set("TABLE_ID", tableId);
        row.set("TABLE_NAME", tableName);
        row.set("APPL_ID", applId);
        row.set("TABLE_ORDER", order);
        row.set("ISTEMPLATE", Boolean.valueOf(tableDefinition.isTemplate()));
        dataObject.addRow(row);
        // Column name to COLUMN_ID, so the key rows below can point at the columns added just
        // above.
        Map<String, Object> columnIds = new HashMap<String, Object>();
        for (ColumnDefinition cd : tableDefinition.getColumnList())
        {
            columnIds.put(cd.getColumnName(), addColumnInDO(tableId, cd, dataObject));
        }
        if (tableDefinition.getPrimaryKey() != null)
        {
            addConstraintInDO(tableId, tableName, tableDefinition.getPrimaryKey().getName(), 1, tableDefinition.getPrimaryKey().getColumnList(), columnIds, dataObject);
        }
        if (tableDefinition.getUniqueKeys() != null)
        {
            for (UniqueKeyDefinition uk : tableDefinition.getUniqueKeys())
            {
                addConstraintInDO(tableId, tableName, uk.getName(), 2, uk.getColumns(), columnIds, dataObject);
            }
        }
        if (tableDefinition.getIndexes() != null)
        {
            for (IndexDefinition index : tableDefinition.getIndexes())
            {
                addConstraintInDO(tableId, tableName, index.getName(), 4, index.getColumns(), columnIds, dataObject);
            }
        }
        // Foreign keys are added last. addForeignKeyInDO also looks in dataObject for the master
        // table, so a master added earlier in the same batch is found.
        for (ForeignKeyDefinition fk : tableDefinition.getForeignKeyList())
        {
            addForeignKeyInDO(tableId, tableName, fk.getName(), fk.getFkColumns(), columnIds, fk.getMasterTableName(), fk.getFkRefColumns(),
                fk.getConstraints(), fk.isBidirectional(), dataObject);
        }
    }

    /**
     * Adds the SB_Applications row of the dictionary (unless the DB has it) and the catalog rows of
     * each of its tables that the DB does not hold yet.
     */
    static void addDataDictionaryInDO(DataDictionary dd, DataObject dataObject) throws DataAccessException
    {
        // Adds the module row only when neither dataObject nor the DB has one, so a repeated call
        // does not duplicate it.
        addApplicationInDO(dd.getName(), dd.getDescription(), dataObject);
        List<String> tables = new ArrayList<String>();
        tables.add("TableDetails");
        tables.add("SB_Applications");
        // Read once, before the loop, so the check below looks at tables the DB already holds and
        // not at rows added to dataObject by this loop.
        DataObject existing = DataAccess.get(tables, equal("SB_Applications", "APPL_NAME", dd.getName()));
        for (TableDefinition td : dd.getTableDefinitions())
        {
            if (existing.getRow("TableDetails", equal("TableDetails", "TABLE_NAME", td.getTableName())) == null)
            {
                addTableDefinitionInDO(dd.getName(), td, dataObject);
            }
        }
    }

    /**
     * Applies an alter query to the catalog rows of its table; cd is the column an add or modify
     * query describes.
     */
    static void alterCatalog(AlterTableQuery query, ColumnDefinition cd) throws DataAccessException
    {
        String tableName = query.getTableName();
        // An empty DataObject makes lookupIds read the table's ids straight from the DB.
        TableIds ids = lookupIds(tableName, new WritableDataObject());
        if (ids == null)
        {
            LOGGER.log(Level.WARNING, "Table {0} is not in the catalog; its catalog rows are not altered", tableName);
            return;
        }
        // Collects new rows for a single DataAccess.add at the end. Updates and deletes in the
        // cases below go to the DB at once, so they always happen before that add.
        WritableDataObject dobj = new WritableDataObject();
        Criteria ofTable = equal("ConstraintDefinition", "TABLE_ID", ids.tableId);
        // Matches a constraint of this table by the name the query gives. It is used by the drop
        // cases.
        Criteria constraint = ofTable.and(equal("ConstraintDefinition", "CONSTRAINT_NAME", query.getConstraintName()));
        switch (query.getOperationType())
        {
            case 1:
                // An add of a column the catalog does not have yet writes a new ColumnDetails row
                // and its allowed values.
                if (!ids.columns.containsKey(query.getColumnName()))
                {
                    addColumnInDO(ids.tableId, cd, dobj);
                    break;
                }
                // a column the catalog already has is modified instead
            case 2:
                // For a modify, the column's row is rewritten in place. When the catalog has no
                // such row, nothing is changed.
                Object columnId = ids.columns.get(query.getColumnName());
                DataObject columnDO = DataAccess.get("ColumnDetails", equal("ColumnDetails", "COLUMN_ID", columnId));
                Row row = columnDO.getRow("ColumnDetails");
                if (row == null)
                {
                    break;
                }
                setColumnValues(row, cd);
                columnDO.updateRow(row);
                DataAccess.update(columnDO);
                // The old AllowedValues and AllowedRange rows are deleted before the new ones are
                // added, so that values from the old definition are not kept.
                DataAccess.delete("AllowedValues", equal("AllowedValues", "COLUMN_ID", columnId));
                DataAccess.delete("AllowedRange", equal("AllowedRange", "COLUMN_ID", columnId));
                addAllowedValuesInDO(columnId, cd, dobj);
                break;
            case 3:
                DataAccess.delete("ColumnDetails", equal("ColumnDetails", "COLUMN_ID", ids.columns.get(query.getColumnName())));
                break;
            case 4:
                // Recorded as a unique key, type 2.
                addConstraintInDO(ids.tableId, tableName, query.getConstraintName(), 2, query.getUniqueCols(), ids.columns, dobj);
                break;
            case 6:
                addForeignKeyInDO(ids.tableId, tableName, query.getConstraintName(), query.getFKLocalColumns(), ids.columns, query.getFKMasterTableName(),
                    query.getFKReferenceColumns(), query.getFKConstraint(), query.isBidirectional(), dobj);
                break;
            case 8:
                // With no constraint name, every type 1 (primary key) constraint of the table is
                // deleted; otherwise only the named one.
                DataAccess.delete("ConstraintDefinition", query.getConstraintName() == null
                    ? ofTable.and(equal("ConstraintDefinition", "CONSTRAINT_TYPE", 1)) : constraint);
                break;
            case 9:
                // Recorded as a primary key, type 1.
                addConstraintInDO(ids.tableId, tableName, query.getConstraintName(), 1, query.getPKColumns(), ids.columns, dobj);
                break;
            case 10:
                // Recorded as an index, type 4.
                addConstraintInDO(ids.tableId, tableName, query.getConstraintName(), 4, query.getIndexColumns(), ids.columns, dobj);
                break;
            case 5:
            case 7:
            case 11:
                // These operation types delete the named constraint of the table, whatever its
                // type.
                DataAccess.delete("ConstraintDefinition", constraint);
                break;
            default:
                break;
        }
        // Nothing is added when the operation only updated or deleted rows, or when its type is
        // not handled.
        if (!dobj.isEmpty())
        {
            DataAccess.add(dobj);
        }
    }

    /** The TABLE_ID of a table in the catalog and its COLUMN_IDs by column name. */
    private static final class TableIds
    {
        /**
         * Read from TableDetails as stored, so it can be a generated id or the pattern string of
         * rows not yet written.
         */
        private Object tableId;

        private final Map<String, Object> columns = new HashMap<String, Object>();
    }

    /**
     * Returns the ids of the table from the DO's TableDetails/ColumnDetails rows, else from the
     * DB; null when neither holds the table.
     */
    private static TableIds lookupIds(String tableName, DataObject dataObject) throws DataAccessException
    {
        Criteria byName = equal("TableDetails", "TABLE_NAME", tableName);
        DataObject source = dataObject;
        // Rows added to dataObject earlier in the same batch are preferred, so a table not yet
        // stored can still be found.
        Row tableRow = dataObject.getRow("TableDetails", byName);
        if (tableRow == null)
        {
            source = DataAccess.get("TableDetails", byName);
            tableRow = source.getRow("TableDetails");
            if (tableRow == null)
            {
                return null;
            }
            // When the table came from the DB, its column rows are read from the DB as well.
            // Otherwise they come from dataObject, which then has to hold them too.
            source = DataAccess.get("ColumnDetails", equal("ColumnDetails", "TABLE_ID", tableRow.get("TABLE_ID")));
        }
        TableIds ids = new TableIds();
        ids.tableId = tableRow.get("TABLE_ID");
        Iterator<Row> rows = source.getRows("ColumnDetails", equal("ColumnDetails", "TABLE_ID", ids.tableId));
        while (rows.hasNext())
        {
            Row row = rows.next();
            ids.columns.put((String) row.get("COLUMN_NAME"), row.get("COLUMN_ID"));
        }
        return ids;
    }

    /**
     * Returns the APPL_ID of the module: of its SB_Applications row in the DO, else in the DB, else
     * of a new row added to the DO.
     */
    private static Object addApplicationInDO(String name, String description, DataObject dataObject) throws DataAccessException
    {
        Criteria byName = equal("SB_Applications", "APPL_NAME", name);
        // Looking in dataObject first stops a second SB_Applications row for the same module from
        // being added in one batch.
        Row row = dataObject.getRow("SB_Applications", byName);
        if (row == null)
        {
            row = DataAccess.get("SB_Applications", byName).getRow("SB_Applications");
        }
        if (row == null)
        {
            row = new Row("SB_Applications");
            // Example: module Foo gets the APPL_ID "SB_Applications:APPL_ID:Foo", which its
            // TableDetails rows refer to.
            row.set("APPL_ID", "SB_Applications:APPL_ID:" + name);
            row.set("APPL_NAME", name);
            row.set("APPL_DESC", description);
            dataObject.addRow(row);
        }
        return row.get("APPL_ID");
    }

    /**
     * Adds the ColumnDetails row of the column (and its allowed values) and returns its COLUMN_ID.
     */
    private static Object addColumnInDO(Object tableId, ColumnDefinition cd, DataObject dataObject) throws DataAccessException
    {
        // Example: column BAR of table Foo gets the id "ColumnDetails:COLUMN_ID:Foo.BAR". It is
        // built from the column definition's own table name, not from tableId.
        String columnId = "ColumnDetails:COLUMN_ID:" + cd.getTableName() + "." + cd.getColumnName();
        Row row = new Row("ColumnDetails");
        row.set("COLUMN_ID", columnId);
        row.set("TABLE_ID", tableId);
        setColumnValues(row, cd);
        dataObject.addRow(row);
        addAllowedValuesInDO(columnId, cd, dataObject);
        return columnId;
    }

    /**
     * Writes every descriptive column of a ColumnDetails row. Add and modify both use it, so a
     * modify replaces all of these values.
     */
    private static void setColumnValues(Row row, ColumnDefinition cd)
    {
        row.set("COLUMN_NAME", cd.getColumnName());
        row.set("DATA_TYPE", cd.getDataType());
        row.set("ISNULLABLE", Boolean.valueOf(cd.isNullable()));
        row.set("ISUNIQUE", Boolean.valueOf(cd.isUnique()));
        row.set("GENERATOR_NAME", cd.UVGName());
        row.set("NAME_COLUMN", null);
        row.set("COLUMN_DESC", cd.getDescription());
        // The default value is stored as text. columnOf turns it back into a value of the column's
        // data type.
        row.set("DEFAULT_VALUE", cd.getDefaultValue() == null ? null : cd.getDefaultValue().toString());
        row.set("MAX_SIZE", Integer.valueOf(cd.getMaxLength()));
        row.set("DISPLAY_NAME", cd.getDisplayName());
        // SQL_TYPE is derived from the data type through DataAccess, so the two values stay
        // consistent.
        row.set("SQL_TYPE", Integer.valueOf(DataAccess.sqlType(cd.getDataType())));
    }

    private static void addAllowedValuesInDO(Object columnId, ColumnDefinition cd, DataObject dataObject) throws DataAccessException
    {
        AllowedValues av = cd.getAllowedValues();
        if (av == null)
        {
            return;
        }
        // Each allowed value becomes its own AllowedValues row, stored as text.
        if (av.getValueList() != null)
        {
            for (Object value : av.getValueList())
            {
                Row row = new Row("AllowedValues");
                row.set("COLUMN_ID", columnId);
                row.set("VALUE", String.valueOf(value));
                dataObject.addRow(row);
            }
        }
        // At most one AllowedRange row is written per column, and only when a bound or a pattern
        // is set.
        if (av.getFromVal() != null || av.getToVal() != null || av.getPattern() != null)
        {
            Row row = new Row("AllowedRange");
            row.set("COLUMN_ID", columnId);
            row.set("FROM_VALUE", av.getFromVal() == null ? null : av.getFromVal().toString());
            row.set("TO_VALUE", av.getToVal() == null ? null : av.getToVal().toString());
            row.set("PATTERN", av.getPattern());
            dataObject.addRow(row);
        }
    }

    /**
     * Adds the ConstraintDefinition and ConstraintColumns rows of a key or index; returns the
     * ConstraintColumns rows.
     */
    private static List<Row> addConstraintInDO(Object tableId, String tableName, String name, int type, List<String> columns,
        Map<String, Object> columnIds, DataObject dataObject) throws DataAccessException
    {
        // Example: constraint Foo_PK of table Foo gets the id
        // "ConstraintDefinition:CONSTRAINT_ID:Foo.Foo_PK". addForeignKeyInDO builds the same
        // string, so the two must stay in step.
        String constraintId = "ConstraintDefinition:CONSTRAINT_ID:" + tableName + "." + name;
        Row row = new Row("ConstraintDefinition");
        row.set("CONSTRAINT_ID", constraintId);
        row.set("CONSTRAINT_NAME", name);
        row.set("TABLE_ID", tableId);
        row.set("CONSTRAINT_TYPE", Integer.valueOf(type));
        row.set("ACTUAL_CONSTRAINT_NAME", null);
        dataObject.addRow(row);
        List<Row> keyRows = new ArrayList<Row>();
        for (int i = 0; i < columns.size(); i++)
        {
            Row keyRow = new Row("ConstraintColumns");
            keyRow.set("CONSTRAINT_ID", constraintId);
            keyRow.set("COLUMN_ORDER", Integer.valueOf(i + 1));
            // A column name missing from columnIds leaves COLUMN_ID null.
            keyRow.set("COLUMN_ID", columnIds.get(columns.get(i)));
            dataObject.addRow(keyRow);
            keyRows.add(keyRow);
        }
        return keyRows;
    }

    private static void addForeignKeyInDO(Object tableId, String tableName, String name, List<String> columns, Map<String, Object> columnIds,
        String masterTable, List<String> refColumns, int onDelete, boolean bidirectional, DataObject dataObject) throws DataAccessException
    {
        // The master's ids are looked up before anything is added, so a foreign key whose master
        // table is not in the catalog adds no rows at all.
        TableIds master = lookupIds(masterTable, dataObject);
        if (master == null)
        {
            LOGGER.log(Level.WARNING, "Foreign key {0} of {1} refers to table {2}, which is not in the catalog; it is left out of the catalog",
                new Object[] {name, tableName, masterTable});
            return;
        }
        List<Row> keyRows = addConstraintInDO(tableId, tableName, name, 3, columns, columnIds, dataObject);
        Row row = new Row("FKDefinition");
        row.set("FK_CONSTRAINT_ID", "ConstraintDefinition:CONSTRAINT_ID:" + tableName + "." + name);
        row.set("FK_REF_TABLE_ID", master.tableId);
        row.set("ON_DELETE", Integer.valueOf(onDelete));
        row.set("BIDIRECTIONAL", Boolean.valueOf(bidirectional));
        dataObject.addRow(row);
        // Sets REF_COLUMN_ID on the same Row objects addConstraintInDO passed to addRow. Pairs are
        // matched by position, so refColumns.get(i) is the referenced column of columns.get(i),
        // and a name the master lacks leaves the value null.
        for (int i = 0; i < keyRows.size(); i++)
        {
            keyRows.get(i).set("REF_COLUMN_ID", master.columns.get(refColumns.get(i)));
        }
    }

    /**
     * Builds a column definition from its ColumnDetails row.
     */
    private static ColumnDefinition columnOf(Row row, String tableName)
    {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(tableName);
        cd.setColumnName((String) row.get("COLUMN_NAME"));
        String dataType = (String) row.get("DATA_TYPE");
        cd.setDataType(dataType);
        // Compared with Boolean.FALSE, so a null ISNULLABLE reads as nullable.
        cd.setNullable(!Boolean.FALSE.equals(row.get("ISNULLABLE")));
        cd.setUnique(Boolean.TRUE.equals(row.get("ISUNIQUE")));
        // Only the generator name is restored; the other settings of UniqueValueGeneration keep
        // their defaults.
        if (row.get("GENERATOR_NAME") != null)
        {
            UniqueValueGeneration uvg = new UniqueValueGeneration();
            uvg.setGeneratorName((String) row.get("GENERATOR_NAME"));
            cd.setUniqueValueGeneration(uvg);
        }
        cd.setDescription((String) row.get("COLUMN_DESC"));
        cd.setDefaultValue(ColumnDefinition.typed(dataType, row.get("DEFAULT_VALUE")));
        Integer maxSize = (Integer) row.get("MAX_SIZE");
        // A MAX_SIZE that is null or 0 becomes -1. Example: 0 gives -1, while 255 stays 255.
        cd.setMaxLength(maxSize == null || maxSize.intValue() == 0 ? -1 : maxSize.intValue());
        cd.setDisplayName((String) row.get("DISPLAY_NAME"));
        return cd;
    }

    /**
     * Gives the columns their AllowedValues and AllowedRange rows.
     */
    private static void readAllowedValues(Map<Object, ColumnDefinition> columns) throws DataAccessException
    {
        // One pass per table. Each pass reads the rows of every column in the map with one IN
        // query.
        for (String table : new String[] {"AllowedValues", "AllowedRange"})
        {
            Iterator<Row> rows = DataAccess.get(table, in(table, "COLUMN_ID", columns.keySet())).getRows(table);
            while (rows.hasNext())
            {
                Row row = rows.next();
                ColumnDefinition cd = columns.get(row.get("COLUMN_ID"));
                // A column gets its AllowedValues object on the first row found for it. Later rows
                // of either table add to that same object.
                AllowedValues av = cd.getAllowedValues() != null ? cd.getAllowedValues() : new AllowedValues();
                cd.setAllowedValues(av);
                if (table.equals("AllowedValues"))
                {
                    av.addValue(ColumnDefinition.typed(cd.getDataType(), row.get("VALUE")));
                    continue;
                }
                // For an AllowedRange row, the bounds are converted from text to the column's data
                // type.
                av.setFromVal(ColumnDefinition.typed(cd.getDataType(), row.get("FROM_VALUE")));
                av.setToVal(ColumnDefinition.typed(cd.getDataType(), row.get("TO_VALUE")));
                av.setPattern((String) row.get("PATTERN"));
            }
        }
    }

    private static Criteria equal(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, Criteria.EQUAL);
    }

    /**
     * The values are passed to Criteria.IN as an array. getDataDictionary calls this only with
     * non-empty key sets.
     */
    private static Criteria in(String table, String column, java.util.Collection<Object> values)
    {
        return new Criteria(new Column(table, column), values.toArray(), Criteria.IN);
    }

    /**
     * Each sort column is applied in the order given, with the same sort flag that init uses.
     */
    private static SelectQuery sorted(String table, Criteria criteria, String... sortColumns)
    {
        SelectQuery sq = QueryConstructor.get(table, criteria);
        for (String column : sortColumns)
        {
            sq.addSortColumn(new SortColumn(new Column(table, column), true));
        }
        return sq;
    }
}
