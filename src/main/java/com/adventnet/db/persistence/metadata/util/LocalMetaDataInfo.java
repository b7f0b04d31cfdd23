package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * Validates table definitions, foreign keys and alter-table queries before they reach the
 * metadata. The class named by the System property {@code LocalMetaData} (a subclass) is used
 * instead when set. Validation failures are reported as IllegalArgumentException.
 */
public class LocalMetaDataInfo
{
    public LocalMetaDataInfo()
    {
    }

    /**
     * Checks that the foreign key of the child table matches the columns of the parent table.
     *
     * @throws IllegalArgumentException when the foreign key is invalid
     */
    protected void validateFK(TableDefinition parent, TableDefinition child, ForeignKeyDefinition fkDef)
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }

    /**
     * Checks a table definition.
     *
     * @throws IllegalArgumentException when the definition is invalid
     */
    public void validateTableDefinition(TableDefinition td) throws MetaDataException
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }

    /**
     * Checks an alter-table query against the current metadata.
     *
     * @throws IllegalArgumentException when the query is invalid
     */
    public void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }
}
