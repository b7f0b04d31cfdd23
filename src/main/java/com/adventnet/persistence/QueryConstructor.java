package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

/**
 * Builds common select queries.
 */
public final class QueryConstructor
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private QueryConstructor()
    {
    }

    /**
     * Returns a query selecting all columns of the table, filtered by the criteria when not null.
     */
    public static SelectQuery get(String tableName, Criteria criteria) throws QueryConstructionException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
