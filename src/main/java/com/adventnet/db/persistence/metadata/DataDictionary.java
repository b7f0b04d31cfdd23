package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The data dictionary of one module: its name, description and table definitions. The bundled
 * dictionaries (conf/meta-dd.xml, conf/data-dictionary.xml, ...) are class-path resources beside
 * this class.
 */
public class DataDictionary
{
    private final String name;
    private String description;
    /**
     * getTableDefinitions hands out this live list, so callers can add to it directly.
     */
    private final List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();

    public DataDictionary(String name)
    {
        this.name = name;
    }

    /**
     * Returns the module name.
     */
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<TableDefinition> getTableDefinitions()
    {
        return tableDefinitions;
    }

    public void addTableDefinition(TableDefinition td)
    {
        // Duplicates are not checked; getTableDefinitionByName returns the first of a name.
        tableDefinitions.add(td);
    }

    /**
     * Returns the named table, or null when this dictionary has no such table.
     */
    public TableDefinition getTableDefinitionByName(String tableName)
    {
        for (TableDefinition td : tableDefinitions)
        {
            // Case-sensitive, exact match; a null tableName matches nothing.
            if (td.getTableName() != null && td.getTableName().equals(tableName))
            {
                return td;
            }
        }
        return null;
    }
}
