package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * The rows a SelectQuery returns, read one at a time; column indices are 1-based and follow the
 * query's select columns. Closing it closes the statement and the result set, not the connection.
 */
public class DataSet
{
    private final Statement statement;

    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet)
    {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    /**
     * Returns the value as a Long, or null when it is SQL NULL.
     */
    public Long getAsLong(int columnIndex) throws SQLException
    {
        long value = resultSet.getLong(columnIndex);
        // getLong returns 0 for SQL NULL, so wasNull must be read right after it to tell a stored
        // 0 from NULL.
        return resultSet.wasNull() ? null : Long.valueOf(value);
    }

    /**
     * Returns the value; one of a type the JDBC driver doesn't know (PostgreSQL's citext) as a String.
     */
    public Object getValue(int columnIndex) throws SQLException
    {
        // For such a column getObject returns a driver-specific object; reading it as a String
        // gives callers a plain String.
        if (resultSet.getMetaData().getColumnType(columnIndex) == Types.OTHER)
        {
            return resultSet.getString(columnIndex);
        }
        return resultSet.getObject(columnIndex);
    }

    public int getColumnCount() throws SQLException
    {
        return resultSet.getMetaData().getColumnCount();
    }

    public void close() throws SQLException
    {
        try
        {
            // The finally closes the statement even when closing the result set throws; that
            // exception still propagates.
            resultSet.close();
        }
        finally
        {
            statement.close();
        }
    }
}
