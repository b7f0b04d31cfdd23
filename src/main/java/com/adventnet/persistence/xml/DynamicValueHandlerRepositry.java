package com.adventnet.persistence.xml;

import java.net.URL;

/**
 * Holds the dynamic value handlers read from dynamic-value-handlers.xml files.
 */
public class DynamicValueHandlerRepositry
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    public void parse(URL dynamicValueHandlersXml) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
