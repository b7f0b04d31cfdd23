package com.adventnet.db.persistence.metadata;

/**
 * The definition of one column of a table. A max length of -1 means unbounded.
 */
public class ColumnDefinition
{
    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private int precision;
    private Object defaultValue;
    private String description;
    private String displayName;
    private boolean nullable = true;
    private boolean unique;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public int getPrecision()
    {
        return precision;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public AllowedValues getAllowedValues()
    {
        return allowedValues;
    }

    public void setAllowedValues(AllowedValues allowedValues)
    {
        this.allowedValues = allowedValues;
    }

    public UniqueValueGeneration getUniqueValueGeneration()
    {
        return uniqueValueGeneration;
    }

    /**
     * Returns the name of the unique-value generator of this column, or null when it has none.
     */
    public String UVGName()
    {
        if (uniqueValueGeneration == null)
        {
            return null;
        }
        return uniqueValueGeneration.getGeneratorName();
    }

    /**
     * Checks the allowed values against the data type and max length.
     *
     * @throws IllegalArgumentException when an allowed value is invalid
     */
    public void validateAllowedValues()
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }

    /**
     * Checks the default value against the data type, max length and allowed values.
     *
     * @throws IllegalArgumentException when the default value is invalid
     */
    public void validateDefaultValue()
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }

    @Override
    public String toString()
    {
        return "ColumnDefinition[" + tableName + "." + columnName
            + ", dataType=" + dataType
            + ", maxLength=" + maxLength
            + ", precision=" + precision
            + ", nullable=" + nullable
            + ", unique=" + unique
            + ", defaultValue=" + defaultValue
            + ", uvg=" + UVGName()
            + "]";
    }
}
