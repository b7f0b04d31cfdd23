package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * This class is used for handling the data model updates for a module.
 * <br>
 * When the path of a dataModel.xml file is added, the datamodel changes for all added files
 * are generated and applied together in {@link #update()}.
 * 
 */
public class DefaultDDUpdator implements DDUpdator
{
    /**
     * Holds one dataModel.xml per module. Changes from all files are merged into 13 indexed lists
     * and applied in a single pass.
     */
    private static Logger logger = Logger.getLogger(DefaultDDUpdator.class.getName());
    private PrePostDDChange ddChangeListener = null;
    private List ddFiles = new ArrayList(); //list of datamodel file paths
    private List[] ddChanges = null; //all modules data dictionary list
    /**
     * Index 9 holds create-table URLs and index 11 holds drop-table names; the other indexes
     * follow DataModelUpdateUtil's layout.
     */
    private List[] revertChanges = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES]; 
    private HashMap ddFileVsddUrl = new HashMap(); //(key) datamodel file path and value is the corressponding datamodel url 

    /**
     * With UpdateOperation "1" the file is resolved under server.home. Otherwise the backup
     * directory is tried first, then server.home. A path containing "!/" is taken as a jar URL
     * built from the raw ddFile rather than the resolved path. The property must be set, or equals
     * throws.
     */
    public void addDDURL(String ddFile) throws Exception 
    {
        //server.home path is considered here
        // the datamodel.xml path is added relative to server.home
        String ddString = System.getProperty("server.home")+"/";

        if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL)))
        {
            ddString = ddString + ddFile;
        }
        else
        {
            //otherwise the file is looked up in the backup directory first
            ddString = ddString + System.getProperty("backUpDir") +"/" + ddFile;
            if(!new File(ddString).exists()) // make it relative to ServerHome
            {
                ddString = System.getProperty("server.home") + "/" + ddFile;
            }
        }

        URL url = null;
        if(ddString.indexOf("!/") > 0)
        {
            url = new URL(ddFile);
            logger.log(Level.INFO, "DefaultDDUpdator :: url :: "+url);
        }
        else
        {             
            url = new File(ddString).toURL();
        }
        ddFiles.add(ddFile);
        ddFileVsddUrl.put(ddFile, url);
    }

    /**
     * Must run after ddChanges is allocated; it also resets revertChanges from earlier runs.
     */
    private void initializeDDChanges()
    {
        for(int i=0;i<=12;i++)
        {
            ddChanges[i] = new ArrayList();
            revertChanges[i] = new ArrayList();
        }

    }

    /**
     * Null slots in the per-file arrays are skipped, so a generator may fill only some indexes.
     */
    private void appendDDChanges(List[] newChanges, List[] revChanges)
    {
        for(int i=0;i<=12;i++)
        {
            if(newChanges[i] != null)
            {
                ddChanges[i].addAll(newChanges[i]);
            }

            if(revChanges[i] != null)
            {
                revertChanges[i].addAll(revChanges[i]);
            }

        }

    }

    /**
     * For every added datamodel the changes are generated and appended to a shared list, then all
     * changes are applied at once. Afterwards the Module table is synced with module.xml and
     * SB_Applications entries without TableDetails are removed.
     *
     * @throws Exception
     */
    public void update() throws Exception
    {
        //datamodel.xml changes are applied all at one instance so this list can be shared
        ddChanges = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        initializeDDChanges();

        Iterator iterator = ddFiles.iterator(); //datamodel file paths
        while(iterator.hasNext())
        {
            String ddFile = (String)iterator.next(); //datamodel file path
            logger.log(Level.INFO, "ddFile :: {0}", ddFile);

            URL ddURL = (URL)ddFileVsddUrl.get(ddFile); //value for the corresponding datamodel file key
            logger.log(Level.INFO, "ddURL :: {0}", ddURL);
            // A file that is missing from disk means its module was removed, so its tables are
            // dropped.
            if(ddFile.indexOf("!/") > 0 || new File(ddURL.getFile()).exists())
            {
                DataDictionary newDD = DataModelUpdateUtil.getDataDictionary(ddURL);
        
                List[] datadicChanges = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
                List[] revertQueries = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];

                boolean changesGenerated = DataModelUpdateUtil.generateChangesForDD(newDD, datadicChanges, revertQueries);
                // false is treated as a module new to the database: its URL is queued as a
                // create-table change, and its revert entry is a drop at index 11.
                if(changesGenerated)
                {
                    logger.log(Level.INFO, "datadicChanges :: not null");
                    appendDDChanges(datadicChanges, revertQueries);
                    logger.log(Level.INFO, "DROP_TABLE List :: if :: {0}", ddChanges[DataModelUpdateUtil.DROP_TABLE]);
                }
                else
                {
                    logger.log(Level.INFO, "datadicChanges :: null");
                    logger.log(Level.INFO, "CREATE_TABLE :: {0}", ddURL);
                    ddChanges[DataModelUpdateUtil.CREATE_TABLE].add(ddURL);
                    revertChanges[DataModelUpdateUtil.DROP_TABLE].add(ddURL);
                }

            }
            else
            {
                            
                logger.log(Level.INFO, "DROP TABLE :: ddFile :: {0}", ddFile);
                //The datamodel file is gone, so all tables of its module are added as DROP TABLE changes
                String moduleName = UpdateManagerUtil.getModuleName(ddFile);
                logger.log(Level.INFO, "moduleName :: {0}", moduleName);
                // Inserting at a fixed index puts this module's tables before those already added,
                // in reverse iteration order.
                int index = ddChanges[DataModelUpdateUtil.DROP_TABLE].size();
                Iterator it = MetaDataUtil.getDataDictionary(moduleName).getTableDefinitions().iterator();
                while(it.hasNext())
                {
                    ddChanges[DataModelUpdateUtil.DROP_TABLE].add(index, ((TableDefinition)it.next()).getTableName());
                }
                logger.log(Level.INFO, "DROP_TABLE List :: else :: {0}", ddChanges[DataModelUpdateUtil.DROP_TABLE]);
            }
        }

        // All changes are applied together, and only after every file has been processed.
        DataModelUpdateUtil.applyDDChanges(ddChanges, revertChanges, ddChangeListener);

        //Syncing the Module table with the entries in module.xml
        DataObject moduleDO = DataAccess.get("Module",(Criteria)null);
        logger.log(Level.INFO,"moduleDO :: "+moduleDO);
        DataObject moduleXMLDO = Xml2DoConverter.transform(System.getProperty("server.dir")+"/conf/"+"module.xml"); // No I18N
        logger.log(Level.INFO,"moduleXMLDO :: "+moduleXMLDO);
        Iterator moduleIterator = moduleXMLDO.getRows(null);
        while(moduleIterator.hasNext())
        {
            Row moduleXMLRow = (Row)moduleIterator.next();
            // Module rows are matched by MODULENAME; only the order is updated for existing
            // modules, and missing rows are copied from module.xml.
            Row moduleRow = moduleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleXMLRow.get("MODULENAME"),Criteria.EQUAL)); 
            if(moduleRow == null)
            {
                moduleDO.addRow(moduleXMLRow);
            }
            else
            {
                int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
                int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
                if(moduleOrderInXml != moduleOrder)
                {
                    moduleRow.set("MODULEORDER",new Integer(moduleOrderInXml));
                    moduleDO.updateRow(moduleRow);
                }
            }
        }
        logger.log(Level.INFO,"Updating the modified moduleDO :: "+moduleDO);
        DataAccess.update(moduleDO);

        //validating SB_Applications and TableDetails
        SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
        sq.addSelectColumn(new Column(null,"*"));
        // Join type 1 is treated here as an outer join: an SB_Applications row with no
        // TableDetails row yields null and is deleted along with its Module row.
        sq.addJoin(new Join("SB_Applications","TableDetails",new String[]{"APPL_ID"},new String[]{"APPL_ID"},Join.LEFT_JOIN));
        DataObject sbDO = DataAccess.get(sq);
        Iterator iter = sbDO.getRows("SB_Applications");
        while(iter.hasNext())
        {
            Row sbRow = (Row)iter.next();
            Row tabDetRow = sbDO.getRow("TableDetails",sbRow);
            if(tabDetRow == null)
            {
                //SB_Applications - entry, tableDetails - no entry.
                DataAccess.delete(new Criteria(new Column("Module","MODULENAME"),sbRow.get("APPL_NAME"),Criteria.EQUAL));
                DataAccess.delete(sbRow);
            }
        }
    }


    public List getFiles()
    {
        return ddFiles;
    }

    public void setDDChangeListener(PrePostDDChange ddChgListener)
    {
        ddChangeListener = ddChgListener;
    }

    public PrePostDDChange getDDChangeListener()
    {
        return ddChangeListener;
    }

    public List[] getDDChanges()throws Exception
    {
        return ddChanges;
    }



}
