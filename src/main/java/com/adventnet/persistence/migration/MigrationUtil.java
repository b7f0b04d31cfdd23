package com.adventnet.persistence.migration;

import java.net.URL;

/**
 * Applies and reverts the schema and DO-XML changes of a patch.
 */
public final class MigrationUtil
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    private MigrationUtil()
    {
    }

    /**
     * Changes the schema from the old data dictionaries to the new ones. A file only in oldDDs was
     * removed, a file only in newDDs was added; revert passes the arrays swapped.
     */
    public static void applyDDLChanges(URL[] oldDDs, URL[] newDDs, DDChangeListener listener) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }

    public static void applyDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener)
        throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }

    public static void revertDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener)
        throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }

    public static void removeDOXMLFiles(String moduleName, DOXMLChangeListener listener, boolean install)
        throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
