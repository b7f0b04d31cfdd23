/*
 * Lays an empty database out for the conf of a server home, with the framework's own calls:
 *     java -cp 'target/classes:target/lib/*' example/Layout.java <server.home>
 * The framework tables and their catalog first, as OpUtilsPostProcessor.createFrameworkModuleTables
 * makes them, then module.xml's rows, then each module's dictionary with its tables, the dynamic value
 * handlers, the personalities and the DO-XML files of each module's conf-files.xml.
 */
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Layout
{
    public static void main(String[] args) throws Exception
    {
        // The canonical form makes the path absolute and removes "." and ".." parts, so every
        // property below and every conf path holds the same full path.
        File home = new File(args[0]).getCanonicalFile();
        File conf = new File(home, "conf");
        // These three properties are set before any framework call, so they are already in place
        // when initializeDB and the later steps run; server.home and server.dir both get the home
        // path.
        System.setProperty("server.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        System.setProperty("server.conf", conf.getPath());
        PersistenceInitializer.initializeDB(conf.getPath());

        // A relative name passed to getResource resolves against DataDictionary's own package, so
        // the framework's meta-dd.xml comes from the classpath and not from the server's conf.
        DataDictionary metaDD = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), false);
        // Tables are created by dictionary name, so the dictionary must be loaded first; the meta
        // tables come before the persistence tables.
        DataAccess.createTables(metaDD.getName());
        DataDictionary persDD = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        DataAccess.createTables(persDD.getName());
        // The sequence generator and preprocessor start only after both framework dictionaries
        // have their tables, and before the dictionaries are registered with DataAccess.
        PersistenceInitializer.initializeSeqGenerator();
        PersistenceInitializer.initializePreprocessor();
        SchemaBrowserUtil.setReady(true);
        DataAccess.addDataDictionary(metaDD);
        DataAccess.addDataDictionary(persDD);

        // module.xml becomes rows of the Module table, which the query below then reads back.
        DataAccess.add(Xml2DoConverter.transform(new File(conf, "module.xml").getPath()));
        // A null criteria selects every Module row. Sorting ascending on MODULEORDER makes each
        // loop below visit the modules in the same order.
        SelectQuery modules = QueryConstructor.get("Module", null);
        modules.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        // The rows are copied into a list because the iterator can be walked only once, and four
        // loops walk them.
        List<Row> moduleRows = new ArrayList<Row>();
        for (Iterator<Row> it = DataAccess.get(modules).getRows("Module"); it.hasNext();)
        {
            moduleRows.add(it.next());
        }
        for (Row module : moduleRows)
        {
            // Each module's conf directory is searched for a data dictionary. A null URL means the
            // module has none, and it is skipped.
            URL dd = PersistenceInitializer.getDDURL(new File(conf, (String) module.get("MODULENAME")).getPath());
            if (dd != null)
            {
                MetaDataAccess.loadDataDictionary(dd, true);
            }
        }
        // The framework's own dynamic value handlers are parsed before any module's handler conf
        // is loaded.
        new DynamicValueHandlerRepositry().parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
        for (Row module : moduleRows)
        {
            PersistenceInitializer.loadDVHConf(new File(conf, (String) module.get("MODULENAME")).getPath());
        }
        // The framework's personality configuration is set up before any module's personalities
        // are loaded.
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", DataDictionary.class.getResource("conf/personality-configuration.xml"));
        for (Row module : moduleRows)
        {
            String name = (String) module.get("MODULENAME");
            PersistenceInitializer.loadPersonality(name, new File(conf, name).getPath());
        }
        // The DO-XML data is populated last, after every module's tables, handlers and
        // personalities exist.
        for (Row module : moduleRows)
        {
            String name = (String) module.get("MODULENAME");
            ConfPopulator.populate(new File(conf, name).getPath(), name);
        }
        // Reached only when every earlier step has returned normally.
        PersistenceInitializer.stopDB();
    }
}
