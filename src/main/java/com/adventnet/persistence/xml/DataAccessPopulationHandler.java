package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/**
 * Populates the database with the rows of a module's DO-XML file.
 */
public class DataAccessPopulationHandler
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    /**
     * Populates the file named by the one ConfFile row (URL, POPULATORCLASS) of confFileDO,
     * found in the conf directory of the module.
     */
    public void populate(ConfUrlInfo confUrlInfo, DataObject confFileDO) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
