/*
 * Stand-in for the patch installer: a group of files of a patch, as paths relative to the server home.
 */
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup
{
    private Vector fileNameVector = new Vector();

    public Vector getFileNameVector()
    {
        return fileNameVector;
    }
}
