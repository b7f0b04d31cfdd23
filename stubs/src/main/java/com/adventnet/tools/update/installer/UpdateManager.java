/*
 * Stand-in for the patch installer: runs a patch's processors the way the installer does, each
 * processor in a class loader of its own, so that they share only the JVM's System properties.
 * java com.adventnet.tools.update.installer.UpdateManager <install|revert> <server.home> <patch.properties> <processor class>...
 * The files of the patch are backed up and copied in the server home beforehand. On revert it
 * records the patchversion in System property uninstall.patchversion. An install that returns 9
 * is reverted at once, in the same JVM and on the same instances: that processor and those that
 * ran before it, last first; no further processor runs.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.mfw.ConsoleOut;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
        if (!install && properties.getProperty("patchversion") != null)
        {
            System.setProperty("uninstall.patchversion", properties.getProperty("patchversion"));
        }
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++)
        {
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        List<Object> ran = new ArrayList<Object>();
        for (int i = 3; i < args.length; i++)
        {
            ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Object processor = Class.forName(args[i], true, loader).getDeclaredConstructor().newInstance();
            ran.add(processor);
            if (Integer.valueOf(9).equals(run(processor, args[0], properties)) && install)
            {
                // 9: the install failed and is to be reverted, on this processor and those before it
                for (int j = ran.size() - 1; j >= 0; j--)
                {
                    run(ran.get(j), "revert", properties);
                }
                break;
            }
        }
        System.exit(0);
    }

    private static Object run(Object processor, String operation, Properties properties) throws Exception
    {
        Thread.currentThread().setContextClassLoader(processor.getClass().getClassLoader());
        Object returned = processor.getClass().getMethod(operation, Properties.class).invoke(processor, properties);
        ConsoleOut.println(processor.getClass().getName() + " " + operation + " returned " + returned);
        return returned;
    }

    /**
     * The installed patches: the folders Patch/<version>/ of serverDir that hold an inf.xml, in the
     * order of their names (the stand-in keeps no record of when each patch was installed).
     */
    public static String[] getAllServicePackVersions(String serverDir)
    {
        List<String> versions = new ArrayList<String>();
        File[] dirs = new File(serverDir, "Patch").listFiles();
        if (dirs != null)
        {
            for (File dir : dirs)
            {
                if (new File(dir, "inf.xml").isFile())
                {
                    versions.add(dir.getName());
                }
            }
        }
        Collections.sort(versions);
        return versions.toArray(new String[0]);
    }
}
