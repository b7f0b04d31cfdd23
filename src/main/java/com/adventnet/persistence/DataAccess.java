/*
 * Reads rows into DataObjects and writes them back as SQL with "?" parameters, using table
 * definitions to type values, identify rows and order inserts. A read expands the select columns
 * from the definitions, runs the query through RelationalAPI and splits each result row into one
 * Row per table, skipping all-null and repeated rows. A write first fills generated values
 * (UniqueValueHolders, dynamic-value ids and sequence values, with the static GENERATED map kept
 * across calls), then inserts parent tables before child tables. Schema methods change the
 * database, then the cached definitions, then the catalog once SchemaBrowserUtil is ready.
 */
package com.adventnet.persistence;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;

/**
 * Static entry point for reading and writing rows and for changing the schema. Rows are read
 * typed by the table definitions and written with "?" parameters. Schema changes keep the
 * database, MetaDataUtil's cache and (once SchemaBrowserUtil is ready) the catalog in step.
 */
public final class DataAccess
{
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    /**
     * A single instance handed out to every caller of getTransactionManager.
     */
    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager();

    /** Pattern to the value generated for it, kept across adds until clearGeneratedValues. */
    private static final Map<String, Object> GENERATED = new HashMap<String, Object>();

    /**
     * Returns the rows of the query, one Row per table of the query and result row; Column(null,"*")
     * selects every column of every table. All-null rows (outer joins) are skipped and a row
     * (by primary key) is kept once.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        // Collects the distinct tables by alias: the base table first, then both sides of each
        // join. addTable ignores a second table with an alias already present, so a self-join
        // needs distinct aliases.
        List<Table> tables = new ArrayList<Table>();
        addTable(tables, query.getTable());
        for (Join join : query.getJoins())
        {
            addTable(tables, join.getBaseTable());
            addTable(tables, join.getReferencedTable());
        }
        // A new query is built so the caller's query is left unchanged. Its select columns are the
        // expanded ones, and columnTables and columns stay index-aligned with them. That lets the
        // i-th result column be typed and routed to its table's Row.
        SelectQuery sq = new SelectQueryImpl(query.getTable());
        List<Table> columnTables = new ArrayList<Table>();
        List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        for (Column column : query.getSelectColumns())
        {
            for (Table table : tables)
            {
                boolean all = "*".equals(column.getColumnName());
                String alias = column.getTableAlias();
                // With an alias, a column applies only to the table with that alias. Without one,
                // "*" applies to every table and a named column only to the base table,
                // tables.get(0). Example: Column(null,"*") over A joined to B selects all columns
                // of A, then all of B.
                if (alias == null ? !all && table != tables.get(0) : !alias.equals(table.getTableAlias()))
                {
                    continue;
                }
                TableDefinition td = definition(table.getTableName());
                for (ColumnDefinition cd : td.getColumnList())
                {
                    // A name that is not in the definition adds nothing, so a misspelt column is
                    // silently left out rather than raising an error.
                    if (all || cd.getColumnName().equals(column.getColumnName()))
                    {
                        sq.addSelectColumn(new Column(table.getTableAlias(), cd.getColumnName()));
                        columnTables.add(table);
                        columns.add(cd);
                    }
                }
            }
        }
        for (Join join : query.getJoins())
        {
            sq.addJoin(join);
        }
        for (SortColumn sortColumn : query.getSortColumns())
        {
            sq.addSortColumn(sortColumn);
        }
        // Joins, sort columns and criteria pass through unchanged, so they must use the aliases of
        // the caller's query.
        sq.setCriteria(query.getCriteria());
        WritableDataObject dataObject = new WritableDataObject();
        // seen collects rowKey strings across all result rows, so a parent row repeated by a
        // one-to-many join is added only once.
        Set<String> seen = new HashSet<String>();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            RelationalAPI api = RelationalAPI.getInstance();
            connection = api.getConnection();
            dataSet = api.executeQuery(sq, connection);
            while (dataSet.next())
            {
                // The LinkedHashMap keeps tables in select-column order, so each result row's Rows
                // are added to the DO in that order.
                Map<Table, Row> rows = new LinkedHashMap<Table, Row>();
                Set<Table> filled = new HashSet<Table>();
                for (int i = 0; i < columns.size(); i++)
                {
                    Table table = columnTables.get(i);
                    Row row = rows.get(table);
                    if (row == null)
                    {
                        row = new Row(table.getTableName());
                        rows.put(table, row);
                    }
                    // Result columns are 1-based, hence i + 1. typed converts the driver's object
                    // to the Java type that the column definition declares.
                    Object value = typed(columns.get(i).getDataType(), dataSet.getValue(i + 1));
                    row.set(columns.get(i).getColumnName(), value);
                    // A table counts as filled once any of its columns is non-null. A Row whose
                    // values are all null comes from an unmatched outer join and is not added.
                    if (value != null)
                    {
                        filled.add(table);
                    }
                }
                for (Map.Entry<Table, Row> entry : rows.entrySet())
                {
                    // The filled check comes first, so an all-null row never enters seen.
                    if (filled.contains(entry.getKey()) && seen.add(rowKey(entry.getValue(), columns)))
                    {
                        dataObject.addRow(entry.getValue());
                    }
                }
            }
        }
        catch (SQLException | QueryConstructionException e)
        {
            // Both checked exceptions are wrapped, with the caller's query in the message.
            throw new DataAccessException("Cannot read " + query + ": " + e.getMessage(), e);
        }
        finally
        {
            // The data set is closed before the connection. A close failure is only logged at
            // FINE, so it does not replace the read's result or its exception.
            if (dataSet != null)
            {
                try
                {
                    dataSet.close();
                }
                catch (SQLException e)
                {
                    LOGGER.log(Level.FINE, "Cannot close the data set", e);
                }
            }
            close(connection);
        }
        // Clears the marks set by addRow, as add and update do after writing, so the returned DO
        // starts from the state that was read.
        dataObject.clearMarks();
        return dataObject;
    }

    /**
     * Returns the rows of the table matching the criteria; a null criteria means all rows.
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        // QueryConstructor builds the select query for the table, and the result is read like any
        // other query.
        return get(QueryConstructor.get(tableName, criteria));
    }

    /**
     * Returns the rows of the tables, joined (INNER) through the foreign keys between them,
     * matching the criteria.
     */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
    {
        // The first table is the base of the query and carries the criteria.
        SelectQuery sq = QueryConstructor.get(tableNames.get(0), criteria);
        for (int i = 1; i < tableNames.size(); i++)
        {
            String table = tableNames.get(i);
            Join join = null;
            // Each new table is joined to the first earlier table that shares a foreign key with
            // it, in either direction, and that earlier table is the join's base. Example: for
            // [Parent, Child] where Child.PID refers to Parent.ID, foreignKey(Child, Parent) is
            // found and the join is Parent.ID = Child.PID.
            for (int j = 0; j < i && join == null; j++)
            {
                String joined = tableNames.get(j);
                ForeignKeyDefinition fk = foreignKey(table, joined);
                if (fk != null)
                {
                    // Here the new table is the slave, so the earlier table's side is the
                    // referenced columns and the new table's side is the foreign-key columns.
                    join = new Join(joined, table, names(fk.getFkRefColumns()), names(fk.getFkColumns()), Join.INNER_JOIN);
                }
                else if ((fk = foreignKey(joined, table)) != null)
                {
                    // Here the earlier table is the slave, so its foreign-key columns match the
                    // new table's referenced columns.
                    join = new Join(joined, table, names(fk.getFkColumns()), names(fk.getFkRefColumns()), Join.INNER_JOIN);
                }
            }
            if (join == null)
            {
                // Throws rather than adding a join with no condition when no earlier table is
                // related.
                throw new DataAccessException("No foreign key joins table " + table + " to " + tableNames.subList(0, i));
            }
            sq.addJoin(join);
        }
        return get(sq);
    }

    /**
     * Inserts the added rows (parents first), after generating their values, and returns the DO
     * with the values.
     */
    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        // Only a WritableDataObject can be written; any other DataObject is rejected before the
        // database is touched.
        WritableDataObject dobj = writable(dataObject);
        // The added rows are copied into a separate list, which is used after the DO's marks are
        // cleared.
        List<Row> rows = new ArrayList<Row>(dobj.getAddedRows());
        // All values are generated before the first INSERT, so a value shared between rows is
        // already in every row. If an insert throws, clearMarks is not reached.
        generateValues(dobj, rows);
        insert(rows);
        dobj.clearMarks();
        return dobj;
    }

    /**
     * Inserts the added rows (as add) and updates the updated rows by primary key.
     */
    public static void update(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject dobj = writable(dataObject);
        // Added rows are generated and inserted exactly as in add before any updated row is
        // written.
        List<Row> added = new ArrayList<Row>(dobj.getAddedRows());
        generateValues(dobj, added);
        insert(added);
        for (Row row : dobj.getUpdatedRows())
        {
            TableDefinition td = definition(row.getTableName());
            // Holders in updated rows are filled here, because generateValues only looks at the
            // added rows.
            fillHolders(row, td);
            // Without a primary key every column is a key column. No column is then left to SET,
            // and the row is skipped below.
            List<String> keys = keyColumns(td);
            List<Object> values = new ArrayList<Object>();
            StringBuilder sql = new StringBuilder("UPDATE ").append(generator().getDBSpecificTableName(td.getTableName())).append(" SET ");
            for (ColumnDefinition cd : td.getColumnList())
            {
                // Every non-key column is set, not only the changed ones, so a column left null in
                // the Row is written as NULL.
                if (!keys.contains(cd.getColumnName()))
                {
                    sql.append(values.isEmpty() ? "" : ", ").append(generator().getDBSpecificColumnName(cd.getColumnName())).append(" = ?");
                    values.add(row.get(cd.getColumnName()));
                }
            }
            // A row whose columns are all key columns has nothing to set and is skipped.
            if (values.isEmpty())
            {
                continue;
            }
            // keyCondition appends the key values after the SET values, matching the order of the
            // "?" marks.
            sql.append(" WHERE ").append(keyCondition(row, keys, values));
            execute(sql.toString(), values);
        }
        dobj.clearMarks();
    }

    /**
     * Sets the update columns of the rows matching the query's criteria (all rows when null).
     */
    public static void update(UpdateQuery query) throws DataAccessException
    {
        // values collects the parameters in "?" order: the SET values first, then those the
        // criteria adds in where.
        List<Object> values = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(generator().getDBSpecificTableName(query.getTableName())).append(" SET ");
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet())
        {
            sql.append(values.isEmpty() ? "" : ", ").append(generator().getDBSpecificColumnName(entry.getKey())).append(" = ?");
            values.add(entry.getValue());
        }
        // where is evaluated before execute reads values, so the criteria's parameters are already
        // appended after the SET values.
        execute(sql.append(where(query.getCriteria(), values)).toString(), values);
    }

    /**
     * Deletes the rows matching the criteria from the table named by the criteria's column alias.
     */
    public static void delete(Criteria criteria) throws DataAccessException
    {
        // The table comes from the leftmost simple criterion, found by following the left side of
        // each AND. Its column's table alias is used as the table name. Example: (A.X = 1) AND
        // (B.Y = 2) deletes from A.
        Criteria simple = criteria;
        while (simple.isCompound())
        {
            simple = simple.getLeftCriteria();
        }
        delete(simple.getColumn().getTableAlias(), criteria);
    }

    /**
     * Deletes the row by its primary key.
     */
    public static void delete(Row row) throws DataAccessException
    {
        TableDefinition td = definition(row.getTableName());
        List<Object> values = new ArrayList<Object>();
        // values receives the key values in the order of the "?" marks. Without a primary key,
        // every column has to match.
        String condition = keyCondition(row, keyColumns(td), values);
        execute("DELETE FROM " + generator().getDBSpecificTableName(td.getTableName()) + " WHERE " + condition, values);
    }

    /**
     * Deletes the rows of the table matching the criteria; a null criteria deletes all rows.
     */
    public static void delete(String tableName, Criteria criteria) throws DataAccessException
    {
        List<Object> values = new ArrayList<Object>();
        // A null criteria makes where return no clause, so every row is deleted.
        execute("DELETE FROM " + generator().getDBSpecificTableName(tableName) + where(criteria, values), values);
    }

    /**
     * Validates the query when asked, changes the table when the query is executable, and always
     * applies the change to the cached definition and (when ready) to the catalog.
     */
    public static void alterTable(AlterTableQuery query, boolean validate) throws DataAccessException
    {
        try
        {
            // Validation comes before any change, so an invalid query throws before the database
            // or the cache is touched.
            if (validate)
            {
                MetaDataUtil.validateAlterTableQuery(query);
            }
            // A non-executable query skips the database but still updates the cache and the
            // catalog below.
            if (query.isExecutable())
            {
                RelationalAPI.getInstance().alterTable(query);
            }
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
            // Operation types 1 and 2, the add and modify cases of alterDefinition, need a column
            // definition. It is built once and shared by the cache step and the catalog step.
            ColumnDefinition cd = query.getOperationType() <= 2 ? columnOf(query) : null;
            // A table missing from the cache is only logged, so the catalog step still runs.
            if (td == null)
            {
                LOGGER.log(Level.WARNING, "Table {0} is not in the metadata; only the database was altered", query.getTableName());
            }
            else
            {
                alterDefinition(td, query, cd);
            }
            if (SchemaBrowserUtil.isReady())
            {
                SchemaBrowserUtil.alterCatalog(query, cd);
            }
        }
        catch (MetaDataException | SQLException e)
        {
            // Errors from any step are wrapped. Steps that already ran, such as the database
            // change, are not undone.
            throw new DataAccessException("Cannot alter table " + query.getTableName() + ": " + e.getMessage(), e);
        }
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException
    {
        // This overload always validates first.
        alterTable(query, true);
    }

    /**
     * Creates the table, registers it in the module's cached dictionary unless there, and writes
     * its catalog rows when SchemaBrowserUtil is ready.
     */
    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException
    {
        try
        {
            // The database table is created first, and the cache changes only if that succeeds.
            // setModuleName comes before addTableDefinition so the cached definition carries its
            // module.
            RelationalAPI.getInstance().createTable(tableDefinition, null);
            tableDefinition.setModuleName(moduleName);
            MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
        }
        catch (SQLException | MetaDataException e)
        {
            throw new DataAccessException("Cannot create table " + tableDefinition.getTableName() + ": " + e.getMessage(), e);
        }
        // The catalog rows are written through add, so they get generated values. This step is
        // outside the try, so its failure leaves the new table and its cache entry in place.
        if (SchemaBrowserUtil.isReady())
        {
            WritableDataObject dobj = new WritableDataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(moduleName, tableDefinition, dobj);
            add(dobj);
        }
    }

    /**
     * Creates every table of the already loaded data dictionary of the module, in order.
     */
    public static void createTables(String moduleName) throws DataAccessException
    {
        DataDictionary dd;
        try
        {
            // A null result below means no dictionary is loaded for the module, which is reported
            // separately from a read failure.
            dd = MetaDataUtil.getDataDictionary(moduleName);
        }
        catch (MetaDataException e)
        {
            throw new DataAccessException("Cannot read the data dictionary " + moduleName, e);
        }
        if (dd == null)
        {
            throw new DataAccessException("No data dictionary " + moduleName + " is loaded");
        }
        // The loop walks a copy, so the additions createTable makes to the module's cached
        // dictionary cannot disturb it.
        for (TableDefinition td : new ArrayList<TableDefinition>(dd.getTableDefinitions()))
        {
            // Tables are created in list order. A failure stops the loop there and leaves the
            // earlier tables created.
            createTable(moduleName, td);
        }
    }

    /**
     * Drops the table, deletes its catalog rows (when ready) and removes it from the cache.
     */
    public static void dropTable(String tableName, boolean cascade) throws DataAccessException
    {
        try
        {
            // The database drop comes first; if it fails, neither the catalog nor the cache
            // changes.
            RelationalAPI.getInstance().dropTable(tableName, cascade, null);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot drop table " + tableName + ": " + e.getMessage(), e);
        }
        if (SchemaBrowserUtil.isReady())
        {
            // Catalog rows are matched by table name in TableDetails, and the cache entry is
            // removed after them.
            delete("TableDetails", new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL));
        }
        MetaDataUtil.removeTableDefinition(tableName);
    }

    public static void dropTable(String tableName) throws DataAccessException
    {
        // This overload drops without cascade.
        dropTable(tableName, false);
    }

    /**
     * Generates the values of the added rows (as add does) without writing them.
     */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject dobj = writable(dataObject);
        // Values are written into the DO's rows and its marks are kept. A later add on the same DO
        // then finds the UVG columns filled and keeps these values.
        generateValues(dobj, new ArrayList<Row>(dobj.getAddedRows()));
    }

    /**
     * Stores the details of the data dictionary in the catalog tables.
     */
    public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException
    {
        WritableDataObject dobj = new WritableDataObject();
        // The catalog rows are built into a new DO and written with add, so they go through value
        // generation like any other add.
        SchemaBrowserUtil.addDataDictionaryInDO(dataDictionary, dobj);
        add(dobj);
    }

    public static TransactionManager getTransactionManager()
    {
        return TRANSACTION_MANAGER;
    }

    /**
     * Returns the value read from the database as the Java type of the data type.
     */
    static Object typed(String dataType, Object value) throws SQLException
    {
        // Null values and a null data type pass through unchanged.
        if (value == null || dataType == null)
        {
            return value;
        }
        // Each case converts only when the driver returned a convertible class, and otherwise
        // returns the value as it is. Example: a BIGINT read as Integer 5 becomes Long 5; a
        // BOOLEAN read as the number 0 becomes false.
        switch (dataType.toUpperCase())
        {
            case "BIGINT":
                return value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : value;
            case "INTEGER":
                return value instanceof Number && !(value instanceof Integer) ? Integer.valueOf(((Number) value).intValue()) : value;
            case "FLOAT":
                return value instanceof Number && !(value instanceof Float) ? Float.valueOf(((Number) value).floatValue()) : value;
            case "DOUBLE":
                return value instanceof Number && !(value instanceof Double) ? Double.valueOf(((Number) value).doubleValue()) : value;
            case "BOOLEAN":
                return value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : value;
            case "CHAR":
            case "NCHAR":
                // Bytes returned for a CHAR or NCHAR column are decoded as UTF-8.
                return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value;
            case "DATE":
                return value instanceof LocalDate ? java.sql.Date.valueOf((LocalDate) value) : value;
            case "DATETIME":
            case "TIMESTAMP":
                return value instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) value) : value;
            case "BLOB":
            case "SBLOB":
                // A Blob is copied into a byte array starting at its first byte; JDBC positions
                // start at 1.
                return value instanceof Blob ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value;
            default:
                return value;
        }
    }

    /**
     * Returns the java.sql.Types code of the data type.
     */
    static int sqlType(String dataType)
    {
        // A null data type maps to VARCHAR, the same as any unlisted type such as CHAR.
        switch (dataType == null ? "" : dataType.toUpperCase())
        {
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "FLOAT":
                return Types.FLOAT;
            case "DOUBLE":
                return Types.DOUBLE;
            case "NCHAR":
                return Types.NVARCHAR;
            case "SCHAR":
                return Types.VARBINARY;
            case "BLOB":
            case "SBLOB":
                return Types.BLOB;
            case "DATE":
                return Types.DATE;
            case "DATETIME":
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "BOOLEAN":
                return Types.BOOLEAN;
            default:
                return Types.VARCHAR;
        }
    }

    static TableDefinition definition(String tableName) throws DataAccessException
    {
        // Definitions are looked up through WritableDataObject. An unknown table fails here with a
        // DataAccessException rather than causing a null later.
        TableDefinition td = WritableDataObject.getDefinition(tableName);
        if (td == null)
        {
            throw new DataAccessException("Unknown table " + tableName);
        }
        return td;
    }

    private static SQLGenerator generator() throws DataAccessException
    {
        try
        {
            // Each call asks RelationalAPI for the current adapter's generator, which turns table
            // and column names into their database-specific form. A SQLException from reaching it
            // is wrapped.
            return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot reach the database: " + e.getMessage(), e);
        }
    }

    private static WritableDataObject writable(DataObject dataObject) throws DataAccessException
    {
        if (!(dataObject instanceof WritableDataObject))
        {
            throw new DataAccessException("Not a WritableDataObject: " + dataObject);
        }
        return (WritableDataObject) dataObject;
    }

    private static void addTable(List<Table> tables, Table table)
    {
        for (Table known : tables)
        {
            // Tables are matched by alias, not by name, so the first table with an alias is kept.
            if (known.getTableAlias().equals(table.getTableAlias()))
            {
                return;
            }
        }
        tables.add(table);
    }

    /**
     * Returns the key that identifies the row: its primary key values, or all its values when it
     * has no (complete) primary key.
     */
    private static String rowKey(Row row, List<ColumnDefinition> columns) throws DataAccessException
    {
        StringBuilder key = new StringBuilder(row.getTableName());
        TableDefinition td = definition(row.getTableName());
        // Example: a row of table T with primary key ID = 7 has the key "T|7". If any primary-key
        // column is null, the key is rebuilt from the row's values for every selected column of T,
        // such as "T|null|x".
        boolean complete = td.getPrimaryKey() != null;
        if (complete)
        {
            for (String column : td.getPrimaryKey().getColumnList())
            {
                complete = complete && row.get(column) != null;
                key.append('|').append(row.get(column));
            }
        }
        if (!complete)
        {
            key = new StringBuilder(row.getTableName());
            for (ColumnDefinition cd : columns)
            {
                // Only the selected columns of this table are used, so two rows that differ only
                // in unselected columns count as one.
                if (cd.getTableName().equals(row.getTableName()))
                {
                    key.append('|').append(row.get(cd.getColumnName()));
                }
            }
        }
        return key.toString();
    }

    /**
     * Returns the foreign key of slave that refers to master, or null.
     */
    private static ForeignKeyDefinition foreignKey(String slave, String master) throws DataAccessException
    {
        // When slave has several foreign keys to master, the first one in its list is used.
        for (ForeignKeyDefinition fk : definition(slave).getForeignKeyList())
        {
            if (master.equals(fk.getMasterTableName()))
            {
                return fk;
            }
        }
        return null;
    }

    private static String[] names(List<String> columns)
    {
        return columns.toArray(new String[0]);
    }

    /**
     * Forgets the values generated for patterns (PersistenceInitializer.initializePreprocessor).
     */
    static void clearGeneratedValues()
    {
        // Without this call, a pattern String seen in an earlier population would keep mapping to
        // its old generated value.
        GENERATED.clear();
    }

    /**
     * Returns the id a dynamic value handler finds for a String not of the column's type, else the
     * value.
     */
    public static Object dynamicValue(TableDefinition td, ColumnDefinition cd, Object value) throws DataAccessException
    {
        // A String that converts to the column's type is kept. Otherwise the handler repository is
        // asked for an id, and a null answer keeps the original value. Example: "ADMIN" in a
        // BIGINT column does not fit, so the id found for it, if any, replaces it.
        Object id = value instanceof String && !fits(cd, (String) value)
            ? DynamicValueHandlerRepositry.getValue(td.getTableName(), cd.getColumnName(), (String) value) : null;
        return id == null ? value : id;
    }

    /**
     * Prepares the rows for writing: fills UniqueValueHolders, turns a String not of its column's
     * type into the id a dynamic value handler finds for it, and gives the UVG columns that are null
     * or hold a String not of their type the next value of their generator. A pattern String gets
     * one value (remembered across adds), which then replaces the same String in every row of the DO.
     */
    private static void generateValues(WritableDataObject dobj, List<Row> rows) throws DataAccessException
    {
        for (Row row : rows)
        {
            TableDefinition td = definition(row.getTableName());
            fillHolders(row, td);
            for (ColumnDefinition cd : td.getColumnList())
            {
                Object value = dynamicValue(td, cd, row.get(cd.getColumnName()));
                // The identity check sets the column only when dynamicValue returned a different
                // object.
                if (value != row.get(cd.getColumnName()))
                {
                    row.set(cd.getColumnName(), value);
                }
                // Only UVG columns that are null, or that hold a String not fitting their type,
                // get a generated value. Any other value is kept, including a fitting String such
                // as "12" in a numeric column.
                if (cd.getUniqueValueGeneration() == null || (value != null && !(value instanceof String && !fits(cd, (String) value))))
                {
                    continue;
                }
                // A pattern already generated in an earlier row or an earlier add reuses its
                // value, so rows naming the same pattern share one id. A null value always draws a
                // new sequence value.
                Object newValue = value == null ? null : GENERATED.get(value);
                if (newValue == null)
                {
                    // number turns the sequence value into an Integer for INTEGER columns.
                    newValue = number(cd, SequenceGenerator.next(cd.UVGName(), td.getTableName(), cd.getColumnName()));
                    if (value != null)
                    {
                        GENERATED.put((String) value, newValue);
                    }
                }
                row.set(cd.getColumnName(), newValue);
            }
        }
        // The pass over the whole DO is skipped only when the static map is empty. Patterns left
        // from earlier adds also trigger it.
        if (GENERATED.isEmpty())
        {
            return;
        }
        // This pass covers every row of the DO, not only the rows just prepared. Other columns
        // that name a pattern, such as foreign-key columns, then get the same value.
        Iterator<Row> all = dobj.getRows(null);
        while (all.hasNext())
        {
            Row row = all.next();
            // Rows of tables that are not in the cache are left as they are.
            TableDefinition td = MetaDataUtil.getCachedTableDefinition(row.getTableName());
            if (td == null)
            {
                continue;
            }
            for (ColumnDefinition cd : td.getColumnList())
            {
                Object value = row.get(cd.getColumnName());
                // A value that converts to the column's type is kept, even when it equals a
                // pattern.
                if (value instanceof String && GENERATED.containsKey(value) && !fits(cd, (String) value))
                {
                    row.set(cd.getColumnName(), GENERATED.get(value));
                }
            }
        }
    }

    /**
     * Replaces each UniqueValueHolder of the row with the next value of its generator.
     */
    private static void fillHolders(Row row, TableDefinition td) throws DataAccessException
    {
        for (ColumnDefinition cd : td.getColumnList())
        {
            if (row.get(cd.getColumnName()) instanceof UniqueValueHolder)
            {
                UniqueValueHolder holder = (UniqueValueHolder) row.get(cd.getColumnName());
                // The holder supplies the generator and table names; the column name comes from
                // the definition being walked.
                row.set(cd.getColumnName(), number(cd, SequenceGenerator.next(holder.getGeneratorName(), holder.getTableName(), cd.getColumnName())));
            }
        }
    }

    private static Object number(ColumnDefinition cd, long value)
    {
        // INTEGER columns get an Integer; every other data type gets a Long.
        return "INTEGER".equalsIgnoreCase(cd.getDataType()) ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
    }

    private static boolean fits(ColumnDefinition cd, String value)
    {
        try
        {
            // Only whether convert throws IllegalArgumentException matters; the converted value is
            // discarded.
            ColumnDefinition.convert(cd.getDataType(), value);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * Inserts the rows, parents first.
     */
    private static void insert(List<Row> rows) throws DataAccessException
    {
        for (Row row : parentsFirst(rows))
        {
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List<Object> values = new ArrayList<Object>();
            for (ColumnDefinition cd : definition(row.getTableName()).getColumnList())
            {
                Object value = row.get(cd.getColumnName());
                // Null columns are left out of the INSERT, so the database's column defaults apply
                // to them.
                if (value != null)
                {
                    names.append(values.isEmpty() ? "" : ", ").append(generator().getDBSpecificColumnName(cd.getColumnName()));
                    marks.append(values.isEmpty() ? "?" : ", ?");
                    values.add(value);
                }
            }
            // Names, "?" marks and values are built in the same loop, so they line up position by
            // position.
            execute("INSERT INTO " + generator().getDBSpecificTableName(row.getTableName()) + " (" + names + ") VALUES (" + marks + ")", values);
        }
    }

    /**
     * Returns the rows ordered so that a table's rows come after those of the tables it refers
     * to; rows of one table keep their order.
     */
    public static List<Row> parentsFirst(List<Row> rows) throws DataAccessException
    {
        // Distinct table names, in the order they are first seen.
        List<String> tables = new ArrayList<String>();
        for (Row row : rows)
        {
            if (!tables.contains(row.getTableName()))
            {
                tables.add(row.getTableName());
            }
        }
        List<Row> ordered = new ArrayList<Row>();
        while (!tables.isEmpty())
        {
            // Takes the first remaining table with no foreign key to another remaining table;
            // self-references are ignored. If every remaining table refers to another, as in a
            // cycle, the first is taken so the loop still ends. Example: rows of [Child, Parent]
            // where Child refers to Parent come out as Parent, then Child.
            String next = tables.get(0);
            for (String table : tables)
            {
                boolean refers = false;
                for (ForeignKeyDefinition fk : definition(table).getForeignKeyList())
                {
                    refers = refers || (!table.equals(fk.getMasterTableName()) && tables.contains(fk.getMasterTableName()));
                }
                if (!refers)
                {
                    next = table;
                    break;
                }
            }
            tables.remove(next);
            // Each pass appends all rows of the chosen table in their original order, scanning the
            // whole list once per table.
            for (Row row : rows)
            {
                if (next.equals(row.getTableName()))
                {
                    ordered.add(row);
                }
            }
        }
        return ordered;
    }

    /**
     * The columns that identify a row of the table: its primary key, or all its columns.
     */
    public static List<String> keyColumns(TableDefinition td)
    {
        // With no primary key every column identifies the row, so updates and deletes match on all
        // of its values.
        if (td.getPrimaryKey() != null)
        {
            return td.getPrimaryKey().getColumnList();
        }
        return td.getColumnNames();
    }

    /**
     * Returns "k1 = ? AND ..." for the key columns, appending the row's values.
     */
    private static String keyCondition(Row row, List<String> keys, List<Object> values) throws DataAccessException
    {
        StringBuilder condition = new StringBuilder();
        for (String key : keys)
        {
            // Columns and values are appended in step, so each "?" is bound to the row's value for
            // the same column.
            condition.append(condition.length() == 0 ? "" : " AND ").append(generator().getDBSpecificColumnName(key)).append(" = ?");
            values.add(row.get(key));
        }
        return condition.toString();
    }

    private static String where(Criteria criteria, List<Object> values) throws DataAccessException
    {
        if (criteria == null)
        {
            // With no criteria no WHERE clause is added, so the statement applies to every row.
            return "";
        }
        try
        {
            // The generator is given values, so the criteria's parameters are added after any
            // values already there.
            return " WHERE " + generator().getSQLForCriteria(criteria, values);
        }
        catch (QueryConstructionException e)
        {
            throw new DataAccessException("Cannot write the criteria " + criteria + ": " + e.getMessage(), e);
        }
    }

    private static int execute(String sql, List<Object> values) throws DataAccessException
    {
        Connection connection = null;
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            // try-with-resources closes the statement, and the connection is closed in finally.
            try (PreparedStatement ps = connection.prepareStatement(sql))
            {
                for (int i = 0; i < values.size(); i++)
                {
                    if (values.get(i) == null)
                    {
                        // Nulls are bound through setNull with Types.NULL, because setObject with
                        // a null gives the driver no type.
                        ps.setNull(i + 1, Types.NULL);
                    }
                    else
                    {
                        ps.setObject(i + 1, values.get(i));
                    }
                }
                // Returns the number of rows the statement changed.
                return ps.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot execute [" + sql + "] with " + values + ": " + e.getMessage(), e);
        }
        finally
        {
            close(connection);
        }
    }

    private static void close(Connection connection)
    {
        // Close failures are only logged at FINE, so they do not replace the operation's result or
        // exception.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                LOGGER.log(Level.FINE, "Cannot close the connection", e);
            }
        }
    }

    /**
     * Returns the column definition the add or modify query describes. A max length of 0 (not set)
     * means unbounded; an empty AllowedValues means none.
     */
    private static ColumnDefinition columnOf(AlterTableQuery query)
    {
        // A new definition for the altered table, filled from the query by copy.
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(query.getTableName());
        copy(query, cd);
        return cd;
    }

    private static void copy(AlterTableQuery query, ColumnDefinition cd)
    {
        cd.setColumnName(query.getColumnName());
        cd.setDataType(query.getDataType());
        // A max length of 0 means not set and is stored as -1, the unbounded value.
        cd.setMaxLength(query.getMaxLength() == 0 ? -1 : query.getMaxLength());
        cd.setPrecision(query.getPrecision());
        cd.setNullable(query.isNullable());
        cd.setUnique(query.isUnique());
        cd.setDefaultValue(query.getDefaultValue());
        AllowedValues av = query.getAllowedValues();
        // AllowedValues counts as empty when it has no value-list entries, no from or to bound and
        // no pattern. An empty one is stored as null.
        boolean empty = av == null || ((av.getValueList() == null || av.getValueList().isEmpty())
            && av.getFromVal() == null && av.getToVal() == null && av.getPattern() == null);
        cd.setAllowedValues(empty ? null : av);
        cd.setUniqueValueGeneration(query.getUniqueValueGeneration());
        cd.setDescription(query.getDescription());
        cd.setDisplayName(query.getDisplayName());
    }

    /**
     * Applies the query's change to the cached table definition. A modified column keeps its
     * definition object, whose fields are all replaced from the query.
     */
    private static void alterDefinition(TableDefinition td, AlterTableQuery query, ColumnDefinition cd) throws MetaDataException
    {
        String name = query.getConstraintName();
        switch (query.getOperationType())
        {
            case 1:
            case 2:
                // Add and modify both look the column up first. An existing definition is updated
                // in place, so every holder of that object sees the change. An add of an existing
                // name therefore acts as a modify, and a modify of a missing column changes
                // nothing.
                ColumnDefinition old = td.getColumnDefinitionByName(query.getColumnName());
                if (old != null)
                {
                    copy(query, old);
                }
                else if (query.getOperationType() == 1)
                {
                    td.addColumnDefinition(cd);
                }
                break;
            case 3:
                // If the column is not found, removing null leaves the list unchanged.
                td.getColumnList().remove(td.getColumnDefinitionByName(query.getColumnName()));
                break;
            case 4:
                td.addUniqueKey(IndexDefinition.of(new UniqueKeyDefinition(), name, query.getUniqueCols()));
                break;
            case 5:
                // The null check covers a table with no unique-key list.
                if (td.getUniqueKeys() != null)
                {
                    td.getUniqueKeys().remove(td.getUniqueKeyDefinitionByName(name));
                }
                break;
            case 6:
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(name);
                fk.setSlaveTableName(td.getTableName());
                fk.setMasterTableName(query.getFKMasterTableName());
                fk.setConstraints(query.getFKConstraint());
                fk.setBidirectional(query.isBidirectional());
                // A self-referencing foreign key looks up its referenced columns in td itself
                // rather than through MetaDataUtil.
                TableDefinition master = td.getTableName().equals(query.getFKMasterTableName()) ? td
                    : MetaDataUtil.getTableDefinitionByName(query.getFKMasterTableName());
                // Local and referenced column lists are paired by index: the i-th local column
                // refers to the i-th referenced column.
                for (int i = 0; i < query.getFKLocalColumns().size(); i++)
                {
                    ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                    fkc.setLocalColumnDefinition(DataDictionaryParser.column(td, td.getTableName(), query.getFKLocalColumns().get(i)));
                    fkc.setReferencedColumnDefinition(DataDictionaryParser.column(master, query.getFKMasterTableName(), query.getFKReferenceColumns().get(i)));
                    fk.addForeignKeyColumns(fkc);
                }
                td.addForeignKey(fk);
                break;
            case 7:
                td.getForeignKeyList().remove(td.getForeignKeyDefinitionByName(name));
                break;
            case 8:
                // With the primary key removed, keyColumns falls back to all columns for this
                // table.
                td.setPrimaryKey(null);
                break;
            case 9:
                td.setPrimaryKey(IndexDefinition.of(new PrimaryKeyDefinition(), name, query.getPKColumns()));
                break;
            case 10:
                td.addIndex(IndexDefinition.of(new IndexDefinition(), name, query.getIndexColumns()));
                break;
            case 11:
                if (td.getIndexes() != null)
                {
                    td.getIndexes().remove(td.getIndexDefinitionByName(name));
                }
                break;
            // An unknown operation code is only logged, and the database change made earlier has
            // already run.
            default:
                LOGGER.log(Level.WARNING, "Unknown alter operation {0} on table {1}", new Object[] {query.getOperationType(), td.getTableName()});
        }
    }
}
