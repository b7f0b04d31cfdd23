package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table: its name and its column names.
 */
public class IndexDefinition
{
    private String name;
    private List<String> columns = new ArrayList<String>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void addColumnName(String columnName)
    {
        columns.add(columnName);
    }

    public List<String> getColumns()
    {
        return columns;
    }
}
