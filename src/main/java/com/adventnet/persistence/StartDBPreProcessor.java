/*
 * Runs before an update step to get the database ready to start, and on revert it stops the
 * database again. install loads the update settings from the given properties, checks the database
 * port and then calls initializeMicKey with UpdateOperation set to INSTALL. revert sets
 * UpdateOperation to REVERT, calls initializeMicKey, stops the database and restores console
 * logging. On any exception the stack trace is printed, console logging is restored and the JVM
 * exits with status 0, so either method returns 1 whenever it returns at all.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Utility to start the DB
 */
public class StartDBPreProcessor implements PrePostProcessInterface
{
    /**
     * Message for the last install or revert call; it stays null until one of them runs.
     */
    String error ;
    public String getErrorMsg()
    {
        return error;
    }
    public Object[] getFilesToModify()
    {
        return null;
    }
    
    public int install(Properties props)
    {
        int returnVal =1;
        // Set before any work starts, so getErrorMsg describes the start step even if the process
        // exits partway.
        error = "Error occured while starting the DB";
        try
        {
            UpdateManagerUtil.init(props);
            UpdateManagerUtil.isDBPortFree();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            System.exit(0);
        }
        try
        {
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL));
            UpdateManagerUtil.initializeMicKey(false,0);
            // StartDBServer is written only after initializeMicKey returns, so that call sees
            // whatever value the property held before.
            System.setProperty("StartDBServer","false");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            // A Swing dialog needs a display, so a headless run prints the message to the console
            // instead.
            if(!GraphicsEnvironment.isHeadless())
            {
                JOptionPane.showMessageDialog(null, e.getMessage());
            }
            else
            {
                ConsoleOut.println(e.getMessage());
            }
            System.exit(0);
        }
        return returnVal;
        
    }
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }
    
    public int revert(Properties props)
    {
        error ="Error occured while stoping the DB";
        int returnVal=1;
        try
        {
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.REVERT));
            UpdateManagerUtil.initializeMicKey(false,0);
            // StartDBServer is set to true before stopDB runs, the reverse of the value install
            // leaves behind.
            System.setProperty("StartDBServer","true");
            UpdateManagerUtil.stopDB();
            UpdateManagerUtil.revertToConsoleLog();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            if(!GraphicsEnvironment.isHeadless())
            {
                JOptionPane.showMessageDialog(null, e.getMessage());
            }
            else
            {
                ConsoleOut.println(e.getMessage());
            }
            System.exit(0);
        }
        return returnVal;
    }
    
}
