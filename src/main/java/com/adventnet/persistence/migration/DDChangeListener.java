package com.adventnet.persistence.migration;

import com.adventnet.persistence.PrePostDDChange;

/**
 * Listener told about each schema change that a data-dictionary migration makes.
 */
public interface DDChangeListener extends PrePostDDChange
{
    /**
     * Whether the migration installs or uninstalls (reverts) a patch.
     */
    enum MigrationType
    {
        INSTALL,
        UNINSTALL
    }

    /**
     * Tells the listener whether the migration installs or uninstalls; the default listener
     * ignores this.
     */
    void setMigrationType(MigrationType migrationType);
}
