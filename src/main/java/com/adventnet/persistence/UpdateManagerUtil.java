/*
 * Static helpers that drive a patch install or revert against the persistence database: they
 * prepare the environment, start the database, patch its metadata tables in place, load the data
 * dictionaries and work out which modules the patch touched. initializeForInstall and
 * initializeForRevert set up the run in order: init, which fixes the server paths and file
 * logging; isDBPortFree; and initializeMicKey, which starts the database, applies the schema
 * changes and loads metadata. Most state is shared through static fields and JVM system properties
 * ("UpdateOperation", "backUpDir", "server.dir", "server.conf", "STARTING_TO_PROCESS"), so later
 * helpers depend on init having run first. When halt is called it leaves a Patch/ppm.err marker,
 * and checkForPPMErrors refuses every later run while that file exists.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.adventnet.tools.update.installer.VersionProfile;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * This Class contain utility methods used by the update manager,
 * such as initializing the database and migrating the persistence tables.
 */

public class UpdateManagerUtil {

	/**
	 * These values are stored as strings in the "UpdateOperation" system property, and isInstall
	 * and the state switches compare against those strings.
	 */
	public static final int INSTALL = 1;
	public static final int REVERT  = 2;
	
	/**
	 * Progress markers passed to setProcessorState. Within this class only the INIT, INIT_LOGS and
	 * INITIALIZE_MICKEY markers of each operation are set.
	 */
	public static final int INSTALL_STARTED                 = 1;
	public static final int INSTALL_INIT                    = 2;
	public static final int INSTALL_INIT_LOGS               = 3;
	public static final int INSTALL_INITIALIZE_MICKEY       = 4;
	public static final int INSTALL_UPDATE_META_DD          = 5;
	public static final int INSTALL_PERS_XML_GENERATION     = 6;  
	public static final int INSTALL_UPDATE_DD               = 7;
	public static final int INSTALL_UPDATE_DVH              = 8;
	public static final int INSTALL_UPDATE_PERS_XMLS        = 9;
	public static final int INSTALL_UPDATE_DOXMLS           = 10;
	public static final int INSTALL_COMPLETED               = 11;
	public static final int INSTALL_STOPDB                  = 12;
	
	public static final int REVERT_STARTED                       = 12;
	public static final int REVERT_INIT                          = 13;
	public static final int REVERT_INIT_LOGS                     = 14;
	public static final int REVERT_INITIALIZE_MICKEY             = 15;
	public static final int REVERT_UPDATE_META_DD                = 16;
	public static final int REVERT_UPDATE_DD                     = 17;
	public static final int REVERT_UPDATE_DVH                    = 18;
	public static final int REVERT_UPDATE_PERS_XMLS              = 19;
	public static final int REVERT_UPDATE_DOXMLS                 = 20;
	public static final int REVERT_COMPLETED                     = 21;
	
    /**
     * Cache of the whole Module table, replaced on every getAllModuleDO call.
     */
    private static DataObject moduleDO=null;
	/**
	 * Maps a data-dictionary file name to its module; it is filled only through
	 * addDDFileVsModuleName.
	 */
	private static HashMap ddFileVsModuleName=new HashMap();
	private static final Logger LOGGER=Logger.getLogger(UpdateManagerUtil.class.getName());
	/**
	 * Replaced from the classpath conf/updatemanager.properties near the end of a successful
	 * initializeMicKey; if that resource is absent, the previous (initially empty) set is kept.
	 */
	private static Properties UpdateManagerProps=new Properties();
	/**
	 * The properties given to initializeForInstall or initializeForRevert, read back by
	 * initializeMicKey for generateConfigurations.
	 */
	private static Properties ppmProperties=new Properties();  
	/**
	 * Set only by checkMetaDDModified, which resets it to false before scanning the patch archive.
	 */
	private static boolean  isMetaDDModified = false;
	private static boolean  isPersXMLModified = false;
	/**
	 * Both lists are filled by generateConfigurations and never cleared. modulesOrderList holds
	 * every module of the new module set in row order, and modifiedModulesList holds added,
	 * changed or deleted modules in the order they were found.
	 */
	private static List<String> modifiedModulesList = new ArrayList<String>();
	private static List<String> modulesOrderList = new ArrayList<String>();
	/**
	 * Entry names taken from the patch archive or from inf.xml file groups; isExistInPPM does a
	 * plain contains check on them, and duplicates are kept.
	 */
	private static List<String>   filesInPPM=new ArrayList<String>();
	private static HashMap<String, String> ddFilesMap = new HashMap<String, String>();
	/**
	 * Module name to the live-conf path of its personality-configuration.xml, recorded only for
	 * modified modules whose backup holds such a file.
	 */
	private static HashMap<String, String> persConfMap = new HashMap<String, String>();
	/**
	 * Preferences hold 1 for overwrite or 2 for ignore, as produced by getPreferenceConstant; they
	 * stay 0 until setXMLsDefaultConfigurations runs.
	 */
	private static int doXMLDefaultPreference;
	private static String doXMLDefaultListener = null;
	private static String doXMLDefaultUpdator = null;
	private static int persXMLDefaultPreference;
	private static String persXMLDefaultListener = null;
	private static String persXMLDefaultUpdator = null;
	private static String ddXMLDefaultListener = null;
	private static String ddXMLDefaultUpdator = null;
	/**
	 * Copied from the "patchversion" and "context" properties during init; they are null before
	 * init runs or when those keys are absent.
	 */
	private static String   patchVersionName = null;
	private static String   patchContext = null;
	/**
	 * Becomes true only at the end of a successful initializeMicKey. After that, initializeMicKey,
	 * initializeForInstall and initializeForRevert return true at once without doing any work
	 * again.
	 */
	private static boolean  isMickeyInitialized   = false;

	/**
	 * Private so the class is used statically; initializeMicKey still creates one instance, only
	 * to reach the class loader.
	 */
	private UpdateManagerUtil() {
	}

	/**
	 * Undoes the DummyLogger redirection from initLog, sending both standard streams back to the
	 * console stream.
	 */
	public static void revertToConsoleLog() {
		System.setOut(ConsoleOut.out);
		System.setErr(ConsoleOut.out);
	}

	public static String getPatchVersion() {
		LOGGER.log(Level.INFO,"Returning Patch version [[0]]",patchVersionName);
		return patchVersionName;
	}

	public static String getPatchContext() {
		LOGGER.log(Level.INFO,"Returning Patch context [[0]]",patchContext);
		return patchContext;
	}

	/**
	 * This getter and the ones after it return values captured by setXMLsDefaultConfigurations, so
	 * they return null (or 0 for the preferences) until init has run.
	 */
	public static String getDefaultDDUpdator(){
		LOGGER.log(Level.INFO,"Returning default updator class [{0}] ",ddXMLDefaultUpdator);
		return ddXMLDefaultUpdator;
	}

	public static String getDefaultDDListener(){
		LOGGER.log(Level.INFO,"Returning default Listener class [{0}] ",ddXMLDefaultListener);
		return ddXMLDefaultListener;
	}

	public static String getDefaultDoUpdator(){
		LOGGER.log(Level.INFO,"Returning default updator class [{0}] ",doXMLDefaultUpdator);
		return doXMLDefaultUpdator;
	}

	public static String getDefaultDoListener(){
		LOGGER.log(Level.INFO,"Returning default Listener class [{0}] ",doXMLDefaultListener);
		return doXMLDefaultListener;
	}

	/**
	 * The file name is used only in the log message; every file gets the same default preference.
	 */
	public static int getDefaultDoPreference(String fileName){
		LOGGER.log(Level.INFO,"Returning default preference [{0}] for [{1}]",new Object[]{doXMLDefaultPreference,fileName});
		return doXMLDefaultPreference;
	}

	public static String getDefaultPersUpdator(){
		LOGGER.log(Level.INFO,"Returning default updator class [{0}] ",persXMLDefaultUpdator);
		return persXMLDefaultUpdator;
	}

	public static String getDefaultPersListener(){
		LOGGER.log(Level.INFO,"Returning default Listener class [{0}] ",persXMLDefaultListener);
		return persXMLDefaultListener;
	}

	public static int getDefaultPersPrefernce(String fileName){
		LOGGER.log(Level.INFO,"Returning default preference {0} for ",new Object[]{persXMLDefaultPreference,fileName});
		return persXMLDefaultPreference;
	}
	
	/**
	 * Reads the patch-level settings from the update properties. Listener and updater class names
	 * fall back to fixed default classes when a key is missing. The preference keys go through
	 * getPreferenceConstant, which throws for an unknown value, so a bad preference aborts init
	 * after logging is already set up.
	 */
	private static void setXMLsDefaultConfigurations(Properties prop){
		patchVersionName = prop.getProperty("patchversion");
		LOGGER.log(Level.INFO,"Patch version name [{0}]",patchVersionName);
		patchContext = prop.getProperty("context");
		LOGGER.log(Level.INFO,"context name [{0}]",patchContext);
		ddXMLDefaultListener = prop.getProperty("ddxml.listener","com.adventnet.persistence.DefaultDDChangeListener"); 
		LOGGER.log(Level.INFO,"DD-XMLs default Listener class [{0}] ",ddXMLDefaultListener);
		ddXMLDefaultUpdator = prop.getProperty("ddxml.updater","com.adventnet.persistence.DefaultDDUpdator"); 
		LOGGER.log(Level.INFO,"DD-XMLs default Updator class [{0}] ",ddXMLDefaultUpdator);
		doXMLDefaultPreference   = getPreferenceConstant(prop.getProperty("doxml.defaultpreference"));
		doXMLDefaultListener = prop.getProperty("doxml.listener","com.adventnet.persistence.DefaultDOXMLChangeListener"); 
		LOGGER.log(Level.INFO,"DO-XMLs default Listener class [{0}] ",doXMLDefaultListener);
		doXMLDefaultUpdator = prop.getProperty("doxml.updater","com.adventnet.persistence.XML2DOUpdater"); 
		LOGGER.log(Level.INFO,"DO-XMLs default Updator class [{0}] ",doXMLDefaultUpdator);
		persXMLDefaultPreference   = getPreferenceConstant(prop.getProperty("persxml.defaultpreference"));
		persXMLDefaultListener = prop.getProperty("persxml.listener","com.adventnet.persistence.DefaultDOXMLChangeListener"); 
		persXMLDefaultUpdator = prop.getProperty("persxml.updater","com.adventnet.persistence.XML2DOUpdater"); 
	}

	// 1 = overwrite, 2 = ignore (default)
	private static int  getPreferenceConstant(String defaultPref){
		// The match ignores case, so "Overwrite" gives 1 and "IGNORE" gives 2. A missing value
		// also gives 2, and any other text throws IllegalArgumentException.
		if(defaultPref != null){
			if(defaultPref.equalsIgnoreCase("overwrite")){
				return 1;
			}else if(defaultPref.equalsIgnoreCase("ignore")){
				return 2;
			}else{
				throw new IllegalArgumentException("Invalid property value set for DoXmlDefaultPreference :: "+defaultPref);
			}
		}
		return 2;
	}

	public static String getPopulator(String fileName){
		return null;
	}

	public static String getModuleName(String ddFileName)
	{
		// Returns null for a file that was never registered.
		return (String)ddFileVsModuleName.get(ddFileName);
	}
    public static void addDDFileVsModuleName(String ddFile ,String moduleName)
	{
		ddFileVsModuleName.put(ddFile,moduleName);
	}
	 public static DataObject getAllModuleDO() throws Exception
	{
		// Runs with no criteria, so it fetches every Module row again on each call and overwrites
		// the moduleDO cache.
		moduleDO = DataAccess.get("Module",(Criteria)null);
		return moduleDO;
	}
	
	/**
	 * Registers dynamic value handlers in two layers: first the base dynamic-value-handlers.xml
	 * shipped next to DataDictionary, then each module's conf/<module>/dynamic-value-handlers.xml,
	 * if it exists, in the order the Module rows come back.
	 */
	public static void loadAllDVH() throws Exception{
		DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
			URL dvhurl = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");	
			dvhrep.parse(dvhurl);
			Iterator moduleItr = getAllModuleDO().getRows("Module");
			while(moduleItr.hasNext())
			{
					Row moduleRow = (Row) moduleItr.next();
					// The module name is read by position (column index 3), so this depends on the
					// column order of the Module table; the same applies in loadPersonalities.
					String moduleName = (String) moduleRow.get(3);
					String moduleDir=System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator;
					File f=new File(moduleDir+"dynamic-value-handlers.xml");
					if(f.exists())
					{
						dvhurl=f.toURL();
						dvhrep.parse(dvhurl);
					}
			}
		}
	 /**
	  * Loads the Persistence personality configuration from the bundled resource first, then hands
	  * each module's conf directory under server.home to PersistenceInitializer.loadPersonality.
	  */
	 public static void loadPersonalities() throws Exception
	{
		URL  persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
		PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence",persURL);
		Iterator moduleItr = getAllModuleDO().getRows("Module");
			while(moduleItr.hasNext())
			{
					Row moduleRow = (Row) moduleItr.next();
					String moduleName = (String) moduleRow.get(3);
					String moduleDir=System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator;
					PersistenceInitializer.loadPersonality(moduleName,moduleDir);
			}
	}

	public static void processAllDOXMLs() throws Exception{
	}

	/**
	 * Fills a newly added unique-value column for rows that already exist. Each row gets a
	 * UniqueValueHolder naming the column's generator, so the generated values are assigned when
	 * DataAccess.update runs. The column must have unique-value generation in the loaded metadata.
	 * An empty table skips the update entirely.
	 */
	public static void generateValuesForNewUVGColumn(String tableName ,String columnName) throws Exception{
		DataObject dataObject = DataAccess.get(tableName,(Criteria)null);
		Iterator iterator = dataObject.getRows(tableName);
		LOGGER.log(Level.INFO,"generateValuesForNewUVGColumn :: dataObject :: {0}",dataObject);
		boolean updated = false;
		UniqueValueGeneration uvg = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getUniqueValueGeneration();
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			UniqueValueHolder uvh = new UniqueValueHolder();
			uvh.setGeneratorName(uvg.getGeneratorName());
			uvh.setTableName(tableName);
			row.set(columnName,uvh);
			dataObject.updateRow(row);
			updated = true;
		}
		if(updated){
			LOGGER.log(Level.INFO,"generateValuesForNewUVGColumn :: dataObject :: [{0}]",dataObject);
			DataAccess.update(dataObject);
		}
	}

	/**
	 * Records the log-init state, assuming install when "UpdateOperation" is unset. It then
	 * configures java.util.logging file output once per JVM: the "log.enabled" property is set to
	 * "true" in the finally block, so later calls skip reconfiguration even if it failed.
	 * System.out and System.err are redirected into loggers on every call.
	 */
	public static void initLog(String homeDir,Properties properties) throws Exception{
		if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INIT_LOGS);
		}else{
			setProcessorState(INSTALL_INIT_LOGS);
		}
		if(System.getProperty("log.enabled","false").equals("false")){
			new File(homeDir+"/logs").mkdirs();
			// The "umlog.file" property overrides the log path. Otherwise, with patchversion "SP2"
			// the pattern becomes <home>/logs/SP2-updatemanagerlog%g.txt, where FileHandler
			// replaces %g with the rotation index (0 to 19, given a count of 20 and a
			// 10,000,000-byte limit per file).
			String logFile = System.getProperty("umlog.file");
			if(logFile == null)
			{
				String patchVersion = properties.getProperty("patchversion");
				if(patchVersion != null){
					patchVersion = patchVersion+"-";
				}
				else{
					patchVersion = "";
				}
				logFile=homeDir+"/logs/"+patchVersion+"updatemanagerlog%g.txt";
			}
			Properties props=new Properties();
			props.setProperty("handlers","java.util.logging.FileHandler");
			props.setProperty(".level","INFO");
			props.setProperty("java.util.logging.FileHandler.pattern",logFile);
			props.setProperty("java.util.logging.FileHandler.limit","10000000");
			props.setProperty("java.util.logging.FileHandler.count","20");
			props.setProperty("java.util.logging.FileHandler.formatter","java.util.logging.SimpleFormatter");
			FileOutputStream fos=null;
			InputStream in=null;
			try
			{
				// LogManager.readConfiguration only accepts a stream, so the properties are
				// written to logs/upmgrlog.props and read back from that file; the file stays on
				// disk.
				fos=new FileOutputStream(homeDir+"/logs/"+"upmgrlog.props");
				props.store(fos,"Logger for UpdateManager");
				in=new FileInputStream(homeDir+"/logs/"+"upmgrlog.props");
				LogManager.getLogManager().readConfiguration(in);
				
				//start with a new line
				LOGGER.log(Level.INFO,"\n\n");
			}
			finally
			{
				if(in!=null)
				{
					in.close();
				}
				if(fos!=null)
				{
					fos.close();
				}
				System.setProperty("log.enabled","true");
			}
		}
		// After this point anything printed to the standard streams ends up in the "SYSOUT" and
		// "SYSERR" loggers, and so in the update log file rather than on the console.
		System.setOut(new DummyLogger(true));
		System.setErr(new DummyLogger(false));
	}

	/**
	 * Initializes the database and loads the data dictionaries.
	 * @return returns whether the database initialization was completed or not.
	 * @throws Exception
	 */
	public static boolean initializeMicKey() throws Exception{
		// Loads all module dictionaries and applies no in-place Persistence schema changes
		// (handlePersDDChanges 0).
		return initializeMicKey(true, 0);
	}
	
	public static boolean initializeMicKey(int handlePersDDChanges) throws Exception{
		// handlePersDDChanges is 1 when the caller wants the raw-SQL metadata-table changes
		// applied before the dictionaries load, and any other value skips them.
		return initializeMicKey(true, handlePersDDChanges);
	}
     
	/**
	 * Core start-up. It starts the database, returns false without marking itself initialized when
	 * the schema has no SeqGenState table, optionally patches the metadata tables, loads meta-dd
	 * and the Persistence dictionary, computes the modified modules and, when loadAllDDs is set,
	 * loads every module dictionary. Any exception after the table check stops the database and is
	 * rethrown with the flag still false, so a later call repeats everything.
	 */
	static boolean initializeMicKey(boolean loadAllDDs, int handlePersDDChanges) throws Exception{
		if(isMickeyInitialized){
			LOGGER.log(Level.WARNING,"mickey already initialized.");
			return true;
		}
		// No default is given here, so "UpdateOperation" must already be set, as
		// initializeForInstall and initializeForRevert do.
		if(System.getProperty("UpdateOperation").equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INITIALIZE_MICKEY);
		}else{
			setProcessorState(INSTALL_INITIALIZE_MICKEY);
		}
		changePermissionsForDataDirectory();
		PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
		// SeqGenState is used as the marker of an existing Persistence schema; an empty database
		// means there is nothing to migrate.
		if(!isDBHasTables("SeqGenState")){
			LOGGER.log(Level.INFO,"\n\nNO TABLES EXISTS IN DB. Hence, ignoring migration process.\n\n");
			return false;
		}
		// Each of these helpers first checks whether its change is already present, so running
		// them again on a migrated database does nothing. They must run before the dictionaries
		// load, because the loaded metadata expects the new columns.
		if(handlePersDDChanges == 1){
			increaseSize_ColDet_DataType();
			add_ColDet_SQLType();
			addColumn_Module_Ispopulated();
			add_VALUE_DATATYPE_In_JoinRelCritTab();
			add_VALUE_DATATYPE_In_RelCritTab();
			dropTable_TabsPopulated();
		}
		try{
			URL url = DataDictionary.class.getResource("conf/meta-dd.xml");
			DataDictionary metaDD = MetaDataAccess.loadDataDictionary(url,false);
			handleConstraintDefinitionTableChange();
			// Location of the persistence jar as backed up for this patch, under
			// server.dir/backUpDir/lib.
			String backUpJarLocation= System.getProperty("server.dir")+(getBackUpDir()!=null?(File.separator+getBackUpDir()):null)+File.separator+"lib"+File.separator+"AdvPersistence.jar";
			File backJarFile = new File(backUpJarLocation);
			// The Persistence dictionary is reloaded through loadModule only when the backed-up
			// jar exists, holds data-dictionary.xml and that entry's text differs from the
			// installed jar's. In every other case it is loaded straight from the class resource.
			if(backJarFile.exists() && isExistsInJar(backJarFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")){
				LOGGER.log(Level.INFO,"AdvPersistence.jar File modified and old file "+backJarFile.getCanonicalPath()+" exists in backUpDir.");
				if(isDataDictionaryModified(backJarFile,new File(System.getProperty("server.dir")+File.separator+"lib"+File.separator+"AdvPersistence.jar"),"com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")){
					LOGGER.log(Level.INFO,"data-dictionary.xml modified in AdvPersistence.jar. So loading Persistence dd via PersistenceInitializer.loadModule API");
					PersistenceInitializer.loadModule("Persistence");
				}else{
					LOGGER.log(Level.INFO,"data-dictionary.xml not modified in AdvPersistence.jar. So loading Persistence dd via MetaDataAccess.loadDataDictionary API");
					url = DataDictionary.class.getResource("conf/data-dictionary.xml");
					MetaDataAccess.loadDataDictionary(url,false);
				}
			}else{
				LOGGER.log(Level.INFO,"AdvPersistence.jar File not exists in backUpDir (or) data-dictionary.xml not modified in AdvPersistence.jar. So loading Persistence dd via MetaDataAccess.loadDataDictionary API");
				url = DataDictionary.class.getResource("conf/data-dictionary.xml");
				MetaDataAccess.loadDataDictionary(url,false);
			}
			// Marked ready before generateConfigurations, since that step reads the Module table
			// through DataAccess.
			SchemaBrowserUtil.setReady(true);
			generateConfigurations(getPPMProperties());
			if(metaDD != null){
				LOGGER.log(Level.INFO,"Loaded the meta-dd of persistence from jar");
			}
			LOGGER.log(Level.INFO,"LoadAllDDs ::: {0}",loadAllDDs);
			if(loadAllDDs){
				SchemaBrowserUtil.init();
				SchemaBrowserUtil.setReady(true);
				DataObject sbDO = SchemaBrowserUtil.getSBDO();
				// A NoSuchMethodError from the runtime library is tolerated. The cache update is
				// simply skipped, while a failing SchemaBrowserUtil.loadAllDDs falls back to this
				// class's loadAllDDs.
				try{
					MetaDataUtil.updateCache(sbDO);
				}catch(NoSuchMethodError ne){}
				try{
					SchemaBrowserUtil.loadAllDDs(sbDO);
				}catch(NoSuchMethodError ne){ne.printStackTrace();loadAllDDs();}
				LOGGER.info("All Modules loaded successfully...");
				// ServerDetails can only be created after the dictionaries are loaded, because
				// createTable_ServerDetails takes its definition from the loaded metadata.
				if(handlePersDDChanges == 1){
					createTable_ServerDetails();
				}
				Operation.setOperationHandler("OperationHandler");
			}
			InputStream inputStream = (new UpdateManagerUtil()).getClass().getClassLoader().getResourceAsStream("conf/updatemanager.properties");
			if(inputStream != null){
				UpdateManagerProps=new Properties();
				UpdateManagerProps.load(inputStream);
				inputStream.close();
			}
	    }
		catch(Exception e)
		{
			stopDB();
			throw e;
		}
		isMickeyInitialized = true;
		return true;
	}

    /*
	* Returns the directory part of the first post-install entry
	* of the patch context in the given inf.xml.
	*/
	private  static String getPackagePath(String infXmlPath)
	{
		// Returns an empty string when no patch context is known, without reading inf.xml.
		if(getPatchContext() == null){
			return  "";
		}
		XmlParser xmlParser = new XmlParser(infXmlPath);
		UpdateData updateData = (UpdateData)xmlParser.getXmlData().getContextTable().get(getPatchContext());
		// Keeps the directory part of the first post-install entry: "a/b/Setup" is split into a, b
		// and Setup, and the result is "a" + separator + "b" + separator, with a trailing
		// separator. An entry without "/" gives "".
		String className=(String)updateData.getPostInstallArray()[0];
		String[] splittedName=className.split("/");
		String returnString="";
		for(int i=0;i<splittedName.length-1;i++)
		returnString = returnString+splittedName[i]+File.separator;
        return returnString;
	}
	
    /**
     * Persistence is skipped because initializeMicKey loads it separately. dd-files.xml is
     * preferred over data-dictionary.xml. When neither exists and moduleDir is not already under
     * server.conf, the method retries once with server.conf/<module>; that retry path starts with
     * server.conf, so it cannot recurse again.
     */
    private static void loadDDFromPath(String moduleDir , String moduleName) throws Exception
	{
		if(moduleName.equalsIgnoreCase("Persistence"))
		{
				return;
		}
		DataDictionary dataDictionary = null;
		String ddFileName=moduleDir+"/dd-files.xml";
		File ddFile=new File(ddFileName);
		if(!ddFile.exists())
		{
			ddFileName=moduleDir+"/data-dictionary.xml";
			ddFile=new File(ddFileName);
		}
		if(ddFile.exists())
		{
				try
				{
					LOGGER.log(Level.INFO,"going to parse file :: {0}",ddFileName);
					LOGGER.log(Level.INFO,"Going to load data-dictionary for module ::: {0}",moduleName);
					dataDictionary=DataModelUpdateUtil.getDataDictionary(ddFile.toURL());
					MetaDataUtil.addDataDictionaryConfiguration(dataDictionary);
					loadDVHFromServerHome(moduleName);
				}catch(Exception e)
				{
					throw e;
				}
		}else
		{
			if(!moduleDir.startsWith(System.getProperty("server.conf")))
			{
				LOGGER.log(Level.INFO,"New module {0} identified ... ",moduleName);
				moduleDir=System.getProperty("server.conf")+"/"+moduleName;
				loadDDFromPath(moduleDir,moduleName);
			}else
			{
				LOGGER.log(Level.INFO,"Unable to identify data-dictionary for {0}",moduleName);
				LOGGER.log(Level.INFO,"Not exist :: {0}",ddFileName);
			}
		}
	}

	/**
	 * Always looks in server.conf/<module>, whatever directory the dictionary itself came from.
	 */
	private static void loadDVHFromServerHome(String moduleName) throws Exception {
		String serverConf=System.getProperty("server.conf");
		String moduleDir=serverConf+"/"+moduleName;
		LOGGER.log(Level.FINEST,"In loadDVHConf input conf dir {0}",serverConf);

		File file=new File(moduleDir+"/dynamic-value-handlers.xml");
		if(file.exists())
		{
		LOGGER.log(Level.FINEST,"DynamicValueHandler File exists!");
		URL url=file.toURL();
		DynamicValueHandlerRepositry rep=new DynamicValueHandlerRepositry();
		rep.parse(url);
			LOGGER.log(Level.FINEST,"Successfully parsed the DynamicValueHandler.xml file");
		}else
		{
		LOGGER.log(Level.FINEST,"DynamicValueHandler File does not exist!");
		}
	}

	private static Properties getPPMProperties(){
		return ppmProperties;
	}

	private static void setPPMProperties(Properties properties){
		ppmProperties = properties;
	}
	
	/**
	 * Fallback dictionary loader. It makes sure Persistence is registered first, then loads every
	 * schema-browser application except MetaPersistence and Persistence in ascending MODULEORDER,
	 * skipping those already registered. The left join keeps applications that have no Module row.
	 */
	public static void loadAllDDs() throws Exception{
		System.out.println("calling loadAllDDs::::::::");
		DataDictionary dd = null;
		if(MetaDataUtil.getDataDictionary("Persistence") == null){
			dd = SchemaBrowserUtil.getDataDictionary("Persistence");
        	MetaDataUtil.addDataDictionaryConfiguration(dd);
		}

		SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
		sq.addJoin(new Join("SB_Applications","Module",new String[]{"APPL_NAME"},new String[]{"MODULENAME"},Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null,"*"));
		sq.addSortColumn(new SortColumn(new Column("Module","MODULEORDER"),true));
		sq.setCriteria(new Criteria(new Column("SB_Applications","APPL_NAME"),new String[]{"MetaPersistence","Persistence"},Criteria.NOT_IN));
		DataObject sbDO = DataAccess.get(sq);
		Iterator iterator = sbDO.getRows("SB_Applications");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			String moduleName = (String)row.get("APPL_NAME");
			DataDictionary ddFromMetaData = MetaDataUtil.getDataDictionary(moduleName);
			if(ddFromMetaData == null){
				LOGGER.log(Level.INFO,"loadAllDDs :: Loading the module :: {0}",moduleName);
				dd = SchemaBrowserUtil.getDataDictionary(moduleName);
				LOGGER.log(Level.INFO,"DataDictionary being added to moduleName {0} is {1}",new Object[]{moduleName,dd});
				MetaDataUtil.addDataDictionaryConfiguration(dd);
				LOGGER.log(Level.INFO,"DataDictionary for the module :: [{0}] has been loaded sucessfully.",moduleName);
			}
    	}
	}

	// hides the encryption key when an SQL statement is logged
	private static String maskKey(String sql, String key){
		// An empty or null key returns the SQL unchanged; otherwise every occurrence of the key is
		// replaced.
		if(key == null || key.length() == 0){
			return sql;
		}
		return sql.replace(key,"*****");
	}
	
    /**
     * Runs only on MySQL. It re-encrypts SCHAR and SBLOB columns listed in the metadata tables
     * with AES_ENCRYPT, using the "ECTag" configuration value as the key. For each column it first
     * checks whether migration is needed and, if so, decodes the stored values, changes SCHAR
     * columns to a binary type and encrypts the values again. One connection and statement serve
     * every query.
     */
    public static void migrate_Encrypted_Columns(List<String> createNoTempSCHARColForTables) throws SQLException{
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if(!dbName.equalsIgnoreCase("mysql")){
			LOGGER.log(Level.WARNING,"This is not mysql database. SCHAR columns needs to be migrated only for MySQL database, hence SCHAR migration ignored.");
			return ;
		}
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
		String sql=null;
		sql = "SELECT t.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, c.MAX_SIZE FROM TableDetails t INNER JOIN ColumnDetails c ON t.TABLE_ID = c.TABLE_ID WHERE c.DATA_TYPE IN ('SCHAR', 'SBLOB')";
		LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
		List<String> tableNames = new ArrayList<String>();
		List<String> columnNames = new ArrayList<String>();
		List<String> dataTypes = new ArrayList<String>();
		List<Integer> maxSizes = new ArrayList<Integer>();
		c = RelationalAPI.getInstance().getConnection();
		s = c.createStatement();
		rs = s.executeQuery(sql);
		while(rs.next()){
			tableNames.add(rs.getString(1));
			columnNames.add(rs.getString(2));
			dataTypes.add(rs.getString(3));
			int max = rs.getInt(4);
			// Target sizes: a metadata size of 100 becomes 255, 0 becomes 50, and 300 stays 300,
			// which later turns into BLOB because it exceeds 255.
			if(max >0 && max <=255){
				maxSizes.add(new Integer(255));
			}else if(max == 0){
				maxSizes.add(new Integer(50));
			}else{
				maxSizes.add(new Integer(max));
			}
		}
		rs.close();
		
		String key = PersistenceInitializer.getConfigurationValue("ECTag");

		for(int index=0; index< tableNames.size(); index++){
			
		String tableName = tableNames.get(index);
		String columnName = columnNames.get(index);
		String dataType = dataTypes.get(index);
		Integer maxSize = maxSizes.get(index);
		LOGGER.log(Level.INFO,"tableName :: [{0}], columnName :: [{1}], dataType :: [{2}], maxSize :: [{3}]",new Object[]{tableName,columnName,dataType,maxSize});
		boolean isMigrated = true;
		// For SCHAR, a current database type of text or any varchar means the column still holds
		// the old encoding and is not yet migrated.
		if(dataType.equalsIgnoreCase("SCHAR")){
			sql = "DESC "+tableName;
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			rs = s.executeQuery(sql);
			while(rs.next()){
				String colName = rs.getString(1);
				if(colName.equalsIgnoreCase(columnName)){
					String dataTypeInDB = rs.getString(2).trim();
					isMigrated = !(dataTypeInDB.equalsIgnoreCase("text") || dataTypeInDB.contains("varchar"));
				}
			}
			rs.close();
		}
		
		// A column that looks migrated is confirmed by decrypting one non-null value; a null
		// result marks it as not migrated. A table with no non-null values stays marked as
		// migrated.
		if(isMigrated){
			sql = "SELECT AES_DECRYPT("+columnName+", '"+key+"') FROM "+tableName+" WHERE "+columnName+" IS NOT NULL LIMIT 1";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",maskKey(sql,key));
			rs = s.executeQuery(sql);
			if(rs.next()){
				isMigrated = rs.getString(1)!= null;
			}
		}
		if(isMigrated){
			LOGGER.log(Level.INFO,"Already migrated");
		}else{
			LOGGER.log(Level.INFO,"Going to migrate the column :: [{0}].[{1}]",new Object[]{tableName,columnName});

			// Tables listed by the caller skip the DECODE step and go straight to the type change
			// and encryption.
			if(!createNoTempSCHARColForTables.contains(tableName)){
				sql = "UPDATE "+tableName+" SET "+columnName+" = DECODE("+columnName+", '"+key+"')";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",maskKey(sql,key));
				s.execute(sql);
			}
			if(dataType.equalsIgnoreCase("SCHAR")){
				// The type change runs after DECODE and before AES_ENCRYPT, so decoding works on
				// the old text column and the encrypted bytes land in a binary column:
				// VARBINARY(size) up to 255, BLOB above.
				sql = "ALTER TABLE "+tableName+" MODIFY COLUMN "+columnName+(maxSize.intValue()>255?" BLOB ":" VARBINARY("+maxSize+")");
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
			}else{
				LOGGER.log(Level.INFO,"MODIFY COLUMN skipped for this column since it is blob.");
			}
			sql = "UPDATE "+tableName+" SET "+columnName+" = AES_ENCRYPT("+columnName+", '"+key+"')";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",maskKey(sql,key));
			s.execute(sql);
		}
		}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Returns 0 for an empty table, because getLong reads SQL NULL as 0. The names are
	 * concatenated into the SQL unquoted.
	 */
	public static long getMaxValue(String tableName, String columnName) throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		long retVal = 0;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			rs = s.executeQuery("SELECT MAX("+columnName+") FROM "+tableName);
			while(rs.next()){
				retVal = rs.getLong(1);
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
		return retVal;
	}
	
	/**
	 * Looks up the id in the TableDetails metadata table with a bound parameter and returns -1
	 * when no row matches, which callers use as the "table not created" test.
	 */
	public static long getTableID(String tableName) throws SQLException{
		Connection c = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			String sql = "SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = ?";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}] with TABLE_NAME [{1}]",new Object[]{sql,tableName});
			s = c.prepareStatement(sql);
			s.setString(1,tableName);
			rs = s.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			}else{
				return -1L;
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Adds SQL_TYPE to the physical ColumnDetails table and registers it in ColumnDetails itself,
	 * but only when the metadata has no such row yet. The new COLUMN_ID is the current maximum
	 * plus one.
	 */
	public static void add_ColDet_SQLType() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql =null;
			sql = "SELECT COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'ColumnDetails'";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			boolean colFound = false;
			rs = s.executeQuery(sql);
			while(rs.next()){
				if(rs.getString(1).equalsIgnoreCase("SQL_TYPE")){
					colFound = true;
					break;
				}
			}
			if(!colFound){
				sql = "ALTER TABLE ColumnDetails ADD COLUMN SQL_TYPE INTEGER";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				long oldColID = getMaxValue("ColumnDetails","COLUMN_ID");
				long newColID = oldColID+1L;
				// The positional VALUES list (13 values) relies on the column order of
				// ColumnDetails, including the new SQL_TYPE column set to NULL; the other
				// add-column helpers follow the same layout.
				sql = "INSERT INTO ColumnDetails VALUES ("+newColID+", "+getTableID("ColumnDetails")+", 'SQL_TYPE', 'INTEGER', 1, 0, NULL, NULL, NULL, NULL, 0, NULL, NULL)";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				// When the previous maximum is a multiple of 300 (for example 600, giving new id
				// 601), the CURRENTBATCHEND of the ColumnDetails.COLUMN_ID sequence is raised by
				// one. The same rule appears in each helper that inserts a ColumnDetails row.
				if(oldColID%300L == 0L){
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";
					LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
					s.execute(sql);
				}
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}

	/**
	 * Widens ColumnDetails.DATA_TYPE to VARCHAR(50) when the metadata records a size below 50. It
	 * then updates the recorded MAX_SIZE and deletes that column's AllowedValues rows. If several
	 * rows match, the last one read is used.
	 */
	public static void increaseSize_ColDet_DataType() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql =null;
			sql = "SELECT COLUMN_ID, MAX_SIZE FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'ColumnDetails' AND c.COLUMN_NAME = 'DATA_TYPE'";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			Long colID = null;
			Integer maxSize = null;
			rs = s.executeQuery(sql);
			while(rs.next()){
				colID = rs.getLong(1);;
				maxSize = rs.getInt(2);
			}
			if(maxSize < 50){
				String dbName = PersistenceInitializer.getConfigurationValue("DBName");
				// SQL Server changes a column with ALTER COLUMN, while the other databases get
				// MODIFY.
				if(dbName.equalsIgnoreCase("mssql")){
					sql = "ALTER TABLE ColumnDetails ALTER COLUMN DATA_TYPE VARCHAR(50) NOT NULL";
				}else{
					sql = "ALTER TABLE ColumnDetails MODIFY DATA_TYPE VARCHAR(50) NOT NULL";
				}
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				sql = "UPDATE ColumnDetails SET MAX_SIZE = 50 WHERE COLUMN_ID = "+colID;
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				sql = "DELETE FROM AllowedValues WHERE COLUMN_ID = "+colID;
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Wrapper whose catch block rethrows unchanged, so callers see exactly the exception of
	 * generateValues_UVHValues; the revert wrapper below works the same way.
	 */
	public static void handleUVHValuesTableDDChange() throws Exception {
		try{
			generateValues_UVHValues();
		    return;
		}catch(Exception e ){
		    throw e;
		} 	
	}
	
	public static void handleUVHValuesTableDDChangeForRevert() throws Exception {
		try{
		     generateValues_UVHValuesForRevert();
			 return;
	    }catch(Exception e ){
		      throw e;
        } 	
   	}

	/**
	 * Fills the TABLE_NAME and COLUMN_NAME columns of every UVHValues row from its TABLE_ID. The
	 * table name comes from the tableIdVsTableName cache or TableDetails. The column is the
	 * table's first one with a generator name, otherwise the one named in the stored pattern. Rows
	 * with no resolvable column are logged and left unchanged, and one DataAccess.update writes
	 * all rows.
	 */
	public static void generateValues_UVHValues() throws Exception{
			DataObject dataObject = DataAccess.get("UVHValues",(Criteria)null);
			Iterator iterator = dataObject.getRows("UVHValues");
			LOGGER.log(Level.INFO,"generateValuesForNewUVGColumn :: dataObject :: {0}",dataObject);
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				//get tableName for tableId
				Long tableId = (Long) row.get("TABLE_ID");

				String tableName = tableIdVsTableName.get(tableId);
				if(tableName==null){
					tableName = getTableName(tableId);
				}
				// The pattern is read by position (column index 3) rather than by name.
				String uvhPattern = (String)row.get(3);
				//determine Column Name for tableName
				ColumnDefinition uvhColDef = getSingleUVHColumn(tableName);
				String columnName = null;
				if(null!= uvhColDef){
					columnName = uvhColDef.getColumnName();
					LOGGER.log(Level.INFO," columnName fron uvhColDef: {0}",columnName);
				}
				if(null == columnName){
					//generate column name from UVHPattern String
					columnName = getColumnNameFromUVHPattern(tableName, uvhPattern);
					LOGGER.log(Level.INFO," columnName fron getColumnNameFromUVHPattern: {0}",columnName);
				}
				if(null==columnName){
					LOGGER.log(Level.SEVERE,"Failed to generate columnname for the\tUVHValues Failed Row: {0}",row);
                    continue;
				}
				row.set("TABLE_NAME",tableName);
				row.set("COLUMN_NAME",columnName);
				dataObject.updateRow(row);
			}
			LOGGER.log(Level.INFO,"generateValuesFor Table, Column columns::\tdataObject :: [{0}]",dataObject);
			DataAccess.update(dataObject);
	}
	
	/**
	 * Reverse of generateValues_UVHValues: sets TABLE_ID from the stored TABLE_NAME through
	 * getTableID. Rows without a name, or whose table has no TableDetails row (-1), are skipped.
	 * The update runs even when no row changed.
	 */
	public static void generateValues_UVHValuesForRevert() throws Exception{
			DataObject dataObject = DataAccess.get("UVHValues",(Criteria)null);
			Iterator iterator = dataObject.getRows("UVHValues");
			LOGGER.log(Level.INFO,"generateValuesForNewUVGColumn_REVERT :: dataObject :: {0}",dataObject);
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				//get tableName from the row
				String tableName = (String) row.get("TABLE_NAME");
				if(null == tableName){
					LOGGER.log(Level.SEVERE,"UVHValues Revert: TableName is  null for {0}",row);
                    continue;
				}
				Long tableId = getTableID(tableName);
				if(null==tableId || tableId.longValue() == -1L){
					LOGGER.log(Level.INFO,"UVHValues Revert: Unable to find TableID for {0}",row);
                    continue;
				}
				row.set("TABLE_ID",tableId);
				dataObject.updateRow(row);
			}
			LOGGER.log(Level.INFO,"UVHValues Revert: generateValuesFor TableID :: dataObject :: [{0}]",dataObject);
			DataAccess.update(dataObject);
	}
	
	/**
	 * Takes the second ":"-separated field as the column name, so "X:ROW_ID:Y" gives "ROW_ID" if
	 * the table defines ROW_ID, and null otherwise. The pattern must contain at least one ":".
	 */
	private static String getColumnNameFromUVHPattern(String tableName, String uvhPattern) throws Exception{
	   String[] patternVals = uvhPattern.split(":");
	   String cName = patternVals[1];
	   if(null == MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(cName)){
		return null;
	  }
	   return cName;
	}

	/**
	 * Returns the first column in the table's column-list order that has a generator name; any
	 * further such columns are ignored.
	 */
	private static ColumnDefinition getSingleUVHColumn(String tableName) throws Exception{

	    TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tableName);
	    ArrayList<ColumnDefinition> colDefs = (ArrayList)tDef.getColumnList();
	    for(ColumnDefinition colDef : colDefs){
		String uvgName = colDef.UVGName();
		if(uvgName != null){
		    LOGGER.info("Returning ColumnDefinition from getSingleUVHColumn method");
		    return colDef;
		}
	    }
	    LOGGER.info("Returning null from getSingleUVHColumn method");
	    return null;
	}
	
	/**
	 * Table id to name cache, filled by getTableName and never cleared.
	 */
	private static HashMap<Long,String> tableIdVsTableName = new HashMap();
	
	/**
	 * Reads the name from TableDetails and stores it in tableIdVsTableName, so
	 * generateValues_UVHValues queries each id only once.
	 */
	public static String getTableName(Long tableId) throws Exception{
   		SelectQuery sq = new SelectQueryImpl(new Table("TableDetails"));
		sq.addSelectColumn(Column.getColumn("TableDetails","TABLE_ID"));
		sq.addSelectColumn(Column.getColumn("TableDetails","TABLE_NAME"));                
		Criteria criteria = new Criteria(Column.getColumn("TableDetails","TABLE_ID"),tableId,Criteria.EQUAL) ;
		sq.setCriteria(criteria);
		DataObject data=DataAccess.get(sq);
		String tableName = (String) data.getFirstRow("TableDetails").get("TABLE_NAME");
		tableIdVsTableName.put(tableId,tableName);
		return tableName;
    }
	
	/**
	 * Adds ISPOPULATED to the physical Module table and registers it in ColumnDetails as a
	 * BOOLEAN, following the same existence check, id and sequence rules as add_ColDet_SQLType.
	 * SQL Server uses ADD without the COLUMN keyword.
	 */
	public static void addColumn_Module_Ispopulated() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'Module'";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			rs = s.executeQuery(sql);
			boolean exists = false;
			while(rs.next()){
				String colName = rs.getString(1);
				if(colName.equalsIgnoreCase("ISPOPULATED")){
					exists = true;
					break;
				}
			}
			
			if(!exists){
				String dbName = PersistenceInitializer.getConfigurationValue("DBName");
				if(dbName.equalsIgnoreCase("mssql")){
					sql = "ALTER TABLE Module ADD ISPOPULATED INTEGER(1)";
				}else{
					sql = "ALTER TABLE Module ADD COLUMN ISPOPULATED TINYINT(1)";
				}
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID");
				long newColID = oldColID+1L;
				sql = "INSERT INTO ColumnDetails VALUES ("+newColID+", "+getTableID("Module")+", 'ISPOPULATED', 'BOOLEAN', 1, 0, NULL, NULL, NULL, NULL, 0, NULL, NULL)";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				if(oldColID%300L == 0L){
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";
					LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
					s.execute(sql);
				}
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Runs only when TableDetails has no ServerDetails row. The loaded definition is read before
	 * it is removed from the metadata, then passed to DataAccess.createTable under the Persistence
	 * module.
	 */
	public static void createTable_ServerDetails() throws Exception{
		long tableID = getTableID("ServerDetails");
		if(tableID == -1L){
			TableDefinition td = MetaDataUtil.getTableDefinitionByName("ServerDetails");
			MetaDataUtil.removeTableDefinition("ServerDetails");
			DataAccess.createTable("Persistence", td);
		}
	}

	/**
	 * When TableDetails lists Tabs_Populated_ByXml, drops the physical table and deletes its
	 * TableDetails row. An id of 0 or no row leaves everything unchanged.
	 */
	public static void dropTable_TabsPopulated() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = "SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Tabs_Populated_ByXml'";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			rs = s.executeQuery(sql);
			long tableID = 0L;
			while(rs.next()){
				tableID = rs.getLong(1);
			}
			if(tableID > 0){
				sql = "DROP TABLE Tabs_Populated_ByXml";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				sql = "DELETE FROM TableDetails WHERE TABLE_NAME LIKE 'Tabs_Populated_ByXml'";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}

	/**
	 * Adds VALUE_DATATYPE (VARCHAR(30)) to JoinRelCriteria and registers it in ColumnDetails as
	 * CHAR with size 30, under the same rules as the other add-column helpers.
	 */
	public static void add_VALUE_DATATYPE_In_JoinRelCritTab() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql =null;
			sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'JoinRelCriteria'";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			rs = s.executeQuery(sql);
			boolean exists = false;
			while(rs.next()){
				String colName = rs.getString(1);
				if(colName.equalsIgnoreCase("VALUE_DATATYPE")){
					exists = true;
					break;
				}
			}
			if(!exists){
				String dbName = PersistenceInitializer.getConfigurationValue("DBName");
				if(dbName.equalsIgnoreCase("mssql")){
					sql = "ALTER TABLE JoinRelCriteria ADD VALUE_DATATYPE VARCHAR(30)";
				}else{
					sql = "ALTER TABLE JoinRelCriteria ADD COLUMN VALUE_DATATYPE VARCHAR(30)";
				}
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				long oldColID = getMaxValue("ColumnDetails","COLUMN_ID");
				long newColID = oldColID+1L;
				sql = "INSERT INTO ColumnDetails VALUES ("+newColID+", "+getTableID("JoinRelCriteria")+", 'VALUE_DATATYPE', 'CHAR', 1, 0, NULL, NULL, NULL, NULL, 30, NULL, NULL)";
				LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
				s.execute(sql);
				if(oldColID%300L == 0L){
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";
					LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
					s.execute(sql);
				}
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			if(s != null){
				s.close();
			}
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Unlike the ColumnDetails-based checks, this asks the live database through JDBC metadata
	 * whether the column exists. The ALTER statement comes from the adapter's SQL generator, so
	 * its syntax matches the configured database. Errors while closing are logged and rethrown.
	 */
	private static void handleConstraintDefinitionTableChange() throws MetaDataException, QueryConstructionException, SQLException {
	    if(!ifColumnExistInTable("ConstraintDefinition", "ACTUAL_CONSTRAINT_NAME")){
		LOGGER.info("Going to create column ::: ConstraintDefinition.ACTUAL_CONSTRAINT_NAME");
		AlterTableQuery atq = new AlterTableQueryImpl("ConstraintDefinition",1);
		atq.setColumnName("ACTUAL_CONSTRAINT_NAME");
		atq.setDataType("CHAR");
		atq.setMaxLength(100);
		Connection c = null; 
		Statement s = null;
		try{
		    c = RelationalAPI.getInstance().getConnection();
		    s = c.createStatement();
		    String alterSQL = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq) ;
		    LOGGER.log(Level.INFO,"Going to execute ::: {0}",alterSQL);
		    s.execute(alterSQL);

		}catch(SQLException e){
		    LOGGER.severe("Exception during add column ::: ConstraintDefinition.ACTUAL_CONSTRAINT_NAME");
		    e.printStackTrace();
		    throw e;
		}
		finally{
		    try {
			if(s != null){
			    s.close();
			}
		    } catch (SQLException ex) {
			LOGGER.log( Level.SEVERE, "Exception while closing statement", ex);
			throw ex;
		    }
		    try {
			if(c != null){
			    c.close();
			}
		    } catch (SQLException ex) {
			LOGGER.log( Level.SEVERE, "Exception while closing Connection", ex);
			throw ex;
		    }
		}
	    }else{
		LOGGER.info("ConstraintDefinition.ACTUAL_CONSTRAINT_NAME is already created hence column creation ignored...");
	    }
	}
	
	/**
	 * Same change as add_VALUE_DATATYPE_In_JoinRelCritTab, applied to RelationalCriteria.
	 */
	public static void add_VALUE_DATATYPE_In_RelCritTab() throws SQLException{
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try{

		    String sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'RelationalCriteria'";
		    c = RelationalAPI.getInstance().getConnection();
		    s = c.createStatement();
		    LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
		    rs = s.executeQuery(sql);
		    boolean exists = false;
		    while(rs.next()){
			String colName = rs.getString(1);
			if(colName.equalsIgnoreCase("VALUE_DATATYPE")){
			    exists = true;
			    break;
			}
		    }
		    if(!exists){
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			if(dbName.equalsIgnoreCase("mssql")){
			    sql = "ALTER TABLE RelationalCriteria ADD VALUE_DATATYPE VARCHAR(30)";
			}else{
			    sql = "ALTER TABLE RelationalCriteria ADD COLUMN VALUE_DATATYPE VARCHAR(30)";
			}
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			s.execute(sql);
			long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID");
			long newColID = oldColID+1L;
			sql = "INSERT INTO ColumnDetails VALUES ("+newColID+", "+getTableID("RelationalCriteria")+", 'VALUE_DATATYPE', 'CHAR', 1, 0, NULL, NULL, NULL, NULL, 30, NULL, NULL)";
			LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			s.execute(sql);
			if(oldColID%300L == 0L){
			    sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";
			    LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]",sql);
			    s.execute(sql);
			}
		    }
		}finally{
		    if(rs != null){
			rs.close();
		    }
		    if(s != null){
			s.close();
		    }
		    if(c != null){
			c.close();
		    }
		}
	    }

	/**
	 * Sets the path properties that the rest of the class reads. server.home defaults to ".",
	 * server.dir is its canonical path with backslashes turned into "/" (for example C:\app
	 * becomes C:/app), and server.conf is server.dir/conf. Logging is set up before the XML
	 * defaults are read, so their log lines reach the file.
	 */
	public static void init(Properties properties) throws Exception
	{
		if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INIT);
		}else{
			setProcessorState(INSTALL_INIT);
		}
		if(System.getProperty("server.home") == null)
		{
			System.setProperty("server.home",".");
		}
		// In Java source "\\\\" is the regex \\, which matches one backslash.
		System.setProperty("server.dir",new File(System.getProperty("server.home")).getCanonicalPath().replaceAll("\\\\","/"));	
		System.setProperty("server.conf",new File(System.getProperty("server.dir")+"/"+"conf"+"/").getAbsolutePath());
		initLog(System.getProperty("server.dir"),properties);
		setXMLsDefaultConfigurations(properties);
		LOGGER.log(Level.INFO,"server.home{0}",System.getProperty("server.home"));
		LOGGER.log(Level.INFO,"server.dir{0}",System.getProperty("server.dir"));
		LOGGER.log(Level.INFO,"server.conf{0}",System.getProperty("server.conf"));
	}

	/**
	 * Stored as a system property, so any code in the same JVM can read the last recorded step.
	 */
	public static void setProcessorState(int state){
		System.setProperty("STARTING_TO_PROCESS",""+state);
	}
	
	public static int getProcessorState(){
		String s =System.getProperty("STARTING_TO_PROCESS");
		// Returns -1 when no state has been recorded; a non-numeric value throws
		// NumberFormatException.
		return (s==null?-1:Integer.parseInt(s));
	}

	/**
	 * Loads the schema, dictionary, dynamic value handlers and personality from conf/<module>
	 * inside one transaction. Any failure rolls the transaction back and is rethrown.
	 */
	public static void addModuleWithoutConfFiles(String moduleName) throws Exception{
		try{
			String confFileDir = new File(System.getProperty("server.dir")+"/conf/"+moduleName).getCanonicalPath();
		    DataAccess.getTransactionManager().begin();
			PersistenceInitializer.loadDBSchema(confFileDir);
			PersistenceInitializer.loadDD(moduleName,confFileDir);
			PersistenceInitializer.loadDVHConf(confFileDir);
			PersistenceInitializer.loadPersonality(moduleName,confFileDir);
		    DataAccess.getTransactionManager().commit();
		}catch(Exception e){
			DataAccess.getTransactionManager().rollback();
			throw e;
		}
	}
    /**
     * Returns false when the file is missing, and true only when it is gone after the delete.
     */
    public static boolean delete(String fileName) throws Exception{
	    File file=new File(fileName);
		if(!file.exists()){
			return false;
		}
	    file.delete();
		if(!file.exists()){
			return true;
		}else{
			return false;
		}
	}
     
    /**
     * readLine strips the line endings and the lines are joined with nothing between them, so two
     * entries that differ only in CRLF versus LF give equal strings.
     */
    private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException
    {
	    StringBuilder builder = new StringBuilder();
	    BufferedReader bufferedReader = null;
	    try{
		    InputStream ip = jarFile.getInputStream(entry);
		    String line;
		    bufferedReader = new BufferedReader(new InputStreamReader(ip));
		    while ((line = bufferedReader.readLine()) != null) {
			    builder.append(line);
		    }
	    }finally{
	    	if(bufferedReader != null){
	    		bufferedReader.close();
			}
		}
    	return builder.toString();
    }

	/**
	 * Compares one entry's text in two jars and reports true when they differ. Both jars must
	 * contain the entry.
	 */
	static boolean isDataDictionaryModified(File oldFile,File newFile,String entryNameWithPackage) throws Exception{
		JarFile oldJarFile = new JarFile(oldFile);
		JarFile newJarFile = new JarFile(newFile);
		JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
		JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);
		String oldFileContent = getFileContent(oldJarFile,oldEntry);
		String newFileContent = getFileContent(newJarFile,newEntry);
		oldJarFile.close();
		newJarFile.close();
		return !oldFileContent.equals(newFileContent);
	}

	/**
	 * Returns false when the jar file is missing or lacks the entry. The jar is closed before the
	 * result is returned.
	 */
	public static boolean isExistsInJar(String jarNameWithFullPath,String entryNameWithPackage)throws Exception{
		File jarFile = new File(jarNameWithFullPath);
		if(!jarFile.exists()){
			return false;
		}
		JarFile jar = new JarFile(jarFile);
		if(jar == null){
			return false;
		}
		JarEntry entry = jar.getJarEntry(entryNameWithPackage);
		jar.close();
		if(entry == null){
			return false;
		}
		return true;
	}

	/**
	 * Unlike isExistsInJar there is no existence check, so a missing archive makes the ZipFile
	 * constructor throw.
	 */
	public static boolean isExistsInZip(String zipNameWithFullPath,String entryNameWithPackage)throws Exception{
		ZipFile zip = new ZipFile(zipNameWithFullPath);
		if(zip == null){
			return false;
		}
		ZipEntry entry = zip.getEntry(entryNameWithPackage);
		zip.close();
		if(entry == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Only for a query of operation type 1 whose column is nullable. It builds a type-2 query on
	 * the same table and column that copies the data type, a non-zero max length, the unique flag
	 * when set and any default value, marks it not-null, and applies it through
	 * DataAccess.alterTable. Other queries print a line and return false.
	 */
	public static boolean makeColumnAsNotNull(AlterTableQuery alterTableQuery) throws Exception{
	    if(alterTableQuery.getOperationType() == 1 && alterTableQuery.isNullable()){
		AlterTableQuery atq = new AlterTableQueryImpl(alterTableQuery.getTableName(),2);
		atq.setColumnName(alterTableQuery.getColumnName());
		atq.setDataType(alterTableQuery.getDataType());
		atq.setNullable(false);
		if(alterTableQuery.getMaxLength()!=0){
		atq.setMaxLength(alterTableQuery.getMaxLength());
		}
		if( alterTableQuery.isUnique())
		    {
			atq.setUnique(alterTableQuery.isUnique());
		    }
		if(alterTableQuery.getDefaultValue()!=null)
		{

			atq.setDefaultValue(alterTableQuery.getDefaultValue());
		}
		atq.setNullable(false);
		try {
		    DataAccess.alterTable(atq);
		    return true;
		} catch (Exception e) {
		    e.printStackTrace();
		    throw e;
		}
	    }
	    System.out.println("Else Case ::::");
	    return false;
	}


	/**
	 * Collects the table names in the dictionary's definition order and copies each one through
	 * the list overload.
	 */
	public static void importData(String oldDBName, String newDBName, DataDictionary dd) throws SQLException{
		List tableNames=new ArrayList();
		List tabDef_list = dd.getTableDefinitions();
		Iterator tabDef_iterator = tabDef_list.iterator();
		while(tabDef_iterator.hasNext()){
			TableDefinition tabDef = (TableDefinition)(tabDef_iterator.next());
			tableNames.add( tabDef.getTableName() );
		}
		importData(oldDBName, newDBName, tableNames);

	}

	/**
	 * Copies each table with INSERT INTO new.table SELECT * FROM old.table, so both schemas need
	 * matching column order. The first SQLException stops the loop and is rethrown.
	 */
	public static void importData(String oldDBName, String newDBName, List tableNames) throws SQLException{
		RelationalAPI relationalapi = RelationalAPI.getInstance();
		try {
			Iterator iterator = tableNames.iterator();
			LOGGER.log(Level.INFO,"New {0} old {1}",new Object[]{newDBName,oldDBName});
			while(iterator.hasNext()){
				String tableName = (String) iterator.next();
				String sql="INSERT INTO "+newDBName+"."+tableName+" SELECT * FROM "+oldDBName+"."+tableName;
				relationalapi.execute(sql);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Checks whether the given patch version allows uninstall, using the "uninstall" key of
	 * conf/ppm.properties inside that version's update.jar. A missing jar, entry or key, the value
	 * "true", or any exception all give true; only another value gives false.
	 */
	public static boolean getUninstall(Properties properties,String version)  {
		try{
			String updateJar = System.getProperty("server.dir");
			if(updateJar != null)
			{
				updateJar=updateJar+"/Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar" ;
			}else
			{
				updateJar="./Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar" ;
			}
			File file = new File(updateJar);
			LOGGER.log(Level.INFO,"update.jar ::{0}{1}",new Object[]{updateJar,file.exists()});
			if(!file.exists()){
				return true;
			}
			JarFile jar=new JarFile(updateJar);
			if(jar.getEntry("conf/ppm.properties") == null){
				jar.close();
				return true;
			}
			InputStream  stream = jar.getInputStream(jar.getEntry("conf/ppm.properties"));
			Properties props = new Properties();
			props.load(stream);
			stream.close();
			jar.close();
			String uninstall= props.getProperty("uninstall");
			if(uninstall == null || uninstall.equals("true")) {
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
    }

	/**
	 * Uninstall is allowed only if the given properties permit it and every installed service pack
	 * from the current version onward permits it too. The current version is "patchversion",
	 * replaced by the last entry of the uninstall list when that list has more than one entry. A
	 * null stream gives false.
	 */
	public static boolean isPatchVersionsUninstall(Properties properties,InputStream stream){
		Properties props=null;
		if(stream != null){
			boolean continueProcess=true;			
			try{
				props  = new Properties();
				props.load(stream);
				stream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			String uninstall= props.getProperty("uninstall");
			String[] versions=VersionProfile.getInstance().getTheVersions();
			for(int l=0;l<versions.length;l++)
			{
				LOGGER.log(Level.INFO,"Version[{0}] :: {1}",new Object[]{l,versions[l]});
			}
			String currentVersion = properties.getProperty("patchversion") ; 
			ArrayList list=com.adventnet.tools.update.UpdateManagerUtil.getTheListToUninstall();
			if(list.size() > 1){
				currentVersion = (String)list.get(list.size()-1);
			}
			LOGGER.log(Level.INFO,"uninstall :::{0}",uninstall);
			LOGGER.log(Level.INFO,"currentVersion{0}",currentVersion);
			if( uninstall == null || uninstall.equals("true")){
				String[] patchVersions=UpdateManager.getAllServicePackVersions(System.getProperty("server.dir"));
				if(patchVersions != null){
					// Starting at the end means that a current version missing from the installed
					// list leaves the check loop empty and the result true. With versions [A, B,
					// C] and current B, B and then C are checked, stopping at the first that
					// forbids uninstall.
					int j=patchVersions.length;
					for(int i=0;i< patchVersions.length ;i++){
						if(patchVersions[i].equals(currentVersion)){
							j=i;break;
						}
					}
					for(int k=j;k<patchVersions.length ;k++){
						LOGGER.log(Level.INFO,"Version :: {0}",patchVersions[k]);
						continueProcess=getUninstall(properties,patchVersions[k]);
						LOGGER.log(Level.INFO,"Uninstall :: {0}",continueProcess);
						if(!continueProcess)  break;
					}
				}else{
					continueProcess=true;
				}
			}else{
				continueProcess=false;
			}
			return continueProcess;
		}else{
			return false;
		}
    }

	/**
	 * Returns the first column, in getColumnNames order, that has unique-value generation, or null
	 * when none does.
	 */
	public static String getUVGColumnName(String tableName) throws Exception{
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		Iterator iterator = td.getColumnNames().iterator();
		while(iterator.hasNext()){
			String columnName = (String)iterator.next();
			ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
			if(cd.getUniqueValueGeneration() != null){
				return columnName;
			}
		}
		return null;
	}
	
	public static List sortTablesBasedOnTableOrder(List tableNames) throws Exception{
		throw new IllegalAccessException("Not yet implemented");
	}
	
	/**
	 * Adapts backtick-quoted SQL: PostgreSQL and Firebird get double quotes (`T` becomes "T"),
	 * Oracle and SQL Server get the backticks removed, and any other database gets the SQL
	 * unchanged.
	 */
	public static String getDBSpecificSQL(String sql){
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		System.out.println("dbName :: "+dbName);
		if(dbName.equalsIgnoreCase("postgres") || dbName.equalsIgnoreCase("firebird")){
			sql = sql.replaceAll("`","\"");
			System.out.println("getDBSpecificSQL :: "+sql);
			return sql;
		}else if(dbName.equalsIgnoreCase("oracle") || dbName.equalsIgnoreCase("mssql")){
			return sql.replaceAll("`","");
		}
		return sql;
	}
	
	/**
	 * Matches the name exactly first, then in lower case using an English locale. Any exception
	 * counts as "not present".
	 */
	public static boolean isDBHasTables(String tableName){
		Connection conn = null;
		boolean returnVal = true;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			List tables = RelationalAPI.getInstance().getDBAdapter().getTables(conn);
			returnVal = tables.contains(tableName);
			if(!returnVal){
				returnVal = tables.contains(tableName.toLowerCase(Locale.ENGLISH));
			}
		}catch(Exception e){
			e.printStackTrace();
			returnVal = false;
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return returnVal;
	}
	
    /**
     * Stops the database only when both the configuration and the "StartDBServer" system property
     * (default "true") allow it. Errors are printed and not thrown, so it can be used from failure
     * paths.
     */
    public static void stopDB(){
		if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && System.getProperty("StartDBServer","true").equalsIgnoreCase("true")){
				try {
					Properties dbProps = PersistenceInitializer.getDefaultDBProps();
					int port = getPort(dbProps.getProperty("url"));
					String user =  dbProps.getProperty("username");
					String password = dbProps.getProperty("password");
					stopDBServer(port,user,password);
				} catch (Exception ee) {
					System.out.println("Error occured While StopDB :: ");
					ee.printStackTrace();
				}
		}
	}
	
	public static int getPort(String urlstr) {
		// Groups are: the text up to "url=", the JDBC prefix up to the last colon, the digits
		// after it, and the rest.
		return getPort(urlstr,Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)"));
	}

	public static int getPort(String urlstr,Pattern pat) {
		int toReturn=0;
		String patstr = "url="+urlstr;
		Matcher mat = pat.matcher(patstr);
		if(mat.matches()) {
			try {
				toReturn = Integer.parseInt(mat.group(3));
			}catch(Exception e) {
				//do nothing
			}
		}
		return toReturn;
	}

	/**
	 * Runs the running-server check first, then the check for a failed earlier patch; each throws
	 * a RuntimeException with the message shown to the user.
	 */
	public static void isDBPortFree()throws Exception{
		checkServerStatus();
		checkForPPMErrors();
	}

	/**
	 * The first line of bin/.lock holds the port a running server uses. If that port cannot be
	 * bound, the server is taken to be up, so the user is told (by dialog, or on the console when
	 * headless) and a RuntimeException is thrown. No lock file means nothing to check, while a
	 * non-numeric line throws NumberFormatException.
	 */
	public static void checkServerStatus() throws Exception{
		int port=-1;
		File lockFile=new File(System.getProperty("server.home")+"/bin/.lock");
		if(!lockFile.exists()){
			return;
		}
		BufferedReader br=null;
		try {
			br = new BufferedReader(new FileReader(lockFile));
			if( br != null && !isPortFree((port=Integer.parseInt(br.readLine())))){
				String errorMessage="Please shutdown/stop the server before applying the patch.";
				if(!GraphicsEnvironment.isHeadless()){
					JOptionPane.showMessageDialog((Component)null,errorMessage);
				}else{
					ConsoleOut.println(errorMessage);
				}
				throw new RuntimeException(errorMessage);
			}
		}catch(Exception e){
			e.printStackTrace();	
			throw e;
		}finally{
			if(br != null){
				br.close();
			}
		}
	}

	/**
	 * A port of 0 or below counts as not free. Otherwise the test tries to bind a ServerSocket on
	 * the loopback address, which getByName(null) returns, and closes it again at once.
	 */
	private static boolean isPortFree(int port) {
		if(port <=0){
			return false;
		}
		ServerSocket sock=null;
		try {
			sock = new ServerSocket(port, 0, InetAddress.getByName(null));
		} catch (Exception ex) {
			return false;
		} finally {
			if (sock != null ) {
				try {
					sock.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Install entry point, in order: mark the operation as install, run init, set backUpDir to
	 * Patch/<patchversion>/<context>/, check the server and earlier failures, keep the properties,
	 * then initialize. SCHAR migration runs when "migrateSCHARCols" is true, before a false result
	 * stops the database.
	 */
	public static boolean initializeForInstall(Properties properties) throws Exception{
		if(isMickeyInitialized){
			LOGGER.log(Level.INFO,"Mickey already initialized.");
			return true;
		}
		boolean returnVal=false;
		System.setProperty("LocalMetaData","com.adventnet.persistence.PPMMetaDataInfo");
		System.setProperty("UpdateOperation",String.valueOf(INSTALL));
		init(properties);
		String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context")+"/";
		System.setProperty("backUpDir",backUpDir);
		UpdateManagerUtil.isDBPortFree();
		LOGGER.log(Level.INFO,"properties :: {0}",properties);
		// "handlePersDDChanges" set to true (any case) maps to 1 and anything else to 0.
		int handlePersDDChanges = properties.getProperty("handlePersDDChanges","false").equalsIgnoreCase("true")?1:0;
		setPPMProperties(properties);
		returnVal = initializeMicKey(handlePersDDChanges);
		if((properties.getProperty("migrateSCHARCols","false")).equalsIgnoreCase("true")){
			List<String> notToHandleTableNames = new ArrayList<String>();
			String tableNames = properties.getProperty("createNoTempSCHARColForTables","");
			LOGGER.log(Level.INFO,"comma seperated tableNames :: [{0}]",tableNames);
			// Comma-separated names are trimmed, so "A, B" gives [A, B], and an empty value gives
			// an empty list.
			StringTokenizer stk=new StringTokenizer(tableNames,",");
			while(stk.hasMoreTokens()){
				String tableName=stk.nextToken().trim();
				notToHandleTableNames.add(tableName);
			}
			LOGGER.log(Level.INFO,"notToHandleTableNames :: {0}",notToHandleTableNames);
			migrate_Encrypted_Columns(notToHandleTableNames);
		}
		if(!returnVal){
			PersistenceInitializer.stopDB();
		}
		LOGGER.log(Level.INFO,"initializeMicKey finished");
		return returnVal;
	}

	public static boolean initializeForRevert(Properties properties) throws Exception{
		// The operation is set to revert before the early-return check, so even an
		// already-initialized run reports revert from then on.
		System.setProperty("UpdateOperation",String.valueOf(REVERT));
		if(isMickeyInitialized){
			LOGGER.log(Level.INFO,"Mickey already initialized.");
			return true;
		}
		boolean returnVal=false;
		System.setProperty("LocalMetaData","com.adventnet.persistence.PPMMetaDataInfo");
		UpdateManagerUtil.init(properties);
		String backUpDir = "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context")+"/";
		System.setProperty("backUpDir",backUpDir);
		UpdateManagerUtil.isDBPortFree();
		setPPMProperties(properties);
		// Revert applies no in-place schema changes and no SCHAR migration.
		returnVal = UpdateManagerUtil.initializeMicKey();
		if(!returnVal){
			PersistenceInitializer.stopDB();
		}
		LOGGER.log(Level.INFO,"initializeMicKey finished");
		return returnVal;
	}
	
	/**
	 * Decides which modules the patch touched. Directory names without a dot in the backup conf
	 * folder count as changed. On install the new module list comes from conf/module.xml and the
	 * old one from the database; on revert the database holds the new list and the backed-up
	 * module.xml the old one. New modules, changed modules and modules missing from the new list
	 * are all recorded. Errors are only logged, so initialization continues with partial lists.
	 */
	private static void generateConfigurations(Properties properties)throws Exception{
		boolean isInstall=isInstall();
		String separator = File.separator;
		String serverHome = System.getProperty("server.dir");
		String backUpDir = System.getProperty("backUpDir");
		String backUpConfPath = serverHome+separator+backUpDir+separator+"conf";
		File dir = new File(backUpConfPath);
        if(dir.exists()){    
			List<String> fileList = Arrays.asList(dir.list());
			DataObject newModule = null;
			DataObject oldModule = null;
			List modifiedModules = getModuleNames(fileList);
			LOGGER.log(Level.INFO,"Modified Module names ::: [{0}]",modifiedModules);
			try{
				String confPath = serverHome+separator+"conf"+separator;
				if(isInstall){
					newModule = Xml2DoConverter.transform(new File(confPath+"module.xml").toURL());
					oldModule = UpdateManagerUtil.getAllModuleDO();
				}
				else{
					newModule = UpdateManagerUtil.getAllModuleDO();
					oldModule = UpdateManagerUtil.getOldModuleDO();
				}
                Iterator iterator = newModule.getRows("Module");
                while(iterator.hasNext()){
                    Row moduleRow = (Row)iterator.next();
                    String moduleName = moduleRow.get("MODULENAME").toString();
						modulesOrderList.add(moduleName);
						if(modifiedModules.contains(moduleName) ){
								addToModifiedModule(confPath, moduleName);
						}else{
								Criteria moduleNameCri = new Criteria(Column.getColumn("Module", "MODULENAME"),moduleName,Criteria.EQUAL);
								Row row = oldModule.getRow("Module",moduleNameCri);
								if(row == null){
									LOGGER.log(Level.INFO,"New Module {0} added",moduleName);
									addToModifiedModule(confPath, moduleName);
								}
						}
					}
					
				iterator = oldModule.getRows("Module");
				while(iterator.hasNext()){
				    Row moduleRow = (Row)iterator.next();
				    String moduleName = moduleRow.get("MODULENAME").toString();
					Criteria moduleNameCri = new Criteria(Column.getColumn("Module", "MODULENAME"),moduleName,Criteria.EQUAL);
					Row row = newModule.getRow("Module",moduleNameCri);
					if(row == null){    
						LOGGER.log(Level.INFO,"Old Module {0} deleted",moduleName);
						addToModifiedModule(confPath, moduleName);
					}
				}
				LOGGER.log(Level.INFO,"Modified modules in order :: [{0}]",modifiedModulesList);
			}
			catch(Exception ze)
			{
				LOGGER.log(Level.WARNING,"Exception during generating configuration method ::: ");
				ze.printStackTrace();
			}catch(Throwable t){
				LOGGER.log(Level.WARNING,"Exception during generating configuration method ::: ");
				t.printStackTrace();
			}
		}else{
			LOGGER.log(Level.SEVERE,"{0} File not exist!",dir);
		}
	}

	/**
	 * Records the module as modified. If the backup holds its personality-configuration.xml, it
	 * also sets isPersXMLModified and maps the module to that file's live path, built as confPath
	 * + module + separator; confPath already ends with a separator.
	 */
	private static void addToModifiedModule(String confPath, String moduleName) throws Exception{
				String separator = File.separator;
				String serverHome = System.getProperty("server.dir");
				String backUpDir = System.getProperty("backUpDir");
				String backUpConfPath = serverHome+separator+backUpDir+separator+"conf";
				LOGGER.log(Level.INFO,"[{0}] Module modified ",moduleName);
				modifiedModulesList.add(moduleName);
				String moduleDir = confPath+moduleName+separator ;
				String perConfPath = backUpConfPath+separator+moduleName+separator+"personality-configuration.xml";
				File perConfFile = new File(perConfPath);
				if(perConfFile.exists()){
					isPersXMLModified = true;
			    persConfMap.put(moduleName, moduleDir+"personality-configuration.xml");
				}
	}

    /**
     * Scans the patch archive. Every entry name is added to filesInPPM, and any nested persistence
     * jar (.jar or .ujar) is streamed to check whether it carries the metadata
     * data-dictionary.xml. Errors are printed, and the archive is always closed.
     */
    private static void checkMetaDDModified(){
		isMetaDDModified = false;
		ZipFile zipfile = null;
		String ppmFilePath = getPPMFilePath();
		LOGGER.log(Level.INFO,"PPM file path ::: {0}",ppmFilePath);
		try{
			zipfile = new ZipFile(ppmFilePath);
			Enumeration e = zipfile.entries();
			while(e.hasMoreElements()){
				ZipEntry zipentry = (ZipEntry)e.nextElement();
				String entryName = zipentry.getName();
				if(entryName.endsWith("AdvPersistence.jar") || entryName.endsWith("AdvPersistence.ujar")){
					JarInputStream jarin =null;
					try{
						jarin = new JarInputStream(zipfile.getInputStream(zipentry));
						JarEntry jarEntry = jarin.getNextJarEntry();
						while(jarEntry != null){
							String jarEntryName = jarEntry.getName();
							if(jarEntryName.endsWith("com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")){
								LOGGER.log(Level.INFO,"Meta Persistence DataDictionary Modified");
								isMetaDDModified = true;
							}
							jarEntry = jarin.getNextJarEntry();
						}
					}finally{
					    if(jarin != null){
							jarin.close();
					    }
					}
				}
				addFileNameInPPMFileList(entryName);
			}
			LOGGER.log(Level.INFO,"List of file is PPM {0}",filesInPPM);
		}catch(ZipException ze){
			LOGGER.log(Level.SEVERE,"PPM file not found in specified path !!!");
			ze.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(zipfile != null){
					zipfile.close();
				}
			}catch(Exception e){}
		}
    }

	/**
	 * inf.xml is read from one level above backUpDir, and the file names of every file group of
	 * the patch context are appended to filesInPPM.
	 */
	static void loadPPMFileList(Properties properties){
		String separator = File.separator;
		String serverHome = System.getProperty("server.dir");
		String backUpDir = System.getProperty("backUpDir");
		String infxml = serverHome+separator+backUpDir+separator+".."+separator+"inf.xml";
		LOGGER.log(Level.INFO,"Going to read file ::: {0}",infxml);
		XmlParser xmlParser = new XmlParser(infxml);
		Object context = properties.getProperty("context");
		UpdateData ud = (UpdateData)xmlParser.getXmlData().getContextTable().get(context);
		Vector fileGroups=ud.getContextVector();
		for(int i=0;i< fileGroups.size() ;i++)
		{
			FileGroup fg=(FileGroup)fileGroups.get(i);
			Vector fileNames=fg.getFileNameVector();
			for(int j=0 ; j< fileNames.size() ;j++)
			{
				filesInPPM.add(fileNames.get(j).toString());
			}
		}
	}

	/**
	 * Uses the backed-up module.xml, or the live conf/module.xml when no backup copy exists.
	 */
	private static DataObject getOldModuleDO() throws Exception{
        String separator  = File.separator;
		String serverHome = System.getProperty("server.dir");
		String backUpDir = System.getProperty("backUpDir");
		String backUpConfPath = serverHome+separator+backUpDir+separator+"conf";
    	String serverConfPath = serverHome+separator+"conf";
		DataObject oldModuleDO = null;
		try{
			File oldModuleXml = new File(backUpConfPath+separator+"module.xml");
			if(!oldModuleXml.exists()){
				oldModuleXml = new File(serverConfPath+separator+"module.xml");
			}
			oldModuleDO = Xml2DoConverter.transform(oldModuleXml.toURL()); 
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception during loading old module xml [{0}]",ex);
			throw ex;
		}
		return oldModuleDO;
	}

	private static void addFileNameInPPMFileList(String fileName){
		filesInPPM.add(fileName);
	}
	
	public static boolean isExistInPPM(String fileName){
		return filesInPPM.contains(fileName);
	}
	
	public static boolean isMetaDDModified(){
		return isMetaDDModified;
	}

	/**
	 * Asks the installer window for the patch path. Any failure, including a missing or different
	 * UI, falls back to the command-line patch path.
	 */
	private static String getPPMFilePath(){
		try{
		    InstallUI ins = (InstallUI)(Object)com.adventnet.tools.update.UpdateManagerUtil.getParent();
		    UpdateManagerUI uui = (UpdateManagerUI)(Object)ins.getTopFrame();
			return uui.getPPMPath();
		}catch(Exception e){
			return com.adventnet.tools.update.UpdateManagerUtil.getCMDPatchPath();
		}
	}
	
	/**
	 * Keeps names without a dot, so a directory such as "Persistence" is kept and "module.xml" is
	 * dropped.
	 */
	private static List getModuleNames(List<String> fileList){
		List<String> moduleNames = new ArrayList<String>();
		for(String name : fileList){
			if(!name.contains(".")){
				moduleNames.add(name);
			}
		}
		return moduleNames;
	}

	/**
	 * Returns the shared list itself, so changes made by the caller change this class's state.
	 */
	public static List<String> getModifiedModules(){
		return modifiedModulesList;
	}

	public static List<String> getModuleOrderList(){
		return modulesOrderList;
	}

	public static String getPersConfigName(String moduleName){
		return persConfMap.get(moduleName);
	}

	public static boolean isContainDDfilesXML(String moduleName){
		return ddFilesMap.containsKey(moduleName);
	}
	
	/**
	 * Copies in 1024-byte chunks. A missing source is rethrown as FileNotFoundException with a
	 * dd-files.xml message, while other I/O errors are logged and swallowed.
	 */
	private static void copyDDFilesXml(String srcPath ,String destPath) throws FileNotFoundException{
		InputStream inStream = null;
		OutputStream outStream = null;

		try{
			LOGGER.log(Level.INFO,"Copying dd-files.xml FROM -> \"[{0}]\" TO -> \"[{1}]\"",new Object[]{srcPath,destPath});
			inStream = new FileInputStream(new File(srcPath));
			outStream = new FileOutputStream(new File(destPath));

			byte[] buf = new byte[1024];
			int siz;
			while((siz=inStream.read(buf))>0)  
			{
				outStream.write(buf, 0,siz);
			}
	    }catch(FileNotFoundException ex){
		LOGGER.log(Level.SEVERE," {0} File not found",srcPath);
		throw new FileNotFoundException("dd-files.xml File not found in "+srcPath);
	    }catch(IOException ex){
		LOGGER.log(Level.SEVERE," File IO exception during file copy",ex);
		ex.printStackTrace();
	    }finally{
		try{
		    if(inStream != null){
			inStream.close();
		    }
		}catch(IOException ex){
		    LOGGER.log(Level.SEVERE,"Exception during InputStream closing");
		}
		try{
		    if(outStream != null){
			outStream.close();
		    }
		}catch(IOException ex){
		    LOGGER.log(Level.SEVERE,"Exception during OutputStream closing");
		}
	    }
	}

	public static Properties getProperties(){
		return UpdateManagerProps;
	}

    /**
     * Same guard as stopDB. PostgreSQL is stopped through its JDBC url (the port is not used),
     * MySQL through the port, and Firebird through PersistenceInitializer. Any other database is
     * left running.
     */
    public static void stopDBServer(int port, String userName, String passwd)throws IOException{
	if(!PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") || !System.getProperty("StartDBServer","true").equalsIgnoreCase("true")){
	    return;
	}
	String dbName = PersistenceInitializer.getConfigurationValue("DBName");
	if(dbName.equalsIgnoreCase("postgres")){
		//The port number is not used if this is postgres
	    	Properties dbProps = PersistenceInitializer.getDefaultDBProps();
    	    	String url = dbProps.getProperty("url");
	    	stopPostgresDBServer(url,userName,passwd);
	}else if(dbName.equalsIgnoreCase("mysql")){
	    	stopMysqlDBServer(port,userName,passwd);
	}else if(dbName.equalsIgnoreCase("firebird")){
		try{
			PersistenceInitializer.stopDB();
	    	}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Unable to stop FireBird database ::  {0}",ex);
	    }
	}
    }

	private static void stopPostgresDBServer(String url,String userName,String passwd)throws IOException{
    	// The "stopscript" property is set before shutDownDB so the database is stopped
    	// forcefully; an SQLException is rethrown as an IOException with the original as its
    	// cause.
    	System.setProperty("stopscript","true");
	LOGGER.log(Level.INFO,"stopscript property is set as true to forcefully stop the DB.");
   	try {
		    ((PostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter()).shutDownDB(url,userName,passwd);
	    }catch(SQLException e) {
			IOException exception =  new IOException(e.getMessage());
			exception.initCause(e);
			throw exception;
    	}
    }
    
	/**
	 * Arguments go in this order: port, user, then the canonical socket path (only off Windows and
	 * when "mysql.socket" is set), then the password when it is not null. For example: 3306, root,
	 * /tmp/mysql.sock.
	 */
	private static void stopMysqlDBServer(int port, String userName, String passwd)throws IOException{
		List commandList = new ArrayList();
		commandList.add(String.valueOf(port));
		commandList.add(userName);
		String osName = System.getProperty("os.name");
		String socket = null;
		String sockFile = System.getProperty("mysql.socket");
		if(sockFile != null){
		    try{
			File dbFile = new File(sockFile);
			socket = dbFile.getCanonicalPath();
		    }catch(IOException iex){
			iex.printStackTrace();
		    }
		}
		if(osName != null && !osName.startsWith("Windows") && socket != null){
		    commandList.add(socket);
		}
		if(passwd != null){
		    commandList.add(passwd);
		}
		String[] stopBatchFileArgs = (String[]) commandList.toArray(new String[commandList.size()]);
		(new MySqlDBInitializer()).stopDBServer(stopBatchFileArgs);
	}


	/**
	 * Finds the newest file in server.home/Backup by modification time and asks the user to
	 * confirm using it. It returns false when the folder is missing or empty, or when the answer
	 * is No.
	 */
	public static boolean ensureBackup(){
		String backupDBDir = System.getProperty("server.home")+"/Backup/";
		File backUpDir = new File(backupDBDir);
		if(backUpDir.exists()){
			File [] files = backUpDir.listFiles();
			if(files.length <=0)return false;
			File lastModifiedFile = files[0];
			for(int i=1 ; i<files.length;i++){
				if(lastModifiedFile.lastModified() < files[i].lastModified()){
					lastModifiedFile = files[i];	
				}
			}
			String message="Last backed up file was "+lastModifiedFile+"\n Do u want to proceed with this?";
			int ok = JOptionPane.showConfirmDialog((Component)null,message,"Do u want to Proceed?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
			if(ok == JOptionPane.YES_OPTION) return true;
		}
		return false;
	}
	
/**
 * ppm.err is written by halt, so once a run halts, every later install or revert stops here until
 * that file is removed.
 */
public static void checkForPPMErrors()throws Exception{
	File file = new File(System.getProperty("server.home")+"/Patch/ppm.err");
	if(file.exists()){
		String message="Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
		if(!GraphicsEnvironment.isHeadless()){
			JOptionPane.showMessageDialog((Component)null,message);
		}else{
			ConsoleOut.println(message);
		}
		throw new RuntimeException(message);
	}
}

/**
 * Halts with a generic message.
 */
public static int halt(){
	return halt("Irrevertable exception occurred.");
}

/**
 * Stops the database, ignoring errors, then appends the support message to Patch/ppm.err
 * (appending, so repeated halts add more text). It prints the reason and returns 5 to the caller.
 */
public static int halt(String haltMessage){
	try{
		stopDB();
	}catch(Exception e){}
	try{
		FileOutputStream fos=null;
		String message="Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
		try{
			File file = new File(System.getProperty("server.home")+"/Patch/ppm.err");
			System.out.println("File "+file);
			fos = new FileOutputStream(file,true);
			fos.write(message.getBytes());
		}finally{
			if(fos != null){
				fos.close();
			}
		}
	}catch(Exception e){
		System.out.println("Error Occured while writing ppm.err file.");
		e.printStackTrace();
	}
	System.out.println("\n\nError occurred :: "+haltMessage+"\n\n");
	return 5;
}

  /**
   * PrintStream installed by initLog that turns printed text into INFO records of the "SYSOUT" or
   * "SYSERR" logger. flush, close, checkError and setError do nothing, so the redirected streams
   * cannot be closed or marked failed.
   */
  public static class DummyLogger extends PrintStream{
	Logger logger = null;
	public DummyLogger(boolean isSysOut){
	  super(System.err);
	  if(isSysOut){
	    logger = Logger.getLogger("SYSOUT");
	  }else{
	    logger = Logger.getLogger("SYSERR");
	  }
	}
	public void flush(){}
	public void close(){}
	public boolean checkError(){
	  return false;
	}
	protected void setError(){}
	public void write(int b){
	  logger.log(Level.INFO,String.valueOf(b));
	}
	/**
	 * Each call becomes one log record built from the slice in the platform charset; empty or null
	 * buffers are ignored.
	 */
	public void write(byte[] buff, int off, int len){
	  if(buff!=null && len>0){
	  logger.log(Level.INFO,new String(buff,off,len));
	  }
	}
	/**
	 * The println and print overrides skip null, blank or newline-only text. For objects the blank
	 * test uses the trimmed text, but the original untrimmed text is what gets logged.
	 */
	public void println(char[] message){
	  if(message!=null && message.length>0){
		String str = String.valueOf(message).trim();
		if(str.length() > 0 && !str.equals("\n"))
	    logger.log(Level.INFO,str);
	  }
	}
	public void println(char message){
	  if(message!=' ' && message!='\n')
	  logger.log(Level.INFO,String.valueOf(message));
	}
	public void println(boolean message){
	  logger.log(Level.INFO,message==true?"true":"false");
	}
	public void println(Object message){
	  if(message!=null )	{
		String str = message.toString().trim();
		if(str.length() > 0 && !str.equals("\n"))
	    logger.log(Level.INFO,message.toString());
	  }
	}
	public void print(Object message){
	  if(message!=null )	{
		String str = message.toString().trim();
		if(str.length() > 0 && !str.equals("\n"))
	    logger.log(Level.INFO,message.toString());
	  }
	}
  }

	/**
	 * Names of the system properties that set the source and target versions. The getters below
	 * return a fixed default version string when a property is unset.
	 */
	public static final String FROM_VERSION = "FROM_VERSION";
	public static final String TO_VERSION = "TO_VERSION";

	static String getToVersion(){
		return System.getProperty(TO_VERSION,"MICKEYLITE_1_0_M5_33");
	}

	static String getFromVersion(){
		return System.getProperty(FROM_VERSION,"MICKEYLITE_1_0_M5_33");
	}

	public static boolean isInstall(){
		// "UpdateOperation" must be set, which initializeForInstall and initializeForRevert do
		// first.
		return System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL));
	}

	/**
	 * The relative backup folder, for example Patch/<patchversion>/<context>/, as set by
	 * initializeForInstall or initializeForRevert.
	 */
	public static String getBackUpDir(){
		return System.getProperty("backUpDir");
	}

	public static String getServerDir(){
		return System.getProperty("server.dir");
	}	

	public static String getServerConfDir(){
		return System.getProperty("server.conf");
	}
	
	/*************************************************************************************
   *   Checks whether a column exists in the table or not, with case insensitive
   *   column name check and  table name
   * @param tableName
   * @param columnName
   * @return true if the column exists in the table
   * @throws SQLException
   */
  private static boolean ifColumnExistInTable(String tableName, String columnName) throws SQLException {

		LOGGER.log(Level.INFO,"searching for column name [{0}] in the table [{1}]", new Object[]{ columnName,tableName });
		if(tableName != null && columnName != null)
		{
			Connection conn = null;
			ResultSet rs = null;
			try{
				conn = RelationalAPI.getInstance().getConnection();
				DatabaseMetaData meta = conn.getMetaData();
				// If the adapter leaves the name unchanged, the JDBC lookup uses the lower-case
				// name; otherwise it uses the name exactly as given.
				String dbSpecificTableName = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
				if(dbSpecificTableName.equals(tableName)){
					rs = meta.getColumns(null,null,tableName.toLowerCase(Locale.ENGLISH),null);
				}else{
					rs = meta.getColumns(null,null,tableName,null);
				}
				while(rs.next()){
					String colName = rs.getString("COLUMN_NAME");
					if(columnName.equalsIgnoreCase(colName)){
						LOGGER.log(Level.INFO,"column name [{0}] alreary exists in the table [{1}] hence returning true", new Object[]{ columnName,tableName });
						return true;
					}
				}
			}finally{
				if(rs != null){
					rs.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			LOGGER.log(Level.INFO,"column name [{0}] not exists in the [{1}] hence returning false", new Object[]{ columnName,tableName });
			return false;
		}
		 else {
		  throw new IllegalArgumentException("table name or column name should not be null");
		}
	  }
	  
	  /**
	   * Runs before the database starts and reads persistence-configurations.xml directly. Only
	   * for PostgreSQL started by this tool on Windows versions whose name contains "2003" or
	   * "xp": when the data directory exists and neither the SID helper nor initpg.lock is
	   * present, it runs bin/initPgsql.bat once. It waits for the script, then writes a timestamp
	   * into initpg.lock so later runs skip it. The exit value is only logged.
	   */
	  private static void changePermissionsForDataDirectory() throws Exception {
 		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		boolean isWindows = osName.contains("windows") ? true : false;
 		String fileName =  System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
 		ConfigurationParser cp = new ConfigurationParser(fileName);
 		String dbName = (String)cp.getConfigurationValue("DBName");
		boolean startDBServer = Boolean.valueOf((String)cp.getConfigurationValue("StartDBServer")).booleanValue();
		LOGGER.log(Level.INFO,"DBName ::: {0}", dbName);
		LOGGER.log(Level.INFO,"startDBServer ::: {0}",startDBServer);
		LOGGER.log(Level.INFO,"osString ::: {0}",osName);
		LOGGER.log(Level.INFO,"isWindows ::: {0}",isWindows);
		if( startDBServer && dbName.equalsIgnoreCase("postgres") && isWindows && (osName.contains("2003") || osName.contains("xp"))){

			String binDir = System.getProperty("server.home")+File.separator+"bin"+File.separator;
			String dbhome = System.getProperty("db.home",System.getProperty("server.home")+File.separator+"pgsql");
			File dataDirectory = new File(dbhome+File.separator+"data");
			File lockFile = new File(dataDirectory.getCanonicalPath()+File.separator+"initpg.lock");
			File convSidFile = new File(binDir+"ConvertSIDTOAccountName.exe");
			
			boolean isConvSidExeExists = convSidFile.exists();
			boolean isDataDirExists = dataDirectory.exists();
			LOGGER.log(Level.INFO,"is ConvertSIDTOAccountName.exe exists ::: {0}",isConvSidExeExists);
			LOGGER.log(Level.INFO,"id DataDirectory exists ::: {0}",isDataDirExists);
			LOGGER.log(Level.INFO,"is initpg.lock exists ::: {0}",lockFile.exists());
			
			if( !lockFile.exists() && !isConvSidExeExists && isDataDirExists){
				List<String> commandList = new ArrayList<String>();
				String initPgsql=binDir+"initPgsql.bat";
				commandList.add(initPgsql);
				ProcessBuilder processBuilder = new ProcessBuilder(commandList);
				Process initPgsqlProcess = processBuilder.start();
				dump(initPgsqlProcess,Logger.getLogger("pglog"));
				int exitValue = initPgsqlProcess.waitFor();
				FileOutputStream fos = null;
				try {
				    fos = new FileOutputStream(lockFile);
				    fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
				    fos.close();
				}finally
				{
				    if(fos != null)
				    {
					try{
					    fos.close();
					}catch(IOException ioe)
					{}
				    }
				}
				LOGGER.log(Level.INFO,"data directory permission sucessfully changed. exitValue :: {0}",exitValue);
				return;
			}
		}
		LOGGER.info("Data directory change permission steps skipped");
	  }
	  
	/**
	 * Thread that copies one process stream line by line into the given logger, or into this
	 * class's logger when none is given, until the stream ends.
	 */
	private static class ProcessWriter extends Thread {
		BufferedReader br;
		Logger log=null;
		ProcessWriter(BufferedReader br,Logger logger) {
			this.br = br;
			this.log=logger;
		}
		public void run() {
			try {
				String line = "";
				while ( (line = br.readLine())  != null) {
					if(log==null)
						LOGGER.info(line);
					else
						log.info(line);
				}
			}catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Drains stderr and stdout on separate threads so the child process cannot block on a full
	 * pipe. The threads are not joined; the caller waits on the process itself.
	 */
	public static void dump(Process p,Logger logger) {
		ProcessWriter errorWriter = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())),logger);
		ProcessWriter outputWriter = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())),logger);
		errorWriter.start();outputWriter.start();
	}
 
}
