package com.adventnet.ds.query;

/**
 * A join between two tables of a query, given either by a criterion or by matching column lists
 * (baseColumns[i] = referencedColumns[i]). Join type 1 is LEFT OUTER JOIN, 2 is INNER JOIN.
 */
public class Join
{
    public static final int LEFT_JOIN = 1;

    public static final int INNER_JOIN = 2;

    private final Table baseTable;

    private final Table referencedTable;

    private final Criteria criteria;

    private final String[] baseColumns;

    private final String[] referencedColumns;

    private final int joinType;

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        // Exactly one form is set: the criterion here, or the column lists in the other
        // constructor. The getters' null tells which.
        this.baseColumns = null;
        this.referencedColumns = null;
        this.joinType = joinType;
    }

    /**
     * Tables built from names get their name as alias, so a table joined twice needs the criterion
     * constructor with aliased tables.
     */
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this.baseTable = Table.getTable(baseTable);
        this.referencedTable = Table.getTable(referencedTable);
        this.criteria = null;
        // The arrays are paired by index and kept as given, not copied, so they must be the same
        // length.
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public Table getReferencedTable()
    {
        return referencedTable;
    }

    /**
     * Returns the join condition, or null when the join is given by column lists.
     */
    public Criteria getCriteria()
    {
        return criteria;
    }

    /**
     * Returns the columns of the base table, or null when the join is given by a criterion.
     */
    public String[] getBaseColumns()
    {
        return baseColumns;
    }

    /**
     * Returns the columns of the referenced table, or null when the join is given by a criterion.
     */
    public String[] getReferencedColumns()
    {
        return referencedColumns;
    }

    public int getJoinType()
    {
        return joinType;
    }
}
