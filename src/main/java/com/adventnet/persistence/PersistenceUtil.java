package com.adventnet.persistence;

/**
 * Static helpers about the installed persistence layer.
 */
public final class PersistenceUtil
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private PersistenceUtil()
    {
    }

    /**
     * Returns the configured Version value of persistence-configurations.xml.
     */
    public static String getVersion()
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
