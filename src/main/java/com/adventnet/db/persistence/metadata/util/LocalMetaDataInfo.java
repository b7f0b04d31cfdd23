package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.List;

/**
 * Validates table definitions, foreign keys and alter-table queries before they reach the
 * metadata. MetaDataUtil uses the class named by the System property {@code LocalMetaData} (a
 * subclass, such as PPMMetaDataInfo) instead when set. Validation failures are reported as
 * IllegalArgumentException.
 */
public class LocalMetaDataInfo
{
    /**
     * Checks that each local column of the foreign key of the child table exists and has the data
     * type of the parent column it refers to.
     *
     * @throws IllegalArgumentException when the foreign key is invalid
     */
    protected void validateFK(TableDefinition parent, TableDefinition child, ForeignKeyDefinition fkDef)
    {
        List<String> localColumns = fkDef.getFkColumns();
        List<String> refColumns = fkDef.getFkRefColumns();
        // Pairs by position: refColumns must be at least as long as localColumns. Extra reference
        // columns are ignored.
        for (int i = 0; i < localColumns.size(); i++)
        {
            ColumnDefinition local = child.getColumnDefinitionByName(localColumns.get(i));
            ColumnDefinition referenced = parent.getColumnDefinitionByName(refColumns.get(i));
            if (local == null)
            {
                throw new IllegalArgumentException("Foreign key " + fkDef.getName() + ": no column " + localColumns.get(i) + " in table " + child.getTableName());
            }
            if (referenced == null)
            {
                throw new IllegalArgumentException("Foreign key " + fkDef.getName() + ": referenced column " + refColumns.get(i) + " is not in table " + parent.getTableName());
            }
            // Exact, case-sensitive match; a null local type always fails. For example, INTEGER
            // against BIGINT fails.
            if (local.getDataType() == null || !local.getDataType().equals(referenced.getDataType()))
            {
                throw new IllegalArgumentException("Foreign key " + fkDef.getName() + ": data type " + local.getDataType() + " of " + child.getTableName() + "." + local.getColumnName()
                    + " differs from data type " + referenced.getDataType() + " of " + parent.getTableName() + "." + referenced.getColumnName());
            }
        }
    }

    /**
     * Checks that the primary key, unique keys, indexes and foreign keys name columns of the table,
     * then validates each foreign key whose master table is known (the table itself, or one in
     * MetaDataUtil's cache) with validateFK.
     *
     * @throws IllegalArgumentException when the definition is invalid
     */
    public void validateTableDefinition(TableDefinition td) throws MetaDataException
    {
        if (td.getPrimaryKey() != null)
        {
            checkColumns(td, td.getPrimaryKey().getColumnList(), "primary key " + td.getPrimaryKey().getName());
        }
        if (td.getUniqueKeys() != null)
        {
            for (UniqueKeyDefinition uk : td.getUniqueKeys())
            {
                checkColumns(td, uk.getColumns(), "unique key " + uk.getName());
            }
        }
        if (td.getIndexes() != null)
        {
            for (IndexDefinition index : td.getIndexes())
            {
                checkColumns(td, index.getColumns(), "index " + index.getName());
            }
        }
        // All column checks run before any validateFK call, so a missing local column is reported
        // here first.
        for (ForeignKeyDefinition fk : td.getForeignKeyList())
        {
            checkColumns(td, fk.getFkColumns(), "foreign key " + fk.getName());
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList())
        {
            // A self-reference uses td itself, which need not be in MetaDataUtil's cache yet.
            TableDefinition parent = fk.getMasterTableName().equals(td.getTableName()) ? td : MetaDataUtil.getTableDefinitionByName(fk.getMasterTableName());
            // An unknown master table is not an error at this point.
            if (parent != null)
            {
                validateFK(parent, td, fk);
            }
        }
    }

    /**
     * Checks an alter-table query against the cached metadata: the table must be known, an added
     * column must not exist yet, a modified or deleted column must exist, and the columns of an
     * added key, index or foreign key must exist (for a foreign key also its master table and
     * referenced columns).
     *
     * @throws IllegalArgumentException when the query is invalid
     */
    public void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException
    {
        String tableName = alterTableQuery.getTableName();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        // Every operation type needs the table in the cached metadata, so an alter on a table not
        // yet cached always fails.
        if (td == null)
        {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        String columnName = alterTableQuery.getColumnName();
        // Codes not listed (such as 5, 7 and 8) pass without checks.
        switch (alterTableQuery.getOperationType())
        {
            case 1:
                if (td.getColumnDefinitionByName(columnName) != null)
                {
                    throw new IllegalArgumentException("Column " + columnName + " already exists in table " + tableName);
                }
                break;
            case 2:
            case 3:
                if (td.getColumnDefinitionByName(columnName) == null)
                {
                    throw new IllegalArgumentException("No column " + columnName + " in table " + tableName);
                }
                break;
            case 4:
                // A null column list passes, because checkColumns returns early on null.
                checkColumns(td, alterTableQuery.getUniqueCols(), "unique key " + alterTableQuery.getConstraintName());
                break;
            case 6:
                checkColumns(td, alterTableQuery.getFKLocalColumns(), "foreign key " + alterTableQuery.getConstraintName());
                String masterTableName = alterTableQuery.getFKMasterTableName();
                // A self-referencing foreign key uses td itself.
                TableDefinition master = tableName.equals(masterTableName) ? td : MetaDataUtil.getTableDefinitionByName(masterTableName);
                if (master == null)
                {
                    throw new IllegalArgumentException("Foreign key " + alterTableQuery.getConstraintName() + " refers to unknown table " + masterTableName);
                }
                checkColumns(master, alterTableQuery.getFKReferenceColumns(), "foreign key " + alterTableQuery.getConstraintName());
                break;
            case 9:
                checkColumns(td, alterTableQuery.getPKColumns(), "primary key " + alterTableQuery.getConstraintName());
                break;
            case 10:
                checkColumns(td, alterTableQuery.getIndexColumns(), "index " + alterTableQuery.getConstraintName());
                break;
            default:
                break;
        }
    }

    private static void checkColumns(TableDefinition td, List<String> columns, String owner)
    {
        // Null means nothing to check. An empty list passes too.
        if (columns == null)
        {
            return;
        }
        for (String column : columns)
        {
            // Stops at the first missing column. The lookup is exact and case-sensitive.
            if (td.getColumnDefinitionByName(column) == null)
            {
                throw new IllegalArgumentException("The " + owner + " names column " + column + ", which table " + td.getTableName() + " lacks");
            }
        }
    }
}
