package com.adventnet.ds.query;

/**
 * One operation of an AlterTableQuery: the object it applies, such as the ColumnDefinition of a
 * modified column (null when the query's own fields describe the change).
 */
public class AlterOperation
{
    /**
     * May be null: AlterTableQueryImpl passes null unless modifyColumn gave it a definition.
     */
    private final Object alterObject;

    public AlterOperation(Object alterObject)
    {
        this.alterObject = alterObject;
    }

    public Object getAlterObject()
    {
        return alterObject;
    }
}
