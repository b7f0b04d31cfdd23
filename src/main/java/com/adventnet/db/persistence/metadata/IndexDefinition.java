package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table, and the base of its unique keys and primary key: a name and column names.
 */
public class IndexDefinition
{
    private String name;
    private List<String> columns = new ArrayList<String>();

    /**
     * Names the key and appends the column names; returns the key.
     */
    public static <T extends IndexDefinition> T of(T key, String name, List<String> columnNames)
    {
        // Generic so a subclass comes back as its own type. Calling it again renames the key and
        // appends more columns to the ones already there.
        IndexDefinition definition = key;
        definition.name = name;
        definition.columns.addAll(columnNames);
        return key;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getColumns()
    {
        return columns;
    }
}
