package com.adventnet.db.adapter.mysql;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stops the MySQL (MariaDB) server that the framework runs.
 */
public class MySqlDBInitializer
{
    private static final long TIMEOUT = 120000;

    /**
     * Stops the server with mysqladmin shutdown and waits until it is gone; args are the port, the
     * user, the socket path (only when not on Windows and System property mysql.socket is set) and
     * the password (when there is one).
     */
    public void stopDBServer(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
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
            command.add("--port=" + port);
        }
        command.add("shutdown");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        int passwordAt = socket ? 3 : 2;
        if (args.length > passwordAt)
        {
            // Through the environment, so that the password does not show in the process list.
            builder.environment().put("MYSQL_PWD", args[passwordAt]);
        }
        // The pid file that PersistenceInitializer starts the server with: mysqladmin returns
        // before the server has finished, so its process is waited for too.
        File dbHome = new File(System.getProperty("db.home", new File(System.getProperty("server.home", "."), "mysql").getPath()));
        File pidFile = new File(dbHome, "mysqld.pid");
        ProcessHandle server = null;
        if (pidFile.exists())
        {
            server = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).orElse(null);
        }
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.onExit().join().exitValue() != 0)
        {
            throw new IOException("mysqladmin shutdown failed: " + output.trim());
        }
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (isListening(port) || (server != null && server.isAlive()))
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
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while the DB server stops");
            }
        }
    }

    private static boolean isListening(int port)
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
