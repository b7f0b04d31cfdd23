package com.adventnet.persistence.migration;

/**
 * Ignores changes of DO-XML files, the default preference.
 */
public class DefaultDOXMLChangeListener implements DOXMLChangeListener
{
    /** Preference value meaning "ignore the change". */
    private static final int IGNORE = 2;

    @Override
    public int getPreference(String fileToBeUpdated)
    {
        // This listener never returns 1, so rows edited in the DB are left as they are.
        return IGNORE;
    }
}
