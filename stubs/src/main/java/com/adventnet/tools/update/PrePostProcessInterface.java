/*
 * Stand-in for the patch installer: the interface its pre- and post-processors implement.
 */
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
    public int install(Properties properties);

    public int revert(Properties properties);

    public String getErrorMsg();

    public Object[] getFilesToModify();

    public boolean isFilesToBeBackedUp();
}
