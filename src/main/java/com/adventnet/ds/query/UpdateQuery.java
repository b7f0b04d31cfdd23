package com.adventnet.ds.query;

/**
 * An UPDATE of one table.
 */
public class UpdateQuery
{
    private final String tableName;

    public UpdateQuery(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }
}
