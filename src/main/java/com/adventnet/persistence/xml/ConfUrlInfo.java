package com.adventnet.persistence.xml;

import java.net.URL;

/**
 * Where the conf files of a module live: the module, its id and the server directory.
 */
public class ConfUrlInfo
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    private final String moduleName;

    private final Long moduleId;

    private final URL serverDirUrl;

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverDirUrl)
    {
        this.moduleName = moduleName;
        this.moduleId = moduleId;
        this.serverDirUrl = serverDirUrl;
    }

    /**
     * Returns the path of the file relative to the server directory, with forward slashes,
     * so that it contains "/conf/".
     */
    public static String getRelativePath(String absolutePath)
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }

    @Override
    public String toString()
    {
        return "ConfUrlInfo[module=" + moduleName + ", moduleId=" + moduleId + ", serverDir=" + serverDirUrl + "]";
    }
}
