package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;

/**
 * The transaction of the current thread, returned by {@link DataAccess#getTransactionManager()}.
 * begin() binds one connection with auto-commit off to the thread; while it is bound,
 * RelationalAPI.getConnection() hands it out (its close() then does nothing). commit() and
 * rollback() end the transaction and close the connection. The binding is per thread, shared by
 * all instances.
 */
public class TransactionManager
{
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<Connection>();

    public void begin() throws SQLException
    {
        // A second begin is refused instead of replacing the bound connection.
        if (CONNECTION.get() != null)
        {
            throw new SQLException("A transaction is already begun on this thread");
        }
        Connection connection = RelationalAPI.getInstance().getConnection();
        try
        {
            connection.setAutoCommit(false);
        }
        catch (SQLException e)
        {
            // The connection is not yet bound, so nothing else would close it.
            connection.close();
            throw e;
        }
        CONNECTION.set(connection);
    }

    public void commit() throws SQLException
    {
        Connection connection = CONNECTION.get();
        if (connection == null)
        {
            throw new SQLException("No transaction begun on this thread");
        }
        try
        {
            connection.commit();
        }
        finally
        {
            // The transaction is ended even when commit throws, so the thread is unbound and a
            // following rollback does nothing.
            end(connection);
        }
    }

    /**
     * Rolls back the thread's transaction; does nothing when none is begun (as after a failed
     * commit, which has already ended it).
     */
    public void rollback() throws SQLException
    {
        Connection connection = CONNECTION.get();
        if (connection == null)
        {
            return;
        }
        try
        {
            connection.rollback();
            // The batches reserved in the transaction are undone with it.
            SequenceGenerator.reset();
        }
        finally
        {
            end(connection);
        }
    }

    /**
     * Returns the connection of the thread's transaction, or null when none is begun.
     */
    public static Connection getConnection()
    {
        return CONNECTION.get();
    }

    private static void end(Connection connection) throws SQLException
    {
        // The connection is unbound before close(), because its close() does nothing while it is
        // bound. If close() throws, the thread is still unbound.
        CONNECTION.remove();
        connection.close();
    }
}
