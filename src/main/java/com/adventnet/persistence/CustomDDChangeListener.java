/*
 * Overrides the alter-table pre-hook only to return whatever the inherited default listener
 * decides.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;

public class CustomDDChangeListener extends DefaultDDChangeListener
{
    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception
    {
        return super.preInvokeForAlterTable(atq);
    }
}
