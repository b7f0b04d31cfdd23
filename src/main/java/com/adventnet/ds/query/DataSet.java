package com.adventnet.ds.query;

import java.sql.SQLException;

/**
 * The rows a SelectQuery returns, read one at a time; column indices are 1-based.
 */
public class DataSet
{
    private static final String NOT_YET = "The database layer on MariaDB: DataAccess, catalog, initialization";

    public boolean next() throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public Long getAsLong(int columnIndex) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public Object getValue(int columnIndex) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public int getColumnCount() throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void close() throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
