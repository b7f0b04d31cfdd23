/*
 * Stand-in for the patch installer: its utility class, as the processors reach it.
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstallUI;

import java.util.ArrayList;

public class UpdateManagerUtil
{
    /**
     * The patch being reverted, as the runner recorded it; empty when installing.
     */
    public static ArrayList getTheListToUninstall()
    {
        ArrayList list = new ArrayList();
        if (System.getProperty("uninstall.patchversion") != null)
        {
            list.add(System.getProperty("uninstall.patchversion"));
        }
        return list;
    }

    /**
     * The stand-in runs headless: there is no installer window.
     */
    public static InstallUI getParent()
    {
        return null;
    }

    /**
     * The stand-in is given no patch file on its command line.
     */
    public static String getCMDPatchPath()
    {
        return null;
    }
}
