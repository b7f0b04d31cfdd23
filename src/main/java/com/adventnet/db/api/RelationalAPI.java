package com.adventnet.db.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.TransactionManager;

/**
 * Direct access to the configured database: connections, the DB adapter, plain SQL, queries and
 * table changes that bypass the metadata. PersistenceInitializer.initializeDB configures it.
 */
public final class RelationalAPI
{
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());

    /**
     * The data source name that stands for the configured url itself. With MDS, any other name
     * selects the database of that name on the same server.
     */
    private static final String DEFAULT_DATA_SOURCE = "default";

    /**
     * One instance for the process, so configure changes what every caller of getInstance sees.
     */
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private String url;

    private Properties info;

    private boolean mds;

    private DBAdapter dbAdapter;

    private RelationalAPI()
    {
    }

    public static RelationalAPI getInstance() throws SQLException
    {
        return INSTANCE;
    }

    /**
     * Sets the database to work on: the adapter of the DBName ("mysql" or "postgres"), the JDBC url
     * and account, and whether several data sources (MDS) are in use.
     */
    public void configure(String dbName, String url, String userName, String password, boolean mds) throws SQLException
    {
        String driver = "org.postgresql.Driver";
        // A fresh Properties on each configure, so calling it again drops the user and password
        // set before.
        info = new Properties();
        if ("mysql".equalsIgnoreCase(dbName))
        {
            dbAdapter = new MysqlDBAdapter();
            driver = "org.mariadb.jdbc.Driver";
            // DatabaseMetaData's null catalog means the connected database, not every one of the server.
            info.setProperty("nullDatabaseMeansCurrent", "true");
        }
        else if ("postgres".equalsIgnoreCase(dbName))
        {
            dbAdapter = new PostgresDBAdapter();
        }
        else
        {
            throw new SQLException("Unsupported DBName " + dbName);
        }
        try
        {
            // Registers the driver for this class loader's classes: DriverManager hands a
            // connection only to callers that can see the driver's class.
            Class.forName(driver);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("No JDBC driver " + driver, e);
        }
        this.url = url;
        info.setProperty("user", userName);
        // Without a password the property stays unset, and the driver connects with the user
        // alone.
        if (password != null)
        {
            info.setProperty("password", password);
        }
        this.mds = mds;
    }

    /**
     * Returns the connection of the thread's transaction (whose close() does nothing) when one is
     * begun, else a new connection to the configured database or, with MDS, to the database of the
     * thread's data source when that is not "default".
     */
    public Connection getConnection() throws SQLException
    {
        // A begun transaction wins even before configure has run. The wrapper lets callers such as
        // execute close what they get without ending the transaction's connection.
        Connection transaction = TransactionManager.getConnection();
        if (transaction != null)
        {
            return keepOpen(transaction);
        }
        if (url == null)
        {
            throw new SQLException("The database is not configured: PersistenceInitializer.initializeDB has not run");
        }
        String dataSource = DBThreadLocal.get();
        // MDS off, no data source on the thread, or "default" all go to the configured url.
        if (mds && dataSource != null && !DEFAULT_DATA_SOURCE.equals(dataSource))
        {
            return DriverManager.getConnection(withDatabase(url, dataSource), info);
        }
        return DriverManager.getConnection(url, info);
    }

    public DBAdapter getDBAdapter() throws SQLException
    {
        if (dbAdapter == null)
        {
            throw new SQLException("The database is not configured: PersistenceInitializer.initializeDB has not run");
        }
        return dbAdapter;
    }

    public void execute(String sql) throws SQLException
    {
        LOGGER.log(Level.FINE, "Executing {0}", sql);
        Connection connection = getConnection();
        try
        {
            Statement statement = connection.createStatement();
            try
            {
                statement.execute(sql);
            }
            finally
            {
                statement.close();
            }
        }
        finally
        {
            // On a transaction connection this close does nothing, so the statement runs inside
            // that transaction.
            connection.close();
        }
    }

    /**
     * Returns the SQL of the query, with "?" where its values go.
     */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException
    {
        // The values list is thrown away: only the SQL text is wanted here.
        return generator().getSQLForSelect(query, new ArrayList<Object>());
    }

    /**
     * Runs the query on the connection with its values bound. The DataSet's columns follow the
     * select columns; closing it leaves the connection open.
     */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException
    {
        List<Object> values = new ArrayList<Object>();
        String sql = generator().getSQLForSelect(query, values);
        LOGGER.log(Level.FINE, "Executing {0} with {1}", new Object[] {sql, values});
        // On success the statement stays open and the DataSet owns it. It is closed here only when
        // binding or running fails.
        PreparedStatement statement = connection.prepareStatement(sql);
        try
        {
            for (int i = 0; i < values.size(); i++)
            {
                // JDBC parameters are 1-based, so values.get(0) binds to the first "?".
                statement.setObject(i + 1, values.get(i));
            }
            return new DataSet(statement, statement.executeQuery());
        }
        catch (SQLException e)
        {
            statement.close();
            throw e;
        }
    }

    /**
     * Applies the query to the table in the database only; a query that is not executable changes
     * nothing here.
     */
    public void alterTable(AlterTableQuery query) throws SQLException
    {
        // A query that is not executable sends nothing to the database.
        if (query.isExecutable())
        {
            execute(sql(query));
        }
    }

    /**
     * Creates the table in the database only; the properties are not used.
     */
    public void createTable(TableDefinition tableDefinition, Properties properties) throws SQLException
    {
        try
        {
            execute(getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDefinition));
        }
        catch (QueryConstructionException e)
        {
            throw new SQLException("Cannot create table " + tableDefinition.getTableName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Drops the table in the database only; the properties are not used.
     */
    public void dropTable(String tableName, boolean cascade, Properties properties) throws SQLException
    {
        execute(getDBAdapter().getSQLGenerator().getSQLForDropTable(tableName, cascade));
    }

    private String sql(AlterTableQuery query) throws SQLException
    {
        try
        {
            return getDBAdapter().getSQLGenerator().getSQLForAlterTable(query);
        }
        catch (QueryConstructionException e)
        {
            throw new SQLException("Cannot alter table " + query.getTableName() + ": " + e.getMessage(), e);
        }
    }

    private SQLGenerator generator() throws QueryConstructionException
    {
        if (dbAdapter == null)
        {
            throw new QueryConstructionException("The database is not configured: PersistenceInitializer.initializeDB has not run");
        }
        return dbAdapter.getSQLGenerator();
    }

    /**
     * Returns the url with its database (the path after host and port) replaced by the given one.
     */
    private static String withDatabase(String url, String database)
    {
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        if (slash < 0)
        {
            return url + "/" + database;
        }
        int end = url.indexOf('?', slash);
        return url.substring(0, slash + 1) + database + (end < 0 ? "" : url.substring(end));
    }

    /**
     * Returns the connection wrapped so that close() does nothing.
     */
    private static Connection keepOpen(final Connection connection)
    {
        InvocationHandler handler = new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // Only the no-argument close is swallowed. commit, rollback and every other call
                // reach the real connection.
                if (method.getName().equals("close") && method.getParameterCount() == 0)
                {
                    return null;
                }
                try
                {
                    return method.invoke(connection, args);
                }
                catch (InvocationTargetException e)
                {
                    // Rethrows the connection's own exception, so callers see its SQLException and
                    // not reflection's wrapper.
                    throw e.getCause();
                }
            }
        };
        // The proxy implements Connection only, so casting it to a driver's connection class
        // fails.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
    }
}
