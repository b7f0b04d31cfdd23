/*
 * Stand-in for the patch installer: its utility class, as the processors reach it.
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstallUI;

import java.util.ArrayList;

public class UpdateManagerUtil
{
    public static ArrayList getTheListToUninstall()
    {
        throw new UnsupportedOperationException("UpdateManagerUtil helpers");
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
