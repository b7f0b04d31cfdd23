package com.adventnet.persistence;

/**
 * Static helpers about the installed persistence layer.
 */
public final class PersistenceUtil
{
    /**
     * Returns the configured Version value of persistence-configurations.xml.
     */
    public static String getVersion()
    {
        // The setting is read through PersistenceInitializer on every call; nothing is cached
        // here.
        return PersistenceInitializer.getConfigurationValue("Version");
    }
}
