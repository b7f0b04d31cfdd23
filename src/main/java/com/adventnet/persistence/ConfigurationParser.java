package com.adventnet.persistence;

import java.io.File;
import java.io.IOException;

/**
 * Reads and rewrites conf/Persistence/persistence-configurations.xml.
 */
public class ConfigurationParser
{
    private static final String ISSUE_3 = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";

    public ConfigurationParser()
    {
    }

    public ConfigurationParser(String xmlFilePath) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    /**
     * Copies the xml to persistence-configurations.xml.backup beside it, then sets each
     * name=value of the diff properties in the xml.
     */
    public void writePersConfFile(File persistenceConfigurationsXml, File configDiffProperties) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    public void copyFile(String src, String dest) throws IOException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    public Object getConfigurationValue(String key)
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }
}
