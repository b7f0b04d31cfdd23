package com.adventnet.persistence;

import java.util.Iterator;

import com.adventnet.ds.query.Criteria;

/**
 * A set of rows of one or more tables.
 */
public interface DataObject
{
    /**
     * Returns the rows of the table, or all rows when table is null. This must stay the only
     * one-argument getRows taking a reference type, since callers pass a bare null.
     */
    Iterator<Row> getRows(String tableName) throws DataAccessException;

    /**
     * Like getRows(String), but returns only the rows of the table that satisfy the criteria.
     */
    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    /**
     * Returns the rows of the table that are the given row (same primary key) or are related to it
     * through a foreign key in either direction.
     */
    Iterator<Row> getRows(String tableName, Row row) throws DataAccessException;

    /**
     * Returns the first row of the table, or null.
     */
    Row getRow(String tableName) throws DataAccessException;

    /**
     * Returns the first row of the table matching the criteria, or null.
     */
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /**
     * Returns the row of the table that is the given row (same primary key) or is related to it
     * through a foreign key in either direction, or null.
     */
    Row getRow(String tableName, Row row) throws DataAccessException;

    /**
     * Returns the first row of the table; throws DataAccessException when there is none.
     */
    Row getFirstRow(String tableName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    /**
     * Says nothing about which tables the rows belong to; callers that need a particular table
     * read it through getRows or getRow.
     */
    boolean isEmpty();
}
