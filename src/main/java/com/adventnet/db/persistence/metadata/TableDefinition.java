package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of one table: its columns, primary key, foreign keys, unique keys and indexes.
 * The unique-key and index lists are null when the table has none; the foreign-key list is never
 * null.
 */
public class TableDefinition
{
    private String tableName;
    private String moduleName;
    private boolean template;
    /**
     * Declared as ArrayList so the list returned by getColumnList is always one.
     */
    private ArrayList<ColumnDefinition> columnList = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeyList = new ArrayList<ForeignKeyDefinition>();
    private List<UniqueKeyDefinition> uniqueKeys;
    private List<IndexDefinition> indexes;

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public boolean isTemplate()
    {
        return template;
    }

    public void setTemplate(boolean template)
    {
        this.template = template;
    }

    /**
     * Returns the column definitions in table order. The list is an ArrayList.
     */
    public List<ColumnDefinition> getColumnList()
    {
        // The field itself is returned, so changes made through it change this definition.
        return columnList;
    }

    public void addColumnDefinition(ColumnDefinition cd)
    {
        columnList.add(cd);
    }

    /**
     * Returns the column names in table order.
     */
    public List<String> getColumnNames()
    {
        List<String> names = new ArrayList<String>(columnList.size());
        for (ColumnDefinition cd : columnList)
        {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /**
     * Returns the definition of the named column, or null when the table has no such column.
     */
    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        for (ColumnDefinition cd : columnList)
        {
            // Exact, case-sensitive match; the first one wins when names repeat. Columns with a
            // null name never match, even a null columnName.
            if (cd.getColumnName() != null && cd.getColumnName().equals(columnName))
            {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList()
    {
        // The field itself, never null, empty when the table has no foreign keys.
        return foreignKeyList;
    }

    public void addForeignKey(ForeignKeyDefinition fk)
    {
        foreignKeyList.add(fk);
    }

    /**
     * Returns the named foreign key, or null when the table has no such foreign key.
     */
    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
    {
        for (ForeignKeyDefinition fk : foreignKeyList)
        {
            // Same matching rules as the column lookup: exact, first match, null names skipped.
            if (fk.getName() != null && fk.getName().equals(name))
            {
                return fk;
            }
        }
        return null;
    }

    public List<UniqueKeyDefinition> getUniqueKeys()
    {
        // Null, not empty, until addUniqueKey is first called; callers must check.
        return uniqueKeys;
    }

    /**
     * Appends a unique key, creating the list on first use.
     */
    public void addUniqueKey(UniqueKeyDefinition uk)
    {
        // Lazy creation keeps getUniqueKeys() null for tables without unique keys.
        if (uniqueKeys == null)
        {
            uniqueKeys = new ArrayList<UniqueKeyDefinition>();
        }
        uniqueKeys.add(uk);
    }

    /**
     * Returns the named unique key, or null when the table has no such unique key.
     */
    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name)
    {
        return byName(uniqueKeys, name);
    }

    public List<IndexDefinition> getIndexes()
    {
        // Null, not empty, until addIndex is first called.
        return indexes;
    }

    /**
     * Appends an index, creating the list on first use.
     */
    public void addIndex(IndexDefinition index)
    {
        if (indexes == null)
        {
            indexes = new ArrayList<IndexDefinition>();
        }
        indexes.add(index);
    }

    /**
     * Returns the named index, or null when the table has no such index.
     */
    public IndexDefinition getIndexDefinitionByName(String name)
    {
        return byName(indexes, name);
    }

    /**
     * Shared by the unique-key and index lookups. It accepts a null list because both lists are
     * created lazily.
     */
    private static <T extends IndexDefinition> T byName(List<T> keys, String name)
    {
        if (keys == null)
        {
            return null;
        }
        for (T key : keys)
        {
            if (key.getName() != null && key.getName().equals(name))
            {
                return key;
            }
        }
        return null;
    }
}
