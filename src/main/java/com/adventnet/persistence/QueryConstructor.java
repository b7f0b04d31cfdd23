package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Builds common select queries.
 */
public final class QueryConstructor
{
    /**
     * Returns a query selecting all columns of the table, filtered by the criteria when not null.
     */
    public static SelectQuery get(String tableName, Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // A column with no table and the name "*" selects every column of the table; callers add
        // joins and sort columns to the returned query afterwards.
        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(criteria);
        return query;
    }
}
