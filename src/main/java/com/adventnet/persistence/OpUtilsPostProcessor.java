/*
 * Applies a patch to an existing installation's database in a fixed order. install first calls
 * initialize, which sets the shared static RelationalAPI, and then calls installPatch.
 * installPatch drops application foreign keys that point at framework tables and runs
 * conf/backUP.sql. It then rebuilds and registers the framework and module data dictionaries and
 * fills the Module and configuration tables. After that it copies rows from the tables named in
 * loadDataFromBackupTables into the framework tables, alters the application schema and re-creates
 * the dropped foreign keys. It finishes with the AAA, server-status and DO XML steps. Each helper
 * opens and closes its own connection through relAPI, so initialize must run before any other
 * step. install returns 1 on success and 9 on any exception, and it always tries to stop the
 * database afterwards.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The public install, revert, getErrorMsg, getFilesToModify and isFilesToBeBackedUp methods are
 * the entry points of the interface; the protected steps are separate methods, so a subclass can
 * override one stage of installPatch without copying the rest.
 */
public class OpUtilsPostProcessor implements PrePostProcessInterface
{
    private static final Logger OUT = Logger.getLogger(OpUtilsPostProcessor.class.getName());

    /**
     * Null until initialize runs; every query helper calls relAPI.getConnection(), so calling any
     * of them earlier fails with a NullPointerException.
     */
    private static RelationalAPI relAPI = null;

    /**
     * Used only by dropAppFKsRefFrameworkTables: any application whose name is not in this list
     * counts as an application module when the constraints to drop are chosen.
     */
    private static String[] frameworkOldModuleNames = new String[] {"MetaPersistence", "Persistence", "Logging",
        "I18N", "CustomView", "WorkEngine", "ClientFramework", "ClientComponents"};
    /**
     * Used to re-create foreign keys after the rebuild and by createFrameworkModuleTables, which
     * skips the first two entries because those two dictionaries are loaded there from class
     * resources.
     */
    private static String[] frameworkNewModuleNames = new String[] {"MetaPersistence", "Persistence", "I18n",
        "Audit", "Authentication", "Authorization", "CustomView", "TaskEngine", "ClientFramework", "ClientComponents"};

    private static String[] oldApplicationModuleNames = new String[] {"Oputils", "oputils_client"};
    /**
     * Iterated by createFrameworkModuleTables to load each module's dictionary and by
     * populateApplicationAAAEntries to add an AaaModuleService row for each module found in the
     * Module table.
     */
    private static String[] newApplicationModuleNames = new String[] {"Oputils", "oputils_client"};
  

    /**
     * Returns the APPL_ID of every SB_Applications row whose APPL_NAME is not in the given list,
     * so the given framework names decide which ids count as application ids; if every name is in
     * the list, the list is empty.
     */
    protected List<Integer> getAppModuleApplIDs(String[] frameworkModuleNames) throws Exception
    {
        List<Integer> appModuleIDs = new ArrayList<Integer>();
        // The IN list comes from getModuleNamesStr, for example {"I18n", "Audit"} gives NOT IN
        // ('I18n', 'Audit').
        String sql = "SELECT \"APPL_ID\" FROM \"SB_Applications\" WHERE APPL_NAME NOT IN ("+getModuleNamesStr(frameworkModuleNames)+")";
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while (rs.next())
            {
                appModuleIDs.add(rs.getInt(1));
            }
            return appModuleIDs;
        }
        finally
        {
            // Resources are closed in the reverse order of opening; safeClose swallows close
            // errors, so an exception from the query is not replaced.
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            OUT.log(Level.INFO, "Exiting doBackUp() method");
        }
    }

    /**
     * Joins the names into a quoted, comma-separated SQL literal list: {"A", "B", "C"} becomes
     * "'A', 'B', 'C'"; an empty array gives an empty string.
     */
    protected String getModuleNamesStr(String[] moduleNames)
    {
        StringBuilder sb = new StringBuilder();
        for (String moduleName : moduleNames)
        {
            // The separator is added only before the second and later names, so there is no
            // leading or trailing comma.
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(moduleName);
            sb.append("'");
        }
        return sb.toString();
    }

    /**
     * Logs the statement text before running it; the schema-changing statements in this class pass
     * through here, so the log records what ran before a failure.
     */
    protected void execute(Statement stmt, String sql) throws Exception
    {
        OUT.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
        stmt.execute(sql);
    }

    /**
     * Same logging as execute, but returns the ResultSet; the caller owns it and must close it.
     */
    protected ResultSet executeQuery(Statement stmt, String sql) throws Exception
    {
        OUT.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
        return stmt.executeQuery(sql);
    }


    /**
     * Finds foreign-key constraints declared on tables of application modules whose referenced
     * table belongs to any other application, and returns constraint name mapped to the name of
     * the table that declares it.
     */
    protected Map<String, String> getAppFKsReferringFWTables(String[] frameworkModuleNames) throws Exception
    {
        // The same id list is written into both halves of the WHERE clause: the referenced table
        // must be outside these ids and the declaring table inside them.
        List<Integer> appModuleIDs = getAppModuleApplIDs(frameworkModuleNames);

        StringBuilder sb = new StringBuilder();
        // Joins constraint, foreign-key and table metadata so that each result row carries the
        // constraint name and its declaring table's name.
        sb.append("SELECT \"c\".\"CONSTRAINT_NAME\", \"t\".\"TABLE_NAME\", \"f\".\"FK_REF_TABLE_ID\" FROM \"ConstraintDefinition\" \"c\" INNER JOIN \"FKDefinition\" \"f\" on \"c\".\"CONSTRAINT_ID\" = \"f\".\"FK_CONSTRAINT_ID\" INNER JOIN \"TableDetails\" \"t\" ON \"c\".\"TABLE_ID\" = \"t\".\"TABLE_ID\" WHERE \"f\".\"FK_REF_TABLE_ID\" IN (SELECT \"TABLE_ID\" FROM \"TableDetails\" WHERE \"APPL_ID\" NOT IN (");
        // Appends the ids comma-separated, for example [5, 7] gives "5, 7", closing the NOT IN
        // subquery that limits referenced tables.
        for (int index = 0; index < appModuleIDs.size(); index++)
        {
            if (index != 0)
            {
                sb.append(", ");
            }
            sb.append(appModuleIDs.get(index));
        }

        // The second subquery limits the declaring tables to the application ids, so constraints
        // between two application tables and constraints declared on framework tables are both
        // excluded.
        sb.append(")) AND \"c\".\"TABLE_ID\" IN (SELECT \"TABLE_ID\" FROM \"TableDetails\" WHERE \"APPL_ID\" IN (");
        for (int index = 0; index < appModuleIDs.size(); index++)
        {
            if (index != 0)
            {
                sb.append(", ");
            }
            sb.append(appModuleIDs.get(index));
        }
        sb.append("))");

        // Keyed by constraint name; if two rows share a name, the later row's table replaces the
        // earlier one.
        Map<String, String> fkNameVsTableName = new HashMap<String, String>();
        String sql = sb.toString();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while (rs.next())
            {
                fkNameVsTableName.put(rs.getString(1), rs.getString(2));
            }
            return fkNameVsTableName;
        }
        finally
        {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            OUT.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
    }

    /**
     * Re-adds the application foreign keys that reference framework tables, reading each
     * definition from the metadata loaded by createFrameworkModuleTables; it must therefore run
     * after that step and after migrateOpUtilsDD.
     */
    protected void createAppFKsRefFrameworkTables() throws Exception
    {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkNewModuleNames);
        OUT.log(Level.INFO, "createAppFKsRefFrameworkTables :: fkNameVsTableName :: {0}", fkNameVsTableName);
        
        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for (String fkName : fkNameVsTableName.keySet())
            {
                String tableName = fkNameVsTableName.get(fkName);
                // OpUtilsToolToTask is skipped because the CREATE TABLE in migrateOpUtilsDD
                // already declares all of its foreign keys, and adding them again would create
                // duplicate constraints.
                if (tableName.equals("OpUtilsToolToTask")) {
                    continue;
                }
                ForeignKeyDefinition fkDef = MetaDataUtil.getForeignKeyDefinitionByName(fkName);
                OUT.log(Level.INFO, "Processing the FK :: {0}, {1}", new Object[] {fkName, fkDef});

                // Builds a statement of the form ALTER TABLE t ADD CONSTRAINT fk FOREIGN KEY (a,
                // b) REFERENCES m (x, y) ON DELETE CASCADE, with names quoted by the database
                // adapter's SQL generator.
                SQLGenerator sqlGenerator = relAPI.getDBAdapter().getSQLGenerator();
                StringBuffer buffer = new StringBuffer();
                buffer.append("ALTER TABLE ");
                buffer.append(sqlGenerator.getDBSpecificTableName(tableName));
                buffer.append(" ADD CONSTRAINT ");
                buffer.append(sqlGenerator.getDBSpecificColumnName(fkName));
                buffer.append(" FOREIGN KEY ");
                setColumnNamesFromList(fkDef.getFkColumns(), buffer, sqlGenerator);
                buffer.append(" REFERENCES ");
                buffer.append(sqlGenerator.getDBSpecificTableName(fkDef.getMasterTableName()));
                setColumnNamesFromList(fkDef.getFkRefColumns(), buffer, sqlGenerator);
                buffer.append(" ");
                // The ON DELETE clause comes from the definition's constraint code; codes outside
                // 1 to 3 give no clause.
                buffer.append(getStringConstraint(fkDef.getConstraints()));

                // The first statement that fails ends the loop; the exception reaches installPatch
                // and stops the remaining steps, while the constraints already added stay in
                // place.
                execute(stmt, buffer.toString());
            }
        }
        finally
        {            
            safeClose(stmt);
            safeClose(conn);
            OUT.log(Level.INFO, "Exiting createAppFKsRefFrameworkTables() method");
        }
    }

    /**
     * Appends " (" then each column name as quoted by the generator, separated by ", ", then ")":
     * [A, B] gives (A, B) in the adapter's quoting; an empty list gives " ()".
     */
    private void setColumnNamesFromList(List columnNames, StringBuffer buffer, SQLGenerator generator)
    {
        buffer.append(" (");
        Iterator iterator = columnNames.iterator();
        while(iterator.hasNext()){
            buffer.append(generator.getDBSpecificColumnName((String) iterator.next()));
            if(iterator.hasNext()){
                buffer.append(", ");
            }
        }
        buffer.append(")");
    }

    /**
     * Maps the foreign-key constraint code to an ON DELETE clause: 1 cascade, 2 set null, 3 set
     * default; 0 and any other value give an empty string.
     */
    private String getStringConstraint(int constraints){
        String onDeleteClause = null;
        switch(constraints){
            case 0:
                onDeleteClause = "";
                break;
            case 1:
                onDeleteClause = "ON DELETE CASCADE";
                break;
            case 2:
                onDeleteClause = "ON DELETE SET NULL";
                break;
            case 3:
                onDeleteClause = "ON DELETE SET DEFAULT";
                break;
            default:
                onDeleteClause = "";
                break;
        }
        return onDeleteClause;
    }

    /**
     * Creates and registers the framework schema in the order the later steps need: meta tables,
     * then persistence tables, then value handlers and the sequence generator, then the metadata
     * rows, then each module's dictionary.
     */
    protected void createFrameworkModuleTables() throws Exception
    {
        // Resources are resolved relative to the DataDictionary class's package, so these XML
        // files come from the classpath, not from server.home.
        URL ddURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        OUT.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary metaDD  = MetaDataAccess.loadDataDictionary(ddURL, false);
        // The tables of the meta dictionary are created before those of the persistence
        // dictionary; the data-dictionary tables are created only after the meta tables exist.
        com.adventnet.persistence.DataAccess.createTables(metaDD.getName());
        ddURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        OUT.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary persDD = MetaDataAccess.loadDataDictionary(ddURL, false);
        com.adventnet.persistence.DataAccess.createTables(persDD.getName());


        URL dynValURL = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
        DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
        dynValRep.parse(dynValURL);
        
        // The sequence generator and preprocessor are initialized only after both sets of tables
        // exist and before any rows are added through DataAccess.
        PersistenceInitializer.initializeSeqGenerator();
        OUT.log(Level.INFO, "SequenceGenerator initialized.");
        PersistenceInitializer.initializePreprocessor();
        OUT.log(Level.INFO, "PreProcessor initialized.");

        SchemaBrowserUtil.setReady(true);

        // Each dictionary's metadata is added in its own transaction, so if the second add fails,
        // the first one's rows are already committed.
        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(metaDD);
        OUT.log(Level.INFO, "Added metaDD details in DB");
        DataAccess.getTransactionManager().commit();


        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(persDD);
        OUT.log(Level.INFO, "Added persDD details in DB");
        DataAccess.getTransactionManager().commit();

        // Applies the persistence personality configuration under the persistence dictionary's
        // name, after its metadata rows are committed.
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        PersonalityConfigurationUtil.initializePersonalityConfiguration(persDD.getName(), persURL);

        // Starts at index 2 so that the first two modules, already loaded above from class
        // resources, are not loaded a second time; tables are created for the rest.
        for (int index = 2; index < frameworkNewModuleNames.length; index++)
        {
            OUT.log(Level.INFO, "Going to process the framework module :: [{0}]", frameworkNewModuleNames[index]);
            loadDD(frameworkNewModuleNames[index], true);
        }

        // Application modules are loaded with createTables false, so only their dictionaries are
        // read; migrateOpUtilsDD changes their tables later.
        for (int index = 0; index < newApplicationModuleNames.length; index++)
        {
            OUT.log(Level.INFO, "Going to process the application module :: [{0}]", newApplicationModuleNames[index]);
            loadDD(newApplicationModuleNames[index], false);
        }

        OUT.log(Level.INFO, "Exiting createFrameworkModuleTables() method");
    }

    /**
     * Loads one module's optional files from server.home/conf/<module>/: the dictionary
     * (dd-files.xml, else data-dictionary.xml), dynamic-value-handlers.xml and
     * personality-configuration.xml. Each missing file is skipped without an error.
     */
    protected void loadDD(String moduleName, boolean createTables) throws Exception
    {
        // For example, with server.home /srv/app and module Audit this is
        // /srv/app/conf/Audit/dd-files.xml; data-dictionary.xml is tried only when that file is
        // absent.
        File ddFile = new File(System.getProperty("server.home") + File.separator + "conf" +
            File.separator + moduleName + File.separator + "dd-files.xml");
        if (!ddFile.exists())
        {
            ddFile = new File(System.getProperty("server.home") + File.separator + "conf" +
                File.separator + moduleName + File.separator + "data-dictionary.xml");
        }
        if (ddFile.exists())
        {

            URL ddURL = ddFile.toURL();
            OUT.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
            // createTables decides whether the dictionary's tables are created in the database or
            // only the dictionary is loaded.
            MetaDataAccess.loadDataDictionary(ddURL, createTables);
        }

        File dvhFile = new File(System.getProperty("server.home") + File.separator + "conf" +
            File.separator + moduleName + File.separator + "dynamic-value-handlers.xml");
        if (dvhFile.exists())
        {
            DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
            OUT.log(Level.INFO, "Going to load the DVH URL :: [{0}]", dvhFile.toURL());
            dynValRep.parse(dvhFile.toURL());
        }

        File personalityFile = new File(System.getProperty("server.home") + File.separator + "conf" +
            File.separator + moduleName + File.separator + "personality-configuration.xml");
        if (personalityFile.exists())
        {
            OUT.log(Level.INFO, "Going to load the personality-configuration :: [{0}]", personalityFile.toURL());
            // The personality configuration is registered under the module name, not under the
            // dictionary's name.
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, personalityFile.toURL());
        }
    }

    /**
     * Turns conf/module.xml into a DataObject and adds its rows; populateDefaultConfigurations
     * reads the Module table, so this must run first.
     */
    protected void populateModuleTable() throws Exception
    {
        File moduleFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "module.xml");
        DataObject moduleDO = Xml2DoConverter.transform(moduleFile.toURL());
        DataAccess.add(moduleDO);
    }

    /**
     * Walks the Module rows in ascending MODULEORDER and handles only a window of modules: from
     * the first row named startModName through the row named endModName, or to the end when
     * endModName is null. If startModName matches no row, nothing is handled.
     */
    protected void populateDefaultConfigurations(String startModName, String endModName) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject moduleDO = DataAccess.get(sq);

        // Modules in this list have every conf file listed in their conf-files.xml populated into
        // the database, not just registered.
        Iterator iterator = moduleDO.getRows("Module");
        List<String> populateAllConfFiles = new ArrayList<String>();
        populateAllConfFiles.add("Persistence");
        populateAllConfFiles.add("SQNS");
        populateAllConfFiles.add("I18n");
        populateAllConfFiles.add("Audit");
        populateAllConfFiles.add("Authentication");
        populateAllConfFiles.add("Authorization");
        populateAllConfFiles.add("CustomView");
        populateAllConfFiles.add("TaskEngine");
        populateAllConfFiles.add("ClientFramework");
        populateAllConfFiles.add("ClientComponents");

        // For oputils_client these view files are populated through populateDOXML rather than only
        // registered in ConfFile.
        List<String> viewXMLs = new ArrayList<String>();
        viewXMLs.add("themes.xml");
        viewXMLs.add("MenuItemView.xml");
        viewXMLs.add("charttheme.xml");
        viewXMLs.add("rogueView.xml");
        viewXMLs.add("chartcomp.xml");
        viewXMLs.add("IPAvailView.xml");
        viewXMLs.add("inventoryView.xml");
        viewXMLs.add("SPMView.xml");
        viewXMLs.add("SPMReportGeneration.xml");
        viewXMLs.add("CustomToolView.xml");
        viewXMLs.add("MacIPListView.xml");
        viewXMLs.add("BandWidthMonitor.xml");
        viewXMLs.add("BandWidthMonitorView.xml");
        viewXMLs.add("BWmonitorLayOut.xml");
        viewXMLs.add("IPAddressManagerView.xml");
        viewXMLs.add("SPMAlertView.xml");
        viewXMLs.add("CFMView.xml");
        viewXMLs.add("layout.xml");
        viewXMLs.add("NonMClientView.xml");
        viewXMLs.add("CiscoDevicesView.xml");
        viewXMLs.add("DHCPScopeMonitor.xml");
        viewXMLs.add("RouterConfig.xml");
        viewXMLs.add("NetworkMonitor.xml");
        viewXMLs.add("WakeonLanView.xml");
        viewXMLs.add("WOLAddComp.xml");
        viewXMLs.add("WOLTaskDetails.xml");
        viewXMLs.add("WakeUpNowView.xml");
        viewXMLs.add("SystemExplorerView.xml");
        viewXMLs.add("SummaryView.xml");
        viewXMLs.add("DeviceExplorer.xml");
        viewXMLs.add("UserView.xml");
        viewXMLs.add("IPAM.xml");
        viewXMLs.add("IPHistory.xml");
        viewXMLs.add("IPAMReportGeneration.xml");
        viewXMLs.add("IPAMchartcomp.xml");
        viewXMLs.add("IPAMTreeView.xml");

        boolean start = false;
        boolean stop = false;
        while (iterator.hasNext())
        {
            Row moduleRow = (Row)iterator.next();
            String moduleName = (String)moduleRow.get("MODULENAME");
            Long moduleID = (Long)moduleRow.get("MODULE_ID");

            // Both flags latch: once the start module is seen, every later module is handled until
            // the row that set stop has been processed.
            start = start || moduleName.equals(startModName);
            stop = stop || moduleName.equals(endModName);

            if (!start)
            {
                continue;
            }

            // The ConfUrlInfo base URL is built from server.dir, while conf-files.xml is read from
            // server.home; the two differ only when server.dir was set separately.
            ConfUrlInfo info = new ConfUrlInfo(moduleName, moduleID, new File(System.getProperty("server.dir")).toURL());
            File confFilesXML = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "conf-files.xml");
            // The continue also skips the stop check below, so if the end module has no
            // conf-files.xml, the loop breaks only after the next module that has one.
            if (!confFilesXML.exists())
            {
                continue;
            }

            DataObject confFileDO = Xml2DoConverter.transform(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "conf-files.xml");

            Iterator confFileIterator = confFileDO.getRows("ConfFile");
            while (confFileIterator.hasNext())
            {
                Row confFileRow = (Row)confFileIterator.next();
                String fileName = (String)confFileRow.get("URL");
                // A file is only registered in ConfFile when all three hold: its module is not in
                // the populate-all list, it is not bean.xml or service.xml, and it is not an
                // oputils_client view XML. For example, an Oputils file a.xml is registered, while
                // themes.xml of oputils_client and any module's bean.xml are populated.
                if (!populateAllConfFiles.contains(moduleName) && !(fileName.equals("bean.xml") || fileName.equals("service.xml")) && !(moduleName.equals("oputils_client") && viewXMLs.contains(fileName)))
                {
                    // Columns 3 and 4 of the conf-files.xml row are passed through as the handler
                    // and populator classes and are written back to the same column indexes of the
                    // new ConfFile row.
                    populateConfFileTable(info, moduleID, moduleName, fileName, (String)confFileRow.get(3), (String)confFileRow.get(4));
                    OUT.log(Level.INFO, "Added " + fileName + " in ConfFile Table in DB.");
                }
                else
                {
                    populateDOXML(info, moduleName, fileName, (String)confFileRow.get("POPULATORCLASS"));
                    OUT.log(Level.INFO, "Populated " + fileName + " entries in DB.");
                }
            }
            if (stop)
            {
                break;
            }
        }
    }

    /**
     * Adds one ConfFile row for the file, reads back the FILEID it received, links that id to the
     * module through ConfFileToModule, and then copies the UVH rows that belong to the file.
     */
    protected void populateConfFileTable(ConfUrlInfo info, Long moduleId, String moduleName, String fileName, String handlerClass, String populatorClass) throws Exception
    {
        DataObject confFileDO = new WritableDataObject();
        Row confFileRow = new Row("ConfFile");
        confFileRow.set(3, handlerClass);
        confFileRow.set(4, populatorClass);
        // The canonical path resolves any relative parts of server.home before ConfUrlInfo makes
        // the stored path relative.
        String exactFilePath = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + fileName).getCanonicalPath();
        confFileRow.set(2, ConfUrlInfo.getRelativePath(exactFilePath));
        confFileDO.addRow(confFileRow);
        DataObject modifiedDO = DataAccess.add(confFileDO);
        // FILEID is read from the DataObject that add returns, because the generated id is set on
        // that copy and not on the row built above.
        Row newConfFileRow = modifiedDO.getFirstRow("ConfFile");
        OUT.log(Level.INFO, "Added Row :: " + newConfFileRow);

        Long fileId = (Long)newConfFileRow.get("FILEID");
        Row confFileToModuleRow = new Row("ConfFileToModule");
        confFileToModuleRow.set("MODULE_ID", moduleId);
        confFileToModuleRow.set("FILEID", fileId);
        DataObject confFileToModuleDO = new WritableDataObject();
        confFileToModuleDO.addRow(confFileToModuleRow);
        DataAccess.add(confFileToModuleDO);
        populateUVHValuesTable(newConfFileRow);
    }

    /**
     * Copies the UVH rows of the file whose URL ends with the same /conf/... suffix as the new
     * row's URL, giving each copy a new UVHID and the new FILEID. For example, a URL ending in
     * /conf/Oputils/x.xml matches LIKE '%/conf/Oputils/x.xml'.
     */
    protected void populateUVHValuesTable(Row newConfFileRow) throws SQLException,Exception{
        String fileName = (String) newConfFileRow.get("URL");
        Long newFileId = (Long) newConfFileRow.get("FILEID");

        // substring starts at the first "/conf/", so a URL without that segment makes indexOf
        // return -1 and substring throw StringIndexOutOfBoundsException.
        String sql = "SELECT * FROM \"seulaVHVU\" WHERE \"FILEID\"=(SELECT \"FILEID\" FROM \"eliFfnoC\" where \"URL\" LIKE '%" + fileName.substring(fileName.indexOf("/conf/")) + "')";
        DataObject dataObject = new WritableDataObject();

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // The maximum is read once before the loop and each copied row takes the next value: with
        // a current maximum of 40 and three rows, the ids are 41, 42 and 43.
        long uvhid = getMaxUVHID();
        try{
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt,sql);

            while(rs.next()){
                String pattern = rs.getString("PATTERN");
                Long genValues = rs.getLong("GENVALUES");

                // PATTERN has the form table:column, so "NetMonState:addrinlong" gives TABLE_NAME
                // NetMonState and COLUMN_NAME ADDRINLONG; a pattern without a colon throws
                // ArrayIndexOutOfBoundsException.
                String[] patternValues = pattern.split(":");
                String tableName = patternValues[0];
                String columnName = patternValues[1];

                uvhid++;

                Row row = new Row("UVHValues");
                row.set("UVHID",uvhid);
                row.set("FILEID",newFileId);
                row.set("PATTERN",pattern);
                row.set("GENVALUES",genValues);
                row.set("TABLE_NAME",tableName);
                // Upper-casing uses Locale.ENGLISH, so the result does not depend on the default
                // locale, where for example the Turkish "i" would change.
                row.set("COLUMN_NAME",columnName.toUpperCase(Locale.ENGLISH));

                dataObject.addRow(row);

            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }

        // DataAccess.add is called only when at least one row was copied, so files without UVH
        // entries add nothing.
        if(dataObject.isEmpty() == false){
           DataAccess.add(dataObject);
        }
    }

    /**
     * MAX always returns one row; on an empty UVHValues table the SQL NULL comes back from getLong
     * as 0, so the first copied id is 1.
     */
    protected Long getMaxUVHID() throws Exception{
        String sql = "SELECT MAX(\"UVHID\") FROM \"UVHValues\"";

        Long uvhid = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt,sql);

            while(rs.next()){
                uvhid = rs.getLong(1);
            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }
        return uvhid;
    }

    /**
     * Populates one conf file's contents when it exists under server.dir/conf/<module>/; otherwise
     * it does nothing but log. The ConfFile row built here is only passed to the population
     * handler together with info, never added directly.
     */
    protected void populateDOXML(ConfUrlInfo info, String moduleName, String fileName, String populatorClass) throws Exception
    {
        OUT.log(Level.INFO, "populateDOXML :: ConfUrlInfo :: [{0}], moduleName :: [{1}], fileName :: [{2}]", new Object[] {info, moduleName, fileName});
        String moduleDir = System.getProperty("server.dir") + File.separator + "conf" + File.separator + moduleName;
        File file = new File(moduleDir + File.separator + fileName);
        if (file.exists())
        {
            DataObject confFileDO = new WritableDataObject();
            Row confFileRow = new Row("ConfFile");
            confFileRow.set("URL", fileName);
            confFileRow.set("POPULATORCLASS", populatorClass);
            confFileDO.addRow(confFileRow);
            DataAccessPopulationHandler dapHandler = new DataAccessPopulationHandler();
            dapHandler.populate(info, confFileDO);
        }
        OUT.log(Level.INFO, "Exiting from populateDOXML");
    }

    /**
     * Runs a fixed list of INSERT ... SELECT statements, plus one UPDATE at the end, on one
     * statement, in list order. They copy rows from the source tables named in each SELECT into
     * the framework tables and fill columns those sources lack with constants. The first failure
     * stops the remaining statements.
     */
    protected void loadDataFromBackupTables() throws Exception
    {
        List<String> queries = new ArrayList<String>(20);
        // Only sequence names not yet in SeqGenState are copied, so sequences created during the
        // framework setup keep their values.
        queries.add("INSERT INTO \"SeqGenState\" (\"SEQNAME\", \"CURRENTBATCHEND\") SELECT \"SEQNAME\", \"CURRENTBATCHEND\" FROM \"etatSneGqeS\" WHERE \"SEQNAME\" NOT IN (SELECT \"SEQNAME\" FROM \"SeqGenState\")");
        // Adds a TASKID sequence whose batch end is the largest TEMPLATE_ID, so the next generated
        // task id is above every copied template id.
        queries.add("INSERT INTO \"SeqGenState\" (\"SEQNAME\", \"CURRENTBATCHEND\") SELECT 'TASKID', MAX(\"TEMPLATE_ID\") FROM \"setalpmeT\"");

        queries.add("INSERT INTO \"SelectQuery\" (\"QUERYID\", \"STARTINDEX\", \"NUMOFOBJECTS\") SELECT \"QUERYID\", \"STARTINDEX\", \"NUMOFOBJECTS\" FROM \"yreuQtceleS\"");
        queries.add("INSERT INTO \"SelectTable\" (\"QUERYID\", \"TABLEALIAS\", \"TABLENAME\") SELECT \"QUERYID\", \"TABLEALIAS\", \"TABLENAME\" FROM \"elbaTtceleS\"");
        queries.add("INSERT INTO \"JoinTable\" (\"QUERYID\", \"TABLEALIAS\", \"REFERENCEDTABLE\", \"JOINTYPE\") SELECT \"QUERYID\", \"TABLEALIAS\", \"REFERENCEDTABLE\", \"JOINTYPE\" FROM \"elbaTnioJ\"");
        queries.add("INSERT INTO \"JoinColumns\" (\"QUERYID\", \"BASETABLECOLUMN\", \"REFERENCEDTABLECOLUMN\", \"TABLEALIAS\") SELECT \"QUERYID\", \"BASETABLECOLUMN\", \"REFERENCEDTABLECOLUMN\", \"TABLEALIAS\" FROM \"snmuloCnioJ\"");
        queries.add("INSERT INTO \"SelectColumn\" (\"QUERYID\", \"COLUMNINDEX\", \"COLUMNALIAS\", \"COLUMNNAME\", \"TABLEALIAS\") SELECT \"QUERYID\", \"COLUMNINDEX\", \"COLUMNALIAS\", \"COLUMNNAME\", \"TABLEALIAS\" FROM \"nmuloCtceleS\"");
        queries.add("INSERT INTO \"SortColumn\" (\"QUERYID\", \"TABLEALIAS\", \"SORTINDEX\", \"COLUMNNAME\", \"COLUMNALIAS\", \"ASCENDING_ORDER\") SELECT \"QUERYID\", \"TABLEALIAS\", \"SORTINDEX\", \"COLUMNNAME\", \"COLUMNALIAS\", \"ASCENDING_ORDER\" FROM \"nmuloCtroS\"");
        queries.add("INSERT INTO \"Criteria\" (\"QUERYID\", \"CRITERIAID\", \"LOGICALREPRESENTATION\") SELECT \"QUERYID\", \"CRITERIAID\", \"LOGICALREPRESENTATION\" FROM \"airetirC\"");
        // The source has no value for VALUE_DATATYPE, so every copied criterion gets NULL there.
        queries.add("INSERT INTO \"RelationalCriteria\" (\"QUERYID\", \"CRITERIAID\", \"RELATIONALCRITERIAID\", \"TABLEALIAS\", \"COLUMNNAME\", \"COMPARATOR\", \"VALUE\", \"CASESENSITIVE\", \"VALUE_DATATYPE\") SELECT \"QUERYID\", \"CRITERIAID\", \"RELATIONALCRITERIAID\", \"TABLEALIAS\", \"COLUMNNAME\", \"COMPARATOR\", \"VALUE\", \"CASESENSITIVE\", NULL FROM \"airetirClanoitaleR\"");

        // This INSERT gives no column list, so the SELECT's three columns must match
        // TaskEngine_Task's column order exactly.
        queries.add("INSERT INTO \"TaskEngine_Task\" SELECT \"j\".\"TASK_TEMPLATE_ID\", \"t\".\"NAME\", \"j\".\"CLASS_NAME\" FROM \"ipA_avaJ\" \"j\" INNER JOIN \"setalpmeT\" \"t\" ON \"j\".\"TASK_TEMPLATE_ID\" = \"t\".\"TEMPLATE_ID\";");

        // Schedule rows are copied before Periodic, Calendar, Composite and Scheduled_Task, which
        // refer to them by SCHEDULE_ID.
        queries.add("INSERT INTO \"Schedule\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"DESCRIPTION\") SELECT \"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"DESCRIPTION\" FROM \"eludehcS\"");
        queries.add("INSERT INTO \"Periodic\" (\"SCHEDULE_ID\", \"START_DATE\", \"END_DATE\", \"TIME_PERIOD\", \"UNIT_OF_TIME\", \"EXECUTE_IMMEDIATELY\") SELECT \"SCHEDULE_ID\", \"START_DATE\", \"END_DATE\", \"TIME_PERIOD\", \"UNIT_OF_TIME\", 0 FROM \"cidoireP\"");
        // The source's WEEK_OF_MONTH goes into WEEK; the new columns get fixed values: TZ NULL,
        // SKIP_FREQUENCY 0, and -1 for the two remaining columns.
        queries.add("INSERT INTO \"Calendar\" (\"SCHEDULE_ID\", \"REPEAT_FREQUENCY\", \"TIME_OF_DAY\", \"UNIT_OF_TIME\", \"DAY_OF_WEEK\", \"WEEK\", \"DATE_OF_MONTH\", \"MONTH_OF_YEAR\", \"YEAR_OF_DECADE\", \"TZ\", \"SKIP_FREQUENCY\", \"USE_DATE_IN_REVERSE\", \"FIRST_DAY_OF_WEEK\") SELECT \"SCHEDULE_ID\", \"REPEAT_FREQUENCY\", \"TIME_OF_DAY\", \"UNIT_OF_TIME\", \"DAY_OF_WEEK\", \"WEEK_OF_MONTH\", \"DATE_OF_MONTH\", \"MONTH_OF_YEAR\", \"YEAR_OF_DECADE\", NULL, 0, -1, -1  FROM \"radnelaC\"");
        queries.add("INSERT INTO \"Composite\" (\"SCHEDULE_ID\", \"SUB_SCHEDULE_ID1\", \"OPERATOR\", \"SUB_SCHEDULE_ID2\") SELECT \"SCHEDULE_ID\", \"SUB_SCHEDULE_ID1\", \"OPERATOR\", \"SUB_SCHEDULE_ID2\" FROM \"etisopmoC\"");
        // The source's WORKFLOW_TEMPLATE_ID and OFFSET become TASK_ID and OFFSET_MS; the skip and
        // remove flags get 0 and RETRY_HANDLER gets NULL.
        queries.add("INSERT INTO \"Scheduled_Task\" (\"SCHEDULE_ID\", \"TASK_ID\", \"OFFSET_MS\", \"SCHEDULE_MODE\", \"ADMIN_STATUS\", \"AUDIT_FLAG\", \"TRANSACTION_TIME\", \"RETRY_SCHEDULE_ID\", \"SKIP_MISSED_SCHEDULE\", \"REMOVE_ON_EXPIRY\", \"RETRY_HANDLER\") SELECT \"st\".\"SCHEDULE_ID\", \"st\".\"WORKFLOW_TEMPLATE_ID\", \"st\".\"OFFSET\", \"st\".\"SCHEDULE_MODE\", \"st\".\"ADMIN_STATUS\", \"st\".\"AUDIT_FLAG\", \"st\".\"TRANSACTION_TIME\", \"st\".\"RETRY_SCHEDULE_ID\", 0, 0, NULL from \"wolFkroW_deludehcS\" \"st\";");

        // IS_COMMISSIONED is derived from OPERATIONAL_STATUS: 3 gives 1 and any other status gives
        // 0; POOL_ID is left NULL.
        queries.add("INSERT INTO \"Task_Input\" (\"INSTANCE_ID\", \"SCHEDULE_ID\", \"SCHEDULE_TIME\", \"ADMIN_STATUS\", \"IS_COMMISSIONED\", \"TASK_ID\", \"POOL_ID\") SELECT \"INSTANCE_ID\", \"SCHEDULE_ID\", \"SCHEDULE_TIME\", \"ADMIN_STATUS\", CASE \"OPERATIONAL_STATUS\" WHEN 3 THEN 1 ELSE 0 END, \"WORKFLOW_TEMPLATE_ID\", NULL FROM \"tupnI_ksaT\"");
        queries.add("INSERT INTO \"Default_Task_Input\" (\"INSTANCE_ID\", \"VARIABLE_NAME\", \"VARIABLE_TYPE\", \"VARIABLE_VALUE\") SELECT \"INSTANCE_ID\", \"VARIABLE_NAME\", \"VARIABLE_TYPE\", \"VARIABLE_VALUE\" FROM \"tupnI_ksaT_tluafeD\"");

        // The inner joins drop audit rows whose schedule or template cannot be found; execution
        // status and message are set to 'UNKNOWN'.
        queries.add("INSERT INTO \"Schedule_Audit\" (\"AUDIT_ID\", \"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"TASK_INPUT_ID\", \"SCHEDULE_START_TIME\", \"SCHEDULE_FINISH_TIME\", \"TASK_ID\", \"TASK_NAME\", \"TASK_EXECUTION_STATUS\", \"STATUS_MESSAGE\", \"SCHEDULED_TIME\") SELECT \"a\".\"AUDIT_ID\", \"a\".\"SCHEDULE_ID\", \"s\".\"SCHEDULE_NAME\", \"a\".\"TASK_INPUT_ID\", \"a\".\"SCHEDULE_START_TIME\", \"a\".\"SCHEDULE_FINISH_TIME\", \"a\".\"WORKFLOW_ID\", \"t\".\"NAME\", 'UNKNOWN', 'UNKNOWN', NULL FROM \"tiduA_eludehcS\" \"a\" INNER JOIN \"eludehcS\" \"s\" ON \"a\".\"SCHEDULE_ID\" = \"s\".\"SCHEDULE_ID\" INNER JOIN \"setalpmeT\" \"t\" ON \"a\".\"WORKFLOW_ID\" = \"t\".\"TEMPLATE_ID\";");

        // Runs after the Scheduled_Task copy: every copied task whose source schedule's
        // ADMIN_STATUS is neither '3' nor 'Enabled' gets ADMIN_STATUS 4.
        queries.add("UPDATE \"Scheduled_Task\" SET \"ADMIN_STATUS\" = 4 WHERE \"SCHEDULE_ID\" IN (SELECT \"SCHEDULE_ID\" FROM \"eludehcS\" WHERE \"ADMIN_STATUS\" NOT IN ('3', 'Enabled'));");

        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for (String query : queries)
            {
                execute(stmt, query);
            }
        }
        finally
        {
            safeClose(stmt);
            safeClose(conn);
        }
    }


    /**
     * Maps each Module row's column 3 to its column 1, adds an AaaModuleService row for each
     * application module found in that map, and adds two AaaDisableAuth rows when
     * ServiceProperties holds FGA = true. Everything is written in one DataAccess.add call.
     */
    protected void populateApplicationAAAEntries() throws Exception{
        OUT.log(Level.INFO, "Entering into populateApplicationAAAEntries");
        try
        {
            DataObject moduleDO = com.adventnet.persistence.DataAccess.get("Module", (com.adventnet.ds.query.Criteria)null);
            Properties moduleProps = new Properties();

            Iterator iterator = moduleDO.getRows("Module");

            while(iterator.hasNext())
            {
                Row moduleRow = (Row)iterator.next();
                // Keys are taken from column 3 and looked up below by module names such as
                // "Authentication", so a repeated key keeps the last row's value.
                moduleProps.setProperty(moduleRow.get(3).toString(), moduleRow.get(1).toString());
            }
            DataObject data = new WritableDataObject();

            for(int index=0; index<newApplicationModuleNames.length; index++)
            {
                // Application modules missing from the Module table get no AaaModuleService row.
                if(moduleProps.getProperty(newApplicationModuleNames[index], null)!=null)
                {
                    Row row = new Row("AaaModuleService");
                    row.set(2, moduleProps.getProperty(newApplicationModuleNames[index]));
                    // Column 2 holds the module value taken from the map and column 3 holds the
                    // constant 1.
                    row.set(3, Integer.valueOf(1));
                    data.addRow(row);
                }
            }

            Criteria criteria = new Criteria(Column.getColumn("ServiceProperties", "PROPERTY"), "FGA",Criteria.EQUAL);
            criteria = criteria.and(Column.getColumn("ServiceProperties","VALUE"), Boolean.valueOf(true), Criteria.EQUAL);

            DataObject servicePropDO = com.adventnet.persistence.DataAccess.get("ServiceProperties",criteria);
            // getRow returns null when no row matched, so the AaaDisableAuth rows are added only
            // when the FGA property is true.
            if(servicePropDO.getRow("ServiceProperties") != null)
            {
                Row row = new Row("AaaDisableAuth");
                // If Authentication or Authorization is not in the Module table, getProperty
                // returns null and that row's column 1 is set to null.
                row.set(1, moduleProps.getProperty("Authentication"));
                data.addRow(row);
                row = new Row("AaaDisableAuth");
                row.set(1, moduleProps.getProperty("Authorization"));
                data.addRow(row);
            }

            OUT.log(Level.INFO, "Going to the add the DO :: {0}", data);
            DataAccess.add(data);
        }
        finally
        {
            OUT.log(Level.INFO, "Exiting from populateApplicationAAAEntries");
        }
    }
    
    /**
     * Adds one ServerStatus row with the local host name in column 2 and the constant 3 in column
     * 3.
     */
    protected void populateServerStatus() throws Exception
    {
        OUT.log(Level.INFO, "Entering into populateServerStatus");
        try
        {
            DataObject data = new WritableDataObject();
            Row serverRow = new Row("ServerStatus");
            try
            {
                serverRow.set(2, InetAddress.getLocalHost().getHostName());
            }
            catch (Exception e)
            {
                // Any failure of the host-name lookup is replaced by "localhost", so this step
                // does not fail because of name resolution.
                serverRow.set(2, "localhost");
            }
            serverRow.set(3, Integer.valueOf(3));
            data.addRow(serverRow);
            DataAccess.add(data);
        }
        finally
        {
            OUT.log(Level.INFO, "Exiting from populateServerStatus");
        }
    }

    /**
     * The three safeClose overloads ignore null and print, rather than throw, a failure to close,
     * so they can run in finally blocks without replacing the exception already in flight.
     */
    protected void safeClose(Connection connection)
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void safeClose(Statement statement)
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void safeClose(ResultSet resultSet)
    {
        try
        {
            if (resultSet != null)
            {
                resultSet.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the metadata table named in the query has at least one row with this
     * TABLE_NAME; migrateOpUtilsDD uses it to decide whether a table is created.
     */
    private boolean isTableExistsInDB(String tableName) throws SQLException,Exception{

        String query = "SELECT * FROM \"sliateDelbaT\" WHERE \"TABLE_NAME\"='" + tableName + "'";
        boolean isTableExists = false;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt, query);
            if (rs.next()) {
                isTableExists = true;
            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }
        return isTableExists;
    }

    /**
     * The table id comes from a subquery on the table-name metadata; if no table row matches, the
     * subquery yields NULL, no column row matches and the result is false.
     */
    private boolean isColumnExistsInDB(String tableName, String columnName) throws SQLException,Exception{

        String query = "SELECT * FROM \"sliateDnmuloC\" WHERE \"COLUMN_NAME\"='"+ columnName + "' AND \"TABLE_ID\"=(SELECT \"TABLE_ID\" FROM \"sliateDelbaT\" WHERE \"TABLE_NAME\"='" + tableName + "')";
        boolean isColumnExists = false;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt, query);
            if(rs.next()){
                isColumnExists = true;
            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }
        return isColumnExists;
    }

    /**
     * Looks for a constraint row with this name on the given table; any matching row sets the
     * result to true.
     */
    private boolean isIndexDefinitionExistsInDB(String tableName, String idxName) throws SQLException,Exception{

        String query = "SELECT * FROM \"noitinifeDtniartsnoC\" WHERE \"CONSTRAINT_NAME\"='" + idxName + "' AND \"TABLE_ID\"=(SELECT \"TABLE_ID\" FROM \"sliateDelbaT\" WHERE \"TABLE_NAME\"='" + tableName + "')";
        boolean isConstraintExists = false;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt, query);
            while(rs.next()){
                isConstraintExists = true;
            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }
        return isConstraintExists;
    }

    /**
     * Brings the application schema up to date. Each change runs only when needed: a column is
     * added when missing, a column type changes only when the column exists, an index or table is
     * created when missing. Rerunning it after a partial run skips what is already done.
     */
    protected void migrateOpUtilsDD() throws Exception{
        //<tablename, {columnName, add query[, columnName, add query]}>
        Map<String, String[]> newColumns = new HashMap<String, String[]>(10);
        // Each newColumns value holds one or two pairs laid out as {column, ALTER statement,
        // column, ALTER statement}.
        newColumns.put("RogueResources", new String[]{"COMMENTS", "ALTER TABLE \"RogueResources\" ADD \"COMMENTS\" VARCHAR(250) DEFAULT 'Add Comments' NOT NULL;"});
        newColumns.put("SwitchPort", new String[]{"PORT_STATUS_CHANGED_TIME", "ALTER TABLE \"SwitchPort\" ADD \"PORT_STATUS_CHANGED_TIME\" TIMESTAMP;", "INITIAL_ALERT_GENERATED", "ALTER TABLE \"SwitchPort\" ADD \"INITIAL_ALERT_GENERATED\" INTEGER DEFAULT 0 NOT NULL;"});
        newColumns.put("SPMInputConfig", new String[]{"SNMP_SCAN_TYPE", "ALTER TABLE \"SPMInputConfig\" ADD \"SNMP_SCAN_TYPE\" INTEGER DEFAULT 1 NOT NULL;"});
        newColumns.put("NetworkMonitor", new String[]{"ADDRINLONG", "ALTER TABLE \"NetworkMonitor\" ADD \"ADDRINLONG\" BIGINT;", "RESPONSETIME_NUM", "ALTER TABLE \"NetworkMonitor\" ADD \"RESPONSETIME_NUM\" DOUBLE PRECISION DEFAULT 0 NOT NULL;"});
        newColumns.put("NetMonState", new String[]{"ADDRINLONG", "ALTER TABLE \"NetMonState\" ADD \"ADDRINLONG\" BIGINT;"});
        newColumns.put("BandWidthHost", new String[]{"DEVICE_STATUS", "ALTER TABLE \"BandWidthHost\" ADD \"DEVICE_STATUS\" INTEGER DEFAULT 1 NOT NULL;", "REMARKS", "ALTER TABLE \"BandWidthHost\" ADD \"REMARKS\" VARCHAR(250) DEFAULT '-' NOT NULL;"});
        newColumns.put("BWInterfaces", new String[]{"BAUDRATE_IFSPEED","ALTER TABLE \"BWInterfaces\" ADD \"BAUDRATE_IFSPEED\" VARCHAR(20) DEFAULT '0 bps' NOT NULL;"});

        Map<String, String[]> modifiedColumns = new HashMap<String, String[]>();
        modifiedColumns.put("SwitchPort", new String[]{"IFNAME", "ALTER TABLE \"SwitchPort\" ALTER \"IFNAME\" TYPE VARCHAR(250);"});
        modifiedColumns.put("GlobalAlertConfigure", new String[]{"SEVERITY", "ALTER TABLE \"GlobalAlertConfigure\" ALTER \"SEVERITY\" TYPE VARCHAR(35)"});
        modifiedColumns.put("ADDomain", new String[]{"REMARKS", "ALTER TABLE \"ADDomain\" ALTER \"REMARKS\" TYPE VARCHAR(250)"});

        //<tablename, {constraint name, add query, constraint name, add query}>
        Map<String, String[]> newIdxs = new HashMap<String, String[]>(2);
        newIdxs.put("IPResources", new String[]{"IPResources_IDX_6", "CREATE INDEX \"IPResources_IDX_6\" ON \"IPResources\"(\"IPADDRESS\")", "IPResources_IDX_7", "CREATE INDEX \"IPResources_IDX_7\" ON \"IPResources\"(\"VIRTUAL_MACADDRESS\")"});
        
        //<tablename, Add query>
        Map<String, String> newTables = new HashMap<String, String>();
        newTables.put("OpUtils_API_KEY", "CREATE TABLE \"OpUtils_API_KEY\" (\"NAME\" VARCHAR(100) NOT NULL, \"APIKEY\" VARCHAR(250) NOT NULL, \"LAST_GENERATED_DATE\" TIMESTAMP, \"EXPIRY_DATE\" TIMESTAMP, CONSTRAINT \"OpUtils_API_KEY_PK\" PRIMARY KEY (\"NAME\"), CONSTRAINT \"OpUtils_API_KEY_NAME_FK\" FOREIGN KEY (\"NAME\") REFERENCES \"OpUser\"(\"NAME\") ON DELETE CASCADE);");
        newTables.put("SyslogSettings", "CREATE TABLE \"SyslogSettings\" (\"ID\" BIGINT NOT NULL, \"SERVER_NAME_OR_IP\" VARCHAR(100) DEFAULT 'localhost' NOT NULL , \"PORT\" INTEGER DEFAULT 514 NOT NULL, \"PROTOCOL_TYPE\" VARCHAR(50) DEFAULT 'UDP' NOT NULL, \"FACILITY\" INTEGER DEFAULT 16 NOT NULL, \"SEVERITY\" INTEGER DEFAULT 5 NOT NULL, CONSTRAINT \"SyslogSettings_PK\" PRIMARY KEY (\"ID\"), CONSTRAINT \"SyslogSettings_FK\" FOREIGN KEY (\"ID\") REFERENCES \"Settings\"(\"ID\") ON DELETE CASCADE);");
        newTables.put("OpUtilsToolToTask", "CREATE TABLE \"OpUtilsToolToTask\" (\"TOOL_ID\" VARCHAR(50) NOT NULL, \"TOOLNAME\" VARCHAR(100) NOT NULL, \"WFTOOL_ID\" VARCHAR(100) NOT NULL, \"TASK_ID\" BIGINT NOT NULL, \"TYPE\" VARCHAR(50) NOT NULL, CONSTRAINT \"OpUtilsToolToTask_PK\" PRIMARY KEY (\"WFTOOL_ID\"), CONSTRAINT \"OpUtilsToolToTask_FK1\" FOREIGN KEY (\"TASK_ID\") REFERENCES \"TaskEngine_Task\"(\"TASK_ID\") ON DELETE CASCADE, CONSTRAINT \"OpUtilsToolToTask_FK2\" FOREIGN KEY (\"TOOL_ID\") REFERENCES \"Tool\"(\"TOOL_ID\") ON DELETE CASCADE, CONSTRAINT \"OpUtilsToolToTask_FK3\" FOREIGN KEY (\"TYPE\") REFERENCES \"SchedulerType\"(\"TYPE\") ON DELETE CASCADE);");        
        newTables.put("Alerts", "CREATE TABLE \"Alerts\" (\"ALERT_ID\" BIGINT NOT NULL, \"ALERT_NAME\" VARCHAR(50) NOT NULL, \"DESCRIPTION\" VARCHAR(4000) NOT NULL, \"TOOL_ID\" VARCHAR(50) NOT NULL, \"EMAIL_ENABLED\" INTEGER DEFAULT 0 NOT NULL, \"SYSLOG_ENABLED\" INTEGER DEFAULT 0 NOT NULL, \"PLUGIN_ENABLED\" INTEGER DEFAULT 0 NOT NULL, CONSTRAINT \"Alerts_PK\" PRIMARY KEY (\"ALERT_ID\"), CONSTRAINT \"Alerts_FK1\" FOREIGN KEY (\"TOOL_ID\") REFERENCES \"Tool\"(\"TOOL_ID\") ON DELETE CASCADE);");
        newTables.put("SnmpRouterV3Settings", "CREATE TABLE \"SnmpRouterV3Settings\" (\"ROUTER_ID\" BIGINT NOT NULL, \"SECURITY_LEVEL\" INTEGER DEFAULT 0 NOT NULL, \"USER_NAME\" VARCHAR(50) NOT NULL, \"CONTEXT_NAME\" VARCHAR(50), \"AUTH_PROTOCOL\" VARCHAR(3), \"AUTH_PASSWORD\" VARCHAR(50), \"PRI_PROTOCOL\" VARCHAR(7), \"PRI_PASSWORD\" VARCHAR(50), CONSTRAINT \"SnmpRouterV3Settings\" PRIMARY KEY (\"ROUTER_ID\"), CONSTRAINT \"SnmpRouterV3Settings_FK\" FOREIGN KEY (\"ROUTER_ID\") REFERENCES \"RouterDetails\"(\"ID\") ON DELETE CASCADE);");
        newTables.put("OPUIPage", "CREATE TABLE \"OPUIPage\" (\"PAGE_ID\" BIGINT NOT NULL, \"MODULE_NAME\" VARCHAR(200) NOT NULL, \"PAGE_NAME\" VARCHAR(100) NOT NULL, \"PAGE_DESC\" VARCHAR(250) NOT NULL, CONSTRAINT \"OPUIPage_PK\" PRIMARY KEY (\"PAGE_ID\"), CONSTRAINT \"OPUIPage_UK0\" UNIQUE(\"PAGE_NAME\"))");
        newTables.put("OPQuickLinkDisplayStatus", "CREATE TABLE \"OPQuickLinkDisplayStatus\" (\"PAGE_ID\" BIGINT NOT NULL, \"VISUAL_STATE\" INTEGER NOT NULL, CONSTRAINT \"OPQuickLinkDisplayStatus_PK\" PRIMARY KEY (\"PAGE_ID\"), CONSTRAINT \"OPQuickLinkDisplayStatus_FK1\" FOREIGN KEY (\"PAGE_ID\") REFERENCES \"OPUIPage\" (\"PAGE_ID\") ON DELETE CASCADE)");
        newTables.put("OPQuickLink", "CREATE TABLE \"OPQuickLink\" (\"ARTICLE_ID\" BIGINT NOT NULL, \"PAGE_ID\" BIGINT NOT NULL, \"ARTICLE_TYPE\" VARCHAR(50) NOT NULL, \"DISPLAY_NAME\" VARCHAR(4000) NOT NULL, \"ARTICLE_URL\" VARCHAR(4000) NOT NULL, \"DISPLAY_ORDER\" INTEGER NOT NULL, CONSTRAINT \"OPQuickLink_PK\" PRIMARY KEY (\"ARTICLE_ID\"), CONSTRAINT \"OPQuickLink_FK1\" FOREIGN KEY (\"PAGE_ID\") REFERENCES \"OPUIPage\" (\"PAGE_ID\") ON DELETE CASCADE)");


        
        Connection conn = null;
        Statement stmt = null;
        

        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
           // HashMap iterates in hash order, not insertion order, so the tables of each map are
           // handled in an order that does not follow the put calls above.
           for(String tableName : newColumns.keySet()){
               String columnName = newColumns.get(tableName)[0];
               if(isColumnExistsInDB(tableName, columnName) == false) {
                   String query = newColumns.get(tableName)[1];
                   execute(stmt, query);
               }

               // The second pair is read only when the array holds more than two entries.
               if(newColumns.get(tableName).length > 2){
                    columnName = newColumns.get(tableName)[2];
                    if(isColumnExistsInDB(tableName, columnName) == false) {
                        String query = newColumns.get(tableName)[3];
                        execute(stmt, query);
                    }
               }
           }

           for(String tableName : modifiedColumns.keySet()){
               String columnName = modifiedColumns.get(tableName)[0];
               // An ALTER is run only when the column is already present; a table without the
               // column is left as it is.
               if(isColumnExistsInDB(tableName, columnName)){
                    String query = modifiedColumns.get(tableName)[1];
                    execute(stmt, query);
               }
           }
           for(String tableName : newIdxs.keySet()){
                String constraintName = newIdxs.get(tableName)[0];
                if(isIndexDefinitionExistsInDB(tableName,constraintName) == false) {
                    String query = newIdxs.get(tableName)[1];
                    execute(stmt, query);
                }

                 // The second pair is read without a length check, so every newIdxs entry must
                 // hold two name and statement pairs.
                 constraintName = newIdxs.get(tableName)[2];
                 if(isIndexDefinitionExistsInDB(tableName,constraintName) == false) {
                     String query = newIdxs.get(tableName)[3];
                     execute(stmt, query);
                 }
            }

           for(String tableName : newTables.keySet()){
                if(isTableExistsInDB(tableName) == false){
                    String query = newTables.get(tableName);

                    execute(stmt, query);
                    
                    // The new table is filled from ToolToWorkFlow only when it was just created;
                    // SELECT * relies on both tables having the same columns in the same order.
                    if(tableName.equals("OpUtilsToolToTask")) {
                        String insertQuery = "INSERT INTO \"OpUtilsToolToTask\" SELECT * FROM \"ToolToWorkFlow\"";
                        execute(stmt, insertQuery);
                    }
                }
           }
        }
        finally{
            safeClose(stmt);
            safeClose(conn);
        }
    }


    /**
     * Executes a SQL script one line at a time: each line, blank lines included, is sent to
     * executeUpdate as a separate statement, so a statement must fit on a single line. The first
     * failing line is logged and rethrown, which stops the remaining lines.
     */
    public void executeDBScripts(String aSQLScriptFilePath) throws IOException,SQLException,Exception{
         Connection con = null;
         Statement stmt = null;
         BufferedReader in = null;
         try {
                con = relAPI.getConnection();
                stmt = con.createStatement();
                // Open the file
                in = new BufferedReader(new FileReader(aSQLScriptFilePath));
                String line;
                // Read each command from the file
                while((line = in.readLine()) != null){
                     OUT.log(Level.INFO, "Going to execute these query :: " + line);
                    try {
                        stmt.executeUpdate(line);
                    } catch (Exception e) {
                         OUT.log(Level.INFO, "Exception while executing query :: " + line);
                        // Rethrowing ends the read loop; the outer handler logs the script path
                        // and rethrows again.
                        throw e;
                    }
                }
                // The reader is closed here on success and again in finally; a second close of a
                // BufferedReader has no effect.
                in.close();
         } catch(Exception e)  {
             OUT.log(Level.WARNING, e.getMessage());
             OUT.log(Level.WARNING, "Failed to Execute" + aSQLScriptFilePath + ". The error is" + e.getMessage());
            throw e;
         } finally{
            safeClose(stmt);
            safeClose(con);
            if (in != null) {
                in.close();
            }
         }
    }

    /**
     * Drops, with unquoted-adapter plain SQL, each application foreign key that references a table
     * of the old framework list. It runs first in installPatch so that the framework tables can be
     * rebuilt; createAppFKsRefFrameworkTables later re-adds the constraints.
     */
    protected void dropAppFKsRefFrameworkTables() throws Exception
    {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkOldModuleNames);

        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for (String fkName : fkNameVsTableName.keySet())
            {
                String tableName = fkNameVsTableName.get(fkName);

                StringBuffer buffer = new StringBuffer();
                // Names are wrapped in double quotes here, for example ALTER TABLE "T" DROP
                // CONSTRAINT "T_FK1", instead of being quoted through the SQL generator as when
                // creating.
                buffer.append("ALTER TABLE \"");
                buffer.append(tableName);
                buffer.append("\" DROP CONSTRAINT \"");
                buffer.append(fkName);
                buffer.append("\"");

                execute(stmt, buffer.toString());
            }
        }
        finally
        {
            safeClose(stmt);
            safeClose(conn);
            OUT.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
    }

    /**
     * Registers the custom-field dictionary from conf/CustomField/CustomFieldTable.xml for the
     * tables of that dictionary already present in the old metadata, then copies their column
     * metadata into ColumnDetails.
     */
    private void UpdateCustomFieldTableEntry() throws MalformedURLException,Exception{

        String customFieldXMLPath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"CustomField"+File.separator+"CustomFieldTable.xml";
        File file = new File(customFieldXMLPath);

        DataDictionary dd = DataDictionaryParser.getDataDictionary(file.toURI().toURL());
        List<TableDefinition> tables = dd.getTableDefinitions();

        List<String> tableNames = new ArrayList<String>(tables.size());
        for(TableDefinition td: tables){
            // Only tables with a non-zero id in the old metadata are kept; the others are not
            // registered and get no columns copied.
            if(isTableExistsinOldMetaData(td.getTableName())){
                tableNames.add(td.getTableName());
            }
        }

        if(!tableNames.isEmpty()){
            // The new APPL_ID is one more than the current maximum, for example 12 gives 13; the
            // row holds the dictionary's name and description.
            String customFieldDDEntry = "INSERT INTO \"SB_Applications\" VALUES ((SELECT MAX(\"APPL_ID\")+1 FROM \"SB_Applications\"), '"+dd.getName()+"', '"+dd.getDescription()+"')";
            Connection con = null;
            Statement stmt = null;
            try{
                con = relAPI.getConnection();
                stmt = con.createStatement();
                execute(stmt,customFieldDDEntry);
            }
            finally{
                safeClose(stmt);
                safeClose(con);
            }
        }
        else{
           OUT.log(Level.INFO,"No CustomField DD table is created in DB.");
        }

        DataObject dataObject = new WritableDataObject();
        for(String tableName:tableNames){

            TableDefinition td = dd.getTableDefinitionByName(tableName);
            SchemaBrowserUtil.addTableDefinitionInDO(dd.getName(), td, dataObject);

        }

        // The table definitions are added in one call and only when the DataObject has rows, that
        // is, when at least one table was kept.
        if(!dataObject.isEmpty() == true){
          DataAccess.add(dataObject);
        }

        for(String tableName: tableNames){
            // The same table has a new id in TableDetails and an old id in the other metadata
            // table; both are needed to move its columns across.
            long newTableId = getTableID("TableDetails", tableName);
            long oldTableId = getTableID("sliateDelbaT", tableName);

            // Copies each old column not yet present by name in the new table, adding 1000 to
            // COLUMN_ID, so old column 57 becomes 1057; SQL_TYPE gets NULL.
            String query = new StringBuilder().append("INSERT INTO \"ColumnDetails\" (\"COLUMN_ID\", \"TABLE_ID\", \"COLUMN_NAME\", \"DATA_TYPE\", \"ISNULLABLE\", \"ISUNIQUE\", \"GENERATOR_NAME\", \"NAME_COLUMN\", \"COLUMN_DESC\", \"DEFAULT_VALUE\", \"MAX_SIZE\", \"DISPLAY_NAME\", \"SQL_TYPE\") SELECT \"COLUMN_ID\"+1000, ").append(newTableId).append(", \"COLUMN_NAME\", \"DATA_TYPE\", \"ISNULLABLE\", \"ISUNIQUE\", \"GENERATOR_NAME\", \"NAME_COLUMN\", \"COLUMN_DESC\", \"DEFAULT_VALUE\", \"MAX_SIZE\", \"DISPLAY_NAME\", NULL FROM \"sliateDnmuloC\" ").append("where \"TABLE_ID\"=").append(oldTableId).append(" AND \"COLUMN_NAME\" NOT IN (SELECT \"COLUMN_NAME\" from \"ColumnDetails\" WHERE \"TABLE_ID\"=").append(newTableId).append(")").toString();
            // Sets the ColumnDetails.COLUMN_ID sequence to the largest id now in use, so ids
            // generated later do not clash with the copied ones.
            String seqUpdateQuery = "UPDATE \"SeqGenState\" SET \"CURRENTBATCHEND\"=(select MAX(\"COLUMN_ID\") FROM \"ColumnDetails\") where \"SEQNAME\"='ColumnDetails.COLUMN_ID'";

            Connection con = null;
            Statement stmt = null;
            try{
               con = relAPI.getConnection();
               stmt = con.createStatement();
               execute(stmt, query);
               execute(stmt, seqUpdateQuery);
            }
            finally{
                safeClose(stmt);
                safeClose(con);
            }
        }
    }


    /**
     * getTableID returns 0 when no row matches, so 0 is taken to mean absent.
     */
    private boolean isTableExistsinOldMetaData(String tableName) throws Exception{
        long tableId = getTableID("sliateDelbaT", tableName);
        if(tableId==0){
            return false;
        }
        return true;
    }

    /**
     * Looks up TABLE_ID by name in the given metadata table; if several rows match, the last one
     * read wins, and if none match, the result is 0.
     */
    private long getTableID(String metaDataTableName, String tableName) throws Exception{

        String selectQuery = "SELECT \"TABLE_ID\" from \"" + metaDataTableName +"\" where \"TABLE_NAME\"='"+tableName +"'";
        long tableId = 0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            con = relAPI.getConnection();
            stmt = con.createStatement();
            rs = executeQuery(stmt, selectQuery);
            while(rs.next()){
                tableId = rs.getLong(1);
            }
        }
        finally{
            safeClose(rs);
            safeClose(stmt);
            safeClose(con);
        }
        return tableId;
    }

    /**
     * Passes the current conf/Oputils directory and its copy under
     * server.home/<backUpDir>/conf/Oputils to MigrationUtil.applyDOChanges with the given
     * listener.
     */
    protected void migrateDOChanges(String backUpDir, DOXMLChangeListener dOXMLChangeListener) throws Exception{
        String existingModuleDir = System.getProperty("server.home")+File.separator+"conf"+File.separator+"Oputils";
        String backUpModuleDir = System.getProperty("server.home")+File.separator+ backUpDir + File.separator + "conf"+File.separator+"Oputils";
        MigrationUtil.applyDOChanges(backUpModuleDir, existingModuleDir, dOXMLChangeListener);
    }

    /**
     * Runs the migration steps in a fixed order. Each step depends on the ones before it, for
     * example configuration population needs the Module rows and foreign-key creation needs the
     * migrated schema. Any exception stops the remaining steps and reaches install.
     */
    public void installPatch(Properties properties) throws Exception{

       dropAppFKsRefFrameworkTables();
       String backSQL = System.getProperty("server.home")+File.separator+"conf"+File.separator+"backUP.sql";
       OUT.log(Level.INFO, "server home " + System.getProperty("server.home"));
       OUT.log(Level.INFO, "backupSQL path " + backSQL);
       // The script at server.home/conf/backUP.sql runs after the constraints are dropped and
       // before the framework tables are created.
       executeDBScripts(backSQL);
       createFrameworkModuleTables();
       populateModuleTable();
       // The first configuration window, Persistence through CustomView, runs before the row
       // copies; the second, from TaskEngine to the last module, runs after them.
       populateDefaultConfigurations("Persistence", "CustomView");
        loadDataFromBackupTables();
        populateDefaultConfigurations("TaskEngine", null);
        migrateOpUtilsDD();
        createAppFKsRefFrameworkTables();
        UpdateCustomFieldTableEntry();
        
        populateApplicationAAAEntries();
        populateServerStatus();
        // For example, patchversion p and context c give Patch/p/c/, which migrateDOChanges
        // resolves under server.home.
        String backUpDir = "Patch/" + properties.getProperty("patchversion") +"/" + properties.getProperty("context")+"/";
        String DOXmlListenerClass = properties.getProperty("doxml.listener");
        OUT.log(Level.INFO, "DO XML Listener class :: " + DOXmlListenerClass);
        // Without a doxml.listener property the default listener class is used.
        if (DOXmlListenerClass == null)
        {
            DOXmlListenerClass = "com.adventnet.persistence.DefaultDOXMLChangeListener";
        }
        // The listener is loaded through the thread's context class loader and built with
        // newInstance, so the class needs an accessible no-argument constructor.
        DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(DOXmlListenerClass).newInstance();

        migrateDOChanges(backUpDir, doXmlChangeListener);
    }

    /**
     * Fills in missing system properties, keeping any value already set: server.home falls back to
     * jboss.home.dir and then ".", server.dir to server.home, tier-type to "BE" and db.home to
     * "../firebird/". It then starts the database from server.home/conf and caches the
     * RelationalAPI.
     */
    protected void initialize() throws Exception
    {
        System.setProperty("server.home", System.getProperty("server.home", System.getProperty("jboss.home.dir", ".")));
        // This line reads server.home after the line above has set it, so the order of these two
        // lines matters.
        System.setProperty("server.dir", System.getProperty("server.dir", System.getProperty("server.home")));
        System.setProperty("tier-type", System.getProperty("tier-type", "BE"));
        System.setProperty("db.home", System.getProperty("db.home", "../firebird/"));
        OUT.log(Level.INFO, "Going to initializeDB");
        PersistenceInitializer.initializeDB(System.getProperty("server.home") + File.separator + "conf");
        relAPI = RelationalAPI.getInstance();
        OUT.log(Level.INFO, "Initialized RelationalAPI");
    }
    
    public void stopDB(Properties properties) throws Exception{
        PersistenceInitializer.stopDB();
    }

    /**
     * Returns 1 on success and 9 when initialize or installPatch throws, after printing the stack
     * trace; the finally block stops the database in both cases.
     */
    public int install(Properties properties)
    {
        try
        {
            initialize();
            installPatch(properties);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 9;
        }
        finally
        {
            try
            {
                // An exception while stopping the database is ignored, so it does not change the
                // returned code.
                stopDB(properties);
            }
            catch (Exception e)
            {
                
            }
        }
        return 1;
    }

    protected String getServiceID(Statement stmt) throws Exception
    {
        String sql = "SELECT \"SERVICE_ID\" FROM \"AaaService\" WHERE NAME = 'System'";
        ResultSet rs = null;
        try
        {
            rs = executeQuery(stmt, sql);
            rs.next();
            return rs.getString(1);
        }
        finally
        {
            safeClose(rs);
        }
    }

    /**
     * Performs no undo and returns the code 5.
     */
    public int revert(Properties properties)
    {
        return 5;
    }

    /**
     * Returns the same fixed text whatever the outcome of install.
     */
    public String getErrorMsg()
    {
        return "Not handled !!!";
    }


    /**
     * The files that this PostProcessing module wants to modify.
     */
    public Object[] getFilesToModify()
    {
        return null;
    }

    /**
     * Informs the pre/post processing module if the install module
     * should backup the files about-to-be-modified.
     *
     * @return true if the files need to be backed-up (incase revert is required).
     *
     * @see  #getFilesToModify
     */
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }
}
