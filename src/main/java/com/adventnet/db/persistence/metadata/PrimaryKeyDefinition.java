package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * The primary key of a table: its constraint name and its column names.
 */
public class PrimaryKeyDefinition extends IndexDefinition
{
    /**
     * Same list as getColumns(). LocalMetaDataInfo checks primary-key columns through this name.
     */
    public List<String> getColumnList()
    {
        return getColumns();
    }
}
