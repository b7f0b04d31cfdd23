/*
 * Compares an existing data dictionary with a new one and turns each difference into a forward
 * schema change and a matching undo. It then applies the changes to the database and reverts
 * completed work when a step fails. The change generators (generateChangesForDD,
 * generateChangesForTD and the alter methods) fill two arrays of 13 lists indexed by the operation
 * constants. Each forward entry is appended together with its undo in the equivalent operation's
 * slot, so a forward list and its revert list line up by index. applyDDChanges runs the lists
 * stage by stage through executeAlterTableQueries, createTables or dropTables, and each query
 * finally goes through executeQueryInAllDS. Static fields are shared by every call: the constraint
 * marks stop a constraint from being queued for drop twice, and the data-source fields decide
 * whether a query is repeated in several data sources.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.parser.PPMDataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DataModelUpdateUtil {
    /**
     * Each constant is a slot index into the alter and revert List arrays. applyDDChanges and the
     * list-returning generateChangesForDD both walk the slots in this numeric order, 0 to 12. As a
     * result, foreign, unique and primary keys and indexes are dropped before columns are added or
     * modified, and foreign keys are added only after tables, primary keys and unique keys are in
     * place.
     */
    public static final int DELETE_FK        = 0;
    public static final int DELETE_UK        = 1;
    public static final int DELETE_PK        = 2;
    public static final int DELETE_IDX       = 3;
    public static final int ADD_COLUMN       = 4;
    public static final int MODIFY_COLUMN    = 5;
    public static final int ADD_IDX          = 6;
    public static final int ADD_PK           = 7;
    public static final int ADD_UK           = 8;
    public static final int CREATE_TABLE     = 9;
    public static final int ADD_FK           = 10;
    public static final int DROP_TABLE       = 11;
    public static final int DELETE_COLUMN    = 12;
    
    /**
     * Sizes the alter and revert arrays. It must stay one more than the largest operation
     * constant, or getListFromArray would index past the end of the array.
     */
    public static final int TOTAL_DD_CHANGE_TYPES=13;
    
    /**
     * Lookups keyed by data-dictionary name or by dictionary file name. The getters further down
     * return null for any key that has no entry.
     */
    private static HashMap ddNameVsChanges = new HashMap(2);
    private static HashMap ddNameVsHandler =new HashMap(2);
    private static HashMap ddFileNameVsddName  = new HashMap(2);
    
    private final static Logger LOGGER = Logger.getLogger(DataModelUpdateUtil.class.getName());
    /*
     * This map holds the list of datatype to which the key(data type) can be changed without any data loss.
     */
    public static final Map<String,List<String>>  CONVERTABLEDATATYPES = new HashMap<String,List<String>>();
    /**
     * Names of constraints already queued for dropping, shared by every change generation in the
     * JVM. Foreign and primary keys are recorded by constraint name. Unique keys are recorded as
     * the table name followed by the column list's toString, for example "ORDERS[CODE, REGION]".
     * Nothing in this class removes entries, so a mark stays in force for every later dictionary
     * compared.
     */
    private static List<String> droppedConstraint = new ArrayList<String>();
    /**
     * Keys of the form "Table.Column". When a column's new definition has no allowed values
     * (wrongAVs) or no default (wrongDefVals) and its key is listed here, alterColumns carries
     * over the old value instead of treating it as removed.
     */
    public static HashSet<String> wrongAVs = new HashSet<String>();
    public static HashSet<String> wrongDefVals = new HashSet<String>();
    
    /**
     * Column definitions that are SCHAR in both the old and new dictionaries and had no other
     * change. alterColumns collects them, and getScharColDefList hands out this same list object.
     */
    private static List<ColumnDefinition> scharColDefs = new ArrayList<ColumnDefinition>();
    
    /**
     * Fetched on the first executeQuery call and reused afterwards.
     */
    private static RelationalAPI relAPI = null;
    
    /**
     * <b>List</b> which stores all the data sources other than default data source.
     */
    private static List dataSources = null;
    /**
     * <b>HashMap</b> which stores the information about the list of tables that
     * needs to be modified in that data source.
     */
    private static HashMap dataSourceVsTables = new HashMap();
    
    static {
        // Builds the widening table that validateAlterTableQuery checks when a non-empty column
        // changes type. For example, INTEGER may become BIGINT, FLOAT or DOUBLE, but BIGINT may
        // only become DOUBLE. Any pair not listed is refused for a column that holds data.
        List<String> list = new ArrayList<String>();
        list.add("BIGINT");
        list.add("FLOAT");
        list.add("DOUBLE");
        CONVERTABLEDATATYPES.put("INTEGER",list);
        // BIGINT and FLOAT are both mapped to this one list instance, so adding a type to either
        // entry's list adds it to the other as well.
        list = new ArrayList<String>();
        list.add("DOUBLE");
        CONVERTABLEDATATYPES.put("BIGINT",list);
        CONVERTABLEDATATYPES.put("FLOAT",list);
        list = new ArrayList<String>();
        list.add("SCHAR");
        list.add("BLOB");
        list.add("NCHAR");
        CONVERTABLEDATATYPES.put("CHAR",list);
        list = new ArrayList<String>();
        list.add("SBLOB");
        list.add("CHAR");
        CONVERTABLEDATATYPES.put("SCHAR",list);
        list = new ArrayList<String>();
        list.add("DATETIME");
        list.add("TIMESTAMP");
        CONVERTABLEDATATYPES.put("DATE",list);
        list = new ArrayList<String>();
        list.add("TIMESTAMP");
        CONVERTABLEDATATYPES.put("DATETIME",list);
        list = new ArrayList<String>();
        list.add("DATETIME");
        CONVERTABLEDATATYPES.put("TIMESTAMP",list);
    }
    
    /**
     * Parses a data dictionary either from a single DD XML file or from a dd-files.xml that lists
     * several files. Returns null for a dd-files.xml that has no .xml entries.
     */
    public static DataDictionary getDataDictionary(URL ddURL) throws Exception {
        // The parser is chosen by comparing a fixed version string with the target version during
        // install, or with the source version during upgrade. A match selects the plain
        // DataDictionaryParser; any other version selects PPMDataDictionaryParser.
        boolean isAVCheckEnabled = true;
        if(UpdateManagerUtil.isInstall()){//During install
            isAVCheckEnabled =! UpdateManagerUtil.getToVersion().equals("MICKEYLITE_1_0_M5_33")?true:false;
        }
        else{//During Upgrade
            isAVCheckEnabled = !UpdateManagerUtil.getFromVersion().equals("MICKEYLITE_1_0_M5_33")?true:false;
        }
        LOGGER.log(Level.INFO, "isAVCheckEnabled {0}", isAVCheckEnabled);
        DataDictionary dataDictionary = null;
        Document document = null;
        DataDictionaryParser ddParser = null;
        // Any URL whose file part does not end in dd-files.xml is parsed as one dictionary on its
        // own.
        if(!(    ddURL.getFile().endsWith("dd-files.xml"))){
            document = getDocumentForDD(ddURL);
            ddParser = isAVCheckEnabled ? new PPMDataDictionaryParser(document,ddURL.toString()):new DataDictionaryParser(document,ddURL.toString());
            ddParser.parseDocument();
            dataDictionary = ddParser.getDataDictionary();
        }
        else{
            // The module name is the URL's parent directory. For
            // ".../conf/Inventory/dd-files.xml", the first substring drops "/dd-files.xml" and the
            // second keeps "Inventory". It is used only to build the server.conf fallback path
            // below.
            String moduleName = ddURL.toString();
            moduleName=moduleName.substring(0,moduleName.lastIndexOf("/"));
            moduleName = moduleName.substring(moduleName.lastIndexOf("/")+1);
            DataObject ddFilesDO=Xml2DoConverter.transform(ddURL);
            Iterator iterator=ddFilesDO.getRows("ConfFile");
            String ddFilePath = ddURL.getPath();
            String moduleDir=ddFilePath.substring(0,ddFilePath.lastIndexOf("/"));
            while(iterator.hasNext()){
                Row row=(Row)iterator.next();
                // Each ConfFile row's URL is taken relative to the directory that holds
                // dd-files.xml. When no file exists there, the same name is looked up under
                // serverConfDir/moduleName instead.
                String ddFileName=(String)row.get("URL");
                String urlStr = moduleDir+"/"+ddFileName;
                File ddFile = new File(urlStr);
                if(!ddFile.exists()){
                	LOGGER.log(Level.INFO, "Url [{0}] not found hence reading from server.conf {1} dir", new Object[]{urlStr,                    		UpdateManagerUtil.getServerConfDir()});
                	String serverConf = UpdateManagerUtil.getServerConfDir();
                	urlStr = serverConf + File.separator + moduleName + File.separator + ddFileName;
            		ddFile = new File(urlStr);
                }
                URL tempUrl = ddFile.toURL();
                // Only entries ending in .xml are parsed. Each parse receives the dictionary built
                // so far (null for the first file), and its result replaces dataDictionary, so the
                // value returned is the one from the last file parsed.
                if(tempUrl.getFile().endsWith(".xml")){
                    document = getDocumentForDD(tempUrl);
                    ddParser = isAVCheckEnabled ?new PPMDataDictionaryParser(document,tempUrl.getFile()):new DataDictionaryParser(document,tempUrl.getFile());
                    ddParser.parseDocument(dataDictionary);
                    dataDictionary = ddParser.getDataDictionary();
                }
            }
        }
        return dataDictionary;
    }
    
    /**
     * Loads each given dictionary through MetaDataUtil in array order. If no "tier-type" system
     * property is set, it is set to "BE" first; an existing value is left as it is.
     */
    public static void initializePersistenceWithDDs(URL[] ddURLs) throws Exception {
        if(System.getProperty("tier-type") == null ) {
            System.setProperty("tier-type", "BE");
        }
        for(int i=0;i<ddURLs.length;i++) {
            MetaDataUtil.loadDataDictionary(ddURLs[i],false);
        }
    }
    
    /**
     * Runs the per-table comparisons in this order. alterColumns must go first because
     * handleColumnIfConstraint marks the keys it has already queued for drop and re-creation.
     * alterUKS, alterPK and alterFKS then consult those marks so the same constraint is not queued
     * twice; alterIDXS does not check marks.
     */
    public static void generateChangesForTD(TableDefinition newtabdef,TableDefinition oldtabdef,List[] alterQueries,List[] revertQueries)throws Exception {
        //Alter Columns
        alterColumns(alterQueries,revertQueries,oldtabdef, newtabdef);
        //Alter UK
        alterUKS(alterQueries,revertQueries,oldtabdef, newtabdef);
        //Alter IDX
        alterIDXS(alterQueries,revertQueries,oldtabdef, newtabdef);
        //Alter PK
        alterPK(alterQueries,revertQueries,oldtabdef, newtabdef);
        //Alter FK
        alterFKS(alterQueries,revertQueries,oldtabdef, newtabdef);
    }
    
    
    /**
     * Returns every forward change as one flat list in execution order: all DELETE_FK entries,
     * then DELETE_UK, and so on through DELETE_COLUMN. The revert lists are built but not
     * returned. Elements are AlterTableQuery objects, TableDefinition objects for created tables
     * and String names for dropped tables. Both dictionaries must be non-null.
     */
    public static List generateChangesForDD(DataDictionary newDD,DataDictionary existingDD) throws Exception {
        if( newDD == null || existingDD == null ) {
            throw new IllegalArgumentException("New DataDictionary or Existing DataDictionary is Null");
        }
        List datadicChanges = new ArrayList();
        
        List[] alterQueries = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] revertQueries = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        
        generateChangesForDD(newDD, existingDD, alterQueries, revertQueries);
        
        // getListFromArray creates an empty list for any slot that nothing was added to, so addAll
        // never receives null.
        datadicChanges.addAll(getListFromArray(alterQueries,DELETE_FK));
        datadicChanges.addAll(getListFromArray(alterQueries,DELETE_UK));
        datadicChanges.addAll(getListFromArray(alterQueries,DELETE_PK));
        datadicChanges.addAll(getListFromArray(alterQueries,DELETE_IDX));
        datadicChanges.addAll(getListFromArray(alterQueries,ADD_COLUMN));
        datadicChanges.addAll(getListFromArray(alterQueries,MODIFY_COLUMN));
        datadicChanges.addAll(getListFromArray(alterQueries,ADD_IDX));
        datadicChanges.addAll(getListFromArray(alterQueries,ADD_PK));
        datadicChanges.addAll(getListFromArray(alterQueries,ADD_UK));
        datadicChanges.addAll(getListFromArray(alterQueries,CREATE_TABLE));
        datadicChanges.addAll(getListFromArray(alterQueries,ADD_FK));
        datadicChanges.addAll(getListFromArray(alterQueries,DROP_TABLE));
        datadicChanges.addAll(getListFromArray(alterQueries,DELETE_COLUMN));
        
        return datadicChanges;
    }
    
    /**
     * Compares newDD with the dictionary of the same name already loaded in MetaDataUtil. If none
     * is loaded, the call returns false and queues nothing.
     */
    public static boolean generateChangesForDD(DataDictionary newDD,List[] alterQueries,List[] revertQueries )throws Exception{
        String ddName = newDD.getName();
        DataDictionary existingDD = MetaDataUtil.getDataDictionary(ddName);
        return generateChangesForDD(newDD,existingDD,alterQueries,revertQueries);
    }

    /**
     * Fills alterQueries and revertQueries with the changes that turn existingDD into newDD.
     * Returns false, with no changes, when existingDD is null. newDD is registered with
     * MetaDataUtil before any check, so the registration happens even when the call then throws on
     * a name mismatch or returns false.
     */
    public static boolean generateChangesForDD(DataDictionary newDD, DataDictionary existingDD,List[] alterQueries,List[] revertQueries) throws Exception {
        LOGGER.log(Level.INFO, "Adding Entry in MetaDataUtil :: for latest DD [{0}]", newDD.getName());
        MetaDataUtil.addDataDictionaryConfiguration(newDD);
        String moduleName = newDD.getName();
        LOGGER.log(Level.INFO, "Going to GenerateChanges For DD :: {0}", moduleName);
        if( existingDD != null ) {
            if( !moduleName.equals(existingDD.getName())) {
                throw new IllegalArgumentException("Not a valid dataDictionary. New DD's name ["+moduleName+"] differs from oldDD's name ["+existingDD.getName()+"]");
            }
            List existingTables = existingDD.getTableDefinitions();
            for(Iterator<TableDefinition> oldTbIterator = existingTables.iterator();oldTbIterator.hasNext();) {
                TableDefinition oldtabdef = oldTbIterator.next();
                String tableName = oldtabdef.getTableName();
                LOGGER.log(Level.INFO, "\n\nProcessing the tableName :: {0}", tableName);
                TableDefinition newtabdef = newDD.getTableDefinitionByName(tableName);
                if( newtabdef == null ) {
                    LOGGER.log(Level.INFO, "New Tabledef is NULL. Going to drop table {0}", tableName);
                    // An old table whose name ends in "_PIDX" gets no drop when it is absent from
                    // the new dictionary.
                    if(!tableName.endsWith("_PIDX")){
                        // Before the table is dropped, each foreign key it holds is queued for
                        // DELETE_FK with an ADD_FK revert, unless that key is already marked.
                        // These drops are not themselves marked.
                        List<ForeignKeyDefinition> fkList = oldtabdef.getForeignKeyList();
                        if(fkList != null && fkList.size() > 0){
                            for(int i = 0 ; i < fkList.size() ; i++){
                               ForeignKeyDefinition fkDef = fkList.get(i);
                               if(!isConstraintMarkedForDrop(fkDef.getName())){
                                   LOGGER.log(Level.INFO, "FK Constraint[{0}] marked for drop for DROP_TABLE {1}", new Object[]{fkDef.getName(),tableName});
                                   getListFromArray(alterQueries, DataModelUpdateUtil.DELETE_FK).add(getATQForDeleteFK(fkDef));
                                   getListFromArray(revertQueries, DataModelUpdateUtil.ADD_FK).add(getATQForAddFK(fkDef));
                               }
                               else{
                            	   LOGGER.log(Level.INFO, "FK Constraint[{0}] already marked for drop, hence drop FK ignored...", fkDef.getName());
                               }
                            }
                        }
                        
                        oldtabdef.setModuleName(moduleName);
                        LOGGER.info("Existing table deleted ::: "+tableName);
                        // Inserting at index 0 makes dropTables remove the tables in the reverse
                        // of their order in the existing dictionary. The CREATE_TABLE revert is
                        // appended in forward order and carries the old definition with its module
                        // name set.
                        getListFromArray(alterQueries,DataModelUpdateUtil.DROP_TABLE).add(0,tableName);
                        getListFromArray(revertQueries,DataModelUpdateUtil.CREATE_TABLE).add(oldtabdef);
                    }
                }
                else {
                    generateChangesForTD(newtabdef, oldtabdef, alterQueries, revertQueries);
                }
            }
            // Tables found only in newDD are queued for creation in newDD's order, each with a
            // drop by name as its revert.
            List newTables = newDD.getTableDefinitions();
            for(Iterator<TableDefinition> newTbIterator = newTables.iterator();newTbIterator.hasNext();) {
                TableDefinition tabdef = newTbIterator.next();
                String tableName = tabdef.getTableName();
                if( existingDD != null ) {
                    if( existingDD.getTableDefinitionByName(tableName) == null ) {
                        tabdef.setModuleName(moduleName);
                        LOGGER.info("New Table added "+tableName);
                        getListFromArray(alterQueries,DataModelUpdateUtil.CREATE_TABLE).add(tabdef);
                        getListFromArray(revertQueries,DataModelUpdateUtil.DROP_TABLE).add(tableName);
                    }
                }
            }
        }
        else{
        	LOGGER.log(Level.INFO, "Retured null changes for this ddurl");
        	return false;
        }
        return true;
    }
    
    /**
     * Resolves the file name to a dictionary name, then the dictionary name to its handler.
     * Returns null when no handler is registered under that name.
     */
    public static DDUpdator getHandlerForDD(String ddFileName){
        String ddName =(String) ddFileNameVsddName.get(ddFileName);
        return (DDUpdator)ddNameVsHandler.get(ddName);
    }
    
        public static String getDDNameForDDFileName(String ddFileName){
        return (String) ddFileNameVsddName.get(ddFileName);
    }
        
    public static List[] getChangesForDDName(String ddName){
        return (List[])ddNameVsChanges.get(ddName);
    }
    
    /**
     * True when the constraint name or the column set differs. A new name longer than 30
     * characters is cut to its first 30 before comparison, so a 35-character new name matches an
     * old name equal to its first 30 characters. Columns are compared as sets in both directions,
     * so [A, B] against [B, A] is not a change.
     */
    private static boolean isPKModified(PrimaryKeyDefinition oldPK, PrimaryKeyDefinition newPK) {
        return !oldPK.getName().equals(newPK.getName().length() > 30 ? newPK.getName().substring(0,30):newPK.getName()) ||!oldPK.getColumnList().containsAll(newPK.getColumnList()) || !newPK.getColumnList().containsAll(oldPK.getColumnList()) ;
    }
    
    /**
     * Builds an add-primary-key query (operation code 9) on the given table, carrying the key's
     * name and a copy of its column list.
     */
    private static AlterTableQuery getATQForAddPK(TableDefinition newDef, PrimaryKeyDefinition newPK) {
        AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(), 9);
        query.setConstraintName(newPK.getName());
        List pkCols = new ArrayList();
        for(Iterator coliterator = newPK.getColumnList().iterator(); coliterator.hasNext(); ) {
            pkCols.add((String)coliterator.next());
        }
        query.setPKColumns(pkCols);
        return query;
    }
    
    /**
     * Builds a drop-primary-key query (operation code 8), which needs only the table name and the
     * constraint name.
     */
    private static AlterTableQuery getATQForDeletePK(TableDefinition oldDef, PrimaryKeyDefinition oldPK) {
        AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(), 8);
        query.setConstraintName(oldPK.getName());
        return query;
    }
    
    /**
     * Both tables must define a primary key. On a change, four entries are queued: drop old and
     * add new on the forward side, with add old and drop new as their reverts in the equivalent
     * slots. Nothing is queued when handleColumnIfConstraint has already marked the old key,
     * because it queued the same pair.
     */
    public static void alterPK(List[] ddList,List[] revertQueries,TableDefinition oldTb, TableDefinition newTb) throws Exception {
        PrimaryKeyDefinition oldPK = oldTb.getPrimaryKey();
        PrimaryKeyDefinition newPK = newTb.getPrimaryKey();
        if(isPKModified(oldPK, newPK) && !isConstraintMarkedForDrop(oldPK.getName())) {
            getListFromArray(ddList,DataModelUpdateUtil.DELETE_PK).add(getATQForDeletePK(oldTb, oldPK));
            getListFromArray(revertQueries,DataModelUpdateUtil.ADD_PK).add(getATQForAddPK(oldTb,oldPK));
            getListFromArray(ddList,DataModelUpdateUtil.ADD_PK).add(getATQForAddPK(newTb,newPK));
            getListFromArray(revertQueries,DataModelUpdateUtil.DELETE_PK).add(getATQForDeletePK(newTb,newPK));
        }
    }
    
    /**
     * Builds column changes in two passes: old columns are deleted or modified, then new columns
     * are added. For a modified column, a forward and a revert modify query (operation code 2) are
     * filled attribute by attribute. Each compared attribute takes the new or old value on the
     * forward side and the old value on the revert side, so each query describes the whole column,
     * not only the changed part.
     */
    public static void alterColumns(List[] ddChanges,List[] revertQueries,TableDefinition oldTbDef,TableDefinition newTbDef)throws Exception {
        List oldCols = oldTbDef.getColumnList();
        List newCols = newTbDef.getColumnList();
        String tableName = oldTbDef.getTableName();
        for(Iterator oldColIterator = oldCols.iterator(); oldColIterator.hasNext(); ) {
            ColumnDefinition oldColDef = (ColumnDefinition)oldColIterator.next();
            String oldColName = oldColDef.getColumnName();
            ColumnDefinition newColDef = newTbDef.getColumnDefinitionByName(oldColName);
            if( newColDef == null ) {
                // A removed column becomes a delete-column query (operation code 3), reverted by
                // re-adding the column from its old definition.
                AlterTableQuery atq = new AlterTableQueryImpl(tableName,oldColName,3);
                getListFromArray(ddChanges,DataModelUpdateUtil.DELETE_COLUMN).add(atq);
                getListFromArray(revertQueries,DataModelUpdateUtil.ADD_COLUMN).add(getATQForAddColumn(oldColDef));
                LOGGER.log(Level.INFO, "Existing column [{0}] Deleted.", oldColName);
            }
            else {
                StringBuilder strBuff = new StringBuilder();
                strBuff.append("Following values modified in [");
                strBuff.append(tableName);
                strBuff.append("].[");
                strBuff.append(oldColName);
                strBuff.append("] ");
                
                AlterTableQuery atq = new AlterTableQueryImpl(tableName,oldColName,2);
                AlterTableQuery revATQ = new AlterTableQueryImpl(tableName,oldColName,2);
                boolean changed = false;
                String oldColDesc = oldColDef.getDescription();
                String newColDesc = newColDef.getDescription();
                Object oldDefVal = oldColDef.getDefaultValue();
                Object newDefVal = newColDef.getDefaultValue();
                // A missing new default is not treated as a removal when the column is listed in
                // wrongDefVals. The old default is carried over, and the default-value comparison
                // below then finds no change.
                if(newDefVal == null && wrongDefVals.contains(tableName+"."+oldColName)){
                	newDefVal = oldDefVal;
                	LOGGER.log(Level.INFO, "Assigned oldDefaultVal for the Col :: {0}.{1}", new Object[]{tableName,oldColName});
                }
                UniqueValueGeneration olduvg = oldColDef.getUniqueValueGeneration();
                UniqueValueGeneration newuvg = newColDef.getUniqueValueGeneration();
                AllowedValues oldAV = oldColDef.getAllowedValues();
                AllowedValues newAV = newColDef.getAllowedValues();
                // Same carry-over for allowed values. Afterwards isAVEquals sees identical values,
                // and the else branch copies the old ones to both queries.
                if(newAV == null && wrongAVs.contains(tableName+"."+oldColName)){
                	newAV = oldAV;
                	LOGGER.log(Level.INFO, "Assigned oldAllVal for the Col :: {0}.{1}", new Object[]{tableName,oldColName});
                }
                if( !isAVEquals(oldAV, newAV)) {
                	// When the new definition drops its allowed values, an empty AllowedValues
                	// object is set in place of null. The revert does the same for a column that
                	// had none before.
                	if(newColDef.getAllowedValues() == null){
                		atq.setAllowedValues(new AllowedValues());
                	}else{
                		strBuff.append(" ALLOWED VALUS");
                		atq.setAllowedValues(newColDef.getAllowedValues());
                	}
                	if(oldColDef.getAllowedValues() == null){
                		revATQ.setAllowedValues(new AllowedValues());
                	}else{
                		revATQ.setAllowedValues(oldColDef.getAllowedValues());
                	}
                    changed = true;
                }
                else {
                    atq.setAllowedValues(oldColDef.getAllowedValues());
                    revATQ.setAllowedValues(oldColDef.getAllowedValues());
                }
                // A unique-value-generation change counts when exactly one side is null, or when
                // both exist and differ. The revert side is set only when an old generator
                // existed.
                if(olduvg != null && newuvg !=null && !olduvg.equals(newuvg) || olduvg == null && newuvg != null || olduvg !=null && newuvg ==null ) {
                    atq.setUniqueValueGeneration(newuvg);
                    strBuff.append(", UVG");
                    if(olduvg != null) {
                        revATQ.setUniqueValueGeneration(olduvg);
                    }
                    changed = true;
                }
                else {
                    atq.setUniqueValueGeneration(olduvg);
                    revATQ.setUniqueValueGeneration(olduvg);
                }
                //ALTER Description
                if( ((oldColDesc != null) && (newColDesc != null) && !(oldColDesc.equals(newColDesc)))|| (oldColDesc == null  && newColDesc != null)||(oldColDesc != null && newColDesc == null) ) {
                    // A description change also counts when only one side is null; the revert
                    // keeps the old text when there was one.
                    atq.setDescription(newColDesc);
                    strBuff.append(", DESCRIPTION");
                    if( oldColDesc != null ) {
                        revATQ.setDescription(oldColDesc);
                    }
                    changed = true;
                }
                else {
                    atq.setDescription(oldColDesc);
                    revATQ.setDescription(oldColDesc);
                }
                
                // Executability is reset here, after the allowed-values, generation and
                // description checks. A change limited to those three is therefore queued as a
                // non-executable query. Only the default value, nullability, maximum length and
                // data type checks below switch it back on.
                atq.setIsExecutable(false);
                // Defaults are compared with equals. Null against any value counts as a change,
                // and the revert restores the old value, null included.
                if( ((oldDefVal != null) && (newDefVal != null )&& !(oldDefVal.equals(newDefVal))) || (oldDefVal == null && newDefVal != null)||(oldDefVal != null && newDefVal == null) ) {
                    strBuff.append(", DEFAULT VALUE");
                    atq.setDefaultValue(newDefVal);
                    /*
                     * do alter in DB only if isExecutable is set to true.
                     */
                    atq.setIsExecutable(true);
                    revATQ.setDefaultValue(oldDefVal);
                    revATQ.setIsExecutable(true);
                    changed = true;
                }
                else {
                    atq.setDefaultValue(oldDefVal);
                    revATQ.setDefaultValue(oldDefVal);
                }
                
                // A nullability change always needs database work, so both queries become
                // executable.
                if( oldColDef.isNullable() != newColDef.isNullable() ) {
                    strBuff.append(", NULLABLE");
                    atq.setNullable(newColDef.isNullable());
                    revATQ.setNullable(oldColDef.isNullable());
                    atq.setIsExecutable(true);
                    revATQ.setIsExecutable(true);
                    changed = true;
                }
                else {
                    atq.setNullable(oldColDef.isNullable());
                    revATQ.setNullable(oldColDef.isNullable());
                }
                //MaxSize Check
                if( oldColDef.getMaxLength() != newColDef.getMaxLength() ) {
                    strBuff.append(", MAXSIZE");
                    atq.setMaxLength(newColDef.getMaxLength());
                    revATQ.setMaxLength(oldColDef.getMaxLength());
                    
                    if(newColDef.getMaxLength() < oldColDef.getMaxLength() ){
                        // Evaluated only when ignore.maxsize is true. UpdateOperation must then be
                        // set, because it is compared with the REVERT code as a string.
                        if(UpdateManagerUtil.getProperties().getProperty("ignore.maxsize","false").equalsIgnoreCase("true") && System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT) ) ){
                            atq.setMaxLength(oldColDef.getMaxLength());
                            revATQ.setMaxLength(newColDef.getMaxLength());
                            continue;
                        }
                    }
                    //do alter to set max length when there is a change in max length values.
                    atq.setIsExecutable(true);
                    revATQ.setIsExecutable(true);
                    changed = true;
                }
                else {
                    atq.setMaxLength(oldColDef.getMaxLength());
                    revATQ.setMaxLength(oldColDef.getMaxLength());
                }
                // A type change is executable unless it is a plain CHAR to NCHAR switch, in either
                // direction, on a database whose configured name is mysql, with no executable
                // change already pending. Example: CHAR to NCHAR alone on mysql is queued
                // non-executable. The same switch together with a nullability change stays
                // executable, because atq.isExecutable() was already true.
                if( !oldColDef.getDataType().equals(newColDef.getDataType())) {
                    strBuff.append(", DATATYPE");
                    String newDataType = newColDef.getDataType();
                    String oldDataType = oldColDef.getDataType();
                    atq.setDataType(newDataType);
                    revATQ.setDataType(oldDataType);
                    // Used only for the name check below; any other name, compared ignoring case,
                    // keeps the switch executable.
                    String dbName = PersistenceInitializer.getConfigurationValue("DBName");
                    boolean isExecutable = true;
                    if(!changed || (changed && atq.isExecutable() == false))
                    {// only when no other executable change is pending, a plain CHAR <-> NCHAR change is skipped in mysql.
                    	if((newDataType.equalsIgnoreCase("NCHAR") && oldDataType.equalsIgnoreCase("CHAR")) || (newDataType.equalsIgnoreCase("CHAR") && oldDataType.equalsIgnoreCase("NCHAR"))) {
                            isExecutable = !dbName.equalsIgnoreCase("mysql");
                            LOGGER.log(Level.INFO, "isExecutable set to {0}, since its CHAR to NCHAR change in {1} DB", new Object[]{isExecutable, dbName});
                        }
                    }
                    atq.setIsExecutable(isExecutable);
                    revATQ.setIsExecutable(isExecutable);
                    changed = true;
                }
                else {
                    atq.setDataType(oldColDef.getDataType());
                    revATQ.setDataType(oldColDef.getDataType());
                }
                if(changed) {
                    LOGGER.log(Level.INFO, "{0}.{1} is modified.", new Object[]{tableName,oldColName});
                    // Keys on the column are dropped and re-created only for executable changes; a
                    // metadata-only change leaves them in place.
                    if(atq.isExecutable()){
                        handleColumnIfConstraint(ddChanges, revertQueries, oldTbDef, oldColName, newTbDef);
                    }
                    LOGGER.info(strBuff.toString());
                    getListFromArray(ddChanges,DataModelUpdateUtil.MODIFY_COLUMN).add(atq);
                    getListFromArray(revertQueries,DataModelUpdateUtil.MODIFY_COLUMN).add(revATQ);
                }
                else{
                	// An unchanged column that is SCHAR on both sides is recorded for
                	// getScharColDefList; any other unchanged column is only logged.
                	if(oldColDef.getDataType().equals("SCHAR") && newColDef.getDataType().equals("SCHAR")){
                		LOGGER.log(Level.INFO, "{0}.{1} - Not modified, Column added to migrateScharColumnList", new Object[]{tableName,oldColName});
                		addScharColDefInList(newColDef);
                	}
                	else{
                		LOGGER.log(Level.INFO, "{0}.{1} - Not modified", new Object[]{tableName,oldColName});
                	}
                }
            }
        }
        for(Iterator iterator = newCols.iterator(); iterator.hasNext(); ) {
            ColumnDefinition newColDef = (ColumnDefinition)iterator.next();
            String newColName = newColDef.getColumnName();
            // A column counts as new when the old table has no column of that name, so a rename
            // shows up as one delete and one add.
            if( oldTbDef.getColumnDefinitionByName(newColName) == null ) {
                LOGGER.log(Level.INFO, "New column [{0}] added ", newColName);
                // A NOT NULL column without a default is added as nullable, by setting nullable on
                // the new definition itself, and a separate modify query with nullable false is
                // queued. Since ADD_COLUMN runs before MODIFY_COLUMN in applyDDChanges, the column
                // exists before NOT NULL is applied. The same query object is also queued as its
                // own revert.
                if( (!newColDef.isNullable()) && (newColDef.getDefaultValue() == null )) {
                    AlterTableQuery tempAlterQuery = new AlterTableQueryImpl(tableName,newColDef.getColumnName(), 2);
                    tempAlterQuery.setColumnName(newColDef.getColumnName());
                    tempAlterQuery.setAllowedValues(newColDef.getAllowedValues());
                    tempAlterQuery.setDataType(newColDef.getDataType());
                    tempAlterQuery.setNullable(false);
                    tempAlterQuery.setMaxLength(newColDef.getMaxLength());
                    tempAlterQuery.setDescription(newColDef.getDescription());
                    tempAlterQuery.setDisplayName(newColDef.getDisplayName());
                    newColDef.setNullable(true);
                    getListFromArray(ddChanges,DataModelUpdateUtil.MODIFY_COLUMN).add(tempAlterQuery);
                    getListFromArray(revertQueries,DataModelUpdateUtil.MODIFY_COLUMN).add(tempAlterQuery);
                }
                // Built after the nullable flag was changed above, so for such a column the add
                // query carries nullable true. The revert is a delete by name (operation code 3).
                AlterTableQuery atq = getATQForAddColumn(newColDef);
                getListFromArray(ddChanges,DataModelUpdateUtil.ADD_COLUMN).add(atq);
                AlterTableQuery revATQ=new AlterTableQueryImpl(tableName,newColDef.getColumnName(), 3);
                getListFromArray(revertQueries,DataModelUpdateUtil.DELETE_COLUMN).add(revATQ);
            }
        }
    }

    /**
     * Queues a drop and re-creation for the constraints that cover a column about to get an
     * executable change, and marks each one so later comparisons skip it. For a primary-key
     * column, this covers every foreign key that references the column and the primary key itself.
     * For any other column, it covers the first of the table's foreign keys that contains the
     * column and the first unique key that contains it.
     */
    private static void handleColumnIfConstraint(List[] ddChanges,
            List[] revertQueries, TableDefinition oldTbDef, String oldColName,TableDefinition newTabDef) throws Exception {
        String tableName=oldTbDef.getTableName();
        PrimaryKeyDefinition oldPkDef = oldTbDef.getPrimaryKey();
        // The old table must have a primary key; whether its column list holds the column decides
        // which branch runs.
        boolean isPk = oldPkDef.getColumnList().contains(oldColName);
        boolean isFk = false;
        StringBuffer strBuff = null;
        if(!isPk){
            strBuff = new StringBuffer();
            // The loop stops at the first foreign key that lists the column and leaves fk pointing
            // at it; other foreign keys on the same column are not handled here.
            Iterator fkDefs = oldTbDef.getForeignKeyList().iterator();
            ForeignKeyDefinition fk = null;
            while(fkDefs.hasNext()){
                fk = (ForeignKeyDefinition)fkDefs.next();
                if(fk.getFkColumns().contains(oldColName)){
                    isFk = true;
                    break;
                }
            }
            if(isFk && fk != null){
                LOGGER.log(Level.INFO, "Handle FK for {0} of {1}", new Object[]{oldColName,tableName});
                String constraintName = fk.getName();
                //Delete FK
                if(!isConstraintMarkedForDrop(constraintName)){
                    LOGGER.log(Level.INFO, "{0} marked for delete.", constraintName);
                    getListFromArray(ddChanges,DataModelUpdateUtil.DELETE_FK).add(getATQForDeleteFK(fk));
                    getListFromArray(revertQueries,DataModelUpdateUtil.ADD_FK).add(getATQForAddFK(fk));
                    markDroppedConstraint(constraintName);
                }
            }
            List oldUkList=oldTbDef.getUniqueKeys();
            if(oldUkList!=null){
                LOGGER.log(Level.INFO, "Handle UK for {0} of {1}", new Object[]{oldColName,tableName});
                for(Iterator ukIterator=oldTbDef.getUniqueKeys().iterator();ukIterator.hasNext();){
                    UniqueKeyDefinition oldUkDef=(UniqueKeyDefinition)ukIterator.next();
                    if(oldUkDef.getColumns().contains(oldColName)){
                        // Unique keys are marked by table name plus column list text, for example
                        // "ORDERS[CODE, REGION]", the same key that alterUKS builds, rather than
                        // by constraint name.
                        String uKConstName=oldTbDef.getTableName()+oldUkDef.getColumns().toString();
                        if(!isConstraintMarkedForDrop(uKConstName)){
                            strBuff.append(", ").append(oldUkDef.getName());
                            // The re-added key comes from the new table if it still defines a key
                            // of that name; otherwise the old definition is re-added unchanged.
                            // The loop ends at the first unique key that contains the column,
                            // whether or not that key was already marked.
                            UniqueKeyDefinition newUkDef = newTabDef.getUniqueKeyDefinitionByName(oldUkDef.getName());
                            newUkDef = newUkDef != null ? newUkDef : oldUkDef;
                            //Drop UK
                            getListFromArray(ddChanges,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(oldTbDef, oldUkDef));
                            //Add UK
                            getListFromArray(ddChanges,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(newTabDef, newUkDef));
                            
                            getListFromArray(revertQueries,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(oldTbDef, oldUkDef));
                            getListFromArray(revertQueries,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(newTabDef, newUkDef));
                            LOGGER.log(Level.INFO, "Alter query added for delete & add UK {0}", uKConstName);
                            markDroppedConstraint(uKConstName);
                        }
                        break;
                    }
                }
            }
        }
        else{
            strBuff = new StringBuffer();
            LOGGER.log(Level.INFO, "Getting reffering columns for {0} of {1}", new Object[]{oldColName,tableName});
            // Referring foreign keys are fetched from MetaDataUtil's loaded metadata, so they can
            // sit on any table. Each one not yet marked is dropped, given an ADD_FK revert and
            // marked.
            Iterator<ForeignKeyDefinition> refferingCol = MetaDataUtil.getReferringForeignKeyDefinitions(tableName,oldColName).iterator();
            LOGGER.log(Level.INFO, "If {0} of {1} has referring FK {2}", new Object[]{oldColName,tableName,refferingCol.hasNext()});
            //Drop constraints referring this PK
            while(refferingCol.hasNext()){
                ForeignKeyDefinition oldFKDef = refferingCol.next();
                LOGGER.log(Level.INFO, "Processing FKDef ::: {0}", oldFKDef.getName());
                if(!isConstraintMarkedForDrop(oldFKDef.getName())){
                    strBuff.append(", ").append(oldFKDef.getName());
                    //Drop the Referring FK's
                    getListFromArray(ddChanges,DataModelUpdateUtil.DELETE_FK).add(getATQForDeleteFK(oldFKDef));
                    getListFromArray(revertQueries,DataModelUpdateUtil.ADD_FK).add(getATQForAddFK(oldFKDef));
                    LOGGER.log(Level.INFO, "{0} marked for drop FK", oldFKDef.getName());
                    markDroppedConstraint(oldFKDef.getName());
                }
                else{
                    LOGGER.log(Level.INFO, "{0} is already marked for dropFK hence ignored", oldFKDef.getName());
                }
            }
            // The primary key is dropped and re-created from the new table's definition, with the
            // reverse pair queued in the revert lists, in the same layout as alterPK. Because of
            // the mark, alterPK's own check then skips it.
            if(!isConstraintMarkedForDrop(oldPkDef.getName()))
            {
                strBuff.append(", ").append(oldPkDef.getName());
                PrimaryKeyDefinition newPkDef = newTabDef.getPrimaryKey();
                //Drop PK
                getListFromArray(ddChanges,DataModelUpdateUtil.DELETE_PK).add(getATQForDeletePK(oldTbDef, oldPkDef));
                //Re-create the PK with Old if any changes comes.
                getListFromArray(revertQueries,DataModelUpdateUtil.ADD_PK).add(getATQForAddPK(oldTbDef,oldPkDef));
                //Re-craete the PK with New 
                getListFromArray(ddChanges,DataModelUpdateUtil.ADD_PK).add(getATQForAddPK(newTabDef,newPkDef));
                //delete the PK created with New.
                getListFromArray(revertQueries,DataModelUpdateUtil.DELETE_PK).add(getATQForDeletePK(newTabDef, newPkDef));
                LOGGER.log(Level.INFO, "{0} marked for drop PK", oldPkDef.getName());
                markDroppedConstraint(oldPkDef.getName());
            }
            else{
                LOGGER.log(Level.INFO, "{0} is already marked for drop PK hence ignored", oldPkDef.getName());
            }
        }
        if(strBuff!=null && strBuff.length()!=0){
            LOGGER.log(Level.INFO,"Following constraints marked for drop to handle [{0}] MODIFY_COLUMN :: {1}", new Object[]{oldColName,strBuff.toString()});
        }
    }
    
    /**
     * A mark is a plain string added to the shared list; adding the same name twice just stores it
     * twice.
     */
    private static void markDroppedConstraint(String constraintName){
        droppedConstraint.add(constraintName);
    }
    
    /**
     * Exact, case-sensitive match against every mark made so far by any comparison in this JVM.
     */
    private static boolean isConstraintMarkedForDrop(String constraintName){
        return droppedConstraint.contains(constraintName);
    }
    
    /**
     * Builds an add-column query (operation code 1) that carries every attribute of the
     * definition, including precision, display name and generator. The table name is taken from
     * the column definition, not passed in.
     */
    private static AlterTableQuery getATQForAddColumn(ColumnDefinition newColDef){
        String newColName = newColDef.getColumnName();        
        String tableName  = newColDef.getTableName();
        AlterTableQuery atq = new AlterTableQueryImpl(tableName,newColName,1);
        
        atq.setDescription(newColDef.getDescription());
        atq.setDefaultValue(newColDef.getDefaultValue());
        atq.setAllowedValues(newColDef.getAllowedValues());
        atq.setMaxLength(newColDef.getMaxLength());
        atq.setPrecision(newColDef.getPrecision());
        atq.setDataType(newColDef.getDataType());
        atq.setNullable(newColDef.isNullable());
        atq.setDisplayName(newColDef.getDisplayName());
        atq.setUniqueValueGeneration(newColDef.getUniqueValueGeneration());
        return atq;
    }
    /**
     * To check whether you are in MDS.
     * @return <b>true</b> when mds is enabled,
     * <b>false</b> otherwise.
     */
    private static boolean isMDS(List dataSources, HashMap dataSourceVsTables){
        // Both conditions must hold: persistence runs in MDS mode, and at least one non-default
        // data-source list or data-source table map is non-empty. Otherwise executeQueryInAllDS
        // runs a query once against the default source.
        if(PersistenceInitializer.isMDS()){
            if((dataSources!=null && dataSources.size()>0) || (dataSourceVsTables!=null && dataSourceVsTables.size()>0)){
                return true;
            }
        }
        return false;
    }
    /**
     * Sets the given DataSource name to the current thread.
     * @param dsName DataSource name.
     */
    static void setThreadLocal(String dsName){
        // The name stays set for the current thread until the next call. executeQueryInAllDS sets
        // it before each data source's run.
        DBThreadLocal.set(dsName);
    }
    /**
     * Execute the given query. Query object can be either AlterTableQuery, UpdateQuery,
     * TableDefinition, a table name to drop or a Criteria to delete.
     * @param query Query Object to execute.
     * @param isRelAPI <b>true</b> then query will be executed using
     * RelationalAPI, otherwise DataAccess.
     * @throws Exception when query execution failed.
     */
    public static void executeQuery(Object query,boolean isRelAPI)throws Exception{
        // The RelationalAPI instance is fetched before the null check, so even a null query
        // initializes it.
        if(relAPI==null){
            relAPI = RelationalAPI.getInstance();
        }
        if(query==null){
            return;
        }
        else if(query instanceof AlterTableQuery){
            // isRelAPI picks the lower-level RelationalAPI path. The DataAccess path passes false
            // as the second argument of alterTable.
            if(isRelAPI){
                relAPI.alterTable((AlterTableQuery)query);
            }
            else{
                DataAccess.alterTable((AlterTableQuery)query,false);
            }
            return;
        }
        else if(query instanceof UpdateQuery){
            // UpdateQuery and Criteria always go through DataAccess; the isRelAPI flag is not
            // consulted for them.
            DataAccess.update((UpdateQuery)query);
            return;
        }
        else if(query instanceof TableDefinition){
            TableDefinition tableDef = (TableDefinition)query;
            if(isRelAPI){
                relAPI.createTable(tableDef,null);
            }
            else{
                DataAccess.createTable(tableDef.getModuleName(),tableDef);
            }
            return;
        }
        else if(query instanceof String){
            // A String is a table name to drop.
            if(isRelAPI){
                relAPI.dropTable((String)query, false, null);
            }
            else{
                String tableName = (String)query;
                // The two-argument DataAccess.dropTable is tried first. If that method does not
                // exist at run time, the resulting NoSuchMethodError falls back to the
                // one-argument form.
                try{
                	DataAccess.dropTable(tableName,false);
                }
                catch (NoSuchMethodError e) {
                	DataAccess.dropTable(tableName);
                }
            }
            return;
        }
        else if(query instanceof Criteria){
            DataAccess.delete((Criteria)query);
            return;
        }
        else{
            throw new IllegalArgumentException("Unable to find a suitable way to execute the query ["+query+"]");
        }
    }
    /**
     * Execute the query in all dataSources.
     * @param updateQuery Query which needs to be executed.
     * @param revertQuery It will be used in case of failure operation.
     * @throws Exception when execution failed.
     */
    private static void executeQueryInAllDS(Object updateQuery,Object revertQuery)throws Exception{
        executeQueryInAllDS(DataModelUpdateUtil.dataSources,DataModelUpdateUtil.dataSourceVsTables,updateQuery,revertQuery);
    }
    /**
     * Execute the query in all dataSources.
     * @param dsListWODefault <b>List</b> of dataSource names where the given
     * query needs to be executed.
     * @param dsMapWODefault <b>Hashmap</b> having dataSource as key and
     * its tables as value.
     * @param updateQuery Query which needs to be executed.
     * @param revertQuery It will be used in case of failure operation.
     * @throws Exception when execution failed.
     */
    public static void executeQueryInAllDS(List dsListWODefault,HashMap dsMapWODefault,Object updateQuery,Object revertQuery)throws Exception{
        // Runs updateQuery once in each data source whose table list covers the query's table. If
        // it fails in one, revertQuery is run in the sources already done, in reverse, and the
        // exception is rethrown.
        String defaultDS = "default";
        // The MDS check reads the class fields, not the lists passed in. When it is false, the
        // query runs once through DataAccess, with the thread-local first set to "default" if
        // persistence is in MDS mode.
        if(!isMDS(DataModelUpdateUtil.dataSources,DataModelUpdateUtil.dataSourceVsTables)){
            if(PersistenceInitializer.isMDS()){
                setThreadLocal(defaultDS);
            }
            executeQuery(updateQuery,false);
            return;
        }
        // Both inputs are copied, so adding the default source does not change them;
        // dsMapWODefault must not be null. When "default" is missing, it is inserted first with
        // the table list ["*"], so it runs first and for every table.
        List dataSources = new ArrayList(dsListWODefault != null ? dsListWODefault : getAllDataSources());
        HashMap dataSourceVsTables = new HashMap(dsMapWODefault);
        if(!dataSources.contains(defaultDS)){
            dataSources.add(0,defaultDS);
            List defaultDSTables = new ArrayList();
            defaultDSTables.add("*");
            dataSourceVsTables.put(defaultDS, defaultDSTables);
        }
        // The table name decides which data sources take part. A Criteria must be a single
        // condition with a column, and that column's table alias is used as the table name; a
        // combined Criteria is refused.
        String tableName = "";
        if(updateQuery instanceof AlterTableQuery){
            tableName = ((AlterTableQuery)updateQuery).getTableName();
        }
        if(updateQuery instanceof UpdateQuery){
            tableName = ((UpdateQuery)updateQuery).getTableName();
        }
        if(updateQuery instanceof TableDefinition){
            tableName = ((TableDefinition)updateQuery).getTableName();
        }
        if(updateQuery instanceof String){
            tableName =(String)updateQuery;
        }
        if(updateQuery instanceof Criteria){
            Criteria criteria = (Criteria)updateQuery;
            Column column = criteria.getColumn();
            if(column == null){
                throw new IllegalArgumentException("Multi Criteria's cannot be used as updateQuery while using MDS."+criteria);
            }
            tableName = column.getTableAlias();
        }
        int dsIndex =0;
        int dsSize = dataSources.size();
        String dsName = null;
        try{
            for(;dsIndex < dsSize;){
                dsName = (String)dataSources.get(dsIndex);
                List tables = (List)dataSourceVsTables.get(dsName);
                // RelationalAPI is used for sources with an explicit table list; a list holding
                // "*" or "TableDetails" goes through DataAccess. Example: sources [default, ds1]
                // with ds1 mapped to [ORDERS, ITEMS]. An ORDERS alter runs via DataAccess in
                // default and via RelationalAPI in ds1, while a CUSTOMER alter runs only in
                // default.
                boolean isRelAPI = tables != null && !tables.contains("*") && !tables.contains("TableDetails");
                // "*" is honoured only as the first element of a list; anywhere else, the table
                // must be named explicitly.
                if(tables!=null && tables.size()>0 && (tables.get(0).equals("*") || tables.contains(tableName))){
                    setThreadLocal(dsName);
                    try{
                        executeQuery(updateQuery,isRelAPI);
                    }catch(Exception e){
                        LOGGER.log(Level.INFO, "Problem while executing the query [{0}] in the dataSource [{1}].", new Object[]{updateQuery,dsName});
                        throw e;
                    }
                }
                dsIndex++;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Problem while executing the query [{0}] in the dataSource [{1}].", new Object[]{updateQuery,dsName});
            LOGGER.log(Level.INFO, "Error occured in MDS installation, starting reverting the change[{0}] in all DS.", updateQuery);
            e.printStackTrace();
            /*Apply the revert query in all the DSs it is for atleast with non-null
             *revertQueries and already at least added to dsIndex-1 DS*/
            LOGGER.log(Level.INFO, "Applying the revertQuery in all DS :: {0}", revertQuery);
            // The revert runs only when a revert query exists and the failure was not in the first
            // source. dsIndex is stepped back first, so the source that failed is skipped.
            // Example: a failure at index 2 reverts indexes 1 and then 0. A failing revert calls
            // UpdateManagerUtil.halt().
            if(revertQuery!=null && dsIndex !=0 && dsIndex<dsSize){
                dsIndex--;
                for(;dsIndex>=0;dsIndex--){
                    dsName = (String)dataSources.get(dsIndex);
                    List tables = (List)dataSourceVsTables.get(dsName);
                    boolean isRelAPI = tables != null && !tables.contains("*") && !tables.contains("TableDetails");
                    if(tables!=null && tables.size()>0 && (tables.get(0).equals("*") || tables.contains(tableName))){
                        setThreadLocal(dsName);
                        try{
                            executeQuery(revertQuery, isRelAPI);
                        }catch(Exception ie){
                            LOGGER.log(Level.INFO, "Problem while executing the revertQuery [{0}] in the dataSource [{1}].", new Object[]{revertQuery,dsName});
                            UpdateManagerUtil.halt();
                        }
                        
                    }
                }
            }
            throw e;
        }
        // After a full success in MDS mode, the thread is pointed back at the default source.
        if(PersistenceInitializer.isMDS()){
            setThreadLocal(defaultDS);
        }
    }
    
    /**
     * Validates one alter query and runs it in every data source. Validation happens only outside
     * REVERT runs, only when validate is true and only for executable queries. The UpdateOperation
     * system property must hold an integer, or the Integer constructor throws
     * NumberFormatException. The SQL is generated and logged before execution, and logged again
     * afterwards for modify-column queries (operation code 2).
     */
    public static void executeAlterTableQueries(AlterTableQuery atq,AlterTableQuery revertQuery, boolean validate) throws Exception {
        
        LOGGER.log(Level.INFO, "Going to execute :: AlterTableQuery :: {0}  isExecutable :: {1}", new Object[]{RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq),Boolean.valueOf(atq.isExecutable())});
        try{
            if(new Integer(System.getProperty("UpdateOperation")).intValue() != UpdateManagerUtil.REVERT && validate && atq.isExecutable()){
                validateAlterTableQuery(atq);
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        executeQueryInAllDS(atq, revertQuery);
        if(atq.getOperationType() == 2){
            LOGGER.log(Level.INFO, "Executed Query :: AlterTableQuery :: {0}  isExecutable :: {1}", new Object[]{RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq),Boolean.valueOf(atq.isExecutable())});
        }
    }
    
    /**
     * Runs one stage's queries in order, pairing query i with revert query i, so revertQueries,
     * when given, must be at least as long as atqList. A false answer from the pre-listener skips
     * a query without counting it as executed. On failure, revert queries from the last executed
     * index down to 0 are run, each offered to the pre-listener again and given no revert of its
     * own, and then the exception is rethrown.
     */
    public static void executeAlterTableQueries(List atqList,List revertQueries,PrePostDDChange ddChangeListener,boolean validate)throws Exception {
        int executedAlterQueryIndex = -1;
        try {
            for(int i=0;i<atqList.size();i++) {
                AlterTableQuery atq = (AlterTableQuery)atqList.get(i);
                AlterTableQuery revertQuery = null;
                if( revertQueries != null ) {
                    revertQuery = (AlterTableQuery)revertQueries.get(i);
                }
                if( ddChangeListener != null ) {
                    LOGGER.log(Level.INFO, "Invoking PreListener");
                    boolean proceed = ddChangeListener.preInvokeForAlterTable(atq);
                    if( !proceed ) {
                        continue;
                    }
                }
                executeAlterTableQueries(atq,revertQuery, validate);
                // Updated only after a query and its data-source fan-out succeed. If the query at
                // this index fails, the data sources that already ran it are reverted by
                // executeQueryInAllDS, not by the loop below.
                executedAlterQueryIndex = i ;
                if( ddChangeListener != null ) {
                    LOGGER.log(Level.INFO, "Invoking PostListener");
                    ddChangeListener.postInvokeForAlterTable(atq);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            LOGGER.info("Going revert executed revert queries....");
            /*Apply the revert queries of the already executed queries*/
            if(executedAlterQueryIndex != -1 && revertQueries != null){
                // Every index from the last executed one down to 0 is reverted, including indexes
                // the pre-listener skipped on the way forward.
                for(int i =executedAlterQueryIndex ; i >= 0 ; i--){
                    AlterTableQuery revertQuery = null;
                    if( revertQueries != null ) {
                        revertQuery = (AlterTableQuery)revertQueries.get(i);
                    }
                    if( ddChangeListener != null ) {
                        LOGGER.log(Level.INFO, "Invoking PreListener");
                        boolean proceed = ddChangeListener.preInvokeForAlterTable(revertQuery);
                        if( !proceed ) {
                            continue;
                        }
                    }
                    executeAlterTableQueries(revertQuery,null, validate);
                    executedAlterQueryIndex = i ;
                    if( ddChangeListener != null ) {
                        LOGGER.log(Level.INFO, "Invoking PostListener");
                        ddChangeListener.postInvokeForAlterTable(revertQuery);
                    }
                        
                }
            }
            throw e;
        }
    }
    
    /**
     * Runs queries from index queryCount down to 0 inclusive, so queryCount + 1 queries in reverse
     * order; queryCount must be below atqList.size(). The listener must be non-null. Each query
     * goes straight to DataAccess.alterTable in the current data source only, with validation
     * requested when validate is true and the run is not a REVERT.
     */
    public static void executeAlterTableQueriesForSpecifiedCount(List atqList,PrePostDDChange ddChangeListener,boolean validate,int queryCount)throws Exception {
        for(int i=queryCount;i>=0;i--) {
            AlterTableQuery atq = (AlterTableQuery)atqList.get(i);
        
            LOGGER.log(Level.INFO, "Invoking PreListener");
            boolean proceed = ddChangeListener.preInvokeForAlterTable(atq);
            if( proceed ) {
                DataAccess.alterTable(atq,new Integer(System.getProperty("UpdateOperation")).intValue()!=UpdateManagerUtil.REVERT && validate);
                LOGGER.log(Level.INFO, "Executed AlterTableQuery :: {0}", RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));

                LOGGER.log(Level.INFO, "Invoking PostListener");
                ddChangeListener.postInvokeForAlterTable(atq);
            }
        }
    
    }
    
    
    /**
     * Returns list of AlterTableQuery statements which will be used to drop all
     * the Referring ForeignKeys for MasterKeys generated in <code>dropUKPK_AltQrs</code>.
     * @param dropUKPK_AltQrs ArrayList Contains AlterTableQueries of dropping UniqueKey &
     *                        PrimaryKey on Master Tables.
     * @param ignoreFK_AltQrs ArrayList Contains AlterTableQueries which drops the ForeignKeys
     *                        which needs not be dropped.(implies needs not to have delete queries)
     * @return ArrayList Containing AlterTableQueries of dropping ForeignKeys matching with localkeys in master table.
     * @throws Exception
     */
    public static java.util.List getAlterTableQueries_ToRemoveAllChildFKs(java.util.List dropUKPK_AltQrs, java.util.List ignoreFK_AltQrs) throws Exception {
        // For each query, the table's current primary-key columns are compared with the referenced
        // columns of every foreign key pointing at that table. List.equals makes the match
        // order-sensitive, so [A, B] does not match a key referencing [B, A]. Each match yields a
        // drop-FK query (operation code 7) on the referring table. Tables whose referring-key
        // lookup returns null are skipped.
        java.util.List list = new java.util.ArrayList();
        
        java.util.Iterator pkATQ_Iterator = dropUKPK_AltQrs.iterator();
        while( pkATQ_Iterator.hasNext() ) {
            AlterTableQuery dropPKQry = (AlterTableQuery)pkATQ_Iterator.next();
            
            String tableName = dropPKQry.getTableName();
            java.util.List colNames = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
            java.util.List referringFKs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if( referringFKs == null ) {
                continue;
            }
        
            java.util.Iterator fkIterator = referringFKs.iterator();
            while( fkIterator.hasNext() ) {
                ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkIterator.next();
            
                java.util.Iterator fkColIterator = fkd.getForeignKeyColumns().iterator();
                java.util.List referrencedCols = new java.util.ArrayList();
                String slaveTableName = fkd.getSlaveTableName();
                while( fkColIterator.hasNext() ) {
                    ForeignKeyColumnDefinition  fkcd = (ForeignKeyColumnDefinition )fkColIterator.next();
                    String refColName = fkcd.getReferencedColumnDefinition().getColumnName();
                    referrencedCols.add(refColName);
                }
                if( colNames.equals(referrencedCols) ) {
                    AlterTableQuery atq = new AlterTableQueryImpl(slaveTableName,7);
                        
                    atq.setConstraintName(fkd.getName());
                    list.add(atq);
                }
            }
        }
        return list;
    }
    
    
    /**
     * Creates each table in all data sources, with a drop by name as each table's per-source
     * revert. URL elements are loaded as dictionaries instead and bypass the listener. The
     * listener must be non-null, and a false pre-listener answer skips that table. If a creation
     * fails, the tables created earlier in this call are dropped and the exception is rethrown.
     */
    public static void createTables(List tables,PrePostDDChange ddChangeListener)throws Exception {
        Iterator iterator = tables.iterator();
        List<String> createdTables = new ArrayList<String>();
        LOGGER.log(Level.INFO, "List of moduleNames {0}", MetaDataUtil.getAllModuleNames());
        while(iterator.hasNext()) {
            Object obj = iterator.next();
            if( obj instanceof URL ) {
                LOGGER.log(Level.INFO, "Loading the dataDictionary :: {0}", obj);
                MetaDataAccess.loadDataDictionary((URL)obj,true);
                continue;
            }
            
            TableDefinition tableDef = (TableDefinition)obj;
            
            boolean proceed = ddChangeListener.preInvokeForCreateTable(tableDef);
            LOGGER.log(Level.INFO, "Invoked PreInvocation for CreateTable {0}", tableDef.getTableName());
            if( !proceed ) {
                continue;
            }
            String tableName = tableDef.getTableName();
            LOGGER.log(Level.INFO, "CREATING the table :: {0} in module {1}", new Object[]{tableName,tableDef.getModuleName()});
            try{
                executeQueryInAllDS(tableDef,tableName);
            }catch(Exception e){
                //Drop the tables already created by this call, as executeAlterTableQueries reverts its executed queries.
                dropTables(createdTables,ddChangeListener);
                throw e;
            }
            // Inserting at index 0 keeps the newest table first, so a later failure drops tables
            // in the reverse of their creation order.
            createdTables.add(0,tableName);
            ddChangeListener.postInvokeForCreateTable(tableDef);
            LOGGER.log(Level.INFO, "Invoked PostInvocation for CreateTable");
        }
    }
    
    /**
     * Mirror of createTables. Each table's definition is read from MetaDataUtil before its drop
     * and serves as that drop's per-source revert. If a later drop fails, the tables dropped so
     * far in this call are re-created, the most recently dropped first. An empty list returns at
     * once.
     */
    public static void dropTables(List<String> tables,PrePostDDChange ddChangeListener)throws Exception {
        if(tables.isEmpty()){
            return;
        }
        List<TableDefinition> droppedTables = new ArrayList<TableDefinition>();
        for(String tableName : tables){
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            boolean proceed = ddChangeListener.preInvokeForDropTable(td);
            LOGGER.log(Level.INFO, "Invoked PreInvocation for DropTable {0}", tableName);
            if(!proceed) {
                continue;
            }
            LOGGER.log(Level.INFO, "Droping the table :: {0}", tableName);
            try{
                executeQueryInAllDS(tableName, td);
            }catch(Exception e){
                //Re-create the tables already dropped by this call, as createTables drops the ones it created.
                createTables(droppedTables,ddChangeListener);
                throw e;
            }
            // Kept newest-first, so a failure re-creates tables in the reverse of their drop
            // order.
            droppedTables.add(0,td);
            ddChangeListener.postInvokeForDropTable(td);
            LOGGER.log(Level.INFO, "Invoked PostInvocation for DropTable");
        }
    }
    
    /**
     * Applies all stages in the order of the operation constants, pairing each stage with the
     * revert list of its equivalent operation. The FK-drop, UK-drop, column-add, column-modify and
     * UK-add stages request validation; the PK, index, FK-add and column-delete stages do not. A
     * failing stage has already undone its own partial work. Then, only during install, every
     * completed stage is reverted from the last one back to DELETE_FK and RevertCompleted is set
     * to "true". The exception is rethrown in every case.
     */
    public static void applyDDChanges(List[] ddChanges,List[] revertChanges,PrePostDDChange ddChangeListener)throws Exception {
        int operationInExecution=-1;
        int lastExecutedOperation=-1;
        try {
            //Exceution order should be Delete Constaints before dropping Columns
            //Drop FK
            operationInExecution=DataModelUpdateUtil.DELETE_FK;
            List alterQueries=getListFromArray(ddChanges,operationInExecution);
            List revertQueries=getListFromArray(revertChanges,DataModelUpdateUtil.ADD_FK);
            executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener,true);
            // lastExecutedOperation records only stages that finished completely. The stage that
            // failed has already undone its own partial work in executeAlterTableQueries or
            // createTables.
            lastExecutedOperation=operationInExecution;
            //Drop UK
            operationInExecution=DataModelUpdateUtil.DELETE_UK;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.ADD_UK);
            executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener,true);
            lastExecutedOperation=operationInExecution;
            //Drop PK
            operationInExecution=DataModelUpdateUtil.DELETE_PK;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.ADD_PK);
            executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            //Drop IDX
            operationInExecution=DataModelUpdateUtil.DELETE_IDX;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.ADD_IDX);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            //Add Columns
            operationInExecution=DataModelUpdateUtil.ADD_COLUMN;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DELETE_COLUMN);
            executeAlterTableQueries(alterQueries,revertQueries,ddChangeListener,true);
            lastExecutedOperation=operationInExecution;
            //Alter Columns
            operationInExecution=DataModelUpdateUtil.MODIFY_COLUMN;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.MODIFY_COLUMN);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,true);
            lastExecutedOperation=operationInExecution;
            //Create IDX
            operationInExecution=DataModelUpdateUtil.ADD_IDX;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DELETE_IDX);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            //Create PK
            operationInExecution=DataModelUpdateUtil.ADD_PK;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DELETE_PK);
            executeAlterTableQueries(alterQueries,revertQueries,ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            //Add UK
            operationInExecution=DataModelUpdateUtil.ADD_UK;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DELETE_UK);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,true);
            lastExecutedOperation=operationInExecution;
            //Adding Tables
            operationInExecution=DataModelUpdateUtil.CREATE_TABLE;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DROP_TABLE);
            // Table stages go through createTables and dropTables, which build their own per-table
            // reverts; revertQueries is not passed to them.
            createTables(alterQueries, ddChangeListener);
            lastExecutedOperation=operationInExecution;
            //Add FK
            operationInExecution=DataModelUpdateUtil.ADD_FK;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.DELETE_FK);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            //Drop Tables
            operationInExecution=DataModelUpdateUtil.DROP_TABLE;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.CREATE_TABLE);
            dropTables(alterQueries,ddChangeListener);
            lastExecutedOperation=operationInExecution;
            //Delete Columns
            operationInExecution=DataModelUpdateUtil.DELETE_COLUMN;
            alterQueries=getListFromArray(ddChanges,operationInExecution);
            revertQueries = getListFromArray(revertChanges,DataModelUpdateUtil.ADD_COLUMN);
            executeAlterTableQueries(alterQueries, revertQueries, ddChangeListener,false);
            lastExecutedOperation=operationInExecution;
            
        }catch(Exception e) {
            LOGGER.info("Exception occured during Installation - Going to revert changes");
            LOGGER.info("Going execute revert queries for executed AlterOperations ");
            e.printStackTrace();
            // Outside install, completed stages stay applied and only the exception propagates.
            if( UpdateManagerUtil.isInstall() ) {
                //Reverting changes only during installation.
                int operationInRevertExecution = lastExecutedOperation;
                List revertQueries;
                //Apply the revert queries for the executed AlterOperations
                //We are applying the Equivalent revert ALTER OPERATION to get the Revert ALTER Queries for the executed AlterOperation.
                switch(lastExecutedOperation){
                    case DELETE_COLUMN:
                        operationInRevertExecution = getEquivalentRevertOperation(DELETE_COLUMN);
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DELETE_COLUMN));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(operationInRevertExecution));
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        // Revert lists run with no revert of their own, so a failure here stops
                        // the remaining cascade and the new exception replaces the original one.
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,false);
                    case DROP_TABLE:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DROP_TABLE));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(operationInRevertExecution));
                        operationInRevertExecution = getEquivalentRevertOperation(DROP_TABLE);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        createTables(revertQueries, ddChangeListener);
                    case ADD_FK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(ADD_FK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(operationInRevertExecution));
                        operationInRevertExecution = getEquivalentRevertOperation(ADD_FK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,false);
                    case CREATE_TABLE:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(CREATE_TABLE));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(operationInRevertExecution));
                        operationInRevertExecution = getEquivalentRevertOperation(CREATE_TABLE);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        dropTables(revertQueries,ddChangeListener);
                    case ADD_UK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(ADD_UK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(operationInRevertExecution));
                        operationInRevertExecution = getEquivalentRevertOperation(ADD_UK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case ADD_PK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(ADD_PK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(ADD_PK));
                        operationInRevertExecution = getEquivalentRevertOperation(ADD_PK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case ADD_IDX:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(ADD_IDX));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(ADD_IDX));
                        operationInRevertExecution = getEquivalentRevertOperation(ADD_IDX);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case MODIFY_COLUMN:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(MODIFY_COLUMN));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(MODIFY_COLUMN));
                        operationInRevertExecution = getEquivalentRevertOperation(MODIFY_COLUMN);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case ADD_COLUMN:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(ADD_COLUMN));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(ADD_COLUMN));
                        operationInRevertExecution =getEquivalentRevertOperation(ADD_COLUMN);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case DELETE_IDX:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DELETE_IDX));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(DELETE_IDX));
                        operationInRevertExecution = getEquivalentRevertOperation(DELETE_IDX);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case DELETE_PK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DELETE_PK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(DELETE_PK));
                        operationInRevertExecution = getEquivalentRevertOperation(DELETE_PK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case DELETE_UK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DELETE_UK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(DELETE_UK));
                        operationInRevertExecution = getEquivalentRevertOperation(DELETE_UK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                    case DELETE_FK:
                        LOGGER.log(Level.INFO, "Going to execute revert queries for {0}", getOperationString(DELETE_FK));
                        LOGGER.log(Level.INFO, "EquivalentRevertOperation is {0}", getOperationString(DELETE_FK));
                        operationInRevertExecution = getEquivalentRevertOperation(DELETE_FK);
                        revertQueries = getListFromArray(revertChanges,operationInRevertExecution);
                        executeAlterTableQueries(revertQueries, null, ddChangeListener,true);
                        break;
                    default:
                        break;
                }
                
                System.setProperty("RevertCompleted", "true");
            }
            throw e;
        }
    }
    /**
     * Maps each operation to the one that undoes it, the same pairing the generators use when they
     * fill the revert slots. MODIFY_COLUMN is its own inverse, and an unknown code is returned
     * unchanged.
     */
    private static int getEquivalentRevertOperation(int alterOperation){
        switch(alterOperation){
            case DELETE_COLUMN:
                return ADD_COLUMN;
            case DELETE_FK:
                return ADD_FK;
            case DELETE_UK:
                return ADD_UK;
            case DELETE_PK:
                return ADD_PK;
            case DELETE_IDX:
                return ADD_IDX;
            case ADD_COLUMN:
                return DELETE_COLUMN;
            case MODIFY_COLUMN:
                return MODIFY_COLUMN;
            case ADD_IDX:
                return DELETE_IDX;
            case ADD_PK:
                return DELETE_PK;
            case ADD_UK:
                return DELETE_UK;
            case CREATE_TABLE:
                return DROP_TABLE;
            case ADD_FK:
                return DELETE_FK;
            case DROP_TABLE:
                return CREATE_TABLE;
            default : return alterOperation;
        }
    }
    
    /**
     * Parses with a validating builder that reports problems through MetaDataErrorHandler and
     * resolves entities through MetaDataEntityResolver. Public-ID handling is switched on when
     * that method exists at run time; a NoSuchMethodError there is only printed, and parsing goes
     * on.
     */
    private static Document getDocumentForDD(URL url)throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setValidating(true);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        builder.setErrorHandler(new MetaDataErrorHandler());
        MetaDataEntityResolver mdes = new MetaDataEntityResolver();
        try {
            mdes.handlePublicID(true);
        }catch(NoSuchMethodError nsme) {
            nsme.printStackTrace();
        }
        builder.setEntityResolver(mdes);
        return builder.parse(url.openStream());
    }
    
    /**
     * Creates the list for a slot on first use and stores it back into the array, so callers never
     * see null. operation must be from 0 to 12.
     */
    private static List getListFromArray(List[] ddList,int operation)throws Exception{
        List list = ddList[operation];
        if(list == null) {
            list = new ArrayList();
            ddList[operation] = list;
        }
        return list;
    }
    
    /**
     * Turns a relative path such as "lib/x.jar!/conf/dd.xml" into a jar URL. The part before "!/"
     * becomes an absolute file URL, and the rest is appended unchanged, giving
     * jar:file:/.../lib/x.jar!/conf/dd.xml. A path without "!/" makes indexOf return -1, and
     * substring then throws.
     */
    private static URL getJarURL(String relativeJarPath)throws Exception{
        int index = relativeJarPath.indexOf("!/");
        File absFile = new File(relativeJarPath.substring(0,index)).getAbsoluteFile();
        return new URL("jar","", absFile.toURL().toString()+relativeJarPath.substring(index));
    }
    
    /**
     * True for differences that need database work: a different constraint setting, different
     * local or referenced column sets (order ignored), or a different master table.
     */
    private static boolean isFKModifiedAsPerDB(ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK) {
        boolean ret =false;
        ret =oldFK.getConstraints() != newFK.getConstraints() ||//Modified Constraints
                !oldFK.getFkColumns().containsAll(newFK.getFkColumns()) || !newFK.getFkColumns().containsAll(oldFK.getFkColumns())|| //Modified Referring columns
                !oldFK.getFkRefColumns().containsAll(newFK.getFkRefColumns()) || !newFK.getFkRefColumns().containsAll(oldFK.getFkRefColumns())|| //Modified Refrenced columns
                !oldFK.getMasterTableName().equals(newFK.getMasterTableName());//Modified Master table Name
        LOGGER.log(Level.INFO, "isFKModifiedAsPerDB :: {0}", ret);
        return ret;
    }
    
    /**
     * True for differences held only in metadata: the bidirectional flag or the description, where
     * null against non-null counts as a change.
     */
    private static boolean isFKModifiedAsPerCache(ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK) {
        boolean ret=false;
        ret=oldFK.isBidirectional() != newFK.isBidirectional()|| //is Bi-Directional
                (oldFK.getDescription() == null && newFK.getDescription() != null) ||
                (oldFK.getDescription() != null && newFK.getDescription() == null)||//If only one of the descriptions is null-modifed
                ((oldFK.getDescription() != null && newFK.getDescription() != null)&& //If both are not null.
                ( !oldFK.getDescription().equals(newFK.getDescription()))); //If values differ
        LOGGER.log(Level.INFO, "isFKModifiedAsPerCache :: {0}", ret);
        return ret;
    }
    
    /**
     * Drop-FK query (operation code 7), issued on the slave table, which is the table that holds
     * the key.
     */
    private static AlterTableQuery getATQForDeleteFK(ForeignKeyDefinition oldFK) {
        AlterTableQuery query = new AlterTableQueryImpl(oldFK.getSlaveTableName(), 7);
        query.setConstraintName(oldFK.getName());
        return query;
    }
    
    /**
     * Add-FK query (operation code 6) carrying everything needed to recreate the key on the slave
     * table, including the bidirectional flag.
     */
    private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition newFK) {
        AlterTableQuery query = new AlterTableQueryImpl(newFK.getSlaveTableName(),6);
        query.setFKConstraint(newFK.getConstraints());
        query.setConstraintName(newFK.getName());
        query.setFKMasterTableName(newFK.getMasterTableName());
        query.setFKLocalColumns(newFK.getFkColumns());
        query.setFKReferenceColumns(newFK.getFkRefColumns());
        query.setBidirectional(newFK.isBidirectional());
        return query;
    }
    
    /**
     * The first pass goes over the new foreign keys and matches each to an old one by its name cut
     * to 30 characters. A key with no old counterpart, or whose old counterpart
     * handleColumnIfConstraint already marked, is simply added. A modified key is dropped and
     * re-added, and all four queries are executable only when isFKModifiedAsPerDB is true, so a
     * description or direction change updates metadata alone. The second pass drops old keys that
     * have no new counterpart and are not already marked.
     */
    public static void alterFKS(List[] dataList, List[] revertList, TableDefinition oldDef, TableDefinition newDef) throws Exception{
        List oldfkList = oldDef.getForeignKeyList();
        List newfkList = newDef.getForeignKeyList();
        boolean needsExecInDB = false;
        boolean isModified;
        if(newfkList != null) {
            for(Iterator<ForeignKeyDefinition> newFKIterator = newfkList.iterator(); newFKIterator.hasNext(); ) {
                ForeignKeyDefinition newFK = newFKIterator.next();
                // Example: if the new name is 40 characters long, the old table is searched for a
                // key named with its first 30 characters.
                ForeignKeyDefinition oldFK = oldDef.getForeignKeyDefinitionByName(newFK.getName().length() > 30 ? newFK.getName().substring(0,30):newFK.getName());
                if(oldFK == null || isConstraintMarkedForDrop(oldFK.getName())) {
                    getListFromArray(dataList,DataModelUpdateUtil.ADD_FK).add(getATQForAddFK(newFK));
                    getListFromArray(revertList,DataModelUpdateUtil.DELETE_FK).add(getATQForDeleteFK(newFK));
                }
                else { //Name is same
                    needsExecInDB =isFKModifiedAsPerDB(oldFK,newFK);
                    isModified = needsExecInDB || isFKModifiedAsPerCache(oldFK,newFK);
                    if(isModified && !isConstraintMarkedForDrop(oldFK.getName()) ) {
                        //Add FK
                        AlterTableQuery addfk =getATQForAddFK(newFK);
                        addfk.setIsExecutable(needsExecInDB);
                        getListFromArray(dataList,DataModelUpdateUtil.ADD_FK).add(addfk);
                        AlterTableQuery revAddfk =getATQForDeleteFK(newFK);
                        revAddfk.setIsExecutable(needsExecInDB);
                        getListFromArray(revertList,DataModelUpdateUtil.DELETE_FK).add(revAddfk);
                        
                        //Drop FK
                        AlterTableQuery  delfk = getATQForDeleteFK(oldFK);
                        delfk.setIsExecutable(needsExecInDB);
                        getListFromArray(dataList,DataModelUpdateUtil.DELETE_FK).add(delfk);
                        AlterTableQuery  revDelfk = getATQForAddFK(oldFK);
                        revDelfk.setIsExecutable(needsExecInDB);
                        getListFromArray(revertList,DataModelUpdateUtil.ADD_FK).add(revDelfk);
                    }
                }
            }
        }
        if(oldfkList != null) {
            for(Iterator<ForeignKeyDefinition> oldFKIterator = oldfkList.iterator(); oldFKIterator.hasNext(); ) {
                ForeignKeyDefinition oldFK = oldFKIterator.next();
                boolean isFKFound = false;
                if(newDef.getForeignKeyList() != null) {
                    Iterator newFKIterator = newDef.getForeignKeyList().iterator();
                    ForeignKeyDefinition newFK;
                    // The update clause runs after each next(), so isFKFound tests the element
                    // just read and the loop stops at the first match.
                    for(; !isFKFound && newFKIterator.hasNext(); isFKFound = (newFK.getName().length() > 30 ? newFK.getName().substring(0,30):newFK.getName()).equals(oldFK.getName())) {
                        newFK = (ForeignKeyDefinition)newFKIterator.next();
                    }
                }
                if( !(isFKFound || isConstraintMarkedForDrop(oldFK.getName()))) {
                    getListFromArray(dataList,DataModelUpdateUtil.DELETE_FK).add(getATQForDeleteFK(oldFK));
                    getListFromArray(revertList,DataModelUpdateUtil.ADD_FK).add(getATQForAddFK(oldFK));
                }
            }
        }
    }
    
    /**
     * Same rule as isPKModified: the name, cut to 30 characters, differs, or the column sets
     * differ in either direction.
     */
    private static boolean isUKModified(UniqueKeyDefinition oldUK,UniqueKeyDefinition newUK) {
        return (!oldUK.getName().equals(newUK.getName().length() > 30 ? newUK.getName().substring(0,30):newUK.getName())) || !(oldUK.getColumns().containsAll(newUK.getColumns())) || !(newUK.getColumns().containsAll(oldUK.getColumns()));
    }
    
    /**
     * Add-unique-key query (operation code 4) with the key's name and columns.
     */
    private static AlterTableQuery getATQForAddUK(TableDefinition newDef, UniqueKeyDefinition newUK) {
        AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(),4);
        query.setUniqueCols(newUK.getColumns());
        query.setConstraintName(newUK.getName());
        return query;
    }
    
    /**
     * Drop-unique-key query (operation code 5), which needs only the table and constraint name.
     */
    private static AlterTableQuery getATQForDeleteUK(TableDefinition oldDef, UniqueKeyDefinition oldUK) {
        AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(),5);
        query.setConstraintName(oldUK.getName());
        return query;
    }
    
    /**
     * Mirrors alterFKS for unique keys, but drop marks are looked up by table name plus column
     * list text, the form in which handleColumnIfConstraint records them. A modified key that is
     * already marked is skipped, since its drop and re-add were queued there with the new
     * definition. Old keys absent from the new table are dropped unless marked.
     */
    public static void alterUKS(List[] dataList, List[] revertList, TableDefinition oldDef, TableDefinition newDef) throws Exception{
        List oldUKS = oldDef.getUniqueKeys();
        List newUKS = newDef.getUniqueKeys();
        if(newUKS != null) {
            for(Iterator<UniqueKeyDefinition> newUKIterator = newUKS.iterator(); newUKIterator.hasNext(); ) {
                UniqueKeyDefinition newUK = newUKIterator.next();
                UniqueKeyDefinition oldUK = oldDef.getUniqueKeyDefinitionByName(newUK.getName().length() > 30 ? newUK.getName().substring(0,30):newUK.getName());
                // Example: table ORDERS with an old key on [CODE] is looked up as the mark
                // "ORDERS[CODE]".
                boolean isMarkedForDrop = oldUK != null && isConstraintMarkedForDrop(oldDef.getTableName()+oldUK.getColumns().toString());
                if(oldUK == null ) {
                    getListFromArray(dataList,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(newDef,newUK));
                    getListFromArray(revertList,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(newDef,newUK));
                }
                else {
                    if(isUKModified(oldUK,newUK) && !isMarkedForDrop) {
                        //Add UK
                        getListFromArray(dataList,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(newDef,newUK));
                        getListFromArray(revertList,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(newDef,newUK));
                        
                        //Drop UK
                        getListFromArray(dataList,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(oldDef,oldUK));
                        getListFromArray(revertList,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(oldDef,oldUK));
                    }
                }
            }
        }
        if(oldUKS != null) {
            for(Iterator<UniqueKeyDefinition> oldUKIterator = oldUKS.iterator(); oldUKIterator.hasNext(); ) {
                UniqueKeyDefinition oldUK =oldUKIterator.next();
                boolean isUKFound = false;
                if(newDef.getUniqueKeys() != null) {
                    Iterator newUKIterator = newDef.getUniqueKeys().iterator();
                    UniqueKeyDefinition newUK;
                    for(; !isUKFound && newUKIterator.hasNext(); isUKFound = (newUK.getName().length() > 30 ? newUK.getName().substring(0,30):newUK.getName()).equals(oldUK.getName())) {
                        newUK = (UniqueKeyDefinition)newUKIterator.next();
                    }
                }
                // Built from the old key's columns, so it matches the mark
                // handleColumnIfConstraint made for the same key.
                String oldUkConstName=oldDef.getTableName()+oldUK.getColumns().toString();
                if( !isUKFound && !isConstraintMarkedForDrop(oldUkConstName)) {
                    //Drop UK
                    getListFromArray(dataList,DataModelUpdateUtil.DELETE_UK).add(getATQForDeleteUK(oldDef,oldUK));
                    getListFromArray(revertList,DataModelUpdateUtil.ADD_UK).add(getATQForAddUK(oldDef,oldUK));
                }
            }
        }
    }
    
    /**
     * Same truncated-name and column-set rule as for primary and unique keys.
     */
    private static boolean isIDXModified(IndexDefinition oldIDX,IndexDefinition newIDX) {
        return (!oldIDX.getName().equals(newIDX.getName().length() > 30 ? newIDX.getName().substring(0,30):newIDX.getName())) || !(oldIDX.getColumns().containsAll(newIDX.getColumns())) || !(newIDX.getColumns().containsAll(oldIDX.getColumns()));
    }
    
    /**
     * Add-index query (operation code 10) with the index name and columns.
     */
    private static AlterTableQuery getATQForAddIDX(TableDefinition newDef, IndexDefinition newIDX) {
        AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(),10);
        query.setIndexColumns(newIDX.getColumns());
        query.setConstraintName(newIDX.getName());
        return query;
    }
    
    /**
     * Drop-index query (operation code 11), which needs only the table and index name.
     */
    private static AlterTableQuery getATQForDeleteIDX(TableDefinition oldDef, IndexDefinition oldIDX) {
        AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(),11);
        query.setConstraintName(oldIDX.getName());
        return query;
    }
    
    /**
     * Same two passes as alterUKS, applied to indexes. handleColumnIfConstraint queues no index
     * changes, and no drop marks are consulted here.
     */
    public static void alterIDXS(List[] dataList, List[] revertList, TableDefinition oldDef, TableDefinition newDef) throws Exception{
        List oldIDXS = oldDef.getIndexes();
        List newIDXS = newDef.getIndexes();
        
        if(newIDXS != null) {
            for(Iterator<IndexDefinition> newIDXIterator = newIDXS.iterator(); newIDXIterator.hasNext(); ) {
                IndexDefinition newIDX = newIDXIterator.next();
                IndexDefinition oldIDX = oldDef.getIndexDefinitionByName(newIDX.getName().length() > 30 ? newIDX.getName().substring(0,30):newIDX.getName());
                if(oldIDX == null ) {
                    getListFromArray(dataList,DataModelUpdateUtil.ADD_IDX).add(getATQForAddIDX(newDef,newIDX));
                    getListFromArray(revertList,DataModelUpdateUtil.DELETE_IDX).add(getATQForDeleteIDX(newDef,newIDX));
                }
                else {
                    if(isIDXModified(oldIDX,newIDX)) {
                        //Add IDX
                        getListFromArray(dataList,DataModelUpdateUtil.ADD_IDX).add(getATQForAddIDX(newDef,newIDX));
                        getListFromArray(revertList,DataModelUpdateUtil.DELETE_IDX).add(getATQForDeleteIDX(newDef,newIDX));
                        
                        //Drop IDX
                        getListFromArray(dataList,DataModelUpdateUtil.DELETE_IDX).add(getATQForDeleteIDX(oldDef,oldIDX));
                        getListFromArray(revertList,DataModelUpdateUtil.ADD_IDX).add(getATQForAddIDX(oldDef,oldIDX));
                    }
                }
            }
        }
        if(oldIDXS != null) {
            for(Iterator<IndexDefinition> oldIDXIterator = oldIDXS.iterator(); oldIDXIterator.hasNext(); ) {
                IndexDefinition oldIDX =oldIDXIterator.next();
                boolean isIDXFound = false;
                if(newIDXS != null) {
                    Iterator newIDXIterator = newIDXS.iterator();
                    IndexDefinition newIDX;
                    for(; !isIDXFound && newIDXIterator.hasNext(); isIDXFound = (newIDX.getName().length() > 30 ? newIDX.getName().substring(0,30):newIDX.getName()).equals(oldIDX.getName())) {
                        newIDX = (IndexDefinition)newIDXIterator.next();
                    }
                }
                if(!isIDXFound) {
                    //Drop IDX
                    getListFromArray(dataList,DataModelUpdateUtil.DELETE_IDX).add(getATQForDeleteIDX(oldDef,oldIDX));
                    getListFromArray(revertList,DataModelUpdateUtil.ADD_IDX).add(getATQForAddIDX(oldDef,oldIDX));
                }
            }
        }
    }
    
    /**
     * Equal when both are null, unequal when exactly one is. Otherwise the from value, to value
     * and pattern are compared through their hash codes, with -1 standing for null. When both
     * value lists exist, they must have the same size and every old value must appear in the new
     * list, so [a, b] equals [b, a]. When only one list exists, its hash is compared with -1.
     */
    private static boolean isAVEquals(AllowedValues oldVal, AllowedValues newVal) {
        //Checking for both null
        if(newVal == null && oldVal == null){
            return true;
        }
        else if((oldVal != null && newVal == null) || (newVal != null && oldVal == null)) {
            return false;
        }
        int[] oldHash = getAVHashCode(oldVal);
        int[] newHash = getAVHashCode(newVal);
        for (int i = 0; i < oldHash.length; i++) {
            // Slot 2 holds the value-list hash; when both lists are present, the membership test
            // replaces the hash comparison for that slot.
            if(i == 2 && oldVal.getValueList() != null && newVal.getValueList() != null) {
                if(oldVal.getValueList().size() != newVal.getValueList().size()) {
                    return false;
                }
                for(Iterator iterator = oldVal.getValueList().iterator(); iterator.hasNext(); ) {
                    if(!newVal.getValueList().contains(iterator.next())) {
                        return false;
                    }
                }
            }
            else if( oldHash[i] != newHash[i]) {
                for(int j = 0; j < oldHash.length; j++) {
                    LOGGER.log(Level.FINE, "oldHash[{0}] != newHash[{1}] : = {2} != {3}", new Object[]{j,j,oldHash[j],newHash[j]});
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * Slot order is fromVal, toVal, valueList, pattern, each -1 when absent; isAVEquals treats
     * slot 2 specially.
     */
    private static int[] getAVHashCode(AllowedValues av) {
        int[] hashCodes = new int[4];
        hashCodes[0] = (av.getFromVal() != null) ? av.getFromVal().hashCode(): -1;
        hashCodes[1] = (av.getToVal() != null) ? av.getToVal().hashCode(): -1;
        hashCodes[2] = (av.getValueList() != null)?av.getValueList().hashCode(): -1;
        hashCodes[3] = (av.getPattern() != null)?av.getPattern().hashCode(): -1;
        return hashCodes;
    }
    
    /**
     * Builds a modify query from the new column and adds it to the MODIFY_COLUMN slot only when
     * the type, length, nullability or default differs; defaults are compared through their string
     * forms. Any difference in allowed values throws DataAccessException. The slot must already
     * hold a list, since it is used directly rather than through getListFromArray.
     */
    private static void genBasedOncolumn(List[] dataList,ColumnDefinition oldCol, TableDefinition oldTabDef, ColumnDefinition newCol, TableDefinition newTabDef) throws Exception{
        AlterTableQuery query = new AlterTableQueryImpl(newCol.getTableName(),newCol.getColumnName(),2);
        query.setDataType(newCol.getDataType());
        boolean modified = false;
        if(!newCol.getDataType().equals(oldCol.getDataType())) {
            modified = true;
        }
        query.setMaxLength(newCol.getMaxLength());
        if(newCol.getMaxLength() != oldCol.getMaxLength()) {
            modified = true;
        }
        if(newCol.isNullable() != oldCol.isNullable()) {
            modified=true;
        }
        query.setNullable(newCol.isNullable());
        if(!((""+newCol.getDefaultValue()).equals(""+oldCol.getDefaultValue()))) {
            modified = true;
        }
        if(newCol.getDefaultValue() != null) {
            query.setDefaultValue(newCol.getDefaultValue());
        }
        if(!isAVEquals(oldCol.getAllowedValues(),newCol.getAllowedValues())) {
            throw new DataAccessException("Allowed values cannot be set while adding column :  newCol"+newCol+" old col "+oldCol);
        }
        if(modified) {
            dataList[DataModelUpdateUtil.MODIFY_COLUMN].add(query);
        }
    }
    
    /**
     * Checks an alter query against the loaded metadata and the table's current row counts before
     * it runs. The query's own validate() comes first, with its QueryConstructionException
     * rethrown as a MetaDataException. Operation codes 1, 2, 4, 6 and 7 get further checks; any
     * other code passes after the first step.
     */
    static void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException, SQLException, DataAccessException{
        try{
            alterTableQuery.validate();
        }catch(QueryConstructionException qce){
            throw new MetaDataException(qce.getMessage());
        }
        String tableName = alterTableQuery.getTableName();
        String columnName = null;
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        int operation = alterTableQuery.getOperationType();
        ColumnDefinition oldColumnDefinition = null;
        //Get count(*),count(DISTINCT colName), count(colName) for this table & corresponding column
        long[] valueFromDB = null;
        long count = 0;
        long countDistinct = 0;
        long notNullCount = 0;
        switch(operation){
            // add column
            case 1:
                /*Column shouldnot be present*/
                columnName = alterTableQuery.getColumnName();
                oldColumnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                if(oldColumnDefinition != null){/*oldcolumndefinition is not null, it indicates that such a column already exists..*/
                    throw new MetaDataException("A column with this name : "+columnName+" already exists in this table : "+tableName);
                }
                /*if the table already contains rows, restrict adding unique or non-nullable columns*/
                valueFromDB = getFirstRowFromDB(tableName, null);
                count = valueFromDB[0];
                if(count>1){
                    if(alterTableQuery.isUnique() && alterTableQuery.getDefaultValue() != null ){
                        throw new MetaDataException("Since the table "+tableName+" already contains rows, a new unique column cannot be added.");
                    }
                    if(!alterTableQuery.isNullable() && alterTableQuery.getDefaultValue()==null ){
                        throw new MetaDataException("The default value should be set for adding a non-nullable column. TableName - "+tableName+" ColumnName - "+columnName);
                    }
                }
                break;
            // modify column
            case 2:
                /*column should be present*/
                columnName = alterTableQuery.getColumnName();
                oldColumnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                if(oldColumnDefinition == null ){
                    throw new MetaDataException("Column with this name - "+columnName+" doesnot exists in this table - "+tableName);
                }
                // Three counts come back: all rows, distinct non-null values and non-null values.
                // An empty table accepts any change.
                valueFromDB = getFirstRowFromDB(tableName, columnName);
                count = valueFromDB[0];
                countDistinct = valueFromDB[1];
                notNullCount = valueFromDB[2];
                //table doesn't have any row
                if(count == 0){
                    break;
                }
                //if size is given, it should not be less than old oldsize (when the table is not empty).
                String newDataType = alterTableQuery.getDataType();
                // Text columns cannot shrink in a non-empty table: a maximum length of 200 reduced
                // to 100 is refused, while 100 raised to 200 passes.
                if(newDataType.equals("NCHAR") || newDataType.equals("SCHAR") || newDataType.equals("CHAR")){
                    if(oldColumnDefinition.getMaxLength() > alterTableQuery.getMaxLength()){
                        throw new MetaDataException("Maximum size of a column cannot be reduced, when the table is not empty -- tableName : "+tableName+" -- columnName : "+columnName);
                    }
                }
                //if data type is different, the new datatype should be available in the list of convertable datatypes for the old datatype. Otheriwse, if the column is empty (notnullcount=0), the type can be changed too.*/
                if(!oldColumnDefinition.getDataType().equals(newDataType) && notNullCount != 0){//oldType != newType && columns are not empty
                    String oldDataType = oldColumnDefinition.getDataType().toUpperCase();
                    if(CONVERTABLEDATATYPES.get(oldDataType) == null || !CONVERTABLEDATATYPES.get(oldDataType).contains(newDataType.toUpperCase())){/*oldDataType cannot be changed to new datatype.*/
                        throw new MetaDataException("Datatype["+oldDataType+"] of the column [" +tableName+"] -- columnName ["+columnName+"] can be changed to ["+newDataType+"] only when the column is empty or when the new datatype is convertible from old one. See the convertableDataTypes :: "+CONVERTABLEDATATYPES);
                    }
                }/*column can be changed to nullable or non-nullable*/
                // Example: 10 rows with 8 non-null values give notNullCount 8 against count 10, so
                // NOT NULL is refused.
                if(oldColumnDefinition.isNullable() && !alterTableQuery.isNullable()){/*old column is nullable and needs to be changed to non-Nullable*/
                    if( notNullCount!=count ){//if count doesn't match with notNullCount, the table contain null values.
                        throw new MetaDataException("Since the column - "+columnName+" of table - "+tableName+" already contains null values, this column cannot be altered to a non-nullable column");
                    }
                }/*non-unique columns to be altered to unique*/

                // COUNT(DISTINCT) ignores nulls, so equal non-null and distinct counts mean no
                // value repeats. Example: 8 non-null values with 7 distinct ones are refused.
                if(!oldColumnDefinition.isUnique() && alterTableQuery.isUnique()){
                    if(notNullCount!=countDistinct){
                        throw new MetaDataException("This column - "+columnName+" of table - "+tableName+" cannot be altered to unique column, since this column already contains some duplicate values");
                    }
                }

        
                break;
            // add unique key
            case 4:
                // The new unique key may not cover exactly the primary-key columns or exactly the
                // columns of an existing unique key, compared as sets; the table must have a
                // primary key.
                PrimaryKeyDefinition pkd = tableDefinition.getPrimaryKey();
                List pkCols = pkd.getColumnList();
                List alterUkCols = alterTableQuery.getUniqueCols();
                if(alterUkCols.containsAll(pkCols) && pkCols.containsAll(alterUkCols)){
                    throw new MetaDataException("Already the primary key is defined for this same set of columns :: "+alterUkCols);
                }
                List ukDefs = tableDefinition.getUniqueKeys();
                if(ukDefs!=null && ukDefs.size()>0){//if contains more than one uk is defined
                    UniqueKeyDefinition ukd;
                    Iterator ukIterator = ukDefs.iterator();
                    while(ukIterator.hasNext()){
                        ukd = (UniqueKeyDefinition)ukIterator.next();
                        /*validation - same columns cannot be used to create pk and uk.*/
                        List ukCols=ukd.getColumns();
                        if(alterUkCols.containsAll(ukCols) && ukCols.containsAll(alterUkCols)){
                            throw new MetaDataException("Already a unique key with the name ["+ukd.getName()+"], is defined for this same set of columns :: "+alterUkCols);
                        }
                    }
                }
                break;
            // add foreign key
            case 6:
                // The master table must exist. A foreign key to the same master on the same local
                // column set is refused. Local and reference lists must be non-empty and are
                // paired by position with equal data types. The reference list needs at least as
                // many entries as the local list, and every named column must exist in its table.
                String masterTableName = alterTableQuery.getFKMasterTableName();
                TableDefinition masterTd = MetaDataUtil.getTableDefinitionByName(masterTableName);
                List alterlocCols = alterTableQuery.getFKLocalColumns();
                List alterrefCols = alterTableQuery.getFKReferenceColumns();

                if(masterTd == null){
                    throw new MetaDataException("No such table exists with the name :: "+masterTableName);
                }
                List fkList = tableDefinition.getForeignKeyList();
                if(fkList!=null){//if fk exists on this table
                    Iterator fkIterator = fkList.iterator();
                    ForeignKeyDefinition fkd ;
                    while(fkIterator.hasNext()){
                        fkd = (ForeignKeyDefinition)fkIterator.next();
                        if(fkd.getMasterTableName().equals(masterTableName)){
                            List localCols = new ArrayList(); 
                            List fkColumns = fkd.getForeignKeyColumns();
                            Iterator fkColIterator = fkColumns.iterator();
                            while(fkColIterator.hasNext()){
                                ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition)fkColIterator.next();
                                localCols.add(fkcd.getLocalColumnDefinition().getColumnName());
                            }
                            if(localCols.size() == alterlocCols.size() && localCols.containsAll(alterlocCols)){
                                throw new MetaDataException("A ForeignKey for the same set of columns - "+localCols+" between the table - ["+tableName+"] and ["+masterTableName+"] already exists");
                            }
                        }
                    }
                }
                if(alterlocCols.isEmpty() || alterrefCols.isEmpty() ){
                    throw new MetaDataException("Either LocalColumns or ReferenceColumns is empty.");
                }
                Iterator lcIterator = alterlocCols.iterator();
                Iterator rfIterator = alterrefCols.iterator();
                String lcColName = null;String rfColName = null;
                while(lcIterator.hasNext()){
                    lcColName = (String) lcIterator.next();
                    rfColName = (String)rfIterator.next();
                    //check if the column names exists in the respective tables(local & refererence columns) + datatype validation.
                    String lcDataType = tableDefinition.getColumnDefinitionByName(lcColName).getDataType();
                    String rfDataType = masterTd.getColumnDefinitionByName(rfColName).getDataType();
                    if(!lcDataType.equals(rfDataType)){
                        throw new MetaDataException("local column : "+lcColName+" - data-type - ["+lcDataType+"] differs from the reference column : "+rfColName+" - data-type - ["+rfDataType+"]");
                    }
                }
                break;
            // drop foreign key
            case 7:
                // Dropping requires an existing key of that name on the table and is refused for a
                // table taking part in a personality; this case then runs on into default.
                ForeignKeyDefinition fk = tableDefinition.getForeignKeyDefinitionByName(alterTableQuery.getConstraintName());
                if(fk == null){
                    throw new MetaDataException("No foreign key exists with this name ["+alterTableQuery.getConstraintName()+"] in this table + ["+tableName+"]");
                }
                if(PersonalityConfigurationUtil.isPartOfPersonality(tableName)){
                    throw new MetaDataException("This foreign key cannot be removed, since the table is participating in a personality");
                }
            default:
                break;
        }
    }
    
    /**
     * Runs SELECT COUNT(*) and, when a column is given, COUNT(DISTINCT column) and COUNT(column).
     * Returns them in that order in an array of 1 or 3 longs, with a null value read as 0. Only
     * the first result row is read. The data set and the connection are closed in finally, and
     * errors while closing are only printed.
     */
    static long[] getFirstRowFromDB(String tableName, String columnName) throws SQLException{
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(null, "*").count());
        if(columnName != null){
            sq.addSelectColumn(new Column(tableName,columnName).distinct().count());
            sq.addSelectColumn(new Column(tableName,columnName).count());
        }
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try{
            connection = relAPI.getConnection();
            try{
                ds = relAPI.executeQuery(sq, connection);
            }catch(QueryConstructionException qce){
                throw new SQLException(qce.getMessage());
            }
            int size = ds.getColumnCount();
            long[] returnObject = new long[size];
            ds.next();
            for(int i=1;i<=size;i++){
                Object val = ds.getValue(i);
                returnObject[i-1] = val!= null ? new Long(val.toString()).longValue() : 0L;
            }
            return returnObject;
        } finally {
            try {
                if(ds != null) {
                    ds.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                connection.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * To fetch all the data sources other then default from <b>DataSource</b> TC.
     * @return Returns list of dataSource names.
     * @throws DataAccessException
     */
    public static List getAllDataSources()throws DataAccessException{
        // The non-default data-source names are read from the DataSource table once and cached in
        // the static field. Once that list is non-empty, isMDS treats the setup as multi-source.
        if(dataSources==null){
            dataSources = new ArrayList();
            DataObject dataObject = DataAccess.get(
                    "DataSource",
                    new Criteria(new Column("DataSource","DSNAME"),"default",Criteria.NOT_EQUAL)
                    );
            Iterator iterator = dataObject.getRows("DataSource");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                dataSources.add((String)row.get("DSNAME"));
            }
        }
        return dataSources;
    }
    
    /**
     * "*" assigns the same table list object to every non-default data source known from
     * getAllDataSources; any other name sets just that source. executeQueryInAllDS reads these
     * lists to choose which sources receive a query and through which API.
     */
    public static void setTables(String dsName,List tableNames)throws DataAccessException{
        if(dsName.equals("*")){
            List dataSources = getAllDataSources();
            String key = null;
            for(int i=0;i<dataSources.size();i++){
                key = (String)dataSources.get(i);
                dataSourceVsTables.put(key, tableNames);
            }
            return;
        }
        dataSourceVsTables.put(dsName, tableNames);
    }
    
    /**
     * Falls back to the entry stored under the "*" key when the name has none, and returns null
     * when neither exists.
     */
    public static List getTables(String dsName){
    	List tables = (List)DataModelUpdateUtil.dataSourceVsTables.get(dsName);
    	tables = (tables != null)?tables:(List)DataModelUpdateUtil.dataSourceVsTables.get("*");
    	return tables;
    }
    
    /**
     * Produces names for log messages only; an unknown code yields an empty string.
     */
    private static String getOperationString(int operation){
    	switch(operation){
            case DELETE_COLUMN:
                return "DELETE_COLUMN";
            case DELETE_FK:
                return "DELETE_FK";
            case DELETE_UK:
                return "DELETE_UK";
            case DELETE_PK:
                return "DELETE_PK";
            case DELETE_IDX:
                return "DELETE_IDX";
            case ADD_COLUMN:
                return "ADD_COLUMN";
            case MODIFY_COLUMN:
                return "MODIFY_COLUMN";
            case ADD_IDX:
                return "ADD_IDX";
            case ADD_PK:
                return "ADD_PK";
            case ADD_UK:
                return "ADD_UK";
            case CREATE_TABLE:
                return "CREATE_TABLE";
            case ADD_FK:
                return "ADD_FK";
            case DROP_TABLE:
                return "DROP_TABLE";
            default : return "";
        }
    	
    }
    
    /**
     * Appends without checking for duplicates, so a definition is stored once per time
     * alterColumns reaches it.
     */
    private static void addScharColDefInList(ColumnDefinition colDef){
    	scharColDefs.add(colDef);
    }
    
    /**
     * Returns the live list, not a copy, so callers see later additions and share any changes they
     * make.
     */
    public static List<ColumnDefinition> getScharColDefList(){
    	return scharColDefs;
    }
}
