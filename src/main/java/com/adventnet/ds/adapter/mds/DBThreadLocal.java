package com.adventnet.ds.adapter.mds;

/**
 * Holds the data source the current thread works on when several data sources are in use.
 */
public final class DBThreadLocal
{
    /**
     * Each thread sees only its own value. The value stays until this thread sets it again.
     */
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<String>();

    /**
     * Makes the named data source the current thread's.
     */
    public static void set(String dataSourceName)
    {
        DATA_SOURCE.set(dataSourceName);
    }

    /**
     * Returns the current thread's data source, or null when none was set.
     */
    public static String get()
    {
        return DATA_SOURCE.get();
    }
}
