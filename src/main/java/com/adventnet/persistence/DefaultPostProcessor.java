/*
 * Applies or undoes the database side of a patch by comparing the server's current conf tree with
 * the backed-up copy of it. From that comparison it finds added, removed and modified
 * data-dictionary (DD) XML files, module entries and data-object XML contents. install and revert
 * prepare the update environment, call installPatch or revertPatch, and always stop the database
 * afterwards. installPatch runs the DD step before the DO-XML step and records its progress in
 * system properties, which revertPatch and revert read later to decide what to undo. The
 * UpdateOperation system property, compared with UpdateManagerUtil.INSTALL, sets whether updateDDs
 * and updateDOXmls go forward or backward.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hook for the update tool's pre/post processing; state shared between calls lives in system
 * properties and the static backUpDir, not in instance fields.
 */
public class DefaultPostProcessor implements PrePostProcessInterface {

    private static Logger logger = Logger.getLogger(DefaultPostProcessor.class.getName());

    /**
     * Set from the "backUpDir" system property in install and revert. revert appends "conf" to it
     * directly, so any needed trailing separator must already be part of the value.
     */
    public static String backUpDir = null;

    private static final String SEPARATOR = File.separator;

    /**
     * Name of a system property that updateDDs sets to "true" when applying DD changes fails
     * during install; revert then skips revertPatch because updateDDs has already reversed its own
     * work.
     */
    private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
    /**
     * Name of a system property that installPatch sets when the DO-XML step fails; revertPatch
     * then reverses only the DD changes, because the DO-XML transaction was rolled back.
     */
    private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";

    /**
     * Ignores operation, logs a warning and reports success; installPatch and revertPatch call it
     * before their other steps and don't check its result.
     */
    public boolean updateMetaDD(int operation) throws Exception {
	logger.log(Level.WARNING, "WARNING!!! Should not use the DefaultPostProcessor");
	return true;
    }

    @Override
    public String getErrorMsg() {
        return "Error Occured...";
    }

    @Override
    public Object[] getFilesToModify() {
	// Returning null lists no extra files for the update tool to modify.
	return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
	return true;
    }

    /**
     * Finds the ConfFile row whose URL equals the given relative file name; a null result is how
     * callers learn that a list doesn't contain that entry.
     */
    private Row getConfFileRow(DataObject DO, String confFileURL) throws DataAccessException {
	 	 return DO.getRow("ConfFile",new Criteria(Column.getColumn("ConfFile" , "URL"),confFileURL,Criteria.EQUAL));
    }

    /**
     * Compares one module's backed-up and current directories and returns a two-element array:
     * index 0 holds old DD URLs and index 1 holds new DD URLs. Modified files are added to both
     * lists at the same step, so they come first and line up by index. Removed files are appended
     * only to index 0 and added files only to index 1, so the lists can differ in length. Example:
     * backup lists a.xml and b.xml, current lists b.xml and c.xml, and b.xml exists in both
     * folders; the result is old=[b, a] and new=[b, c].
     */
    private List[] getChangedDDs(String backupModuleDir, String existingModuleDir) throws Exception {
	List<URL> oldDDs = new ArrayList<URL> ();
	List<URL> newDDs = new ArrayList<URL> ();
	String existingDDFilesPath = existingModuleDir+ File.separator+"dd-files.xml";
	String backupDDFilesPath = backupModuleDir+ File.separator+"dd-files.xml";

	File existingDDFile = new File(existingDDFilesPath);
	File backupDDFile = new File(backupDDFilesPath);

	logger.log(Level.INFO, "oldDDFilesPath :: {0}.........newDDFilesPath :: {1}", new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});

	// With no dd-files.xml on either side, the module is taken to use a single
	// data-dictionary.xml. If only the current one exists, nothing is recorded for this module.
	if(!existingDDFile.exists() && !backupDDFile.exists()){
                existingDDFilesPath = existingModuleDir+ File.separator+"data-dictionary.xml";
		existingDDFile = new File(existingDDFilesPath);

		backupDDFilesPath = backupModuleDir+ File.separator+"data-dictionary.xml";
		backupDDFile = new File(backupDDFilesPath);

		if(existingDDFile.exists() && backupDDFile.exists()){
			logger.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});
			oldDDs.add(backupDDFile.toURI().toURL());
			newDDs.add(existingDDFile.toURI().toURL());
		}else if(backupDDFile.exists()){
			logger.log(Level.INFO, "Going to removed xml :: :: {0}", new String[]{backupDDFile.getCanonicalPath()});
			oldDDs.add(backupDDFile.toURI().toURL());
		}
 	}else{
		if(existingDDFile.exists()){
			// Each entry's URL is a file name relative to the module directory, resolved against
			// both the backup and the current directory.
			DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
			Iterator ddFiles = ddFileDO.getRows("ConfFile");
			while(ddFiles.hasNext()){
				Row ddEntry = (Row) ddFiles.next();
				String ddFileName = (String)ddEntry.get("URL");
				String oldDDFilePath = backupModuleDir + File.separator+ddFileName;
				String newDDFilePath = existingModuleDir +File.separator+ddFileName;
				File oldDDFile = new File(oldDDFilePath);
				File newDDFile = new File(newDDFilePath);
				boolean isExitsInBackupDDFile = true;

				//check weather the same dd-xml entry exits in old version of dd-files.xml
				if(backupDDFile.exists() && getConfFileRow(Xml2DoConverter.transform(backupDDFile.toURI().toURL()), ddFileName) == null){
					isExitsInBackupDDFile = false;
				}

				// A pair is recorded only when both copies exist and the backup listed the entry.
				// The listener then works out whether the file actually changed.
				if(oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile){
					logger.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[]{oldDDFile.getCanonicalPath(), newDDFile.getCanonicalPath()});
					oldDDs.add(oldDDFile.toURI().toURL());
					newDDs.add(newDDFile.toURI().toURL());
				}
			}
		}else{
			// There is a backup list but no current one, so the DD URL that PersistenceInitializer
			// returns for the current directory (if any) counts as new.
			URL existingDDURL = PersistenceInitializer.getDDURL(existingModuleDir);
			if(existingDDURL != null){
				newDDs.add(existingDDURL);
			}
		}

		//if there are some modification in dd-files.xml
		if(backupDDFile.exists()){
			DataObject oldDDFileDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
			// An empty DataObject stands in for a missing current list, so every backup entry is
			// then treated as removed.
			DataObject newDDFileDO = existingDDFile.exists() ? Xml2DoConverter.transform(existingDDFile.toURI().toURL()) : new WritableDataObject();
			Iterator ddFiles = oldDDFileDO.getRows("ConfFile");
			while(ddFiles.hasNext()){
				Row ddEntry = (Row) ddFiles.next();
				String ddFileName = (String)ddEntry.get("URL");

				if(getConfFileRow(newDDFileDO, ddFileName) == null){
					File oldDD = new File(backupModuleDir + File.separator+ddFileName);
					// A removed entry's file is taken from the backup directory and falls back to
					// the current directory when the backup copy is absent.
					if(!oldDD.exists()){
						oldDD = new File(existingModuleDir + File.separator+ddFileName);
					}
					logger.log(Level.INFO, "Going to removed xml :: :: {0}", new String[]{oldDD.getCanonicalPath()});
					oldDDs.add(oldDD.toURI().toURL());
				}
			}

			ddFiles = newDDFileDO.getRows("ConfFile");
                        while(ddFiles.hasNext()){
                                Row ddEntry = (Row) ddFiles.next();
				String ddFileName = (String)ddEntry.get("URL");

				// Entries present only in the current list are new DDs; their files are always
				// taken from the current directory.
				if(getConfFileRow(oldDDFileDO, ddFileName) == null){
				 	File newDD = new File(existingModuleDir +File.separator+ddFileName);
					logger.log(Level.INFO, "Going to add xml :: :: {0}", new String[]{newDD.getCanonicalPath()});
					newDDs.add(newDD.toURI().toURL());
				}
			}
		}
	}
	return new List[] {oldDDs, newDDs};
    }

    /**
     * Brings the Module and SB_Applications tables in line with the given module.xml. Modules
     * missing from the table get a Module row, an SB_Applications row named after the module, and
     * a registered DataDictionary configuration. Known modules only have MODULEORDER updated. Rows
     * for modules absent from the XML are left alone; updateddDO deletes those. install passes the
     * current module.xml and revert passes the backed-up one.
     */
    private void updateModuleDO(String modulePath) throws Exception{

		DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
		DataObject sbApplicationDO = DataAccess.get("SB_Applications", (Criteria) null);

		logger.log(Level.INFO, "moduleDO :: "+ moduleDO);
		logger.log(Level.INFO, "SB_Applications DO :: "+ sbApplicationDO);

		DataObject moduleXMLDO = Xml2DoConverter.transform(modulePath);

		logger.log(Level.INFO, "moduleXMLDO :: "+ moduleXMLDO);

		Iterator moduleIterator = moduleXMLDO.getRows(null);
		while(moduleIterator.hasNext()){
		   Row moduleXMLRow = (Row)moduleIterator.next();
		   // Matching is by MODULENAME alone, so the XML row's other columns don't change an
		   // existing row except for its order.
		   Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleXMLRow.get("MODULENAME"), Criteria.EQUAL));
		   if(moduleRow == null){
		   	moduleDO.addRow(moduleXMLRow);
			Row ddRow = new Row("SB_Applications");
			ddRow.set("APPL_NAME",moduleXMLRow.get("MODULENAME"));
			sbApplicationDO.addRow(ddRow);
                        DataDictionary dd = new DataDictionary((String) moduleXMLRow.get("MODULENAME"));
                        MetaDataUtil.addDataDictionaryConfiguration(dd);
		   }else{
		   	// Both orders go through toString and Integer, so a stored 3 and an XML "3" compare
		   	// equal and cause no update.
		   	int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
		   	int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
			if(moduleOrderInXml != moduleOrder){
				moduleRow.set("MODULEORDER", new Integer(moduleOrderInXml));
				moduleDO.updateRow(moduleRow);
			}
		   }
		}
		logger.log(Level.INFO, "Updating the modified moduleDO :: "+ moduleDO);
		// Module is written before SB_Applications, and the new SB_Applications rows get their
		// generated values filled in before they are persisted.
		DataAccess.update(moduleDO);

		DataAccess.fillGeneratedValues(sbApplicationDO);
		logger.log(Level.INFO, "Updating the modified sb_DO :: "+ sbApplicationDO);
		DataAccess.update(sbApplicationDO);
    }

    /**
     * Runs two clean-ups. It deletes SB_Applications rows that have no TableDetails row, then, if
     * the given module.xml exists, it deletes Module rows whose MODULENAME isn't listed in it.
     * Callers pass the current module.xml after a forward step and the backed-up one after a
     * reverse step, so modules that the target layout doesn't know are dropped.
     */
    private void updateddDO(String moduleXMLPath) throws Exception{
	/*
	 *	Deleting all SB_Applications corresponding Row for which TableDetils row is not available
	 */
	SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
	sq.addSelectColumn(new Column(null,"*"));
	// A left join keeps SB_Applications rows that have no tables, and for those the TableDetails
	// lookup below returns null.
	sq.addJoin(new Join("SB_Applications","TableDetails",new String[]{"APPL_ID"},new String[]{"APPL_ID"},Join.LEFT_JOIN));
	DataObject sbDO = DataAccess.get(sq);
	Iterator iter = sbDO.getRows("SB_Applications");
	while(iter.hasNext()){
		Row sbRow = (Row)iter.next();
		Row tabDetRow = sbDO.getRow("TableDetails",sbRow);
		if(tabDetRow == null){
			logger.log(Level.INFO, "Deleting SB_Applications dependent row " + sbRow);
			DataAccess.delete(sbRow);
		}
	}

	File moduleXMLFile = new File(moduleXMLPath);
	// Without the module.xml file only the SB_Applications clean-up takes place.
	if(moduleXMLFile.exists()){
		DataObject dbModuleDO = DataAccess.get("Module",(Criteria)null);
		DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());
		Iterator it = dbModuleDO.getRows(null);
		while(it.hasNext()){
			Row dbModuleEntryRow = (Row)it.next();
			String moduleName = (String)dbModuleEntryRow.get("MODULENAME");
			Row xmlModuleEntryRow = XMLModuleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleName,Criteria.EQUAL));
			if(xmlModuleEntryRow == null){
				logger.log(Level.INFO, "Deleting Module \"" + moduleName+ "\" from Module table.");
				// Deletes by criteria on MODULENAME, so every row with that name goes, not just
				// the row that was iterated.
				DataAccess.delete(new Criteria(new Column("Module","MODULENAME"),moduleName,Criteria.EQUAL));
			}
		}
	}
    }

    /**
     * Collects the old and new DD URLs of all modules, checks whether the meta data-dictionary
     * changed, and then applies the changes. On install it applies them backup→current; otherwise
     * it reverses them current→backup, through a DDChangeListener whose migration type matches the
     * direction. Each failure path tries to restore the steps already done before it rethrows.
     */
    public void updateDDs() throws Exception{
	String serverHome = System.getProperty("server.dir");
	DDChangeListener listener = null;
	String listenerClass = UpdateManagerUtil.getDefaultDDListener();
	// The listener class name comes from UpdateManagerUtil and is created with its no-argument
	// constructor through the thread's context class loader.
	listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

	List<URL> oldDDs = new ArrayList<URL>();
	List<URL> newDDs = new ArrayList<URL>();
	String existingModuleXML = serverHome + SEPARATOR +"conf"+ File.separator+"module.xml";
	// The backup mirrors the server layout under the backup directory, so the old module.xml sits
	// at <server.dir>/<backup>/conf/module.xml.
	String backupModuleXML =  serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR +"conf"+SEPARATOR+ "module.xml";

	File existingModuleFile = new File(existingModuleXML);
	File backupModuleFile = new File(backupModuleXML);

	//collect the changed DDs of the modules which have a backed up module directory
	if(existingModuleFile.exists()){
		DataObject existingModuleDO = Xml2DoConverter.transform(existingModuleFile.toURI().toURL());
		Iterator modules = existingModuleDO.getRows("Module");
		while(modules.hasNext()){
			Row moduleEntry = (Row)modules.next();
			String moduleName= (String)moduleEntry.get("MODULENAME");

			String existingModulePath = existingModuleFile.getParent()+SEPARATOR+moduleName;
			String backupModulePath = backupModuleFile.getParent()+SEPARATOR+moduleName;
			File backupModule = new File(backupModulePath);
			// Only modules listed in the current module.xml that also have a backed-up directory
			// are compared file by file; whole added or removed modules are handled below.
			if(backupModule.isDirectory()){
				List[] changedFiles = getChangedDDs(backupModulePath, existingModulePath);
				oldDDs.addAll(changedFiles[0]);
				newDDs.addAll(changedFiles[1]);
			}
		}
	}

	//if there are some modification in module.xml
	if(backupModuleFile.exists()){
		DataObject oldModulesDO = Xml2DoConverter.transform(backupModuleFile.toURI().toURL());
		DataObject newModulesDO = Xml2DoConverter.transform(existingModuleFile.toURI().toURL());
		Iterator modules = oldModulesDO.getRows("Module");
		while(modules.hasNext()){
			Row moduleEntry = (Row)modules.next();
			String moduleName= (String)moduleEntry.get("MODULENAME");

			Criteria cri = new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,Criteria.EQUAL);
			// A module in the old module.xml but not in the new one is treated as removed, and all
			// of its DDs go to oldDDs. Its files are looked up under the current conf tree.
			if(newModulesDO.getRow("Module",cri) == null){
				//removed old module entries DDs are to be added to oldDDs..............................

				String ddFilesPath = existingModuleFile.getParent()+SEPARATOR+moduleName+SEPARATOR+"dd-files.xml";
				File ddFilesFile = new File(ddFilesPath);
				if(ddFilesFile.exists()){
					DataObject ddFilesDO = Xml2DoConverter.transform(ddFilesFile.toURI().toURL());
					Iterator ddFilesEntries = ddFilesDO.getRows("ConfFile");
					while(ddFilesEntries.hasNext()){
						Row ddEntry = (Row)ddFilesEntries.next();
						String ddName = (String)ddEntry.get("URL");
						String ddFilePath = ddFilesFile.getParent()+SEPARATOR+ddName;
						File ddFile = new File(ddFilePath);
						oldDDs.add(ddFile.toURI().toURL());
					}
				}else{
					String ddPath = ddFilesFile.getParent()+SEPARATOR+"data-dictionary.xml";
					File ddFile = new File(ddPath);
					if(ddFile.exists()){
						oldDDs.add(ddFile.toURI().toURL());
					}
				}
			}
		}
		modules = newModulesDO.getRows("Module");
		while(modules.hasNext()){
			Row moduleEntry = (Row)modules.next();
			String moduleName= (String)moduleEntry.get("MODULENAME");

			//added new module entries DDs are to be added to newDDs...............................

			Criteria cri = new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,Criteria.EQUAL);
			// A module only in the new module.xml is treated as added, and all of its DDs listed
			// in dd-files.xml (or its single data-dictionary.xml) go to newDDs.
			if(oldModulesDO.getRow("Module",cri) == null){
				String ddPath = existingModuleFile.getParent()+File.separator+moduleName +File.separator+"dd-files.xml";
				File ddFile = new File(ddPath);
				if(ddFile.exists()){
					DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
					Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
					while (ddFileEntries.hasNext()) {
						Row ddEntry = (Row) ddFileEntries.next();
						String ddName = (String) ddEntry.get("URL");
						String ddFilePath = ddFile.getParent() + File.separator + ddName;
						File DDFIle = new File(ddFilePath);
						newDDs.add(DDFIle.toURI().toURL());
					}
				}else{
					ddPath = existingModuleFile.getParent()+SEPARATOR+moduleName +SEPARATOR+"data-dictionary.xml";
					ddFile = new File(ddPath);
					if(ddFile.exists()){
						newDDs.add(ddFile.toURI().toURL());
					}
				}
			}
		}
	}


	URL[] oldMetaDD = new URL[1];
	URL[] newMetaDD = new URL[1];
	String newJarUrlString = null;
	String oldJarUrlString = null;
	URL oldURL = null;
	URL newURL = null;
	// The meta DD counts as modified when the backed-up persistence jar contains the metadata
	// data-dictionary.xml entry. In that case both one-element arrays get jar: URLs, the old one
	// pointing into the backup jar and the new one into the current jar.
	boolean isMetaDDModified = UpdateManagerUtil.isExistsInJar(UpdateManagerUtil.getServerDir()+File.separator+UpdateManagerUtil.getBackUpDir()+File.separator+"lib"+File.separator+"AdvPersistence.jar","com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
	if(isMetaDDModified){
		newJarUrlString = "jar:file:"+UpdateManagerUtil.getServerDir()+File.separator+"lib"+File.separator+"AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
		oldJarUrlString = "jar:file:"+UpdateManagerUtil.getServerDir()+File.separator+UpdateManagerUtil.getBackUpDir()+File.separator+"lib"+File.separator+"AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

		oldURL = new URL(oldJarUrlString);
		newURL = new URL(newJarUrlString);

		oldMetaDD[0] = oldURL;
		newMetaDD[0] = newURL;
	}

	// The arrays keep list order, so modified files stay at matching indexes in both arrays for
	// applyDDLChanges.
	URL[] oldDDsArray = new URL[oldDDs.size()];
	URL[] newDDsArray = new URL[newDDs.size()];

	for(int i = 0; i < oldDDs.size(); i++){
		logger.log(Level.INFO, "Old DD File {0} --> {1}",new Object[]{i, oldDDs.get(i).toString()});
		oldDDsArray[i] = oldDDs.get(i);
	}
	for(int j = 0; j < newDDs.size(); j++){
		logger.log(Level.INFO, "New DD File {0} --> {1}",new Object[]{j, newDDs.get(j).toString()});
		newDDsArray[j] = newDDs.get(j);
	}

	logger.log(Level.INFO, "UpdateDDs called:::::: ");

        // UpdateOperation must be set; its string form is compared with INSTALL to choose the
        // forward branch.
        if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))){
		listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
		//updating module changes if modification found
		if(backupModuleFile.exists()){
					logger.log(Level.INFO, "Updating Module changes started.....");
			updateModuleDO(existingModuleXML);
					logger.log(Level.INFO, "Updating Module changes completed.....");
		}

		//updating the MetaDD changes
		if(isMetaDDModified){
		               logger.log(Level.INFO, "Updating Meta DD changes started.....");
                	 MigrationUtil.applyDDLChanges(oldMetaDD,newMetaDD,listener);
					logger.log(Level.INFO, "Updating Meta DD changes completed.....");
		}

		try{
			// applyDDLChanges runs only if there is at least one old or new DD.
			if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
				logger.log(Level.INFO, "Updating DD changes started.....");
			 	MigrationUtil.applyDDLChanges(oldDDsArray,newDDsArray,listener);
					logger.log(Level.INFO, "Updating DD changes completed.....");
			}
		}catch(Exception e){
			// To roll back, the listener is switched to UNINSTALL and the flag is raised so that
			// revert won't run revertPatch a second time.
			listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
			System.setProperty(DD_XML_INSTALL_FAILURE, "true");
			if(isMetaDDModified){
				logger.log(Level.INFO, "Exception occured while updating DD changes, reverting Meta DD changes started .......");
				// Swapping the arguments applies the meta DD change in reverse.
				MigrationUtil.applyDDLChanges(newMetaDD,oldMetaDD,listener);
					logger.log(Level.INFO, "Reverting Meta DD changes completed.....");
			}
					logger.log(Level.INFO, "Reverting Module changes started.....");
			// The backed-up module.xml removes Module rows for modules that this install added.
			updateddDO(backupModuleXML);
					logger.log(Level.INFO, "Reverting Module changes completed.....");
			throw e;
		}

		//Removing Removed Modules Entries in Module Table..........
		logger.log(Level.INFO, "Going to delete Removed Module Entries");
	 	// After success, rows for modules that the new module.xml no longer lists are deleted.
	 	updateddDO(existingModuleXML);
		logger.log(Level.INFO, "Deleted Removed Module Entries");
        }else{
		// The reverse order mirrors install: module rows from the backup first, then the module
		// DDs, and the meta DD last, so the DDs are undone while the newer meta schema is still in
		// place.
		listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
		//reverting back module chages here
                if(backupModuleFile.exists()){
					logger.log(Level.INFO, "Updating Module changes started.....");
                        updateModuleDO(backupModuleXML);
					logger.log(Level.INFO, "Updating Module changes completed.....");
			}

		try{
			if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
					logger.log(Level.INFO, "Updating Meta DD changes started.....");
		 		// newDDsArray and oldDDsArray are passed in swapped order, so each change is
		 		// undone from the current to the backed-up definition.
		 		MigrationUtil.applyDDLChanges(newDDsArray,oldDDsArray,listener);
					logger.log(Level.INFO, "Updating Meta DD changes completed.....");
			}
		}catch(Exception e){
					logger.log(Level.INFO, "Exception occured while updating DD changes, reverting module changes started.......");
			// Cleaning up against the current module.xml removes the SB_Applications and Module
			// rows that updateModuleDO restored, leaving the module set that install had left.
			updateddDO(existingModuleXML);
					logger.log(Level.INFO, "Reverting Module changes completed.....");
			throw e;
		}

		//reverting the MetaDD changes after the DD changes
		if(isMetaDDModified){
		   try{
					logger.log(Level.INFO, "Updating Meta DD changes started.....");
			MigrationUtil.applyDDLChanges(newMetaDD,oldMetaDD,listener);
					logger.log(Level.INFO, "Updating Meta DD changes completed.....");
		  }catch(Exception e){
			// If reversing the meta DD fails, the module DDs are re-applied forward under INSTALL
			// so that DDs and meta schema match again, and then the exception is rethrown.
			listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
			if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
		                        logger.log(Level.INFO, "Exception occured while updating Meta DD changes, reverting DD changes and module changes started.......");
				MigrationUtil.applyDDLChanges(oldDDsArray,newDDsArray,listener);
					logger.log(Level.INFO, "Reverting DD changes completed.....");
				updateddDO(existingModuleXML);
					logger.log(Level.INFO, "Reverting Module changes completed.....");
			}
			throw e;
		  }
		}

                logger.log(Level.INFO, "Going to remove Removed Module Entries");
		 // Finally, rows for modules absent from the backed-up module.xml are deleted.
		 updateddDO(backupModuleXML);
                logger.log(Level.INFO, "Going to remove Removed Module Entries");
        }
    }

    /**
     * Loads every dynamic value handler through UpdateManagerUtil; installPatch and revertPatch
     * call it before their DO-XML step.
     */
    public void loadDynamicValueHandlers() throws Exception {
		UpdateManagerUtil.loadAllDVH();
    }

	/**
	 * Syncs the data-object XML contents of each module with the database. On install, a module
	 * missing from the backup module.xml, or a module whose conf-files.xml is in the PPM list but
	 * not in the backup, is fully populated by ConfPopulator. Any other module gets applyDOChanges
	 * from backup to current. Modules that appear only in the backup have their DO-XML data
	 * removed. The reverse branch walks the modules in reverse order and undoes the same cases.
	 * Callers run it inside a transaction.
	 */
	public void updateDOXmls() throws Exception
	{
		String serverHome = System.getProperty("server.dir");
		String listenerClass = UpdateManagerUtil.getDefaultDoListener();
		DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

		if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))){
			String backUpModuleXMLPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+SEPARATOR+ "module.xml";
			File backUpModuleXMLFile = new File(backUpModuleXMLPath);
			DataObject backUPModuleDO = null;
			if( backUpModuleXMLFile.exists() ){
				backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
			}

			String existingModuleXMLPath = serverHome + SEPARATOR +"conf"+ SEPARATOR +"module.xml";
			// The current module.xml is required here, unlike the backup, which is parsed only
			// when present.
			DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);

			Iterator it = existingXMLModuleDO.getRows("Module");
			while(it.hasNext()){
				Row xmlModuleRow = (Row)it.next();
				String moduleName = (String)xmlModuleRow.get("MODULENAME");
				 //check existing module is newly added or not .
				if(backUpModuleXMLFile.exists())
				{
					Row backUpModuleRow = backUPModuleDO.getRow("Module",new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,Criteria.EQUAL));
					if(backUpModuleRow == null)
					{
						logger.log(Level.INFO, "Going to populate do-xml's entries of newly added \""+moduleName+"\" module in DB.");
						String moduleDir = new File(serverHome+"/conf/"+moduleName).getCanonicalPath();
						ConfPopulator.populate(moduleDir,moduleName);
						// A fully populated module skips the diff-based update below.
						continue;
					}
				}

				//check whether previously deployed but its is not entry in conf-files.xml
				String backUpConfFilesPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+SEPARATOR+ moduleName +SEPARATOR+ "conf-files.xml";
				// Checks the PPM file list loaded by loadPPMFileList for a conf-files.xml that was
				// shipped in the patch but absent before, and treats the module's DO-XMLs as
				// wholly new.
				if(UpdateManagerUtil.isExistInPPM( "conf/"+moduleName+"/conf-files.xml" ) && !(new File(backUpConfFilesPath).exists()))
				{
					logger.log(Level.INFO, "Going to populate existing \""+moduleName+"\" module's newly added do-xmls's entries in DB.");
					String moduleDir = new File(serverHome+"/conf/"+moduleName).getCanonicalPath();
					ConfPopulator.populate(moduleDir,moduleName);
					continue;
				}

				String existingModuleDir = serverHome + SEPARATOR +"conf"+ SEPARATOR+moduleName;
				String backupModuleDir = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+ SEPARATOR+moduleName;
				MigrationUtil.applyDOChanges(backupModuleDir,existingModuleDir,doXmlChangeListener);
			}

			//check module is removed or not.
			if(backUpModuleXMLFile.exists())
			{
			Iterator iterator = backUPModuleDO.getRows("Module");
			while(iterator.hasNext())
			{
				Row backUpModuleRow = (Row)iterator.next();
				String moduleName = (String)backUpModuleRow.get("MODULENAME");
				Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, Criteria.EQUAL));
				if(existingModuleRow == null)
				{
					logger.log(Level.INFO, "Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
					// Passes true here, whereas the reverse branch passes false to
					// removeDOXMLFiles.
					MigrationUtil.removeDOXMLFiles(moduleName,doXmlChangeListener,true);
				}
			}
			}
	    }
		else{
			String existingModuleXMLPath = serverHome + SEPARATOR +"conf" + SEPARATOR+"module.xml";
			DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);

			String backUpModuleXmlPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+SEPARATOR+ "module.xml";
			File backUpModuleFile = new File(backUpModuleXmlPath);
			DataObject backUpModuleXMLDO = null;
			if( backUpModuleFile.exists() ){
				backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURL());
			}

			// Modules are undone last to first, the opposite of the module.xml order used on
			// install.
			ListIterator li = getListIterator(existingXMLModuleDO.getRows("Module"));
			while(li.hasPrevious())
			{
			Row existingModuleRow = (Row)li.previous();
			String moduleName = (String)existingModuleRow.get("MODULENAME");
			//check module is added or not.
			if(backUpModuleFile.exists())
			{
				Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, Criteria.EQUAL));
				if(backUpModuleRow == null)
				{
					logger.log(Level.INFO,"Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
					// A module not in the backup was added by the patch, so reverting deletes its
					// DO-XML data instead of diffing it.
					MigrationUtil.removeDOXMLFiles(moduleName,doXmlChangeListener,false);
					continue;
				}
			}
			//check whether previously deployed but its is not entry in conf-files.xml
			String backUpConfFilesPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+SEPARATOR+ moduleName+SEPARATOR+ "conf-files.xml";
			if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/conf-files.xml") && !(new File(backUpConfFilesPath).exists()))
			{
				logger.log(Level.INFO,"Going to delete existing \""+moduleName+"\" module's do-xmls's entries from DB. There were added during installation.");
				MigrationUtil.removeDOXMLFiles(moduleName,doXmlChangeListener,false);
				continue;
		    }
				String existingModuleDir = serverHome + SEPARATOR +"conf"+  SEPARATOR+moduleName;
				String backupModuleDir = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() +SEPARATOR+"conf"+SEPARATOR+moduleName;
				// revertDOChanges takes the same backup and current directories as applyDOChanges
				// did on install.
				MigrationUtil.revertDOChanges(backupModuleDir,existingModuleDir,doXmlChangeListener);
				}

			//check module is populated in DB  or not.
			if(backUpModuleFile.exists())
			{
				ListIterator listIterator = getListIterator(backUpModuleXMLDO.getRows("Module"));
				while(listIterator.hasPrevious())
				{
					Row backUpModuleRow =(Row)listIterator.previous();
					String moduleName = (String)backUpModuleRow.get("MODULENAME");
					Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, Criteria.EQUAL));
					// Modules only in the backup are just logged; this branch doesn't repopulate
					// them.
					if(existingModuleRow == null)
					{
						logger.log(Level.WARNING,"\""+moduleName+"\" module's table configurations were not populted in DB."+" So skipping \""+moduleName+"\" module's do-xml files population.");
					}
				}
			}
		}
	}

    /**
     * Drains the iterator into a list and returns a ListIterator placed after the last element, so
     * callers walk it with hasPrevious/previous from the end. For an empty iterator hasPrevious is
     * false at once. The given iterator is left exhausted.
     */
    private static ListIterator getListIterator(Iterator it)
    {
    	List<Row> rows = new ArrayList<Row>();
    	while(it.hasNext())
    	{
    		rows.add((Row)it.next());
    	}
    	return rows.listIterator(rows.size());
    }

    public void updateNonDOXmls() throws Exception {
    }

    public void updateConfFiles() throws Exception {
    }

    public void updatePropertyFiles() throws Exception {
    }

    /**
     * Returns 1 on success or when initializeForInstall returns false (nothing else runs then),
     * and 9 when preparation or installPatch throws; -1 stands for "not yet decided". The database
     * is stopped after installPatch whatever the outcome, and exceptions from stopping it are
     * ignored.
     */
    public int install(Properties prop){

	int returnVal = -1;

        try{
            logger.log(Level.INFO,"Entering Into :: DefaultPostProcessor :: install");

            try{
                //Applying config_diff.properties to the persistence-configurations.xml file
                String confPath = System.getProperty("server.home",".")+File.separator+"conf"+File.separator;
                File configDiff = new File(confPath+"Persistence"+ File.separator +"config_diff.properties");
                if(configDiff.exists()){
                    logger.log(Level.INFO,"config_diff.properties exists, modifying persistence-configurations.xml file");
                    File configXml = new File(confPath+"Persistence"+ File.separator + "persistence-configurations.xml");
                    // The patch backup folder Patch/<patchversion>/<context>/ is relative to the
                    // working directory.
                    String backupDir = "Patch"+File.separator+prop.getProperty("patchversion")+File.separator+prop.getProperty("context")+File.separator;
                    com.adventnet.persistence.ConfigurationParser cp = new com.adventnet.persistence.ConfigurationParser();
                    // Merges config_diff.properties into persistence-configurations.xml. The
                    // .backup file expected next to it is then copied into the patch folder and
                    // deleted, which is where revert looks for it.
                    cp.writePersConfFile(configXml,configDiff);
                    if(new File(confPath+"Persistence"+ File.separator + "persistence-configurations.xml.backup").exists()) {
                        logger.log(Level.INFO,"Backup created for persistence-configurations.xml file");
                    }
                    File persDir = new File(backupDir+"conf"+File.separator+"Persistence");
                    if(!persDir.exists()) {
                        persDir.mkdirs();
                    }
                    cp.copyFile(confPath+"Persistence"+File.separator+"persistence-configurations.xml.backup", backupDir+"conf"+File.separator+"Persistence"+ File.separator + "persistence-configurations.xml.backup");
                    new File(confPath+"Persistence"+File.separator+"persistence-configurations.xml.backup").delete();
                    if(new File(backupDir+"conf"+File.separator+"Persistence"+ File.separator + "persistence-configurations.xml.backup").exists()) {
                        logger.log(Level.INFO,"persistence-configurations.xml backup file moved to specific Patch Folder");
                    }
                }
                Properties props = new Properties();
                // A copy is made so that the handlePersDDChanges default of "true" doesn't change
                // the caller's properties.
                props.putAll(prop);
                if(!props.containsKey("handlePersDDChanges")){
                        props.setProperty("handlePersDDChanges","true");
                }
                logger.log(Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", props);


                try{
                    String version = PersistenceUtil.getVersion();
                    System.setProperty("TO_VERSION", version);
                }catch(Throwable t){
                    System.setProperty("TO_VERSION","MICKEYLITE_1_0_M5_33");
                }
                logger.log(Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});

                if( UpdateManagerUtil.initializeForInstall(props) == false ){
                    returnVal = 1;
                }

                UpdateManagerUtil.loadPPMFileList(prop);
            }catch(Exception e){
                e.printStackTrace();
                returnVal = 9;
                UpdateManagerUtil.revertToConsoleLog();
            }

            // A failed or skipped preparation returns here, before backUpDir is set or
            // installPatch runs.
            if( returnVal != -1 ){
                return returnVal;
            }
            backUpDir = System.getProperty("backUpDir");

            try
            {
                installPatch(prop);
                returnVal = 1;
            }
            catch(Exception e){
                e.printStackTrace();
                UpdateManagerUtil.revertToConsoleLog();
                returnVal = 9;
            }
            finally
            {
                try
                {
                        PersistenceInitializer.stopDB();
                }
                catch(Exception e)
                {
                }
            }

            if( returnVal == 1 ){
                // After a successful install UpdateOperation is set to "0".
                System.setProperty("UpdateOperation",String.valueOf(0));
            }

            // If user want to revert PPM changes to console log => REVERT_TO_CONSOLE_LOG=true
            if( prop.getProperty("REVERT_TO_CONSOLE_LOG", "false").equalsIgnoreCase("true")){
                UpdateManagerUtil.revertToConsoleLog();
            }
        }
        finally{
            logger.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: "+returnVal );
        }
        return returnVal;
    }


    /**
     * Returns 1 when initializeForRevert returns false or when the revert finishes; otherwise it
     * returns the value of UpdateManagerUtil.halt(). revertPatch is skipped when updateDDs has
     * already undone its own failed install. The persistence-configurations.xml saved by install
     * is then restored from backUpDir. The database is stopped in every case.
     */
    public int revert(Properties prop){
	int returnVal = -1;
	try{
            String version = PersistenceUtil.getVersion();
            System.setProperty("FROM_VERSION", version);
	}catch(Throwable t){
            System.setProperty("FROM_VERSION","MICKEYLITE_1_0_M5_33");
	}

        logger.log(Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});

	try{

            if( UpdateManagerUtil.initializeForRevert(prop) == false ){
                returnVal = 1;
            }

            UpdateManagerUtil.loadPPMFileList(prop);
    	}catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
            UpdateManagerUtil.revertToConsoleLog();
            returnVal =  UpdateManagerUtil.halt();
    	}

    	if( returnVal != -1 ){
            return returnVal;
    	}

    	backUpDir = System.getProperty("backUpDir");

    	try
    	{
            // The flag defaults to "false", so revertPatch runs unless updateDDs raised it in this
            // JVM.
            if( System.getProperty(DD_XML_INSTALL_FAILURE,"false").equalsIgnoreCase("false") ){
                revertPatch(prop);
                // If user want to revert PPM changes to console log => REVERT_TO_CONSOLE_LOG=true
                if( prop.getProperty("REVERT_TO_CONSOLE_LOG", "false").equalsIgnoreCase("true")){
                    UpdateManagerUtil.revertToConsoleLog();
                }
            }
            else
            {
                logger.info("DD INSTALL_FAILURE already handled in updateDDs method... Hence revertPatch method invocation ignored");
            }
            //restoring the persistence-configurations.xml file from its backup
            File persConfBackup = new File(backUpDir+"conf"+File.separator+"Persistence"+File.separator+"persistence-configurations.xml.backup");
            if(persConfBackup.exists()) {
                logger.log(Level.INFO,"persistence-configurations.xml backup file exists, restoring it");
                com.adventnet.persistence.ConfigurationParser cp = new com.adventnet.persistence.ConfigurationParser();
                // The backup is copied over the live file and then deleted, so a second revert
                // finds nothing to restore.
                cp.copyFile(persConfBackup.getCanonicalPath(),System.getProperty("server.home")+File.separator+"conf"+File.separator+"Persistence"+ File.separator + "persistence-configurations.xml");
                persConfBackup.delete();
                if(new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"Persistence"+ File.separator + "persistence-configurations.xml").exists()) {
                    logger.log(Level.INFO,"persistence-configurations.xml file restored successfully");
                }
            }
            returnVal = 1;
    	}
    	catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
            UpdateManagerUtil.revertToConsoleLog();
            returnVal = UpdateManagerUtil.halt();
    	}
    	finally
    	{
            try
            {
                PersistenceInitializer.stopDB();
            }
            catch(Exception e)
            {
                System.out.println("Error occured While StopDB :: ");
                e.printStackTrace();
            }
    	}
    	return returnVal;
    }

    /**
     * Gets the definition of every column whose DATA_TYPE in the metadata tables is SCHAR. It
     * queries TableDetails joined to ColumnDetails, then resolves each table and column name
     * through MetaDataUtil. getValue(1) and getValue(2) follow the order in which the two select
     * columns were added. The DataSet is closed before the connection, and both are closed on
     * failure too.
     */
    private List<ColumnDefinition> getSCHARColumns() throws DataAccessException, SQLException, QueryConstructionException, MetaDataException {
        List<ColumnDefinition> ScharColumns = new ArrayList<ColumnDefinition>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
        sq.addSelectColumn(Column.getColumn("TableDetails","TABLE_NAME"));
        sq.addSelectColumn(Column.getColumn("ColumnDetails","COLUMN_NAME"));
        sq.addJoin(new Join("TableDetails","ColumnDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ColumnDetails","DATA_TYPE"),"SCHAR",Criteria.EQUAL));

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection con = null;
		DataSet dset = null;

        try {
            con = relationalAPI.getConnection();
			dset = relationalAPI.executeQuery(sq,con);
			while(dset.next()){
                String tableName = (String)dset.getValue(1);
                String columnName = (String)dset.getValue(2);
                ScharColumns.add(MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName));
            }
        } finally {
			if(dset != null) {
				dset.close();
			}
			if(con != null) {
				con.close();
			}
        }
        return ScharColumns;
    }

    /**
     * Runs the install steps in order: data-type handling, the meta DD hook, clearing
     * DominantTableConfig, DD changes, an optional SCHAR migration, dynamic value handlers,
     * personalities, and finally DO-XML changes in one transaction. Both progress flags start at
     * "false" and each is set to "true" only after its step succeeds, which tells revertPatch how
     * far the install got.
     */
    public void installPatch(Properties properties) throws Exception {

	System.setProperty("DD_XML_CHANGES_DONE", "false");
	System.setProperty("DO_XML_CHANGES_DONE","false");

    logger.log(Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
    DataTypeHandler.start();
    logger.log(Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");

	logger.log(Level.INFO,"Entering Into :: DefaultPostProcessor :: installPatch");
	updateMetaDD(UpdateManagerUtil.INSTALL);
    logger.log(Level.INFO, "updateMetaDD finished");

    logger.log(Level.INFO, "Clearing up Personalities details started...");
    // A null criteria deletes every DominantTableConfig row before the DDs are applied;
    // UpdateManagerUtil.loadPersonalities runs later.
    DataAccess.delete("DominantTableConfig",(Criteria)null);
    logger.log(Level.INFO, "Clearing up Personalities details completed...");

	updateDDs();
    logger.log(Level.INFO, "updateDDs finished");
	System.setProperty("DD_XML_CHANGES_DONE", "true");

    // Migrates only when the source version equals the fixed string and the target doesn't. For
    // example, from that string to any other version migrates, and from it to itself skips. The
    // column list is queried twice, once for the logged count and once for the migration.
    if(UpdateManagerUtil.getFromVersion().equals("MICKEYLITE_1_0_M5_33") && !UpdateManagerUtil.getToVersion().equals("MICKEYLITE_1_0_M5_33")) {
        logger.info("Going to modify SCHAR columns sizes... ");
        logger.log(Level.INFO, "Total columns going to migrate :: {0}",getSCHARColumns().size());
        RelationalAPI.getInstance().getDBAdapter().migrateScharDatatype(getSCHARColumns());
        logger.info("Migrating SCHAR columns completed!!!");
    } else {
	    logger.log(Level.INFO, "From MICKEYLITE_1_0_M5_33 = {0}",UpdateManagerUtil.getFromVersion().equals("MICKEYLITE_1_0_M5_33"));
	    logger.log(Level.INFO, "To MICKEYLITE_1_0_M5_33 = {0}",UpdateManagerUtil.getToVersion().equals("MICKEYLITE_1_0_M5_33"));
	    logger.log(Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});
        logger.info("Migrating SCHAR columns ignored, since its already migrated!!!");
    }

	loadDynamicValueHandlers();
    logger.log(Level.INFO, "loadDynamicValueHandlers finished");

	//PopulatePersonalityDetails

	logger.log(Level.INFO, "LoadPersonalities started.");
	UpdateManagerUtil.loadPersonalities();
	logger.log(Level.INFO, "LoadPersonalities completed.");

	try
        {
            DataAccess.getTransactionManager().begin();
            updateDOXmls();
            logger.log(Level.INFO, "updateDOXmls finished");
            // DO_XML_CHANGES_DONE turns "true" only after commit. On failure the failure flag is
            // raised, the transaction is rolled back and the exception goes on to install.
            DataAccess.getTransactionManager().commit();
            System.setProperty("DO_XML_CHANGES_DONE","true");
    	}
    	catch(Exception e)
        {
            e.printStackTrace();
    	    System.setProperty(DO_XML_INSTALL_FAILURE,"true");
            DataAccess.getTransactionManager().rollback();
            throw e;
	    }
    	logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
    }

    /**
     * Undoes installPatch according to the flags it left behind, in reverse order: DO-XML changes
     * first, then DD changes. updateDDs and updateDOXmls pick their direction from
     * UpdateOperation, so they reverse only when it differs from INSTALL. When a flag was never
     * set, its default of "true" makes both steps run.
     */
    public void revertPatch(Properties properties) throws Exception {

        logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");

	// The RevertCompleted property makes the whole method a no-op.
	if(System.getProperty("RevertCompleted","false").equals("true")){
                logger.log(Level.INFO, "Revert operation completed....");
		return ;
	}
    	updateMetaDD(UpdateManagerUtil.REVERT);
        logger.log(Level.INFO, "updateMetaDD finished");

	// After a DO-XML failure, that transaction was already rolled back, so only the DD changes
	// remain to undo.
	if(System.getProperty(DO_XML_INSTALL_FAILURE,"false").equals("true") ){
		updateDDs();
                logger.log(Level.INFO, "updateDDs finished");
                logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
		return ;
	}
	if(System.getProperty("DO_XML_CHANGES_DONE","true").equals("true") ){

            loadDynamicValueHandlers();
            logger.log(Level.INFO, "loadDynamicValueHandlers finished");
            //PopulatePersonalityDetails

            logger.log(Level.INFO, "LoadPersonalities started.");
            UpdateManagerUtil.loadPersonalities();
            logger.log(Level.INFO, "LoadPersonalities completed.");
            try
            {
                DataAccess.getTransactionManager().begin();
                updateDOXmls();
                logger.log(Level.INFO, "updateDOXmls finished");
                DataAccess.getTransactionManager().commit();
            }
            catch(Exception e)
            {
                DataAccess.getTransactionManager().rollback();
                logger.log(Level.INFO,"Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
    			throw e;
            }
	}

	// DD changes are undone last, after the DO-XML data that depends on them has been reverted.
	if(System.getProperty("DD_XML_CHANGES_DONE","true").equals("true") ){
    	 	updateDDs();
 		logger.log(Level.INFO, "updateDDs finished");
                logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
	}
    }
}
