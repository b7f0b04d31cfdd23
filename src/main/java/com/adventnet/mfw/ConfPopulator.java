package com.adventnet.mfw;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

/**
 * Populates the DO-XML files of a module into the database.
 */
public final class ConfPopulator
{
    /**
     * Populates every DO-XML file of a newly added module: loads the module's dictionary
     * (moduleDir/dd-files.xml or data-dictionary.xml), creates the tables the database lacks, then
     * populates each file of moduleDir/conf-files.xml in order. moduleDir is server.dir/conf/<module>.
     */
    public static void populate(String moduleDir, String moduleName) throws Exception
    {
        Row module = DataAccess.get("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, Criteria.EQUAL)).getFirstRow("Module");
        File dir = new File(moduleDir);
        File ddFile = new File(dir, "dd-files.xml");
        if (!ddFile.exists())
        {
            ddFile = new File(dir, "data-dictionary.xml");
        }
        if (ddFile.exists())
        {
            DataDictionary dd = MetaDataAccess.loadDataDictionary(ddFile.toURI().toURL(), false);
            List tables;
            Connection connection = RelationalAPI.getInstance().getConnection();
            try
            {
                tables = RelationalAPI.getInstance().getDBAdapter().getTables(connection);
            }
            finally
            {
                connection.close();
            }
            for (TableDefinition td : new ArrayList<TableDefinition>(dd.getTableDefinitions()))
            {
                if (!tables.contains(td.getTableName()) && !tables.contains(td.getTableName().toLowerCase()))
                {
                    DataAccess.createTable(moduleName, td);
                }
            }
        }
        File confFiles = new File(dir, "conf-files.xml");
        if (!confFiles.exists())
        {
            return;
        }
        ConfUrlInfo info = new ConfUrlInfo(moduleName, (Long) module.get("MODULE_ID"), dir.getCanonicalFile().getParentFile().getParentFile().toURI().toURL());
        Iterator<Row> files = Xml2DoConverter.transform(confFiles.getPath()).getRows("ConfFile");
        while (files.hasNext())
        {
            WritableDataObject confFileDO = new WritableDataObject();
            confFileDO.addRow(files.next());
            new DataAccessPopulationHandler().populate(info, confFileDO);
        }
    }
}
