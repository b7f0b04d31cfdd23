/*
 * Stand-in for the patch installer: its main window, which the headless stand-in never shows.
 */
package com.adventnet.tools.update.installer;

public class UpdateManagerUI
{
    public String getPPMPath()
    {
        return null;
    }
}
