package com.adventnet.db.adapter.mysql;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * Stops the MySQL (MariaDB) server that the framework runs.
 */
public class MySqlDBInitializer
{
    /**
     * Milliseconds: two minutes for the port to close and the server process to end.
     */
    private static final long TIMEOUT = 120000;

    /**
     * Stops the server with mysqladmin shutdown and waits until it is gone; args are the port, the
     * user, the socket path (only when not on Windows and System property mysql.socket is set) and
     * the password (when there is one).
     */
    public void stopDBServer(String[] args) throws IOException
    {
        // A port that is not a number throws before mysqladmin runs.
        int port = Integer.parseInt(args[0]);
        // The socket path is in args[2] only when this holds, so the password moves from args[2]
        // to args[3] with it.
        boolean socket = System.getProperty("mysql.socket") != null && !System.getProperty("os.name", "").startsWith("Windows");
        List<String> command = new ArrayList<String>();
        command.add("mysqladmin");
        command.add("--user=" + args[1]);
        if (socket)
        {
            command.add("--socket=" + args[2]);
        }
        else
        {
            command.add("--protocol=TCP");
            command.add("--host=127.0.0.1");
            // The same address and port that the wait loop below polls.
            command.add("--port=" + port);
        }
        command.add("shutdown");
        ProcessBuilder builder = new ProcessBuilder(command);
        int passwordAt = socket ? 3 : 2;
        if (args.length > passwordAt)
        {
            // Through the environment, so that the password does not show in the process list.
            builder.environment().put("MYSQL_PWD", args[passwordAt]);
        }
        // The pid file that PersistenceInitializer starts the server with: mysqladmin returns
        // before the server has finished, so its process is waited for too.
        File pidFile = new File(PersistenceInitializer.getDBHome(false), "mysqld.pid");
        ProcessHandle server = null;
        if (pidFile.exists())
        {
            // Read before the shutdown, since the server may remove its pid file as it ends. With
            // no live process of that pid, the loop waits on the port alone.
            server = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).orElse(null);
        }
        PersistenceInitializer.run(builder);
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // Both must be gone: the port can close before the process has exited.
        while (PersistenceInitializer.isListening("127.0.0.1", port) || (server != null && server.isAlive()))
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new IOException("The DB server on port " + port + " did not stop");
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored before the exception, so callers still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while the DB server stops");
            }
        }
    }
}
