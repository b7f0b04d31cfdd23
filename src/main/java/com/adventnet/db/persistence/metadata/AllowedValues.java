package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a column accepts: a list of values, a range (from/to) or a pattern. An instance with
 * nothing set means "no allowed values" and is used to clear them.
 */
public class AllowedValues
{
    /**
     * Stays null until addValue runs, so "no list" can be told apart. getValueList returns the
     * live list itself.
     */
    private List<Object> valueList;
    private Object fromVal;
    private Object toVal;
    private String pattern;

    public List<Object> getValueList()
    {
        return valueList;
    }

    /**
     * Appends a value to the value list, creating the list on first use.
     */
    public void addValue(Object value)
    {
        // Created lazily so that an instance with nothing set keeps a null list.
        if (valueList == null)
        {
            valueList = new ArrayList<Object>();
        }
        valueList.add(value);
    }

    public void setFromVal(Object fromVal)
    {
        this.fromVal = fromVal;
    }

    public void setToVal(Object toVal)
    {
        this.toVal = toVal;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public Object getFromVal()
    {
        return fromVal;
    }

    public Object getToVal()
    {
        return toVal;
    }

    public String getPattern()
    {
        return pattern;
    }
}
