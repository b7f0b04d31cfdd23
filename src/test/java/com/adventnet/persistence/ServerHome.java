/*
 * Prepares a throwaway server home for the child-JVM tests and reads its database for them. The
 * constructor copies example/home into a temporary folder and points conf/database_params.conf at
 * a database it drops and creates again; for PostgreSQL it also rewrites the persistence
 * configuration. After that, layOut, patch and run act on the folder through child processes,
 * while connect and query read the same database with the fixed pu/pu credentials.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A copy of example/home in a temporary folder, on an empty MariaDB database of its own, or with
 * DBName postgres on an empty database of the local PostgreSQL.
 */
class ServerHome
{
    static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
    final File dir;
    final String db;
    final String server;

    ServerHome(String db) throws Exception
    {
        this(db, false);
    }

    ServerHome(String db, boolean postgres) throws Exception
    {
        this.db = db;
        server = postgres ? POSTGRES : SERVER;
        dir = Files.createTempDirectory(db).toFile();
        copy(new File("example/home"), dir);
        write("conf/database_params.conf", "url=" + server + db + "\nusername=pu\npassword=pu\n");
        // MariaDB accepts a URL with no database name here. PostgreSQL needs a database to connect
        // to, so its postgres database is used; the test database cannot be the one connected to
        // while it is dropped.
        Connection c = DriverManager.getConnection(server + (postgres ? "postgres" : ""), "pu", "pu");
        Statement s = c.createStatement();
        // WITH (FORCE) lets PostgreSQL drop the database even while other sessions are still
        // connected to it.
        s.execute("DROP DATABASE IF EXISTS " + db + (postgres ? " WITH (FORCE)" : ""));
        s.execute("CREATE DATABASE " + db);
        c.close();
        if (postgres)
        {
            String conf = "conf/Persistence/persistence-configurations.xml";
            // Only the quoted text "mysql" is replaced, so attribute values with exactly that text
            // become "postgres" and unquoted mentions stay as they are.
            write(conf, Files.readString(file(conf).toPath()).replace("\"mysql\"", "\"postgres\""));
        }
    }

    File file(String path)
    {
        return new File(dir, path);
    }

    void write(String path, String content) throws Exception
    {
        file(path).getParentFile().mkdirs();
        Files.writeString(file(path).toPath(), content);
    }

    /** Lays the database out for the conf as it stands, through example/Layout.java. */
    void layOut() throws Exception
    {
        // The java launcher is given the source file itself, so the child compiles and runs
        // Layout.java with the home as its argument; a nonzero exit fails the test and shows the
        // child's output.
        Runner layout = Runner.java(dir, new File("example/Layout.java").getAbsolutePath(), dir.getPath());
        assertEquals(0, layout.exitCode, layout.output);
    }

    /** The installer's file step for example/patch, through example/patch.sh. */
    void patch() throws Exception
    {
        // The script's output goes straight to the test's console instead of being captured.
        Process process = new ProcessBuilder("sh", "example/patch.sh", dir.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * The extra properties are added after the defaults, so a key in extra such as patchversion
     * overrides SHOP_2.
     */
    Runner run(String operation, Properties extra, String... processors) throws Exception
    {
        Properties patch = new Properties();
        patch.setProperty("patchversion", "SHOP_2");
        patch.setProperty("context", "main");
        patch.putAll(extra);
        return Runner.run(operation, dir, patch, processors);
    }

    /** What a caller's code in a child JVM does first: initializes the framework for patch SHOP_2 of the home. */
    static void initialize(String home) throws Exception
    {
        // Sets server.home for the whole JVM it runs in, so it belongs in a child's main, as in
        // UpdateManagerUtilTest, and not in the test JVM.
        System.setProperty("server.home", home);
        Properties props = new Properties();
        props.setProperty("patchversion", "SHOP_2");
        props.setProperty("context", "main");
        UpdateManagerUtil.initializeForInstall(props);
    }

    Connection connect() throws SQLException
    {
        return DriverManager.getConnection(server + db, "pu", "pu");
    }

    /** The values of the query's first column. */
    List<Object> query(String sql) throws SQLException
    {
        List<Object> values = new ArrayList<Object>();
        Connection c = connect();
        ResultSet rs = c.createStatement().executeQuery(sql);
        while (rs.next())
        {
            values.add(rs.getObject(1));
        }
        // Under JDBC, closing the connection also closes the statement and result set opened on
        // it.
        c.close();
        return values;
    }

    /**
     * Copies a single file or a whole tree. It creates parent folders as it goes and replaces
     * files that already exist, so copying into a fresh temporary folder reproduces example/home.
     */
    static void copy(File from, File to) throws Exception
    {
        if (from.isDirectory())
        {
            for (String name : from.list())
            {
                copy(new File(from, name), new File(to, name));
            }
        }
        else
        {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
