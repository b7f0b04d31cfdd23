package com.adventnet.ds.adapter.mds;

/**
 * Holds the data source the current thread works on when several data sources are in use.
 */
public final class DBThreadLocal
{
    private DBThreadLocal()
    {
    }

    /**
     * Makes the named data source the current thread's.
     */
    public static void set(String dataSourceName)
    {
        throw new UnsupportedOperationException("The database layer on MariaDB: DataAccess, catalog, initialization");
    }
}
