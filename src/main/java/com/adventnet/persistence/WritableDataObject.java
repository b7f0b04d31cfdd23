package com.adventnet.persistence;

import java.util.Iterator;

import com.adventnet.ds.query.Criteria;

/**
 * The DataObject that callers create and fill.
 */
public class WritableDataObject implements DataObject
{
    private static final String ISSUE_3 = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";

    public WritableDataObject()
    {
    }

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row row) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Row getRow(String tableName, Row row) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public void addRow(Row row) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public void updateRow(Row row) throws DataAccessException
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }

    @Override
    public boolean isEmpty()
    {
        throw new UnsupportedOperationException(ISSUE_3);
    }
}
