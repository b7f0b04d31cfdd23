package com.adventnet.mfw;

import java.io.File;
import java.util.Iterator;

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
     * Populates every DO-XML file of moduleDir/conf-files.xml in order, into the tables the
     * module's dictionary has (MigrationUtil made those of a new module). moduleDir is
     * server.dir/conf/<module>.
     */
    public static void populate(String moduleDir, String moduleName) throws Exception
    {
        // The module must already have a Module row; its MODULE_ID goes into the ConfUrlInfo.
        Row module = DataAccess.get("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, Criteria.EQUAL)).getFirstRow("Module");
        File dir = new File(moduleDir);
        File confFiles = new File(dir, "conf-files.xml");
        if (!confFiles.exists())
        {
            // A module without conf-files.xml has nothing to populate.
            return;
        }
        // Two parents up from the canonical moduleDir is server.dir, e.g. /srv/app/conf/Foo gives
        // file:/srv/app/.
        ConfUrlInfo info = new ConfUrlInfo(moduleName, (Long) module.get("MODULE_ID"), dir.getCanonicalFile().getParentFile().getParentFile().toURI().toURL());
        Iterator<Row> files = Xml2DoConverter.transform(confFiles.getPath()).getRows("ConfFile");
        while (files.hasNext())
        {
            // Each ConfFile row gets its own DO, so files are populated one at a time in the order
            // they are listed.
            WritableDataObject confFileDO = new WritableDataObject();
            confFileDO.addRow(files.next());
            new DataAccessPopulationHandler().populate(info, confFileDO);
        }
    }
}
