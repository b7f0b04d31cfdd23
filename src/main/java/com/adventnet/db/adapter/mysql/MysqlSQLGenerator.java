/*
 * Builds MariaDB SQL text from the framework's table definitions, alter queries, select queries
 * and criteria. The public methods assemble each statement from overridable helpers (quote,
 * columnList, type, literal, primaryKey, inlineIndex), so a subclass such as PostgresSQLGenerator
 * changes naming, types and clauses while keeping the statement layout. The select and criteria
 * methods share one values list: every "?" they write appends its value at the moment it is
 * written, so the list follows the order of the SQL text and the caller binds by position. Values
 * are written inline only as DEFAULT literals in column definitions.
 */
package com.adventnet.db.adapter.mysql;

import java.util.List;
import java.util.Locale;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The SQL of MySQL as MariaDB runs it. Names are written in backticks and keep their case. Data
 * types: INTEGER INT, BIGINT BIGINT, FLOAT FLOAT, DOUBLE DOUBLE, CHAR and NCHAR VARCHAR(max size,
 * 255 when unbounded), SCHAR VARBINARY(255) up to 255 and BLOB over, BLOB and SBLOB BLOB, DATE
 * DATE, DATETIME DATETIME, TIMESTAMP TIMESTAMP, BOOLEAN BOOLEAN; every column says NULL or NOT NULL.
 */
public class MysqlSQLGenerator implements SQLGenerator
{
    /**
     * Used three ways: as the VARCHAR length when a column has no positive max length, as the
     * SCHAR cut-off between VARBINARY and BLOB, and as the VARBINARY size itself.
     */
    private static final int UNBOUNDED_SIZE = 255;

    @Override
    public String getDBSpecificTableName(String tableName)
    {
        return quote(tableName);
    }

    @Override
    public String getDBSpecificColumnName(String columnName)
    {
        return quote(columnName);
    }

    @Override
    public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException
    {
        // Columns appear in the order of td's column list, separated by commas; all constraints
        // follow after the last column.
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(td.getTableName())).append(" (");
        List<ColumnDefinition> columns = td.getColumnList();
        for (int i = 0; i < columns.size(); i++)
        {
            ColumnDefinition cd = columns.get(i);
            if (i > 0)
            {
                sql.append(", ");
            }
            // When the column is unique, UNIQUE goes after its NULL and DEFAULT parts, as in "`C`
            // VARCHAR(50) NOT NULL DEFAULT 'x' UNIQUE".
            sql.append(column(cd.getColumnName(), cd.getDataType(), cd.getMaxLength(), cd.isNullable(), cd.getDefaultValue()));
            if (cd.isUnique())
            {
                sql.append(" UNIQUE");
            }
        }
        // A null primary key writes no key clause; a present one is placed right after the
        // columns.
        if (td.getPrimaryKey() != null)
        {
            sql.append(", ").append(primaryKey(td.getPrimaryKey().getName(), td.getPrimaryKey().getColumnList()));
        }
        // Unique keys and indexes may be null, but the foreign key list is iterated without a
        // check, so getForeignKeyList must return a list, empty when the table has none.
        if (td.getUniqueKeys() != null)
        {
            for (UniqueKeyDefinition uk : td.getUniqueKeys())
            {
                sql.append(", CONSTRAINT ").append(quote(uk.getName())).append(" UNIQUE ").append(columnList(uk.getColumns()));
            }
        }
        if (td.getIndexes() != null)
        {
            for (IndexDefinition index : td.getIndexes())
            {
                // Unlike the other clauses, inlineIndex writes its own leading comma, so an
                // override that returns "" drops the index cleanly.
                sql.append(inlineIndex(index));
            }
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList())
        {
            sql.append(", ").append(foreignKey(fk.getName(), fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints()));
        }
        return sql.append(')').toString();
    }

    /**
     * Returns DROP TABLE; MariaDB accepts CASCADE and ignores it, so referring tables must go first.
     */
    @Override
    public String getSQLForDropTable(String tableName, boolean cascade)
    {
        // With cascade false, the statement is just "DROP TABLE `T`".
        return "DROP TABLE " + quote(tableName) + (cascade ? " CASCADE" : "");
    }

    @Override
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException
    {
        // A null query gives null, not an exception, so a caller must check the result.
        if (query == null)
        {
            return null;
        }
        // Validation runs before any field is read; when it throws, no SQL is built.
        query.validate();
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(quote(query.getTableName())).append(' ');
        // The operation code chooses the clause. For example, code 2 on table T, column C, type
        // CHAR, max length 50 and not nullable gives "ALTER TABLE `T` MODIFY COLUMN `C`
        // VARCHAR(50) NOT NULL". Unlike ADD COLUMN, MODIFY never appends UNIQUE.
        switch (query.getOperationType())
        {
            case 1:
                sql.append("ADD COLUMN ").append(column(query.getColumnName(), query.getDataType(), query.getMaxLength(),
                        query.isNullable(), query.getDefaultValue()));
                if (query.isUnique())
                {
                    sql.append(" UNIQUE");
                }
                break;
            case 2:
                sql.append("MODIFY COLUMN ").append(column(query.getColumnName(), query.getDataType(), query.getMaxLength(),
                        query.isNullable(), query.getDefaultValue()));
                break;
            case 3:
                sql.append("DROP COLUMN ").append(quote(query.getColumnName()));
                break;
            case 4:
                sql.append("ADD CONSTRAINT ").append(quote(query.getConstraintName())).append(" UNIQUE ")
                        .append(columnList(query.getUniqueCols()));
                break;
            case 6:
                sql.append("ADD ").append(foreignKey(query.getConstraintName(), query.getFKLocalColumns(), query.getFKMasterTableName(),
                        query.getFKReferenceColumns(), query.getFKConstraint()));
                break;
            case 7:
                sql.append("DROP FOREIGN KEY ").append(quote(query.getConstraintName()));
                break;
            case 8:
                sql.append("DROP PRIMARY KEY");
                break;
            case 9:
                sql.append("ADD ").append(primaryKey(query.getConstraintName(), query.getPKColumns()));
                break;
            case 10:
                sql.append("ADD INDEX ").append(quote(query.getConstraintName())).append(' ').append(columnList(query.getIndexColumns()));
                break;
            // Codes 5 and 11 both become DROP INDEX with the constraint name.
            case 5:
            case 11:
                sql.append("DROP INDEX ").append(quote(query.getConstraintName()));
                break;
            // Any code without a case here, such as 0, throws an exception naming the code and the
            // table.
            default:
                throw new QueryConstructionException("Unknown alter operation " + query.getOperationType() + " on table " + query.getTableName());
        }
        return sql.toString();
    }

    @Override
    public String getSQLForSelect(SelectQuery query, List<Object> values) throws QueryConstructionException
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = query.getSelectColumns();
        // With no select columns the list is "*", and the loop below writes nothing.
        if (columns.isEmpty())
        {
            sql.append('*');
        }
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
            {
                sql.append(", ");
            }
            sql.append(column(columns.get(i)));
        }
        // Join conditions are written before WHERE, so the values of the join criteria come before
        // the values of the WHERE criteria in the values list.
        sql.append(" FROM ").append(table(query.getTable()));
        for (Join join : query.getJoins())
        {
            sql.append(join(join, values));
        }
        if (query.getCriteria() != null)
        {
            sql.append(" WHERE ").append(getSQLForCriteria(query.getCriteria(), values));
        }
        List<SortColumn> sortColumns = query.getSortColumns();
        for (int i = 0; i < sortColumns.size(); i++)
        {
            // The first sort column opens ORDER BY and the rest are comma-separated. For example,
            // MODULEORDER ascending gives " ORDER BY `MODULEORDER` ASC".
            sql.append(i == 0 ? " ORDER BY " : ", ").append(column(sortColumns.get(i).getColumn()))
                    .append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
        }
        return sql.toString();
    }

    /**
     * Comparators: 0 =, 1 <>, 8 IN, 9 NOT IN (with an Object[], such as a String[]). A Column value
     * compares two columns; a null value makes IS NULL or IS NOT NULL.
     */
    @Override
    public String getSQLForCriteria(Criteria criteria, List<Object> values) throws QueryConstructionException
    {
        // A null criteria throws, and so does a null child of a compound criteria, since each
        // child is passed back into this method.
        if (criteria == null)
        {
            throw new QueryConstructionException("No criteria given");
        }
        // Every compound criteria is written as an AND of its two sides. Each side is
        // parenthesised, so nested compounds keep their grouping.
        if (criteria.isCompound())
        {
            return "(" + getSQLForCriteria(criteria.getLeftCriteria(), values) + ") AND ("
                    + getSQLForCriteria(criteria.getRightCriteria(), values) + ")";
        }
        String column = column(criteria.getColumn());
        Object value = criteria.getValue();
        int comparator = criteria.getComparator();
        switch (comparator)
        {
            case Criteria.EQUAL:
            case Criteria.NOT_EQUAL:
                String operator = comparator == Criteria.EQUAL ? " = " : " <> ";
                // A null value writes no placeholder and adds nothing to values, because "= NULL"
                // would never match in SQL.
                if (value == null)
                {
                    return column + (comparator == Criteria.EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                // A Column value is written as a second column reference, again without a
                // placeholder.
                if (value instanceof Column)
                {
                    return column + operator + column((Column) value);
                }
                values.add(value);
                return column + operator + "?";
            case Criteria.IN:
            case Criteria.NOT_IN:
                // Only an Object[] is accepted. A primitive array such as int[] or a List throws.
                if (!(value instanceof Object[]))
                {
                    throw new QueryConstructionException("IN and NOT IN need an array of values: " + criteria);
                }
                Object[] array = (Object[]) value;
                // An empty array would give "IN ()", which is not valid SQL, so a constant
                // condition is written instead: IN matches no row and NOT IN matches every row.
                if (array.length == 0)
                {
                    return comparator == Criteria.IN ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(column).append(comparator == Criteria.IN ? " IN (" : " NOT IN (");
                // For example, {"a", "b"} gives "`C` IN (?, ?)" and appends "a" and then "b" to
                // values.
                for (int i = 0; i < array.length; i++)
                {
                    sql.append(i == 0 ? "?" : ", ?");
                    values.add(array[i]);
                }
                return sql.append(')').toString();
            default:
                throw new QueryConstructionException("Unsupported comparator " + comparator + " in " + criteria);
        }
    }

    protected String quote(String name)
    {
        // An embedded backtick is doubled, so the name a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    protected String columnList(List<String> columns)
    {
        // For example, [A, B] gives "(`A`, `B`)", and an empty list gives "()".
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(quote(columns.get(i)));
        }
        return sql.append(')').toString();
    }

    private String column(String name, String dataType, int maxLength, boolean nullable, Object defaultValue)
            throws QueryConstructionException
    {
        // The result is name, type, then NULL or NOT NULL, with DEFAULT added only for a non-null
        // default.
        StringBuilder sql = new StringBuilder(quote(name)).append(' ').append(type(name, dataType, maxLength));
        sql.append(nullable ? " NULL" : " NOT NULL");
        if (defaultValue != null)
        {
            sql.append(" DEFAULT ").append(literal(dataType, defaultValue));
        }
        return sql.toString();
    }

    /**
     * Returns the column type; a max length of 0 or less means unbounded.
     */
    protected String type(String name, String dataType, int maxLength) throws QueryConstructionException
    {
        // A null data type throws here, so literal, which runs after type in column, always gets a
        // non-null type.
        if (dataType == null)
        {
            throw new QueryConstructionException("No data type given for column " + name);
        }
        // For example, a max length of 0 or -1 becomes 255, while 40 stays 40.
        int size = maxLength > 0 ? maxLength : UNBOUNDED_SIZE;
        switch (dataType.toUpperCase(Locale.ENGLISH))
        {
            case "INTEGER":
                return "INT";
            case "BIGINT":
                return "BIGINT";
            case "FLOAT":
                return "FLOAT";
            case "DOUBLE":
                return "DOUBLE";
            case "CHAR":
            case "NCHAR":
                return "VARCHAR(" + size + ")";
            case "SCHAR":
                // SCHAR is VARBINARY(255) whenever its size is 255 or less, even for a max length
                // of 100. A max length of 300 makes it BLOB.
                return size > UNBOUNDED_SIZE ? "BLOB" : "VARBINARY(" + UNBOUNDED_SIZE + ")";
            case "BLOB":
            case "SBLOB":
                return "BLOB";
            case "DATE":
                return "DATE";
            case "DATETIME":
                return "DATETIME";
            case "TIMESTAMP":
                return "TIMESTAMP";
            case "BOOLEAN":
                return "BOOLEAN";
            default:
                throw new QueryConstructionException("Unknown data type " + dataType + " of column " + name);
        }
    }

    /**
     * Returns a default value as an SQL literal: numbers and booleans bare, anything else quoted.
     */
    protected String literal(String dataType, Object value) throws QueryConstructionException
    {
        switch (dataType.toUpperCase(Locale.ENGLISH))
        {
            case "INTEGER":
            case "BIGINT":
            case "FLOAT":
            case "DOUBLE":
            case "BOOLEAN":
                try
                {
                    // The converted value is written bare by its string form. When
                    // ColumnDefinition.convert throws IllegalArgumentException, that becomes a
                    // QueryConstructionException naming the value and the type.
                    return String.valueOf(ColumnDefinition.convert(dataType, value));
                }
                catch (IllegalArgumentException e)
                {
                    throw new QueryConstructionException("Bad default value [" + value + "] for data type " + dataType, e);
                }
            default:
                // Backslashes and single quotes are doubled: it's becomes 'it''s', and a\b becomes
                // 'a\\b'.
                return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
        }
    }

    /**
     * Returns the primary key clause of CREATE TABLE and ADD; MariaDB has no name for it.
     */
    protected String primaryKey(String name, List<String> columns)
    {
        // The name argument is not used here; the Postgres override uses it.
        return "PRIMARY KEY " + columnList(columns);
    }

    /**
     * Returns the index clause of CREATE TABLE with its leading comma.
     */
    protected String inlineIndex(IndexDefinition index)
    {
        return ", INDEX " + quote(index.getName()) + " " + columnList(index.getColumns());
    }

    private String foreignKey(String name, List<String> localColumns, String masterTable, List<String> referenceColumns,
            int onDelete)
    {
        // The clause has no leading comma; both callers put the comma or "ADD " before it
        // themselves.
        StringBuilder sql = new StringBuilder("CONSTRAINT ").append(quote(name)).append(" FOREIGN KEY ").append(columnList(localColumns))
                .append(" REFERENCES ").append(quote(masterTable)).append(' ').append(columnList(referenceColumns));
        // Codes 1 to 3 pick the ON DELETE action. Any other code writes no ON DELETE clause, which
        // leaves the database's default action.
        switch (onDelete)
        {
            case 1:
                return sql.append(" ON DELETE CASCADE").toString();
            case 2:
                return sql.append(" ON DELETE SET NULL").toString();
            case 3:
                return sql.append(" ON DELETE SET DEFAULT").toString();
            default:
                return sql.toString();
        }
    }

    /**
     * Returns a select column: "*" stays bare, COUNT and DISTINCT wrap the name.
     */
    private String column(Column column)
    {
        // For example, alias M and column C with both count and distinct set give "COUNT(DISTINCT
        // `M`.`C`)". A "*" column stays unquoted, as in "COUNT(*)".
        String name = "*".equals(column.getColumnName()) ? "*" : quote(column.getColumnName());
        if (column.getTableAlias() != null)
        {
            name = quote(column.getTableAlias()) + "." + name;
        }
        if (column.isDistinct())
        {
            name = "DISTINCT " + name;
        }
        return column.isCount() ? "COUNT(" + name + ")" : name;
    }

    private String table(Table table)
    {
        String sql = quote(table.getTableName());
        // The alias is written only when it is set and differs from the table name, which avoids
        // "`T` `T`".
        if (table.getTableAlias() != null && !table.getTableAlias().equals(table.getTableName()))
        {
            sql += " " + quote(table.getTableAlias());
        }
        return sql;
    }

    private String join(Join join, List<Object> values) throws QueryConstructionException
    {
        StringBuilder sql = new StringBuilder();
        // Only left outer joins and inner joins are supported; any other join type throws.
        switch (join.getJoinType())
        {
            case Join.LEFT_JOIN:
                sql.append(" LEFT OUTER JOIN ");
                break;
            case Join.INNER_JOIN:
                sql.append(" INNER JOIN ");
                break;
            default:
                throw new QueryConstructionException("Unknown join type " + join.getJoinType() + " in " + join);
        }
        sql.append(table(join.getReferencedTable())).append(" ON ");
        // When a join has its own criteria, that criteria replaces the column pairs, and its
        // values are appended in the order they appear in the SQL.
        if (join.getCriteria() != null)
        {
            return sql.append(getSQLForCriteria(join.getCriteria(), values)).toString();
        }
        // Both tables' aliases are quoted without a null check, and quote calls replace on the
        // name, so a null alias throws a NullPointerException.
        String base = quote(join.getBaseTable().getTableAlias());
        String referenced = quote(join.getReferencedTable().getTableAlias());
        String[] baseColumns = join.getBaseColumns();
        // Base and referenced columns are paired by index, so there must be at least as many
        // referenced columns as base columns. For example, base {A, B} with referenced {X, Y}
        // gives "`b`.`A` = `r`.`X` AND `b`.`B` = `r`.`Y`".
        for (int i = 0; i < baseColumns.length; i++)
        {
            sql.append(i == 0 ? "" : " AND ").append(base).append('.').append(quote(baseColumns[i])).append(" = ")
                    .append(referenced).append('.').append(quote(join.getReferencedColumns()[i]));
        }
        return sql.toString();
    }
}
