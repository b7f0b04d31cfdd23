package com.adventnet.ds.query;

/**
 * One operation of an AlterTableQuery: the table, the operation code (listed on AlterTableQuery)
 * and the object it applies, such as the ColumnDefinition of a modified column (null when the
 * query's own fields describe the change).
 */
public class AlterOperation
{
    private final String tableName;

    private final int operationType;

    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject)
    {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public Object getAlterObject()
    {
        return alterObject;
    }

    @Override
    public String toString()
    {
        return "AlterOperation[table=" + tableName + ", type=" + operationType + ", object=" + alterObject + "]";
    }
}
