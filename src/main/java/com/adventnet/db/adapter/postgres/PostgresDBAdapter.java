package com.adventnet.db.adapter.postgres;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;

/**
 * The DBAdapter of DBName postgres.
 */
public class PostgresDBAdapter implements DBAdapter
{
    private static final String NOT_YET = "PostgreSQL";

    @Override
    public SQLGenerator getSQLGenerator()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    @Override
    public void migrateScharDatatype(List<ColumnDefinition> columns) throws Exception
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    @Override
    public List getTables(Connection connection) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * Stops the PostgreSQL server of the given url.
     */
    public void shutDownDB(String url, String userName, String password) throws SQLException, IOException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
