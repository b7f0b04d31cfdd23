/*
 * Stand-in for the patch installer: runs a patch's processors the way the installer does.
 * java com.adventnet.tools.update.installer.UpdateManager <install|revert> <server.home> <patch.properties> <processor class>...
 * The files of the patch are backed up and copied in the server home beforehand.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class UpdateManager
{
    public static void main(String[] args) throws Exception
    {
        boolean install = args[0].equals("install");
        System.setProperty("server.home", args[1]);
        Properties properties = new Properties();
        InputStream in = new FileInputStream(args[2]);
        properties.load(in);
        in.close();
        for (int i = 3; i < args.length; i++)
        {
            PrePostProcessInterface processor = (PrePostProcessInterface) Class.forName(args[i]).getDeclaredConstructor().newInstance();
            int returned = install ? processor.install(properties) : processor.revert(properties);
            ConsoleOut.println(args[i] + " " + args[0] + " returned " + returned);
        }
        System.exit(0);
    }

    public static String[] getAllServicePackVersions(String serverDir)
    {
        throw new UnsupportedOperationException("UpdateManagerUtil helpers");
    }
}
