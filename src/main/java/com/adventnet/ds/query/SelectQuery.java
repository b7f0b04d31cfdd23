package com.adventnet.ds.query;

import java.util.List;

/**
 * A SELECT over a base table with its select columns, joins, sort columns and criteria.
 */
public interface SelectQuery
{
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    /**
     * Replaces any earlier criteria; combine conditions with Criteria.and before setting them.
     */
    void setCriteria(Criteria criteria);

    Table getTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    List<SortColumn> getSortColumns();

    Criteria getCriteria();
}
