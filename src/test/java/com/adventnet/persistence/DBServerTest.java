/*
 * Initializes a fresh MariaDB data dir under the home's mysql directory and points the home's
 * database_params.conf at a free local port with StartDBServer set. It then runs install and
 * revert of the start and stop processors in turn, and after each run it checks the processor's
 * printed return and whether the port answers. Whatever the outcome, the finally block kills any
 * mariadbd still running, found through its pid file.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * StartDBPreProcessor and StopDBPostProcessor through the runner with StartDBServer true: they
 * start and stop a mariadbd on a data dir of the server home's own (the default db.home,
 * server.home/mysql) and a port of its own.
 */
class DBServerTest
{
    /**
     * These names choose which processors run and also match their printed "returned" lines.
     */
    static final String START = StartDBPreProcessor.class.getName();
    static final String STOP = StopDBPostProcessor.class.getName();

    @Test
    void processorsStartAndStopTheServer() throws Exception
    {
        ServerHome home = new ServerHome("db_server");
        File mysql = home.file("mysql");
        // root without a password, over TCP too; the fresh data dir holds an empty database "test".
        Process installDB = new ProcessBuilder("mariadb-install-db", "--datadir=" + new File(mysql, "data"), "--auth-root-authentication-method=normal",
            "--user=" + System.getProperty("user.name")).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so the child cannot stall on a full pipe; the
        // text then serves as the failure message.
        String installOutput = new String(installDB.getInputStream().readAllBytes());
        assertEquals(0, installDB.waitFor(), installOutput);
        int port;
        // Port 0 makes the OS pick a free port, and the socket closes at the end of the block so
        // that the server can bind the port.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        String url = "jdbc:mariadb://127.0.0.1:" + port + "/test";
        // The empty password matches the root account set up by mariadb-install-db above.
        home.write("conf/database_params.conf", "url=" + url + "\nusername=root\npassword=\n");
        home.write("conf/Persistence/persistence-configurations.xml", "<persistence-configurations><configuration name=\"DBName\" value=\"mysql\"/>"
            + "<configuration name=\"StartDBServer\" value=\"true\"/><configuration name=\"Version\" value=\"SHOP_1\"/></persistence-configurations>");
        try
        {
            // START and DefaultPreProcessor run in one install, and each must print "install
            // returned 1", in that order.
            Runner run = home.run("install", new Properties(), START, DefaultPreProcessor.class.getName());
            assertTrue(run.output.contains(START + " install returned 1\n" + DefaultPreProcessor.class.getName() + " install returned 1"), run.output);
            Connection c = DriverManager.getConnection(url, "root", "");
            ResultSet rs = c.createStatement().executeQuery("SELECT @@datadir");
            rs.next();
            // MariaDB reports @@datadir with a trailing slash, and the value shows that the server
            // runs on this home's own data dir.
            assertEquals(new File(mysql, "data").getPath() + "/", rs.getString(1));
            c.close();

            // A single install that runs START and then STOP leaves the port closed.
            run = home.run("install", new Properties(), START, STOP);
            assertTrue(run.output.contains(STOP + " install returned 1"), run.output);
            assertFalse(isListening(port), run.output);

            // Reverting the stop starts the server again, so the port must answer.
            run = home.run("revert", new Properties(), STOP);
            assertTrue(run.output.contains(STOP + " revert returned 1") && isListening(port), run.output);

            // Reverting the start stops the server, so the port goes quiet.
            run = home.run("revert", new Properties(), START);
            assertTrue(run.output.contains(START + " revert returned 1"), run.output);
            assertFalse(isListening(port), run.output);
        }
        finally
        {
            File pidFile = new File(mysql, "mysqld.pid");
            if (pidFile.exists())
            {
                // The pid file's text is trimmed of its trailing newline before it is parsed.
                Optional<ProcessHandle> server = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim()));
                // Only a live process whose command ends in mariadbd is destroyed, so an unrelated
                // process that reuses the pid is left alone.
                if (server.isPresent() && server.get().info().command().orElse("").endsWith("mariadbd"))
                {
                    server.get().destroy();
                    // Waits up to 60 seconds for the server to exit, so that the test does not end
                    // while the server is still shutting down.
                    server.get().onExit().get(60, TimeUnit.SECONDS);
                }
            }
        }
    }

    static boolean isListening(int port)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
