package com.adventnet.db.adapter.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;

/**
 * The DBAdapter of DBName mysql, run on MariaDB.
 */
public class MysqlDBAdapter implements DBAdapter
{
    /**
     * One generator per adapter; each call returns the same instance.
     */
    private final SQLGenerator sqlGenerator = new MysqlSQLGenerator();

    @Override
    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
    }

    /**
     * Modifies each SCHAR column to the type the generator now gives SCHAR, so that columns an
     * older version made take this version's size.
     */
    @Override
    public void migrateScharDatatype(List<ColumnDefinition> columns) throws Exception
    {
        // One ALTER per column. A failure stops the loop and leaves the columns before it already
        // altered.
        for (ColumnDefinition cd : columns)
        {
            AlterTableQuery query = new AlterTableQueryImpl(cd.getTableName());
            query.modifyColumn(cd.getColumnName(), cd);
            RelationalAPI.getInstance().alterTable(query);
        }
    }

    /**
     * Returns the names of the tables of the connection's current database, in their own case.
     */
    @Override
    public List getTables(Connection connection) throws SQLException
    {
        List<String> tables = new ArrayList<String>();
        // On MariaDB's driver the catalog is the current database, so only its tables are listed.
        // "%" matches every name.
        ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"});
        try
        {
            while (rs.next())
            {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        finally
        {
            // Closed in finally, so a failing read does not leave the result set open.
            rs.close();
        }
        return tables;
    }
}
