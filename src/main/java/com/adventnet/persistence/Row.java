package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

/**
 * One row of a table. Values are kept by column name exactly as given: never copied,
 * converted or validated, so get returns the very object that set stored.
 */
public class Row
{
    private final String tableName;

    /**
     * A LinkedHashMap keeps the columns in the order they were first set, so toString lists them
     * that way.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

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
    public Object get(int position) throws DataAccessException
    {
        return values.get(getColumnName(position));
    }

    /**
     * Sets the value at a 1-based column position of the table definition.
     */
    public void set(int position, Object value) throws DataAccessException
    {
        values.put(getColumnName(position), value);
    }

    private String getColumnName(int position) throws DataAccessException
    {
        // The column list is fetched on every positional call. Positions are 1-based: position 3
        // maps to list index 2.
        List<ColumnDefinition> columns = DataAccess.definition(tableName).getColumnList();
        // Zero, negative and too-large positions all fail with DataAccessException instead of an
        // index error from the list.
        if (position < 1 || position > columns.size())
        {
            throw new DataAccessException("Table " + tableName + " has no column at position " + position);
        }
        return columns.get(position - 1).getColumnName();
    }

    @Override
    public String toString()
    {
        // This prints the table name followed by the map, e.g. TableDetails{TABLE_ID=7,
        // TABLE_NAME=Employee}.
        return tableName + values;
    }
}
