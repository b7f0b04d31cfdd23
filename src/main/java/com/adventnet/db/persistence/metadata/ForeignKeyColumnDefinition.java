/*
 * Holds a foreign key's column pair as two mutable fields.
 * ForeignKeyDefinition.addForeignKeyColumns reads both columns' names, so set both before adding
 * the pair, or that call throws NullPointerException.
 */
package com.adventnet.db.persistence.metadata;

/**
 * One column pair of a foreign key: the local (referring) column and the referenced column.
 */
public class ForeignKeyColumnDefinition
{
    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition()
    {
        return localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition()
    {
        return referencedColumnDefinition;
    }

    /**
     * Set before ForeignKeyDefinition.addForeignKeyColumns, which copies only the name.
     */
    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition)
    {
        this.localColumnDefinition = localColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition)
    {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }
}
