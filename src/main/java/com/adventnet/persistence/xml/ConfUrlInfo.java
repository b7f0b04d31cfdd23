package com.adventnet.persistence.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Where the conf files of a module live: the module, its id and the server directory.
 */
public class ConfUrlInfo
{
    private final String moduleName;

    private final Long moduleId;

    private final URL serverDirUrl;

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverDirUrl)
    {
        this.moduleName = moduleName;
        this.moduleId = moduleId;
        this.serverDirUrl = serverDirUrl;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public Long getModuleId()
    {
        return moduleId;
    }

    public URL getServerDirUrl()
    {
        return serverDirUrl;
    }

    /**
     * Returns "./" + the canonical path of the file relative to System property server.dir, with
     * forward slashes (e.g. "./conf/Shop/items.xml"); a file outside server.dir keeps its whole path.
     */
    public static String getRelativePath(String absolutePath) throws IOException
    {
        // System property server.dir must be set. The trailing separator makes only whole
        // directory names match, so server.dir /srv/app does not claim /srv/app2/x.xml.
        String serverDir = new File(System.getProperty("server.dir")).getCanonicalPath() + File.separator;
        // Canonical paths resolve ".." and links, so "conf/Shop/../Shop/items.xml" yields the same
        // result as "conf/Shop/items.xml".
        String path = new File(absolutePath).getCanonicalPath();
        if (path.startsWith(serverDir))
        {
            return "./" + path.substring(serverDir.length()).replace(File.separatorChar, '/');
        }
        // The absolute path, separators turned to '/'.
        return path.replace(File.separatorChar, '/');
    }

    @Override
    public String toString()
    {
        return "ConfUrlInfo[module=" + moduleName + ", moduleId=" + moduleId + ", serverDir=" + serverDirUrl + "]";
    }
}
