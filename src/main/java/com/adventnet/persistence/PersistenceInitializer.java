package com.adventnet.persistence;

import java.io.IOException;
import java.util.Properties;

/**
 * Static entry point that reads the persistence configuration and brings the database up and down.
 */
public final class PersistenceInitializer
{
    private static final String ISSUE_4 = "The database layer on MariaDB: DataAccess, catalog, initialization";

    private PersistenceInitializer()
    {
    }

    /**
     * Returns a value of persistence-configurations.xml; DBName and StartDBServer are never null.
     */
    public static String getConfigurationValue(String key)
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void stopDB() throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void initializeDB(String confDir) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void initializeSeqGenerator() throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void initializePreprocessor() throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static boolean isMDS()
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadModule(String moduleName) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadPersonality(String moduleName, String moduleDir) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadDBSchema(String moduleDir) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadDD(String moduleName, String moduleDir) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    public static void loadDVHConf(String moduleDir) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }

    /**
     * Returns url, username and password of conf/database_params.conf.
     */
    public static Properties getDefaultDBProps() throws IOException
    {
        throw new UnsupportedOperationException(ISSUE_4);
    }
}
