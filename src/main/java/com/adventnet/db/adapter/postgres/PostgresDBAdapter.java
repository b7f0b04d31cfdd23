package com.adventnet.db.adapter.postgres;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;

/**
 * The DBAdapter of DBName postgres: MySQL's table listing and SCHAR migration with PostgreSQL's SQL.
 */
public class PostgresDBAdapter extends MysqlDBAdapter
{
    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();

    @Override
    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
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
