/*
 * Stand-in for the patch installer: its install window, which the headless stand-in never shows.
 */
package com.adventnet.tools.update.installer;

public class InstallUI
{
    public UpdateManagerUI getTopFrame()
    {
        return null;
    }
}
