package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a table. Values are kept by column name exactly as given: never copied,
 * converted or validated, so get returns the very object that set stored.
 */
public class Row
{
    private static final String ISSUE_3 = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";

    private final String tableName;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        return values.get(columnName);
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName, value);
    }

    /**
     * Returns the value at a 1-based column position of the table definition.
     */
    public Object get(int position)
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    /**
     * Sets the value at a 1-based column position of the table definition.
     */
    public void set(int position, Object value)
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public String toString()
    {
        return tableName + values;
    }
}
