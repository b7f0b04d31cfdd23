/*
 * Gets each file's update preference from UpdateManagerUtil's default preference lookup.
 */
package com.adventnet.persistence;

public class DefaultDOXMLChangeListener extends com.adventnet.persistence.migration.DefaultDOXMLChangeListener
{
    public int getPreference(String fileToBeUpdated)
    {
        return UpdateManagerUtil.getDefaultDoPreference(fileToBeUpdated);
    }
}
