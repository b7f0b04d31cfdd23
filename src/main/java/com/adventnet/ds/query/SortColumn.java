package com.adventnet.ds.query;

/**
 * A column to sort a query by; ascending when the flag is true.
 */
public class SortColumn
{
    private final Column column;

    /**
     * False sorts descending; a SortColumn has no unsorted setting.
     */
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
