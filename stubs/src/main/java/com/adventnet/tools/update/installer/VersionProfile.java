/*
 * Stand-in for the patch installer: the versions installed in the server home.
 */
package com.adventnet.tools.update.installer;

public class VersionProfile
{
    private static VersionProfile profile = new VersionProfile();

    public static VersionProfile getInstance()
    {
        return profile;
    }

    public String[] getTheVersions()
    {
        return UpdateManager.getAllServicePackVersions(System.getProperty("server.home"));
    }
}
