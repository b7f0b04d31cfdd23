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
import com.adventnet.persistence.PersistenceInitializer;

/**
 * The DBAdapter of DBName postgres: MySQL's table listing and SCHAR migration with PostgreSQL's SQL.
 */
public class PostgresDBAdapter extends MysqlDBAdapter
{
    /**
     * This field serves getSQLGenerator; the parent's MySQL generator is still built but not
     * returned here.
     */
    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();

    @Override
    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
    }

    /**
     * Stops the PostgreSQL server of pgCtl and waits until it is gone: in fast mode when System
     * property stopscript is "true" (the forced stop the caller asks for), else in smart mode.
     */
    public void shutDownDB(String url, String userName, String password) throws SQLException, IOException
    {
        // -w waits until the server has stopped. smart waits for clients to disconnect; fast
        // disconnects them.
        pgCtl("stop", "-m", "true".equals(System.getProperty("stopscript")) ? "fast" : "smart", "-w");
    }

    /**
     * Runs pg_ctl with args on the data directory db.home/data; as root as the directory's owner,
     * since pg_ctl refuses root.
     */
    public static void pgCtl(String... args) throws IOException
    {
        File data = new File(PersistenceInitializer.getDBHome(true), "data");
        List<String> command = new ArrayList<String>();
        if ("root".equals(System.getProperty("user.name")))
        {
            // Runs pg_ctl as the data directory's owner through runuser.
            command.addAll(Arrays.asList("runuser", "-u", Files.getOwner(data.toPath()).getName(), "--"));
        }
        command.addAll(Arrays.asList("pg_ctl", "-D", data.getPath()));
        command.addAll(Arrays.asList(args));
        PersistenceInitializer.run(new ProcessBuilder(command));
    }
}
