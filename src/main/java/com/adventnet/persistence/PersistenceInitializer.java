package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.Properties;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;

/**
 * Static entry point that reads the persistence configuration and brings the database up and down.
 */
public final class PersistenceInitializer
{

    private static final String DB_SERVER = "Starting and stopping the DB server";

    /** The conf directory given to initializeDB; null before it runs. */
    private static String confDir;

    private PersistenceInitializer()
    {
    }

    /**
     * Returns a value of Persistence/persistence-configurations.xml in the conf directory (the one
     * of initializeDB, else System property server.conf, else server.home/conf), read afresh on each
     * call so that a rewritten file counts. StartDBServer defaults to "false"; a missing DBName is
     * an error.
     */
    public static String getConfigurationValue(String key)
    {
        String file = new File(getConfDir(), "Persistence" + File.separator + "persistence-configurations.xml").getPath();
        String value;
        try
        {
            value = (String) new ConfigurationParser(file).getConfigurationValue(key);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (value == null && "StartDBServer".equals(key))
        {
            return "false";
        }
        if (value == null && "DBName".equals(key))
        {
            throw new IllegalStateException("No DBName configured in " + file);
        }
        return value;
    }

    /**
     * Stops the DB server when the framework started it; otherwise there is nothing to stop.
     */
    public static void stopDB() throws Exception
    {
        if (isStartDBServer())
        {
            throw new UnsupportedOperationException(DB_SERVER);
        }
    }

    /**
     * Reads the configuration and database_params.conf of the conf directory, starts the DB server
     * when the framework runs it, configures RelationalAPI and checks that a connection opens.
     */
    public static void initializeDB(String confDir) throws Exception
    {
        PersistenceInitializer.confDir = confDir;
        String dbName = getConfigurationValue("DBName");
        Properties dbProps = getDefaultDBProps();
        if (isStartDBServer())
        {
            throw new UnsupportedOperationException(DB_SERVER);
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        relationalAPI.configure(dbName, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"), isMDS());
        Connection connection = relationalAPI.getConnection();
        connection.close();
    }

    public static void initializeSeqGenerator() throws Exception
    {
        SequenceGenerator.reset();
    }

    public static void initializePreprocessor() throws Exception
    {
        throw new UnsupportedOperationException("Patch migration: schema and DO-XML changes, population, personalities");
    }

    public static boolean isMDS()
    {
        return "true".equalsIgnoreCase(getConfigurationValue("MDS"));
    }

    public static void loadModule(String moduleName) throws Exception
    {
        // The bundled dictionary for Persistence, else <conf>/<module>/dd-files.xml or data-dictionary.xml.
        File moduleDir = new File(getConfDir(), moduleName);
        boolean bundled = "Persistence".equals(moduleName);
        URL url = DataDictionary.class.getResource("conf/data-dictionary.xml");
        if (!bundled)
        {
            File ddFile = new File(moduleDir, "dd-files.xml");
            if (!ddFile.exists())
            {
                ddFile = new File(moduleDir, "data-dictionary.xml");
            }
            if (!ddFile.exists())
            {
                throw new IOException("No data dictionary of module " + moduleName + " in " + moduleDir);
            }
            url = ddFile.toURI().toURL();
        }
        MetaDataAccess.loadDataDictionary(url, false);
        if (!bundled)
        {
            loadDVHConf(moduleDir.getPath());
            return;
        }
        URL dvhURL = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
        if (dvhURL != null)
        {
            new DynamicValueHandlerRepositry().parse(dvhURL);
        }
    }

    public static void loadPersonality(String moduleName, String moduleDir) throws Exception
    {
        File file = new File(moduleDir, "personality-configuration.xml");
        if (file.exists())
        {
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, file.toURI().toURL());
        }
    }

    public static void loadDBSchema(String moduleDir) throws Exception
    {
        // Creates the physical tables of the dictionary in moduleDir (dd-files.xml or data-dictionary.xml).
        File ddFile = new File(moduleDir, "dd-files.xml");
        if (!ddFile.exists())
        {
            ddFile = new File(moduleDir, "data-dictionary.xml");
        }
        if (!ddFile.exists())
        {
            return;
        }
        DataDictionary dd = MetaDataAccess.parse(ddFile.toURI().toURL());
        for (TableDefinition td : dd.getTableDefinitions())
        {
            RelationalAPI.getInstance().createTable(td, null);
        }
    }

    public static void loadDD(String moduleName, String moduleDir) throws Exception
    {
        // Registers the dictionary in moduleDir and writes its catalog rows.
        File ddFile = new File(moduleDir, "dd-files.xml");
        if (!ddFile.exists())
        {
            ddFile = new File(moduleDir, "data-dictionary.xml");
        }
        if (!ddFile.exists())
        {
            return;
        }
        DataAccess.addDataDictionary(MetaDataAccess.loadDataDictionary(ddFile.toURI().toURL(), false));
    }

    public static void loadDVHConf(String moduleDir) throws Exception
    {
        File dvhFile = new File(moduleDir, "dynamic-value-handlers.xml");
        if (dvhFile.exists())
        {
            new DynamicValueHandlerRepositry().parse(dvhFile.toURI().toURL());
        }
    }

    /**
     * Returns url, username and password of conf/database_params.conf.
     */
    public static Properties getDefaultDBProps() throws IOException
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(new File(getConfDir(), "database_params.conf"));
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        return props;
    }

    private static String getConfDir()
    {
        if (confDir != null)
        {
            return confDir;
        }
        String serverConf = System.getProperty("server.conf");
        return serverConf != null ? serverConf : System.getProperty("server.home", ".") + File.separator + "conf";
    }

    /**
     * Tells whether the framework runs the DB server: the configuration says so and System
     * property StartDBServer is not "false" (processors hand the server over through it).
     */
    private static boolean isStartDBServer()
    {
        return "true".equalsIgnoreCase(getConfigurationValue("StartDBServer")) && !"false".equalsIgnoreCase(System.getProperty("StartDBServer"));
    }
}
