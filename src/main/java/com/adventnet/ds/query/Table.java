package com.adventnet.ds.query;

/**
 * A table in a query, with the alias its columns are referred by. Without an explicit alias the
 * alias is the table name.
 */
public class Table
{
    private final String tableName;

    /**
     * DataAccess.get matches tables and select columns by alias, so one table used twice in a
     * query needs two aliases.
     */
    private final String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    /**
     * Private, so a null alias can only arrive through getTable(name, alias), which replaces it
     * with the name.
     */
    private Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    /**
     * Returns a table whose alias is its name.
     */
    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    /**
     * Returns a table referred to by the given alias; a null alias means the table name.
     */
    public static Table getTable(String tableName, String tableAlias)
    {
        return new Table(tableName, tableAlias != null ? tableAlias : tableName);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }
}
