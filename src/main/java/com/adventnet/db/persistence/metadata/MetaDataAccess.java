package com.adventnet.db.persistence.metadata;

import com.adventnet.persistence.DataAccessException;

import java.net.URL;

/**
 * Loads data dictionaries into the in-memory metadata.
 */
public class MetaDataAccess
{
    private MetaDataAccess()
    {
    }

    /**
     * Parses the data dictionary at the URL, registers it in the metadata and, when createTables
     * is true, creates its tables.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException, DataAccessException
    {
        throw new UnsupportedOperationException("The database layer on MariaDB: DataAccess, catalog, initialization");
    }
}
