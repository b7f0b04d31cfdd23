/*
 * Runs persistence work around a patch for the update tool: install records the source version,
 * starts the persistence layer, runs installPatch and then stops the database, and revert does the
 * same through revertPatch. Before patching, the STATUS column of AaaAccSession gets 'ACTIVE' as
 * its default value in the ColumnDetails metadata. On revert to MICKEYLITE_1_0_M5_33, when
 * DominantTableConfig is empty, the personality configuration is rebuilt from the bundled
 * personality-configuration.xml and each module's copy. Table and constraint names in those files
 * are turned into ids, through two static caches, before all rows are written in one
 * DataAccess.add.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default pre-patch processor for persistence modules.
 *<br><br>
 * Before patching it corrects the default value of AaaAccSession.STATUS; on revert to
 * MICKEYLITE_1_0_M5_33 it repopulates the personality-configuration entries.
 **/

public class DefaultPreProcessor implements PrePostProcessInterface
{
	private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());
	
	String backUpDir = null;
	/**
	 * Returned by getErrorMsg; no code in this class changes it.
	 */
	String errorMessage = "Error occured...";

	/**
	 * Caches of TableDetails lookups, shared by every instance for the life of the class.
	 * getTableId fills both maps, while getTableName reads only the reverse map, so a name
	 * resolves only after its id has been looked up once.
	 */
	private static Map<String, Long> tableNameVsId = new HashMap<String, Long>();
	private static Map<Long, String> tableIdVstableName = new HashMap<Long, String>();


	public String getErrorMsg()
	{
		return errorMessage;
	}

    	public Object[] getFilesToModify()
    	{
        	return null;
        }
   
	/**
	 * <code>install</code> method handles the pre patching process. This method is invoked by the patching flow.
	 * Modules who are interested in persistence support during patching must handle their requirements in {@link #installPatch}
	 * method.
	 *
	 * @param properties a {@link Properties} object.
	 * @return an <code>int</code> specifies the status code.
	 * <br><br>
	 * @see  #installPatch for more details. 
	 */
	public int install(Properties properties)
	{
		LOGGER.log(Level.INFO,"Entering Into :: DefaultPreProcessor :: install");
		// -1 means keep going; any other value set before the patch step is returned at once.
		int returnVal = -1;
		try
		{
			// An older PersistenceUtil without getVersion throws NoSuchMethodError, and the fixed
			// version string is recorded instead.
			String version = PersistenceUtil.getVersion();
			System.setProperty("FROM_VERSION", version);
		}
		catch(NoSuchMethodError nsm)
		{
			LOGGER.log( Level.INFO,"Setting FROM_VERSION as MICKEYLITE_1_0_M5_33");
			System.setProperty("FROM_VERSION", "MICKEYLITE_1_0_M5_33");
		}
		try
		{
			// A false result ends install with 1 without patching; an exception ends it with the
			// code from halt().
			if (! UpdateManagerUtil.initializeForInstall(properties))
			{
				returnVal = 1;
			}
		}
		catch (Exception e)
		{
			LOGGER.log( Level.INFO,"Exception occured while initializing");
			e.printStackTrace();
			returnVal = UpdateManagerUtil.halt();
		}
		// Returning here skips installPatch, the stopDB call and revertToConsoleLog below.
		if (returnVal != -1) 
		{
			return returnVal;
		}
		try
		{
			// Success gives 1 and any exception from the patch gives 9; either way stopDB runs in
			// finally, and its failure is only logged.
			installPatch(properties);
			returnVal = 1;
		} catch (Exception e)
		{
			e.printStackTrace();
			returnVal = 9;
		} finally
		{
			try 
			{
				PersistenceInitializer.stopDB();
			} catch (Exception e) {
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();						
			}
		}
		UpdateManagerUtil.revertToConsoleLog();
		LOGGER.log(Level.INFO,"Returning From :: DefaultPreProcessor :: install");
		return returnVal;
	}

	/**
	 * <code>installPatch</code> method handles the patching requirements of this module. For the handling of persistence support, 
	 * all the required method calls must be invoked between {@link PersistenceInitializer#initialize(Properties props)} and 
	 * {@link PersistenceInitializer#stopDB()}. 
	 *<br><br>
	 * @param properties a {@link Properties} object.
	 * @exception Exception for any database related errors during patching.
	 */
	public void installPatch(Properties properties) throws Exception
	{
		LOGGER.log(Level.INFO,"Entering Into :: DefaultPreProcessor :: installPatch");
		//Connection needs to be established after Persistence initialization(i.e starting MicKey)

		//Call any operations which you would want to perform before patching.
		Connection conn = RelationalAPI.getInstance().getConnection();
		// The connection is closed by handleWrongDefaultValues in its finally block, so it is not
		// usable after this call.
		handleWrongDefaultValues (conn);
		//Call any method s which you would want to perform before patching.

		LOGGER.log(Level.INFO,"Returning From :: DefaultPreProcessor :: installPatch");
	}

	/**
	 * Sets DEFAULT_VALUE to 'ACTIVE' for the STATUS column of AaaAccSession in ColumnDetails,
	 * using one Statement for three steps: find TABLE_ID in TableDetails, find COLUMN_ID for
	 * STATUS in that table, then UPDATE. Table and column names go through the SQLGenerator so
	 * they take the form the current database adapter expects. Errors inside the inner try are
	 * logged and swallowed; only failures outside it are rethrown. The statement, the last result
	 * set and the given connection are closed on exit.
	 */
	protected void handleWrongDefaultValues (Connection conn) throws Exception {
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();                                                                                                                                          
			String tableId = null;
			String columnID = "";
			String sql = null;
			SQLGenerator sqlGenerator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
				 try {
					 sql = "select "+sqlGenerator.getDBSpecificColumnName("TABLE_ID")+" from "+sqlGenerator.getDBSpecificTableName("TableDetails")+" where "+sqlGenerator.getDBSpecificColumnName("TABLE_NAME")+" = 'AaaAccSession'";
					 LOGGER.log(Level.INFO , "Going to execute  ::: "+sql);
					 rs = statement.executeQuery (sql);
					 // If several rows match, the last one read wins.
					 while (rs.next() == true) {
						 tableId = rs.getString ("TABLE_ID");
					 }
					 closeResultSet(rs);
					 // A null id means AaaAccSession is not registered in TableDetails, so the
					 // column lookup and update are skipped.
					 if (tableId != null) {
						 sql = "select "+sqlGenerator.getDBSpecificColumnName("COLUMN_ID")+" from "+sqlGenerator.getDBSpecificTableName("ColumnDetails")+" where "+sqlGenerator.getDBSpecificColumnName("COLUMN_NAME")+" = 'STATUS' AND "+sqlGenerator.getDBSpecificColumnName("TABLE_ID")+" = "+tableId;
						 LOGGER.log(Level.INFO, "Going to execute  ::: "+sql);
						 rs = statement.executeQuery (sql);
						 while (rs.next () == true) {
							 columnID = rs.getString ("COLUMN_ID");
						 }
						 closeResultSet(rs);
						 sql = "UPDATE "+sqlGenerator.getDBSpecificTableName("ColumnDetails")+" set "+sqlGenerator.getDBSpecificColumnName("DEFAULT_VALUE")+" = 'ACTIVE' where "+sqlGenerator.getDBSpecificColumnName("COLUMN_ID")+" = "+columnID;
						 LOGGER.log(Level.INFO, "Going to execute  ::: "+sql);
						 LOGGER.log(Level.INFO , "Invalid default value in AaaAccSession.STATUS updated...");
						 statement.executeUpdate(sql);
					 } else {
						 LOGGER.log(Level.INFO, "Couldn't find AaaAccSession TABLE_ID in tableDetailsTable hence default value not updated...");
					 }
					 LOGGER.log(Level.INFO , "Invalid default values updated...");
				 }
				 catch (Exception e) {
					 LOGGER.log(Level.INFO, "Couldn't find AaaAccSession table...");
					 LOGGER.log(Level.INFO, e.toString());
				 }
		 }catch (Exception ee) {
			 ee.printStackTrace ();
			 throw ee;
		 } finally {
			 closeAll(statement,rs,conn);
		 }
	}

	/** 
	 *<br><br>
	 * This method always returns true.
	 *  
	 */
    	public boolean isFilesToBeBackedUp() {

        	return true;
    	}
	/**
	 *
	 * This method handles the reverting process of persistence stuffs. Reverting process will be handled by invoking the 
	 * {@link #revertPatch} method.
	 *
	 * @param properties a {@link Properties} object.
	 * @return an <code>int</code> specifies the status code.
	 *
	 * @see #install 
	 */
	public int revert(Properties properties)
	{
		LOGGER.log(Level.INFO,"Entering Into :: DefaultPreProcessor :: revert");
		int returnVal = -1;
		// Unlike install, any Throwable from getVersion falls back to MICKEYLITE_1_0_M5_33, and
		// this value decides in revertPatch whether the personality entries are rebuilt.
		try
		{
			String version = PersistenceUtil.getVersion();
			System.setProperty("TO_VERSION", version);
		} catch(Throwable t)
		{
			System.setProperty("TO_VERSION", "MICKEYLITE_1_0_M5_33");
		}
		try
		{
			// Same -1 sentinel as install: false returns 1 and an exception returns the code from
			// halt(), both without running revertPatch or stopDB.
			if (! UpdateManagerUtil.initializeForRevert(properties))
			{
				returnVal = 1;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			LOGGER.log(Level.INFO,"Returning from :: DefaultPreProcessor :: Exception while initializing MicKey in revert");
			UpdateManagerUtil.revertToConsoleLog();
			returnVal = UpdateManagerUtil.halt();
		}

		if (returnVal != -1)
		{
			return returnVal;
		}
		try
		{
			// A failure here restores console logging and returns the code from halt() rather than
			// 9.
			revertPatch(properties);
			returnVal = 1;
		} catch (Exception e)
		{
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			returnVal = UpdateManagerUtil.halt();
		} finally
		{
			try 
			{
				PersistenceInitializer.stopDB();
			} catch (Exception e) {
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();						
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
		return returnVal;
	}


	/** 
	 *<code>revertPatch</code> method handles the reverting requirements of this module. For the handling of persistence support, 
	 * all the required method calls must be invoked between {@link PersistenceInitializer#initialize(Properties props)} and 
	 * {@link PersistenceInitializer#stopDB()}. 
	 *<br><br>
	 * @param properties a {@link Properties} object.
	 * @exception Exception for any database related errors during reverting.
	 */ 
	 public void revertPatch(Properties properties) throws Exception 
	 {
	 	 LOGGER.log(Level.INFO,"Entering Into :: DefaultPreProcessor :: revertPatch");
 		 // Only a revert to this exact version rebuilds the personality tables; any other
 		 // TO_VERSION does nothing.
 		 if("MICKEYLITE_1_0_M5_33".equals(System.getProperty("TO_VERSION")))
 		 {
 			 LOGGER.log(Level.INFO, "To version :::: {0}", System.getProperty("TO_VERSION")); 
 			 //Call any operations which you would want to perform before revert.
 			 LOGGER.info("personality-configuration.xml handling started");
 			 DataObject dobj = DataAccess.get("DominantTableConfig",(Criteria)null);
 			 Iterator it = dobj.getRows("DominantTableConfig",(Criteria)null);
 			 // Any existing DominantTableConfig row is taken to mean the entries are present, so
 			 // nothing is merged or added.
 			 if(it.hasNext())
 			 {
                             LOGGER.log(Level.INFO,"Already personality-configuration.xml entries were populated.");
 			 }
 			 else
 			 {
 			 	List<File> persFileList = getPersonalityXMLFileList();
 			 	DataObject personalityDO = new WritableDataObject();
			 	LOGGER.log(Level.INFO,"Persistence URI :: [{0}]",DataDictionary.class.getResource("conf/personality-configuration.xml"));
			 	// The bundled file is merged first, then the module files in MODULEORDER order.
			 	// Since merging skips rows already in personalityDO, the first file that defines a
			 	// dominant table or personality keeps it.
			 	mergeAllPersonalityXMLDos (personalityDO, DataDictionary.class.getResource("conf/personality-configuration.xml"));
			 	for (File file : persFileList)
			 	{
			 		mergeAllPersonalityXMLDos(personalityDO, file.toURL());
 			 	}
			 	LOGGER.log(Level.INFO , "Going repopulate personality-configuration entries :::: \n{0}",personalityDO);
			 	// All rows go to the database in one add call, after every file is merged.
			 	DataAccess.add(personalityDO);
 			 	LOGGER.info("Successfully regenerated personality-configuration entries in respective tables...");
 			 }
 		 
 		 }
 		 else
 		 	LOGGER.log(Level.INFO, "Nothing to do in DefaultPreProcessor revertPatch");
 		LOGGER.log(Level.INFO,"Returning From :: DefaultPreProcessor :: revertPatch");
        }
        
        /**
         * Closes the result set, statement and connection in that order; each step is null-checked
         * and its SQLException only logged, so the later closes still run.
         */
        private static void closeAll(Statement s, ResultSet rs, Connection c) {
                closeResultSet(rs);
                try {
                        if (s != null) {
                                s.close();
                        }
                }
                catch(SQLException sqle) {
                        LOGGER.log(Level.SEVERE, "Exception during statement close {0}",sqle);
                }
                try {
                        if(c != null) {
                                c.close();
                        }
                }
                catch(SQLException sqle) {
                        LOGGER.log(Level.SEVERE, "Exception during connection close {0}",sqle);
                }
        }
	private static void closeResultSet (ResultSet rs) {
		try {
			if (rs != null) {
				rs.close ();
			}
		} catch (Exception e)
		{
                    LOGGER.log(Level.SEVERE, "Exception during resultset close {0}",e);
		}
	}
	/**
	 * Adds to mainDO the rows of one XML file that mainDO lacks. The file's names are first
	 * replaced by ids, so rows whose table is unknown still hold a String and are skipped by the
	 * instanceof checks. The first pass takes each new DominantTableConfig row with its
	 * PersonalityConfiguration and ConstituentTable rows. The second pass picks up personalities
	 * whose dominant row was already in mainDO or missing from the file, creating that row when
	 * mainDO lacks it.
	 */
	private void mergeAllPersonalityXMLDos (DataObject mainDO , URL url) throws Exception
	{
 		LOGGER.log(Level.INFO, "Going to parse :::: {0}", url );
 		DataObject persXmlDO = Xml2DoConverter.transform (url);
 		fillTableIdForAllTableNames(url, persXmlDO);
 		Iterator<Row> dominantTableRows = persXmlDO. getRows ("DominantTableConfig");
 		while (dominantTableRows.hasNext())
 		{
 			Row dominantTabRow = dominantTableRows.next();
 			// A table that TableDetails doesn't know keeps its name; its personalities are skipped.
 			if (!(dominantTabRow.get("DOMINANTTABLEID") instanceof Long))
 			{
 				continue;
 			}
 			Long dominantTableId = (Long)dominantTabRow.get("DOMINANTTABLEID");
 			// Resolves only because fillTableIdForAllTableNames above put this id in the cache.
 			String dominantTableName = getTableName(dominantTableId);
 			if( mainDO.getRow("DominantTableConfig", dominantTabRow) == null)
 			{
				//handle isIndexed::
				boolean isIndexed = (Boolean)dominantTabRow.get("ISINDEXED");
				// A row not flagged as indexed is rechecked against the database, and ISINDEXED
				// becomes true when the table exists there.
				if(!isIndexed)
				{
					setValueForIndex(dominantTableName, dominantTabRow);
				}
				dominantTabRow.set("DOMINANTTABLEID", dominantTableId);
 				mainDO.addRow(dominantTabRow);
 				Criteria persConfCri = new Criteria(Column.getColumn("PersonalityConfiguration", "DOMINANTTABLEID"), dominantTableId, Criteria.EQUAL);
 				Iterator<Row> persConfRows = persXmlDO.getRows("PersonalityConfiguration", persConfCri);
 				while(persConfRows.hasNext())
 				{
 					Row persConfRow = persConfRows.next();
 					addPersConfAndConsttituentRows(mainDO, persXmlDO, persConfRow, dominantTableId);
 				}
 			}
 		}

 		Iterator<Row> persConfRows = persXmlDO. getRows ("PersonalityConfiguration");
 		while (persConfRows.hasNext())
                {
 			Row persRow = persConfRows.next();
 			if (!(persRow.get("DOMINANTTABLEID") instanceof Long))
 			{
 				continue;
 			}
 			Long dominantId = (Long)persRow.get("DOMINANTTABLEID");
 			if (mainDO.getRow("PersonalityConfiguration", persRow) == null)
 			{
				Row dominantRow = mainDO.getRow("DominantTableConfig", persRow);
				// A personality without a DominantTableConfig row in mainDO gets a new one, with
				// ISINDEXED set from whether the table exists in the database.
				if(dominantRow == null)
				{
					Row newDominantRow = new Row("DominantTableConfig");
					newDominantRow.set("DOMINANTTABLEID", dominantId);
					setValueForIndex(getTableName(dominantId), newDominantRow);
					mainDO.addRow(newDominantRow);						
				}
 				addPersConfAndConsttituentRows(mainDO, persXmlDO, persRow, dominantId);
 			}
		}
 	}
 	/**
 	 * Adds one personality row, with the dominant table id set, and every ConstituentTable row the
 	 * file links to it.
 	 */
 	private void addPersConfAndConsttituentRows(DataObject mainDO, DataObject persXmlDO, Row persConfRow, Long dominantTableId) throws DataAccessException
 	{
 		persConfRow.set("DOMINANTTABLEID", dominantTableId);
            	mainDO.addRow(persConfRow);				
 		Iterator<Row> constituentRows = persXmlDO.getRows("ConstituentTable", persConfRow);
		int tableIndex = 0; 
		boolean handleTableIndex = false;
 		while(constituentRows.hasNext())
			{ 				
				Row constTabRow = constituentRows.next();
				// A TABLEINDEX of 0 that points to a table other than the dominant one means the
				// dominant table was left out. A dominant-table row is inserted at index 0, and the
				// original row and each following one are renumbered 1, 2 and so on.
				if(((Integer)constTabRow.get("TABLEINDEX")) == 0 && (dominantTableId != (Long)constTabRow.get("TABLEID")))
				{
					handleTableIndex = true;
					tableIndex = 1;
					Row newConsRow = new Row("ConstituentTable");
					newConsRow.set("PERSONALITYID", persConfRow.get("PERSONALITYID"));
					newConsRow.set("TABLEID", dominantTableId);
					newConsRow.set("TABLEINDEX", Integer.valueOf(0));
					newConsRow.set("MANDATORY", Boolean.valueOf(true));
					newConsRow.set("FKCONSTRAINT_ID", null);
					LOGGER.log(Level.WARNING, "DominantTable not specified in ConstituentTable row hence ConstituentTable row added for DominantTable ::: {0}", newConsRow);
					mainDO.addRow(newConsRow);
				}
				if(handleTableIndex)
				{
					constTabRow.set("TABLEINDEX",Integer.valueOf(tableIndex++));		
				}
				mainDO.addRow(constTabRow);				
			}			
 	}
 	/**
 	 * Returns, in MODULEORDER order, each module's conf/<module>/personality-configuration.xml
 	 * under the server.dir system property, leaving out modules that have none.
 	 */
 	private List<File> getPersonalityXMLFileList() throws Exception
 	{
 		List<String> moduleNamesList = getAllModuleList();
 		String serverHome = System.getProperty("server.dir");			
 		List<File> persFiles = new ArrayList<File>();
 		for(String moduleName : moduleNamesList)
 		{
 			File persFile = new File(serverHome + File.separator + "conf" + File.separator + moduleName + File.separator + "personality-configuration.xml");
 			if(persFile.exists())
 			{
 				persFiles.add(persFile);
 			}
 		}
 		return persFiles;
 	}

 	private List<String> getAllModuleList() throws Exception 
 	{
 		// The ascending sort on MODULEORDER fixes the merge order of the module files.
 		SelectQuery sq = QueryConstructor.get("Module", (Criteria) null);
 		sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
 		Iterator<Row> itr = DataAccess.get(sq).getRows("Module");
 		List<String> moduleNames = new ArrayList<String>();
 		while (itr.hasNext()) 
 		{
 			moduleNames.add((String)itr.next().get("MODULENAME"));
 		}
 		return moduleNames;
 	}


 	 /**
 	  * Puts TABLE_ID values in place of table names in DOMINANTTABLEID of DominantTableConfig and
 	  * PersonalityConfiguration rows and in TABLEID of ConstituentTable rows, and FK_CONSTRAINT_ID
 	  * values in place of constraint names. Unknown names and constraints stay as strings. It must
 	  * run before getTableName is used, since that reads the cache filled here.
 	  */
 	 protected void fillTableIdForAllTableNames(URL url, DataObject persXmlDO) throws Exception {
               Iterator<Row> dominantTableRows = persXmlDO.getRows ("DominantTableConfig");
             while (dominantTableRows.hasNext()) {
                 setIDForTableName(dominantTableRows.next(),"DOMINANTTABLEID");
             }
             Iterator<Row> persConfRows = persXmlDO.getRows ("PersonalityConfiguration");
             while (persConfRows.hasNext()) {
                 setIDForTableName(persConfRows.next(),"DOMINANTTABLEID");
             }
             Iterator<Row> constituentRows = persXmlDO.getRows ("ConstituentTable");
             while (constituentRows.hasNext())
             {
                 Row constTabRow = constituentRows.next();
                 setIDForTableName(constTabRow,"TABLEID");
                 String constraintName = (String)constTabRow.get("FKCONSTRAINT_ID");
                 if(constraintName != null)
                 {
                     Long constraintID = (Long)getConstraintID(constraintName);
                     constTabRow.set("FKCONSTRAINT_ID", ((constraintID != null)? constraintID : constraintName));
                 }
             }		
	}
	private void setIDForTableName(Row row, String columnName) throws Exception
	{
 		String tableName = ((String)row.get(columnName));
 		Long id = getTableId(tableName);
		row.set(columnName, ((id != null)? id : tableName));
 	}

 	/**
 	 * Checks the cache first, then looks up TABLE_ID by TABLE_NAME in TableDetails and stores the
 	 * pair in both maps. A DataAccessException is logged and gives null with nothing cached, so an
 	 * unknown name is queried again on each call.
 	 */
 	private Long getTableId(String tableName) 
 	{
 		Long id = tableNameVsId.get(tableName);
 		if (id == null)
 		{
 			try
 			{
 				Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL);
 				DataObject idDO = DataAccess.get("TableDetails", criteria);
 				Row tableRow = idDO.getFirstRow("TableDetails");
 				id = (Long)tableRow.get("TABLE_ID");
 				tableNameVsId.put(tableName, id);
 				tableIdVstableName.put(id, tableName);
 			}
 			catch (DataAccessException ex)
 			{
 				LOGGER.log(Level.SEVERE, "Unknown tableName [{0}] specified...",tableName);
 				return null;
 			}
 		}
 		return id;
 	}

 	private String getTableName(Long id) throws Exception
 	{
 		return tableIdVstableName.get(id);
 	}

	/**
	 * Reads ConstraintDefinition and FKDefinition rows filtered on CONSTRAINT_NAME and takes
	 * FK_CONSTRAINT_ID from the first FKDefinition row; a DataAccessException gives null, and the
	 * caller then keeps the name.
	 */
	private Object getConstraintID(String constraintName)
 	{
 		List<String> tableNames = new ArrayList<String>();
 		tableNames.add("ConstraintDefinition");
 		tableNames.add("FKDefinition");
 		Criteria condition = new Criteria(Column.getColumn("ConstraintDefinition","CONSTRAINT_NAME"),constraintName,Criteria.EQUAL);
 		try 
 		{
 			return (Long)DataAccess.get(tableNames,condition).getFirstRow("FKDefinition").get("FK_CONSTRAINT_ID");
 		}
 		catch (DataAccessException dae)
 		{
 			LOGGER.log(Level.SEVERE, "Unknown FK ConstarintName {0} specified ",constraintName);
 			return null;
 		}
 	}	
	
	/**
	 * Uses a connection of its own, closed in finally, and sets ISINDEXED to true when the
	 * dominant table exists in the database and to false otherwise.
	 */
	private void setValueForIndex(String dominantTableName, Row dominantTabRow) throws SQLException
	{
		Connection conn = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			if (isTablePresentInDB(conn, null, dominantTableName))
			{
				dominantTabRow.set("ISINDEXED", Boolean.TRUE);
			}
			else
			{
				dominantTabRow.set("ISINDEXED", Boolean.FALSE);
			}
		}
		finally
		{
			if (conn != null)
			{
				conn.close();
			}
		}
	}
	
	private boolean isTablePresentInDB(Connection c, String schemaName, String tableName) throws SQLException
	{
		ResultSet tableSet = null;
		boolean isExist = false;
		DatabaseMetaData metaData = c.getMetaData();
		try
		{
			// Catalog and schema are null, so a table of this name in any schema the driver
			// reports counts; only type TABLE is matched.
			tableSet = metaData.getTables(null, null, tableName, new String[] {"TABLE"});
			isExist = tableSet.next();
			LOGGER.log(Level.FINE, "is table [{0}] already exists {1}", new Object[]{tableName, isExist});
		}
		finally
		{
			tableSet.close();
		}
		return isExist;
	}
}
