package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

/**
 * Direct access to the configured database: connections, the DB adapter, plain SQL, queries and
 * table changes that bypass the metadata.
 */
public final class RelationalAPI
{
    private static final String NOT_YET = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI()
    {
    }

    public static RelationalAPI getInstance() throws SQLException
    {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public DBAdapter getDBAdapter() throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void execute(String sql) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public String getSelectSQL(SelectQuery query) throws QueryConstructionException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void alterTable(AlterTableQuery query) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void createTable(TableDefinition tableDefinition, Properties properties) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void dropTable(String tableName, boolean cascade, Properties properties) throws SQLException
    {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
