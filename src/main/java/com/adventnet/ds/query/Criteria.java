package com.adventnet.ds.query;

/**
 * A condition of a query. A simple criterion compares a column with a value using a comparator
 * code: 0 EQUAL, 1 NOT_EQUAL, 8 IN, 9 NOT_IN (IN and NOT_IN take a String[]). The value may also
 * be a Column, which makes a column-to-column condition. A compound criterion joins two criteria
 * with AND; its getColumn() is null.
 */
public class Criteria
{
    public static final int EQUAL = 0;

    public static final int NOT_EQUAL = 1;

    public static final int IN = 8;

    public static final int NOT_IN = 9;

    private final Column column;

    private final Object value;

    private final int comparator;

    private final Criteria leftCriteria;

    private final Criteria rightCriteria;

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.leftCriteria = null;
        this.rightCriteria = null;
    }

    private Criteria(Criteria leftCriteria, Criteria rightCriteria)
    {
        this.column = null;
        this.value = null;
        // A compound criterion has no comparator; -1 matches none of the codes, and getColumn and
        // getValue return null for it.
        this.comparator = -1;
        this.leftCriteria = leftCriteria;
        this.rightCriteria = rightCriteria;
    }

    /**
     * Returns a new criterion that holds when both this one and the given one hold.
     */
    public Criteria and(Criteria criteria)
    {
        // Neither criterion is changed. Chaining a.and(b).and(c) nests (a AND b) as the left side.
        return new Criteria(this, criteria);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    /**
     * Returns the column of a simple criterion, or null for a compound one.
     */
    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public int getComparator()
    {
        return comparator;
    }

    public boolean isCompound()
    {
        // A compound always has a left side, since and() passes this as the left.
        return leftCriteria != null;
    }

    public Criteria getLeftCriteria()
    {
        return leftCriteria;
    }

    public Criteria getRightCriteria()
    {
        return rightCriteria;
    }

    @Override
    public String toString()
    {
        if (isCompound())
        {
            // Each side is bracketed so nested compounds print unambiguously, e.g. "((A) AND (B))
            // AND (C)".
            return "(" + leftCriteria + ") AND (" + rightCriteria + ")";
        }
        return column + " " + comparatorToString(comparator) + " " + valueToString(value);
    }

    private static String comparatorToString(int comparator)
    {
        switch (comparator)
        {
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "!=";
            case IN:
                return "IN";
            case NOT_IN:
                return "NOT IN";
            default:
                return "<comparator " + comparator + ">";
        }
    }

    private static String valueToString(Object value)
    {
        if (value instanceof String)
        {
            return "'" + value + "'";
        }
        // This covers the String[] of IN and NOT_IN. Each element is formatted in turn, so
        // {"a","b"} prints as ('a', 'b').
        if (value instanceof Object[])
        {
            Object[] values = (Object[]) value;
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < values.length; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(valueToString(values[i]));
            }
            return sb.append(")").toString();
        }
        // A Column value prints through its own toString, and null prints as null.
        return String.valueOf(value);
    }
}
