package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * The transaction of the current thread, returned by {@link DataAccess#getTransactionManager()}.
 */
public class TransactionManager
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    public void begin() throws SQLException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public void commit() throws SQLException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public void rollback() throws SQLException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
