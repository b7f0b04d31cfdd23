package com.adventnet.persistence.personality;

import java.net.URL;

import com.adventnet.persistence.DataAccessException;

/**
 * Loads personality configurations and answers whether a table belongs to one.
 */
public final class PersonalityConfigurationUtil
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    private PersonalityConfigurationUtil()
    {
    }

    public static void initializePersonalityConfiguration(String moduleName, URL personalityXml) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }

    public static boolean isPartOfPersonality(String tableName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
