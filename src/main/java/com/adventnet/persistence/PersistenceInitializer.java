package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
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

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    /**
     * Milliseconds that startDBServer waits for a first connection; 120000 is two minutes.
     */
    private static final long TIMEOUT = 120000;

    /** The conf directory given to initializeDB; null before it runs. */
    private static String confDir;

    /**
     * Returns a value of Persistence/persistence-configurations.xml in the conf directory (the one
     * of initializeDB, else System property server.conf, else server.home/conf), read afresh on each
     * call so that a rewritten file counts. StartDBServer defaults to "false"; a missing DBName is
     * an error.
     */
    public static String getConfigurationValue(String key)
    {
        // The path is built on each call, so a conf directory set later by initializeDB takes
        // effect.
        String file = new File(getConfDir(), "Persistence" + File.separator + "persistence-configurations.xml").getPath();
        String value;
        try
        {
            value = (String) new ConfigurationParser(file).getConfigurationValue(key);
        }
        catch (Exception e)
        {
            // Any parse failure, including a missing file, surfaces as an unchecked exception that
            // names the file.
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
     * Stops the DB server, when the framework runs it, through UpdateManagerUtil.stopDB. Only mysql
     * and postgres: UpdateManagerUtil.stopDBServer hands firebird back here.
     */
    public static void stopDB() throws Exception
    {
        // Other DB names are rejected here, before UpdateManagerUtil.stopDB is reached.
        checkServerDBName(getConfigurationValue("DBName"));
        UpdateManagerUtil.stopDB();
    }

    /**
     * Reads the configuration and database_params.conf of the conf directory, starts the DB server
     * when the framework runs it, configures RelationalAPI and checks that a connection opens.
     */
    public static void initializeDB(String confDir) throws Exception
    {
        // Set before the first getConfigurationValue call, so both the configuration and
        // database_params.conf come from this directory rather than from the System property
        // fallbacks.
        PersistenceInitializer.confDir = confDir;
        String dbName = getConfigurationValue("DBName");
        Properties dbProps = getDefaultDBProps();
        // The framework runs the server when the configuration says so and System property
        // StartDBServer is not "false" (processors hand the server over through it).
        if ("true".equalsIgnoreCase(getConfigurationValue("StartDBServer")) && !"false".equalsIgnoreCase(System.getProperty("StartDBServer")))
        {
            startDBServer(dbName, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        relationalAPI.configure(dbName, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"), isMDS());
        // Opening and closing one connection makes a wrong url or wrong credentials fail here, not
        // at first use.
        relationalAPI.getConnection().close();
    }

    public static void initializeSeqGenerator() throws Exception
    {
        SequenceGenerator.reset();
    }

    public static void initializePreprocessor() throws Exception
    {
        // DataAccess prepares rows before writing them (holders, dynamic values, patterns); this
        // forgets the values it remembered for patterns.
        DataAccess.clearGeneratedValues();
    }

    public static boolean isMDS()
    {
        return "true".equalsIgnoreCase(getConfigurationValue("MDS"));
    }

    /** Loads the bundled dictionary and dynamic value handlers; only module Persistence has them. */
    public static void loadModule(String moduleName) throws Exception
    {
        MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        new DynamicValueHandlerRepositry().parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
    }

    public static void loadPersonality(String moduleName, String moduleDir) throws Exception
    {
        File file = new File(moduleDir, "personality-configuration.xml");
        // Without the file the module simply gets no personality configuration.
        if (file.exists())
        {
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, file.toURI().toURL());
        }
    }

    public static void loadDBSchema(String moduleDir) throws Exception
    {
        // Creates the physical tables of the dictionary in moduleDir.
        URL url = getDDURL(moduleDir);
        if (url == null)
        {
            return;
        }
        for (TableDefinition td : MetaDataAccess.parse(url).getTableDefinitions())
        {
            RelationalAPI.getInstance().createTable(td, null);
        }
    }

    public static void loadDD(String moduleName, String moduleDir) throws Exception
    {
        // Registers the dictionary in moduleDir and writes its catalog rows.
        URL url = getDDURL(moduleDir);
        if (url != null)
        {
            DataAccess.addDataDictionary(MetaDataAccess.loadDataDictionary(url, false));
        }
    }

    /** The dictionary of a module's conf directory: dd-files.xml, else data-dictionary.xml; null when it has neither. */
    public static URL getDDURL(String moduleDir) throws IOException
    {
        File ddFile = new File(moduleDir, "dd-files.xml");
        if (!ddFile.exists())
        {
            ddFile = new File(moduleDir, "data-dictionary.xml");
        }
        return ddFile.exists() ? ddFile.toURI().toURL() : null;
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
        // The stream is closed in the finally block even when load throws.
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
        // Order: server.conf, else server.home/conf, else ./conf when server.home is unset.
        return serverConf != null ? serverConf : System.getProperty("server.home", ".") + File.separator + "conf";
    }

    /**
     * Starts the server of the url when nothing listens on its port, with its data in db.home/data,
     * and waits until a connection succeeds. mariadbd gets its socket, pid file and log under
     * db.home; pg_ctl logs into the data directory.
     */
    private static void startDBServer(String dbName, String url, String user, String password) throws Exception
    {
        URI uri = URI.create(url.substring("jdbc:".length()));
        int port = getPort(dbName, uri);
        // A server already listening on the port is left alone, whatever it is, and the DB name is
        // not checked.
        if (isListening(uri.getHost(), port))
        {
            return;
        }
        checkServerDBName(dbName);
        boolean postgres = "postgres".equalsIgnoreCase(dbName);
        File dbHome = getDBHome(postgres);
        File data = new File(dbHome, "data");
        // No data directory is created or initialised here; it must already exist.
        if (!data.isDirectory())
        {
            throw new IOException("No data directory " + data);
        }
        Process server = null;
        if (postgres)
        {
            // -o passes the port to the server. With -w, pg_ctl returns once the server is up.
            // server stays null on this path.
            PostgresDBAdapter.pgCtl("-o", "-p " + port, "-l", new File(data, "postgresql.log").getPath(), "start", "-w");
        }
        else
        {
            List<String> command = new ArrayList<String>();
            command.add("mariadbd");
            command.add("--datadir=" + data);
            command.add("--port=" + port);
            command.add("--bind-address=127.0.0.1");
            // System property mysql.socket overrides db.home/mysql.sock; the path is made absolute
            // either way.
            command.add("--socket=" + new File(System.getProperty("mysql.socket", new File(dbHome, "mysql.sock").getPath())).getAbsolutePath());
            command.add("--pid-file=" + new File(dbHome, "mysqld.pid"));
            // mariadbd refuses to run as root unless --user=root is given.
            if ("root".equals(System.getProperty("user.name")))
            {
                command.add("--user=root");
            }
            // Output goes to a log file, never to this JVM's: whoever reads that to its end would
            // wait for the server. The server is not waited for, so it outlives the JVM.
            server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File(dbHome, "mysqld.log"))).start();
        }
        // Retries every 200 ms until a connection opens or the deadline passes.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (true)
        {
            try
            {
                DriverManager.getConnection(url, user, password).close();
                break;
            }
            catch (SQLException e)
            {
                // For postgres, server is null, so only the deadline ends the wait; a mariadbd
                // that has exited fails at once.
                if ((server != null && !server.isAlive()) || System.currentTimeMillis() > deadline)
                {
                    throw new IOException("The DB server did not start; see its log in " + dbHome, e);
                }
                Thread.sleep(200);
            }
        }
        LOGGER.info("Started the DB server on port " + port);
    }

    private static void checkServerDBName(String dbName) throws IOException
    {
        if (!"mysql".equalsIgnoreCase(dbName) && !"postgres".equalsIgnoreCase(dbName))
        {
            throw new IOException("The framework runs only mysql and postgres servers, not " + dbName);
        }
    }

    /** The port of the url (uri is the url without "jdbc:"), else the DB's default port. */
    private static int getPort(String dbName, URI uri)
    {
        if (uri.getPort() != -1)
        {
            return uri.getPort();
        }
        // These are the standard ports: 5432 for postgres, 3306 for everything else.
        return "postgres".equalsIgnoreCase(dbName) ? 5432 : 3306;
    }

    /** db.home, by default server.home/mysql, or server.home/pgsql on postgres. */
    public static File getDBHome(boolean postgres)
    {
        // Made absolute so the paths handed to the server do not depend on its working directory.
        return new File(System.getProperty("db.home", new File(System.getProperty("server.home", "."), postgres ? "pgsql" : "mysql").getPath())).getAbsoluteFile();
    }

    /** Runs the command to its end; an IOException with its output when it exits other than 0. */
    public static void run(ProcessBuilder builder) throws IOException
    {
        Process process = builder.redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot block on a full pipe. stderr is
        // merged into it.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.onExit().join().exitValue() != 0)
        {
            throw new IOException(String.join(" ", builder.command()) + " failed: " + output.trim());
        }
    }

    public static boolean isListening(String host, int port)
    {
        try (Socket socket = new Socket())
        {
            // Times out after 1000 ms. Any IOException, including an unresolvable host, counts as
            // not listening.
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
