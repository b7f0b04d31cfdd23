package com.adventnet.mfw;

/**
 * Populates the DO-XML files of a module into the database.
 */
public final class ConfPopulator
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    private ConfPopulator()
    {
    }

    /**
     * Populates every DO-XML file of a newly added module.
     */
    public static void populate(String moduleDir, String moduleName) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
