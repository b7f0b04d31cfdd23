/*
 * Lets every table create, drop and alter of a data-dictionary migration go ahead, and does
 * nothing afterwards. MigrationUtil creates or drops a table only when the pre-hook returns true,
 * then calls the post-hook.
 */
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * Allows every schema change and does nothing afterwards.
 */
public class DefaultDDChangeListener implements DDChangeListener
{
    /**
     * The default listener lets every change through, on install and on uninstall alike.
     */
    @Override
    public void setMigrationType(MigrationType migrationType)
    {
    }

    @Override
    public boolean preInvokeForCreateTable(TableDefinition td) throws Exception
    {
        // Returning false here would make createModule skip both creating the table and
        // postInvokeForCreateTable.
        return true;
    }

    @Override
    public void postInvokeForCreateTable(TableDefinition td) throws Exception
    {
    }

    @Override
    public boolean preInvokeForDropTable(TableDefinition td) throws Exception
    {
        // Likewise, dropModule drops the table only when this returns true.
        return true;
    }

    @Override
    public void postInvokeForDropTable(TableDefinition td) throws Exception
    {
    }

    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery query) throws Exception
    {
        return true;
    }

    @Override
    public void postInvokeForAlterTable(AlterTableQuery query) throws Exception
    {
    }
}
