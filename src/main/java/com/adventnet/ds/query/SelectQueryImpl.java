/*
 * Holds the parts of a SELECT as plain mutable state. Callers add select columns, joins and sort
 * columns one at a time and set one criteria. Readers get them back through read-only views of the
 * same lists.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The plain SelectQuery: columns, joins and sort columns are kept in the order they are added.
 */
public class SelectQueryImpl implements SelectQuery
{
    private final Table table;

    private final List<Column> selectColumns = new ArrayList<>();

    private final List<Join> joins = new ArrayList<>();

    private final List<SortColumn> sortColumns = new ArrayList<>();

    /**
     * Null until setCriteria is called. A later call replaces the earlier criteria rather than
     * combining with it.
     */
    private Criteria criteria;

    public SelectQueryImpl(Table table)
    {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    @Override
    public void addJoin(Join join)
    {
        joins.add(join);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public Table getTable()
    {
        return table;
    }

    @Override
    public List<Column> getSelectColumns()
    {
        // The view reflects later additions but rejects changes, so columns can only be added
        // through addSelectColumn.
        return Collections.unmodifiableList(selectColumns);
    }

    @Override
    public List<Join> getJoins()
    {
        return Collections.unmodifiableList(joins);
    }

    @Override
    public List<SortColumn> getSortColumns()
    {
        return Collections.unmodifiableList(sortColumns);
    }

    @Override
    public Criteria getCriteria()
    {
        return criteria;
    }
}
