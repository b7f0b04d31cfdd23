package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The definition of one column of a table. A max length of -1 means unbounded.
 */
public class ColumnDefinition
{
    private String tableName;
    private String columnName;
    private String dataType;
    /**
     * Any negative length skips the length check in checkValue.
     */
    private int maxLength = -1;
    private int precision;
    private Object defaultValue;
    private String description;
    private String displayName;
    /**
     * New columns accept null unless setNullable(false) is called.
     */
    private boolean nullable = true;
    private boolean unique;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public int getPrecision()
    {
        return precision;
    }

    public void setPrecision(int precision)
    {
        this.precision = precision;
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

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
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

    public void setUnique(boolean unique)
    {
        this.unique = unique;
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

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
    {
        this.uniqueValueGeneration = uniqueValueGeneration;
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
     * Checks the allowed values: each listed value and the from/to bounds must fit the data type,
     * listed values must fit the max length of a CHAR, NCHAR or SCHAR column, and the pattern must
     * be a valid regular expression.
     *
     * @throws IllegalArgumentException when an allowed value is invalid
     */
    public void validateAllowedValues()
    {
        if (allowedValues == null)
        {
            return;
        }
        List<Object> values = allowedValues.getValueList();
        if (values != null)
        {
            for (Object value : values)
            {
                // Stops at the first value that fails to convert or is too long.
                checkValue(value, "allowed value");
            }
        }
        if (allowedValues.getFromVal() != null)
        {
            // The result is ignored: this only checks that the bound parses. The bounds are
            // neither length-checked nor compared with each other.
            convert(dataType, allowedValues.getFromVal());
        }
        if (allowedValues.getToVal() != null)
        {
            convert(dataType, allowedValues.getToVal());
        }
        if (allowedValues.getPattern() != null)
        {
            // PatternSyntaxException is an IllegalArgumentException, which matches the documented
            // throw.
            Pattern.compile(allowedValues.getPattern());
        }
    }

    /**
     * Checks the default value: it must fit the data type and the max length of a CHAR, NCHAR or
     * SCHAR column, be one of the listed allowed values, lie within from/to and match the pattern.
     *
     * @throws IllegalArgumentException when the default value is invalid
     */
    public void validateDefaultValue()
    {
        if (defaultValue == null)
        {
            return;
        }
        // The converted value is used from here on. So "5" on an INTEGER column equals an allowed
        // Integer 5 or "5".
        Object value = checkValue(defaultValue, "default value");
        if (allowedValues == null)
        {
            return;
        }
        List<Object> values = allowedValues.getValueList();
        // An empty list counts as no list.
        if (values != null && !values.isEmpty())
        {
            boolean found = false;
            for (Object allowed : values)
            {
                // Each allowed value is converted as well, so String and typed entries compare
                // alike.
                if (value.equals(convert(dataType, allowed)))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                throw new IllegalArgumentException("Default value [" + value + "] is not one of the allowed values " + values);
            }
        }
        if (allowedValues.getFromVal() != null && compare(value, convert(dataType, allowedValues.getFromVal())) < 0)
        {
            throw new IllegalArgumentException("Default value [" + value + "] is less than the allowed from value [" + allowedValues.getFromVal() + "]");
        }
        if (allowedValues.getToVal() != null && compare(value, convert(dataType, allowedValues.getToVal())) > 0)
        {
            throw new IllegalArgumentException("Default value [" + value + "] is greater than the allowed to value [" + allowedValues.getToVal() + "]");
        }
        // The whole text must match. A Float default "1" becomes 1.0, so it is tested as "1.0".
        if (allowedValues.getPattern() != null && !value.toString().matches(allowedValues.getPattern()))
        {
            throw new IllegalArgumentException("Default value [" + value + "] does not match the pattern [" + allowedValues.getPattern() + "]");
        }
    }

    /**
     * Returns the value as the Java type of the data type: INTEGER Integer, BIGINT Long, FLOAT
     * Float, DOUBLE Double, BOOLEAN Boolean (true/false), any other type String. A value of that
     * type is returned as it is, a String is parsed.
     *
     * @throws IllegalArgumentException when the value does not fit the data type
     */
    public static Object convert(String dataType, Object value)
    {
        if (value == null)
        {
            return null;
        }
        // A null data type falls to the default branch, so every value converts to its String.
        String type = dataType == null ? "" : dataType.toUpperCase();
        Class<?> javaType;
        switch (type)
        {
            case "INTEGER":
                javaType = Integer.class;
                break;
            case "BIGINT":
                javaType = Long.class;
                break;
            case "FLOAT":
                javaType = Float.class;
                break;
            case "DOUBLE":
                javaType = Double.class;
                break;
            case "BOOLEAN":
                javaType = Boolean.class;
                break;
            default:
                // Other types accept any value as its text, so nothing fails here.
                return value.toString();
        }
        if (javaType.isInstance(value))
        {
            // Only the exact wrapper passes. A Long given for INTEGER is neither that nor a
            // String, so it is rejected below.
            return value;
        }
        if (!(value instanceof String))
        {
            throw new IllegalArgumentException("Value [" + value + "] of " + value.getClass().getName() + " does not fit data type " + dataType);
        }
        // Surrounding blanks are dropped: " 42 " gives 42.
        String text = ((String) value).trim();
        try
        {
            switch (type)
            {
                case "INTEGER":
                    return Integer.valueOf(text);
                case "BIGINT":
                    return Long.valueOf(text);
                case "FLOAT":
                    return Float.valueOf(text);
                case "DOUBLE":
                    return Double.valueOf(text);
                // Only BOOLEAN reaches this branch. Text such as "1" or "yes" is rejected.
                default:
                    if (text.equalsIgnoreCase("true"))
                    {
                        return Boolean.TRUE;
                    }
                    if (text.equalsIgnoreCase("false"))
                    {
                        return Boolean.FALSE;
                    }
                    throw new IllegalArgumentException("Value [" + value + "] does not fit data type " + dataType);
            }
        }
        catch (NumberFormatException e)
        {
            // Overflow lands here too, e.g. "2147483648" for INTEGER.
            throw new IllegalArgumentException("Value [" + value + "] does not fit data type " + dataType, e);
        }
    }

    /**
     * Returns the value as convert does, or the value itself when it does not fit the data type.
     */
    public static Object typed(String dataType, Object value)
    {
        try
        {
            return convert(dataType, value);
        }
        catch (IllegalArgumentException e)
        {
            // The original object is returned, not a partial conversion.
            return value;
        }
    }

    /**
     * Converts the value to the data type and checks the max length of a CHAR, NCHAR or SCHAR
     * column; returns the converted value.
     */
    private Object checkValue(Object value, String what)
    {
        Object converted = convert(dataType, value);
        String type = dataType == null ? "" : dataType.toUpperCase();
        boolean isChar = type.equals("CHAR") || type.equals("NCHAR") || type.equals("SCHAR");
        // Counts the characters of the converted text.
        if (isChar && maxLength >= 0 && converted.toString().length() > maxLength)
        {
            throw new IllegalArgumentException("The " + what + " [" + value + "] is longer than the max size " + maxLength);
        }
        return converted;
    }

    /**
     * Compares numbers by value and anything else by its text.
     */
    private static int compare(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
        {
            // Comparing through text makes Integer 5 and Double 5.0 equal. NaN or Infinity text
            // makes BigDecimal throw NumberFormatException.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        // Text order is character by character, so "10" sorts before "9".
        return a.toString().compareTo(b.toString());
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
