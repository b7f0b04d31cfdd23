package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

/**
 * What one database (a DBName) needs: its SQL generator, its table listing and its SCHAR migration.
 */
public interface DBAdapter
{
    SQLGenerator getSQLGenerator();

    /**
     * Alters each given SCHAR column to the type the generator now gives SCHAR.
     */
    void migrateScharDatatype(List<ColumnDefinition> columns) throws Exception;

    /**
     * Returns the names of the tables in the connection's database.
     */
    List getTables(Connection connection) throws SQLException;
}
