package com.adventnet.db.persistence.metadata;

import java.net.URL;
import java.util.Iterator;



import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

/**
 * Loads data dictionaries into the in-memory metadata.
 */
public class MetaDataAccess
{
    /**
     * Parses the data dictionary at the URL, registers it (a registered dictionary of that name is
     * kept; one without tables, as registered for a new module, receives the parsed tables) and,
     * when createTables is true, creates the tables of the registered dictionary; when it is false
     * and SchemaBrowserUtil is ready, writes the catalog rows of its tables that the catalog lacks
     * (the caller creates those the DB lacks, as OpUtilsPostProcessor.migrateOpUtilsDD does).
     * Returns the registered dictionary.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException, DataAccessException
    {
        DataDictionary dd = parse(url);
        DataDictionary registered = MetaDataUtil.getCachedDataDictionary(dd.getName());
        // A registered dictionary that already has tables gets none of the parsed ones here.
        if (registered != null && registered.getTableDefinitions().isEmpty())
        {
            for (TableDefinition td : dd.getTableDefinitions())
            {
                MetaDataUtil.addTableDefinition(dd.getName(), td);
            }
        }
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        if (createTables)
        {
            // Goes by name, so the tables of the registered dictionary are created.
            DataAccess.createTables(dd.getName());
        }
        else if (SchemaBrowserUtil.isReady())
        {
            // Passes the registered instance and not the parsed one, so a dictionary that was kept
            // is written with its own tables.
            DataAccess.addDataDictionary(MetaDataUtil.getCachedDataDictionary(dd.getName()));
        }
        return MetaDataUtil.getCachedDataDictionary(dd.getName());
    }

    /**
     * Parses a data-dictionary file, or a dd-files.xml whose ConfFile rows list the files (URL
     * relative to it) that make up one dictionary.
     */
    public static DataDictionary parse(URL url) throws MetaDataException
    {
        // Only the path decides; a query string on the URL is not part of getPath.
        if (!url.getPath().endsWith("dd-files.xml"))
        {
            return DataDictionaryParser.getDataDictionary(url);
        }
        DataDictionary dd = null;
        try
        {
            Iterator<Row> files = Xml2DoConverter.transform(url).getRows("ConfFile");
            while (files.hasNext())
            {
                // Relative to the list file: ".../conf/dd-files.xml" with "a.xml" gives
                // ".../conf/a.xml".
                URL file = new URL(url, (String) files.next().get("URL"));
                DataDictionaryParser parser = new DataDictionaryParser(DataDictionaryParser.getDocument(file), file.toString());
                // The first file is parsed with null. Each later one gets the dictionary returned
                // for the file before it.
                parser.parseDocument(dd);
                dd = parser.getDataDictionary();
            }
        }
        catch (MetaDataException e)
        {
            // Rethrown as it is, so it is not wrapped a second time below.
            throw e;
        }
        catch (Exception e)
        {
            throw new MetaDataException("Cannot read the data dictionaries listed in " + url + ": " + e.getMessage(), e);
        }
        // A list with no ConfFile rows leaves dd null.
        if (dd == null)
        {
            throw new MetaDataException("No data dictionary is listed in " + url);
        }
        return dd;
    }
}
