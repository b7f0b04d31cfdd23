package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An UPDATE of one table: the columns to set, in order, and the rows to change (null criteria
 * means every row).
 */
public class UpdateQuery
{
    private final String tableName;

    /**
     * Keeps columns in call order, which is the order of their "?" parameters. Setting a column
     * again replaces its value but keeps its first position.
     */
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    private Criteria criteria;

    public UpdateQuery(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value)
    {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns()
    {
        // This is the live map, not a copy, so changes through it change the query.
        return updateColumns;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    @Override
    public String toString()
    {
        return "UpdateQuery[" + tableName + ", set " + updateColumns + ", where " + criteria + "]";
    }
}
