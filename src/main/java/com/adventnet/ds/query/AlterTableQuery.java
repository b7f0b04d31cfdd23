package com.adventnet.ds.query;

import java.util.List;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

/**
 * A change to one table, holding exactly one operation (operation codes: 1 ADD_COLUMN,
 * 2 MODIFY_COLUMN, 3 DELETE_COLUMN, 4 ADD_UNIQUE_KEY, 5 DELETE_UNIQUE_KEY, 6 ADD_FOREIGN_KEY,
 * 7 DELETE_FOREIGN_KEY, 8 DELETE_PRIMARY_KEY, 9 ADD_PRIMARY_KEY, 10 ADD_INDEX, 11 DELETE_INDEX).
 * A query that is not executable changes only the metadata, not the database.
 */
public interface AlterTableQuery
{
    String getTableName();

    /**
     * One of the codes listed above. AlterTableQueryImpl uses 0 for a query that has no operation
     * yet.
     */
    int getOperationType();

    /**
     * Returns the query's operations: the one it holds, or none before it is given one.
     */
    List<AlterOperation> getAlterOperations();

    /**
     * Makes this a modify-column query (type 2) whose operation applies the given definition.
     */
    void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException;

    /**
     * AlterTableQueryImpl checks only that the fields the operation type needs are present, not
     * that the table or columns exist.
     */
    void validate() throws QueryConstructionException;

    void setIsExecutable(boolean executable);

    boolean isExecutable();

    void setColumnName(String columnName);

    String getColumnName();

    void setDataType(String dataType);

    String getDataType();

    /**
     * Sets the maximum length; 0 means not set.
     */
    void setMaxLength(int maxLength);

    int getMaxLength();

    void setPrecision(int precision);

    int getPrecision();

    void setNullable(boolean nullable);

    boolean isNullable();

    void setUnique(boolean unique);

    boolean isUnique();

    void setDefaultValue(Object defaultValue);

    Object getDefaultValue();

    /**
     * Sets the allowed values; an empty AllowedValues clears them.
     */
    void setAllowedValues(AllowedValues allowedValues);

    AllowedValues getAllowedValues();

    void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration);

    UniqueValueGeneration getUniqueValueGeneration();

    void setDescription(String description);

    String getDescription();

    void setDisplayName(String displayName);

    String getDisplayName();

    /**
     * AlterTableQueryImpl's validate requires this for types 4, 5, 7, 8, 9, 10 and 11.
     */
    void setConstraintName(String constraintName);

    String getConstraintName();

    /**
     * Used by type 9. In AlterTableQueryImpl the list is stored as given, without copying.
     */
    void setPKColumns(List<String> pkColumns);

    List<String> getPKColumns();

    void setFKMasterTableName(String masterTableName);

    String getFKMasterTableName();

    /**
     * For type 6, AlterTableQueryImpl's validate requires this list to be the same size as the
     * reference columns.
     */
    void setFKLocalColumns(List<String> localColumns);

    List<String> getFKLocalColumns();

    void setFKReferenceColumns(List<String> referenceColumns);

    List<String> getFKReferenceColumns();

    /**
     * Sets the on-delete code: 0 none, 1 CASCADE, 2 SET NULL, 3 SET DEFAULT.
     */
    void setFKConstraint(int constraint);

    int getFKConstraint();

    void setBidirectional(boolean bidirectional);

    boolean isBidirectional();

    /**
     * Used by type 4 (add unique key).
     */
    void setUniqueCols(List<String> uniqueColumns);

    List<String> getUniqueCols();

    /**
     * Used by type 10 (add index).
     */
    void setIndexColumns(List<String> indexColumns);

    List<String> getIndexColumns();
}
