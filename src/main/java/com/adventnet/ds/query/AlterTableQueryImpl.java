/*
 * Holds one table change and checks it before use. The operation type comes from a constructor, or
 * is set to MODIFY_COLUMN by modifyColumn, which also copies a column definition's values into the
 * column fields. Setters fill the remaining fields. validate checks that the fields needed by the
 * current type are present. getAlterOperations wraps alterObject into a one-element list. toString
 * builds the text that every validation message ends with, so failures show the query's state.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

/**
 * The plain AlterTableQuery. The operation type is fixed by the constructor, or set to 2 by
 * modifyColumn; the remaining fields describe the change. Lists default to empty, nullable to true,
 * executable to true and the maximum length to 0 (not set).
 */
public class AlterTableQueryImpl implements AlterTableQuery
{
    /** Operation type of a query created without one, before modifyColumn is called. */
    private static final int NO_OPERATION = 0;

    /**
     * Only this code is named; validate matches the other operation types by their numeric codes.
     */
    private static final int MODIFY_COLUMN = 2;

    private final String tableName;

    private int operationType;

    /**
     * Set only by modifyColumn, so queries of every other type hand out an operation whose object
     * is null.
     */
    private Object alterObject;

    /**
     * True by default, so a query changes the database unless setIsExecutable(false) limits it to
     * the metadata.
     */
    private boolean executable = true;

    private String columnName;

    private String dataType;

    private int maxLength;

    private int precision;

    private boolean nullable = true;

    private boolean unique;

    private Object defaultValue;

    private AllowedValues allowedValues;

    private UniqueValueGeneration uniqueValueGeneration;

    private String description;

    private String displayName;

    private String constraintName;

    /**
     * The setters store the caller's list itself, so later changes to that list show here; a null
     * list is kept as given and rejected by requireColumns.
     */
    private List<String> pkColumns = new ArrayList<>();

    private String fkMasterTableName;

    private List<String> fkLocalColumns = new ArrayList<>();

    private List<String> fkReferenceColumns = new ArrayList<>();

    private int fkConstraint;

    private boolean bidirectional;

    private List<String> uniqueCols = new ArrayList<>();

    private List<String> indexColumns = new ArrayList<>();

    /**
     * Creates a query without an operation; modifyColumn gives it one.
     */
    public AlterTableQueryImpl(String tableName)
    {
        // A query built this way fails validate (code 0 reaches the default case) until
        // modifyColumn gives it type 2.
        this(tableName, NO_OPERATION);
    }

    public AlterTableQueryImpl(String tableName, int operationType)
    {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType)
    {
        this(tableName, operationType);
        // Runs after the delegated constructor, so the column name is set on top of the stored
        // table and type.
        this.columnName = columnName;
    }

    @Override
    public String getTableName()
    {
        return tableName;
    }

    @Override
    public int getOperationType()
    {
        return operationType;
    }

    @Override
    public List<AlterOperation> getAlterOperations()
    {
        // Before modifyColumn the result is the shared immutable empty list; adding to it throws
        // UnsupportedOperationException.
        if (operationType == NO_OPERATION)
        {
            return Collections.emptyList();
        }
        // Each call builds a new list, so callers may change it without affecting this query.
        List<AlterOperation> operations = new ArrayList<>();
        operations.add(new AlterOperation(alterObject));
        return operations;
    }

    /**
     * Makes this a modify-column query whose operation applies the given definition; the column
     * fields of this query take the definition's values.
     */
    @Override
    public void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException
    {
        // Checked before any field is written, so a failed call leaves the query as it was.
        if (columnDefinition == null)
        {
            throw new QueryConstructionException("No column definition given to modify column " + columnName + " of table " + tableName);
        }
        // Overwrites the type even if a constructor gave another one, for example 1 becomes 2.
        this.operationType = MODIFY_COLUMN;
        this.alterObject = columnDefinition;
        this.columnName = columnName;
        // The values are copied at call time; later changes to the definition reach alterObject
        // but not these fields. Key, index and foreign-key fields are left untouched.
        this.dataType = columnDefinition.getDataType();
        this.maxLength = columnDefinition.getMaxLength();
        this.precision = columnDefinition.getPrecision();
        this.nullable = columnDefinition.isNullable();
        this.unique = columnDefinition.isUnique();
        this.defaultValue = columnDefinition.getDefaultValue();
        this.allowedValues = columnDefinition.getAllowedValues();
        this.uniqueValueGeneration = columnDefinition.getUniqueValueGeneration();
        this.description = columnDefinition.getDescription();
        this.displayName = columnDefinition.getDisplayName();
    }

    /**
     * Checks that the query holds what its operation needs: a table name; a column name for the
     * column operations (and a data type to add one); columns and a constraint name to add a key
     * or index; a constraint name to drop one; a master table and equally many local and reference
     * columns to add a foreign key.
     */
    @Override
    public void validate() throws QueryConstructionException
    {
        // The table name is checked before the operation type, so a nameless query with code 0
        // reports the missing table, not the unknown type.
        if (isEmpty(tableName))
        {
            throw new QueryConstructionException("No table name given in " + this);
        }
        switch (operationType)
        {
            // The column operations 1, 2 and 3 share the column-name check; only adding a column
            // (1) also needs a data type.
            case 1:
            case MODIFY_COLUMN:
            case 3:
                if (isEmpty(columnName))
                {
                    throw new QueryConstructionException("No column name given in " + this);
                }
                if (operationType == 1 && isEmpty(dataType))
                {
                    throw new QueryConstructionException("No data type given for the new column in " + this);
                }
                break;
            // For the key and index additions, the columns are checked before the constraint name,
            // so a query missing both reports the columns.
            case 4:
                requireColumns(uniqueCols, "unique key");
                requireConstraintName();
                break;
            case 9:
                requireColumns(pkColumns, "primary key");
                requireConstraintName();
                break;
            case 10:
                requireColumns(indexColumns, "index");
                requireConstraintName();
                break;
            // Dropping a unique key, foreign key, primary key or index needs only the constraint
            // name.
            case 5:
            case 7:
            case 8:
            case 11:
                requireConstraintName();
                break;
            case 6:
                if (isEmpty(fkMasterTableName))
                {
                    throw new QueryConstructionException("No master table given for the foreign key in " + this);
                }
                requireColumns(fkLocalColumns, "foreign key local");
                requireColumns(fkReferenceColumns, "foreign key reference");
                // Columns pair up by position. For example, local [A, B] with reference [X] fails
                // with "2 local columns but 1 reference columns".
                if (fkLocalColumns.size() != fkReferenceColumns.size())
                {
                    throw new QueryConstructionException("The foreign key has " + fkLocalColumns.size() + " local columns but "
                            + fkReferenceColumns.size() + " reference columns in " + this);
                }
                break;
            // This case catches NO_OPERATION (0) and any code outside 1 to 11.
            default:
                throw new QueryConstructionException("Unknown operation type " + operationType + " in " + this);
        }
    }

    private void requireColumns(List<String> columns, String what) throws QueryConstructionException
    {
        // Only the list itself is checked; null or empty column names inside it pass.
        if (columns == null || columns.isEmpty())
        {
            throw new QueryConstructionException("No " + what + " columns given in " + this);
        }
    }

    private void requireConstraintName() throws QueryConstructionException
    {
        if (isEmpty(constraintName))
        {
            throw new QueryConstructionException("No constraint name given in " + this);
        }
    }

    private static boolean isEmpty(String value)
    {
        // A name of spaces only is not empty and passes these checks.
        return value == null || value.isEmpty();
    }

    @Override
    public void setIsExecutable(boolean executable)
    {
        this.executable = executable;
    }

    @Override
    public boolean isExecutable()
    {
        return executable;
    }

    @Override
    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    @Override
    public String getColumnName()
    {
        return columnName;
    }

    @Override
    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    @Override
    public String getDataType()
    {
        return dataType;
    }

    @Override
    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public int getMaxLength()
    {
        return maxLength;
    }

    @Override
    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    @Override
    public int getPrecision()
    {
        return precision;
    }

    @Override
    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    @Override
    public boolean isNullable()
    {
        return nullable;
    }

    @Override
    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    @Override
    public boolean isUnique()
    {
        return unique;
    }

    @Override
    public void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public void setAllowedValues(AllowedValues allowedValues)
    {
        this.allowedValues = allowedValues;
    }

    @Override
    public AllowedValues getAllowedValues()
    {
        return allowedValues;
    }

    @Override
    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
    {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public UniqueValueGeneration getUniqueValueGeneration()
    {
        return uniqueValueGeneration;
    }

    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public void setConstraintName(String constraintName)
    {
        this.constraintName = constraintName;
    }

    @Override
    public String getConstraintName()
    {
        return constraintName;
    }

    @Override
    public void setPKColumns(List<String> pkColumns)
    {
        this.pkColumns = pkColumns;
    }

    @Override
    public List<String> getPKColumns()
    {
        return pkColumns;
    }

    @Override
    public void setFKMasterTableName(String masterTableName)
    {
        this.fkMasterTableName = masterTableName;
    }

    @Override
    public String getFKMasterTableName()
    {
        return fkMasterTableName;
    }

    @Override
    public void setFKLocalColumns(List<String> localColumns)
    {
        this.fkLocalColumns = localColumns;
    }

    @Override
    public List<String> getFKLocalColumns()
    {
        return fkLocalColumns;
    }

    @Override
    public void setFKReferenceColumns(List<String> referenceColumns)
    {
        this.fkReferenceColumns = referenceColumns;
    }

    @Override
    public List<String> getFKReferenceColumns()
    {
        return fkReferenceColumns;
    }

    @Override
    public void setFKConstraint(int constraint)
    {
        this.fkConstraint = constraint;
    }

    @Override
    public int getFKConstraint()
    {
        return fkConstraint;
    }

    @Override
    public void setBidirectional(boolean bidirectional)
    {
        this.bidirectional = bidirectional;
    }

    @Override
    public boolean isBidirectional()
    {
        return bidirectional;
    }

    @Override
    public void setUniqueCols(List<String> uniqueColumns)
    {
        this.uniqueCols = uniqueColumns;
    }

    @Override
    public List<String> getUniqueCols()
    {
        return uniqueCols;
    }

    @Override
    public void setIndexColumns(List<String> indexColumns)
    {
        this.indexColumns = indexColumns;
    }

    @Override
    public List<String> getIndexColumns()
    {
        return indexColumns;
    }

    @Override
    public String toString()
    {
        // Column details appear only when a column name is set, and the constraint only when one
        // is named. Precision, allowed values, keys and foreign-key fields are never printed.
        StringBuilder sb = new StringBuilder("AlterTableQuery[table=").append(tableName)
                .append(", type=").append(operationType);
        if (columnName != null)
        {
            sb.append(", column=").append(columnName).append(", dataType=").append(dataType)
                    .append(", maxLength=").append(maxLength).append(", nullable=").append(nullable)
                    .append(", unique=").append(unique).append(", default=").append(defaultValue);
        }
        if (constraintName != null)
        {
            sb.append(", constraint=").append(constraintName);
        }
        sb.append(", executable=").append(executable).append(']');
        return sb.toString();
    }
}
