package com.adventnet.persistence.migration;

/**
 * Listener consulted when a DO-XML file changes during a migration.
 */
public interface DOXMLChangeListener
{
    /**
     * Returns 1 to overwrite the changed data, 2 to ignore the change.
     */
    int getPreference(String fileToBeUpdated);
}
