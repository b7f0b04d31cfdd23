/*
 * Patch processor whose install does nothing and reports 1, and whose revert refuses: it tells the
 * user the patch cannot be reverted, by dialog or on the console, then ends the JVM.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JOptionPane;

public class RevertLessPostProcessor implements PrePostProcessInterface
{
    	public String getErrorMsg()
	{
		return null;
	}

    	public Object[] getFilesToModify()
    	{
        	return null;
        }
    	public int install(Properties properties)
	{
		return 1;
	}

    	public boolean isFilesToBeBackedUp()
    	{
        	return true;
    	}

	public int revert(Properties properties)
	{
	    if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, "This Patch Cannot be Reverted.");
        }
        else {
            ConsoleOut.println("This Patch Cannot be Reverted.");
        }

        // System.exit does not return, so the 5 below is never returned; the method just needs an
        // int.
        System.exit(1);
        return 5;

	}
}
