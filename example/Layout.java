/*
 * Lays an empty database out for the conf of a server home, with the framework's own calls:
 *     java -cp 'target/classes:target/lib/*' example/Layout.java <server.home>
 * The framework tables and their catalog first, as OpUtilsPostProcessor.createFrameworkModuleTables
 * makes them, then module.xml's rows, then each module's dictionary with its tables.
 */
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.Iterator;

public class Layout
{
    public static void main(String[] args) throws Exception
    {
        File home = new File(args[0]).getCanonicalFile();
        File conf = new File(home, "conf");
        System.setProperty("server.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        System.setProperty("server.conf", conf.getPath());
        PersistenceInitializer.initializeDB(conf.getPath());

        DataDictionary metaDD = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), false);
        DataAccess.createTables(metaDD.getName());
        DataDictionary persDD = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        DataAccess.createTables(persDD.getName());
        PersistenceInitializer.initializeSeqGenerator();
        SchemaBrowserUtil.setReady(true);
        DataAccess.addDataDictionary(metaDD);
        DataAccess.addDataDictionary(persDD);

        DataAccess.add(Xml2DoConverter.transform(new File(conf, "module.xml").getPath()));
        SelectQuery modules = QueryConstructor.get("Module", null);
        modules.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject moduleDO = DataAccess.get(modules);
        for (Iterator<Row> it = moduleDO.getRows("Module"); it.hasNext();)
        {
            File dir = new File(conf, (String) it.next().get("MODULENAME"));
            File dd = new File(dir, "dd-files.xml");
            if (!dd.exists())
            {
                dd = new File(dir, "data-dictionary.xml");
            }
            if (dd.exists())
            {
                MetaDataAccess.loadDataDictionary(dd.toURI().toURL(), true);
            }
        }
        PersistenceInitializer.stopDB();
    }
}
