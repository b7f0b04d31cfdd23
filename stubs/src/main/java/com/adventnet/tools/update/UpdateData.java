/*
 * Stand-in for the patch installer: one context of a patch, its file groups and post-install classes.
 */
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData
{
    private Vector contextVector = new Vector();
    Vector postInstall = new Vector();

    public Vector getContextVector()
    {
        return contextVector;
    }

    public Object[] getPostInstallArray()
    {
        return postInstall.toArray();
    }
}
