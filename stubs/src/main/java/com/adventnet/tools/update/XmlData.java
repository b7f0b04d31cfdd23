/*
 * Stand-in for the patch installer: what XmlParser read from inf.xml, by context name.
 */
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData
{
    private Hashtable contextTable = new Hashtable();

    public Hashtable getContextTable()
    {
        return contextTable;
    }
}
