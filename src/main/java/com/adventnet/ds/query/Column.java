package com.adventnet.ds.query;

/**
 * A column of a query, named by the alias of its table (null when unqualified, as for "*") and its
 * column name. It can be turned into a COUNT aggregate and marked DISTINCT; both return a new
 * Column and leave this one unchanged, so {@code col.distinct().count()} means COUNT(DISTINCT col).
 */
public class Column
{
    private final String tableAlias;

    private final String columnName;

    private final boolean count;

    private final boolean distinct;

    public Column(String tableAlias, String columnName)
    {
        // A plain column, neither counted nor DISTINCT.
        this(tableAlias, columnName, false, false);
    }

    /**
     * Private, so only count and distinct produce flagged columns.
     */
    private Column(String tableAlias, String columnName, boolean count, boolean distinct)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.count = count;
        this.distinct = distinct;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    /**
     * Returns this column as a COUNT aggregate.
     */
    public Column count()
    {
        // Keeps the distinct flag, so count().distinct() and distinct().count() give the same
        // column.
        return new Column(tableAlias, columnName, true, distinct);
    }

    /**
     * Returns this column marked DISTINCT.
     */
    public Column distinct()
    {
        return new Column(tableAlias, columnName, count, true);
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public boolean isCount()
    {
        return count;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    @Override
    public String toString()
    {
        // DISTINCT is applied inside COUNT: alias "t", column "id" with both flags gives
        // "COUNT(DISTINCT t.id)".
        String name = tableAlias != null ? tableAlias + "." + columnName : columnName;
        if (distinct)
        {
            name = "DISTINCT " + name;
        }
        if (count)
        {
            name = "COUNT(" + name + ")";
        }
        return name;
    }
}
