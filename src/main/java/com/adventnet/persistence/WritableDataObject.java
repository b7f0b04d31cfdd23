package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

/**
 * The DataObject that callers create and fill. Rows are kept by table in insertion order, as the
 * very objects given. Criteria are evaluated in memory: EQUAL, NOT_EQUAL, IN and NOT_IN on the
 * row's value of the criterion's column (the table alias is not checked), and compound AND.
 * Values compare by equals, or by toString when their classes differ (a Long matches "5").
 * The DO remembers which rows were added and which were updated, for DataAccess to write.
 */
public class WritableDataObject implements DataObject
{
    /**
     * Maps table name to its rows, with tables in the order they were first added.
     */
    private final Map<String, List<Row>> tableRows = new LinkedHashMap<String, List<Row>>();

    private final List<Row> addedRows = new ArrayList<Row>();

    private final List<Row> updatedRows = new ArrayList<Row>();

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException
    {
        return getRowList(tableName).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException
    {
        return findRows(tableName, criteria, false).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row row) throws DataAccessException
    {
        return findRelatedRows(tableName, row, false).iterator();
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException
    {
        // Returns the table's first row in insertion order, or null when the table has none.
        List<Row> rows = tableRows.get(tableName);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException
    {
        List<Row> rows = findRows(tableName, criteria, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Row row) throws DataAccessException
    {
        List<Row> rows = findRelatedRows(tableName, row, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException
    {
        Row row = getRow(tableName);
        if (row == null)
        {
            throw new DataAccessException("No row of table " + tableName + " in the data object");
        }
        return row;
    }

    /**
     * Adds the row (which may belong to another DO as well) and marks it added.
     */
    @Override
    public void addRow(Row row) throws DataAccessException
    {
        // There is no duplicate check: adding the same row twice lists it twice, both in the table
        // and in the added marks.
        List<Row> rows = tableRows.get(row.getTableName());
        if (rows == null)
        {
            rows = new ArrayList<Row>();
            tableRows.put(row.getTableName(), rows);
        }
        rows.add(row);
        addedRows.add(row);
    }

    /**
     * Replaces the row that is the same object or has the same primary key with the given one, and
     * marks it updated; a row still marked added stays an added row.
     */
    @Override
    public void updateRow(Row row) throws DataAccessException
    {
        List<Row> rows = tableRows.get(row.getTableName());
        // Only the first matching row is replaced. In a table without a definition or primary key,
        // only the same object matches.
        List<Row> same = findRelatedRows(row.getTableName(), row, true);
        if (same.isEmpty())
        {
            throw new DataAccessException("No row to update in the data object: " + row);
        }
        Row old = same.get(0);
        // The row is replaced in place, so the table keeps its order.
        rows.set(rows.indexOf(old), row);
        int addedIndex = addedRows.indexOf(old);
        // A row that was added and then updated is still an added row, now carrying the new
        // values.
        if (addedIndex >= 0)
        {
            addedRows.set(addedIndex, row);
            return;
        }
        // The row is removed before being appended, so a row updated twice is listed once, at its
        // latest position.
        updatedRows.remove(old);
        updatedRows.add(row);
    }

    @Override
    public boolean isEmpty()
    {
        for (List<Row> rows : tableRows.values())
        {
            if (!rows.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the rows added since the DO was made or its marks were cleared, in order.
     */
    public List<Row> getAddedRows()
    {
        // This is the live list, not a copy, so changing it changes the marks. The same holds for
        // getUpdatedRows.
        return addedRows;
    }

    /**
     * Returns the rows updated since the DO was made or its marks were cleared, in order.
     */
    public List<Row> getUpdatedRows()
    {
        return updatedRows;
    }

    /**
     * Forgets the add and update marks, e.g. once DataAccess has filled the DO from the database.
     */
    public void clearMarks()
    {
        addedRows.clear();
        updatedRows.clear();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("WritableDataObject{");
        for (List<Row> rows : tableRows.values())
        {
            for (Row row : rows)
            {
                sb.append("\n    ").append(row);
            }
        }
        if (!isEmpty())
        {
            sb.append("\n");
        }
        return sb.append("}").toString();
    }

    /**
     * Returns a copy of the rows of the table, or of all rows when tableName is null.
     */
    private List<Row> getRowList(String tableName)
    {
        // The list is new, but it holds the same row objects.
        List<Row> result = new ArrayList<Row>();
        if (tableName == null)
        {
            for (List<Row> rows : tableRows.values())
            {
                result.addAll(rows);
            }
        }
        else if (tableRows.containsKey(tableName))
        {
            result.addAll(tableRows.get(tableName));
        }
        return result;
    }

    private List<Row> findRows(String tableName, Criteria criteria, boolean firstOnly) throws DataAccessException
    {
        List<Row> result = new ArrayList<Row>();
        for (Row row : getRowList(tableName))
        {
            if (matches(row, criteria))
            {
                result.add(row);
                if (firstOnly)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the rows of the table that are the given row (the same object, or the same primary key
     * when the table has a definition) or, for another table, that refer to it or that it refers to
     * through a foreign key of either table.
     */
    private List<Row> findRelatedRows(String tableName, Row row, boolean firstOnly) throws DataAccessException
    {
        List<Row> result = new ArrayList<Row>();
        TableDefinition td = getDefinition(tableName);
        boolean sameTable = tableName.equals(row.getTableName());
        TableDefinition otherTd = sameTable ? td : getDefinition(row.getTableName());
        // pk stays null for a table without a definition or primary key.
        List<String> pk = td != null && td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : null;
        for (Row candidate : getRowList(tableName))
        {
            boolean related;
            if (sameTable)
            {
                related = candidate == row || (pk != null && keysMatch(candidate, pk, row, pk));
            }
            else
            {
                // Either direction counts: the candidate refers to the row, or the row refers to
                // the candidate.
                related = refersTo(td, candidate, row) || refersTo(otherTd, row, candidate);
            }
            if (related)
            {
                result.add(candidate);
                if (firstOnly)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the definition of the table, or null when no loaded module has it.
     */
    static TableDefinition getDefinition(String tableName) throws DataAccessException
    {
        try
        {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        }
        catch (MetaDataException e)
        {
            throw new DataAccessException("Cannot read the definition of table " + tableName, e);
        }
    }

    /**
     * Tells whether the slave row refers to the master row through a foreign key of slaveTd.
     */
    private static boolean refersTo(TableDefinition slaveTd, Row slave, Row master)
    {
        if (slaveTd == null)
        {
            return false;
        }
        for (ForeignKeyDefinition fk : slaveTd.getForeignKeyList())
        {
            if (master.getTableName().equals(fk.getMasterTableName())
                && keysMatch(slave, fk.getFkColumns(), master, fk.getFkRefColumns()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the rows hold equal, non-null values in the paired columns.
     */
    private static boolean keysMatch(Row a, List<String> aColumns, Row b, List<String> bColumns)
    {
        // Empty or unequal column lists never match.
        if (aColumns.isEmpty() || aColumns.size() != bColumns.size())
        {
            return false;
        }
        for (int i = 0; i < aColumns.size(); i++)
        {
            Object aValue = a.get(aColumns.get(i));
            Object bValue = b.get(bColumns.get(i));
            // A null in any paired column means no match, even when both values are null.
            if (aValue == null || bValue == null || !valuesEqual(aValue, bValue))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Row row, Criteria criteria) throws DataAccessException
    {
        if (criteria == null)
        {
            return true;
        }
        if (criteria.isCompound())
        {
            return matches(row, criteria.getLeftCriteria()) && matches(row, criteria.getRightCriteria());
        }
        // Only the column name is read, so a criterion on another table's column of the same name
        // applies too.
        Object value = row.get(criteria.getColumn().getColumnName());
        switch (criteria.getComparator())
        {
            case Criteria.EQUAL:
                return valuesEqual(value, criteria.getValue());
            case Criteria.NOT_EQUAL:
                return !valuesEqual(value, criteria.getValue());
            case Criteria.IN:
                // IN and NOT_IN expect an Object[] value; any other value type fails the cast.
                return isIn(value, (Object[]) criteria.getValue());
            case Criteria.NOT_IN:
                return !isIn(value, (Object[]) criteria.getValue());
            default:
                throw new DataAccessException("Comparator " + criteria.getComparator() + " is not evaluated in memory: " + criteria);
        }
    }

    private static boolean isIn(Object value, Object[] values)
    {
        for (Object candidate : values)
        {
            if (valuesEqual(value, candidate))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean valuesEqual(Object a, Object b)
    {
        if (a == null || b == null)
        {
            // Two nulls are equal; null never equals a value.
            return a == b;
        }
        if (a.getClass() == b.getClass())
        {
            return a.equals(b);
        }
        // Different classes compare by text. For example, Long 5 equals "5", and Integer 5 equals
        // Long 5.
        return a.toString().equals(b.toString());
    }
}
