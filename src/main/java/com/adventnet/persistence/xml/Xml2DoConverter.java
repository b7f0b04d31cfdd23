package com.adventnet.persistence.xml;

import java.net.URL;

import com.adventnet.persistence.DataObject;

/**
 * Reads a DO-XML file into a DataObject: each child of the root element is a row named by its
 * table, its attributes the column values typed by the table's definition.
 */
public final class Xml2DoConverter
{
    private static final String ISSUE_3 = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";

    private Xml2DoConverter()
    {
    }

    public static DataObject transform(String filePath) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    public static DataObject transform(URL url) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }
}
