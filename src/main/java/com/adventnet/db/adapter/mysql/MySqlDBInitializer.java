package com.adventnet.db.adapter.mysql;

import java.io.IOException;

/**
 * Starts and stops the MySQL (MariaDB) server.
 */
public class MySqlDBInitializer
{
    /**
     * Stops the server; args are the port, the user, the socket path (only when not on Windows and
     * a socket is configured) and the password (when there is one).
     */
    public void stopDBServer(String[] args) throws IOException
    {
        throw new UnsupportedOperationException("Starting and stopping the DB server");
    }
}
