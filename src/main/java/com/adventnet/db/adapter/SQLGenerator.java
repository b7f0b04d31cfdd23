package com.adventnet.db.adapter;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

/**
 * Turns queries into the SQL of one database.
 */
public interface SQLGenerator
{
    /**
     * Returns a single ALTER TABLE statement for the query.
     */
    String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException;

    /**
     * Returns the column name as it is written in this database's SQL.
     */
    String getDBSpecificColumnName(String columnName);

    /**
     * Returns the table name as it is written in this database's SQL; a name needing no quotes is
     * returned unchanged.
     */
    String getDBSpecificTableName(String tableName);
}
