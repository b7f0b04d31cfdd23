/*
 * Runs after an update step to stop the database, and on revert it prepares the database to start
 * again, mirroring the start pre-processor. install sets UpdateOperation to INSTALL, calls
 * initializeMicKey, sets StartDBServer to true, stops the database and restores console logging.
 * revert loads the update settings, checks the database port and calls initializeMicKey under
 * REVERT, then leaves StartDBServer set to false. Any exception prints its trace, restores console
 * logging and exits the JVM with status 0, so 1 is returned whenever a method returns.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JOptionPane;

/** Utility to stop the DB
 */

public class StopDBPostProcessor implements PrePostProcessInterface
{
    /**
     * Message for the last install or revert call, null until one of them has run.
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
        error ="Error occured while stoping the DB";
        int returnVal =1;
        try
        {
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL));
            UpdateManagerUtil.initializeMicKey(false,0);
            // StartDBServer is set before stopDB is called, after initializeMicKey has already
            // read the earlier value.
            System.setProperty("StartDBServer","true");
            UpdateManagerUtil.stopDB();
            UpdateManagerUtil.revertToConsoleLog();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            // JOptionPane cannot open without a display, so headless runs print the message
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
    {   int returnVal=1;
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
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.REVERT));
            UpdateManagerUtil.initializeMicKey(false,0);
            // StartDBServer is left false after revert, the opposite of what install leaves.
            System.setProperty("StartDBServer","false");
            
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
