package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary key of a table: its constraint name and its column names.
 */
public class PrimaryKeyDefinition
{
    private String name;
    private List<String> columnList = new ArrayList<String>();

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
        columnList.add(columnName);
    }

    public List<String> getColumnList()
    {
        return columnList;
    }
}
