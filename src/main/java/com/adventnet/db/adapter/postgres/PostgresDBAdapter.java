package com.adventnet.db.adapter.postgres;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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
     * Stops the PostgreSQL server whose data is db.home/data (db.home defaults to server.home/pgsql)
     * with pg_ctl, and waits until it is gone: in fast mode when System property stopscript is "true"
     * (the forced stop the caller asks for), else in smart mode. As root pg_ctl runs as the owner of
     * the data directory, since it refuses root.
     */
    public void shutDownDB(String url, String userName, String password) throws SQLException, IOException
    {
        File data = new File(System.getProperty("db.home", new File(System.getProperty("server.home", "."), "pgsql").getPath()), "data");
        List<String> command = new ArrayList<String>();
        if ("root".equals(System.getProperty("user.name")))
        {
            command.addAll(Arrays.asList("runuser", "-u", Files.getOwner(data.toPath()).getName(), "--"));
        }
        String mode = "true".equals(System.getProperty("stopscript")) ? "fast" : "smart";
        command.addAll(Arrays.asList("pg_ctl", "-D", data.getAbsolutePath(), "stop", "-m", mode, "-w"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.onExit().join().exitValue() != 0)
        {
            throw new IOException("pg_ctl stop failed: " + output.trim());
        }
    }
}
