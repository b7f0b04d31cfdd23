package com.adventnet.db.adapter;

import java.util.List;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

/**
 * Turns queries into the SQL of one database. Values go into the SQL as "?" parameters, except in
 * DDL (defaults), which takes none.
 */
public interface SQLGenerator
{
    /**
     * Returns a single ALTER TABLE statement for the query, or null for a null query.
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

    /**
     * Returns the CREATE TABLE statement of the table with its columns, primary key, unique keys,
     * indexes and foreign keys; the tables it refers to must exist already.
     */
    String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException;

    /**
     * Returns DROP TABLE for the table. With cascade true it asks the database to drop what refers
     * to the table too. A database may accept the word and ignore it, as MariaDB does, so callers
     * drop referring tables first.
     */
    String getSQLForDropTable(String tableName, boolean cascade);

    /**
     * Returns the SELECT statement of the query; the values to bind to its "?" placeholders are
     * appended to values in order.
     */
    String getSQLForSelect(SelectQuery query, List<Object> values) throws QueryConstructionException;

    /**
     * Returns the condition of the criteria (without WHERE); a column is qualified by its table
     * alias when that is not null. The values to bind are appended to values in order.
     */
    String getSQLForCriteria(Criteria criteria, List<Object> values) throws QueryConstructionException;
}
