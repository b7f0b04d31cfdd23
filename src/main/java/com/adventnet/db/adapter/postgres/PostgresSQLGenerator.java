package com.adventnet.db.adapter.postgres;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

/**
 * The SQL of PostgreSQL where it differs from MySQL's. Names are left unquoted, so that they fold
 * to lower case, unless they are reserved words or no plain identifiers. Data types: CHAR and NCHAR
 * citext (SQL making such a column first creates the extension when it is missing), FLOAT REAL,
 * DOUBLE DOUBLE PRECISION, SCHAR, BLOB and SBLOB BYTEA, DATETIME TIMESTAMP, the others as on MySQL.
 */
public class PostgresSQLGenerator extends MysqlSQLGenerator
{
    /**
     * Words that must be quoted to serve as names, compared in upper case.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(("ALL ANALYSE ANALYZE AND ANY ARRAY AS ASC ASYMMETRIC "
            + "AUTHORIZATION BINARY BOTH CASE CAST CHECK COLLATE COLLATION COLUMN CONCURRENTLY CONSTRAINT CREATE CROSS CURRENT_CATALOG "
            + "CURRENT_DATE CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DEFAULT DEFERRABLE DESC DISTINCT DO "
            + "ELSE END EXCEPT FALSE FETCH FOR FOREIGN FREEZE FROM FULL GRANT GROUP HAVING ILIKE IN INITIALLY INNER INTERSECT INTO IS "
            + "ISNULL JOIN LATERAL LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP NATURAL NOT NOTNULL NULL OFFSET ON ONLY OR ORDER "
            + "OUTER OVERLAPS PLACING PRIMARY REFERENCES RETURNING RIGHT SELECT SESSION_USER SIMILAR SOME SYMMETRIC TABLE TABLESAMPLE "
            + "THEN TO TRAILING TRUE UNION UNIQUE USER USING VARIADIC VERBOSE WHEN WHERE WINDOW WITH").split(" ")));

    private static final String CITEXT = "CREATE EXTENSION IF NOT EXISTS citext; ";

    @Override
    protected String quote(String name)
    {
        // "order" and "my-col" are quoted; Name stays bare and folds to name. Double quotes inside
        // are doubled.
        if (RESERVED.contains(name.toUpperCase(Locale.ENGLISH)) || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }
        return name;
    }

    @Override
    protected String type(String name, String dataType, int maxLength) throws QueryConstructionException
    {
        // A null type falls through to MySQL's type, which throws.
        switch (dataType == null ? "" : dataType.toUpperCase(Locale.ENGLISH))
        {
            case "CHAR":
            case "NCHAR":
                return "citext";
            case "FLOAT":
                return "REAL";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "SCHAR":
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            case "DATETIME":
                return "TIMESTAMP";
            default:
                return super.type(name, dataType, maxLength);
        }
    }

    /**
     * Returns MySQL's literal with the backslashes single again: PostgreSQL's strings don't escape.
     */
    @Override
    protected String literal(String dataType, Object value) throws QueryConstructionException
    {
        String literal = super.literal(dataType, value);
        // MySQL's 'a\\b' becomes 'a\b' again. Numbers and booleans pass unchanged.
        return literal.startsWith("'") ? literal.replace("\\\\", "\\") : literal;
    }

    @Override
    protected String primaryKey(String name, List<String> columns)
    {
        // With no name, only "PRIMARY KEY (...)" is written.
        return (name == null ? "" : "CONSTRAINT " + quote(name) + " ") + super.primaryKey(name, columns);
    }

    /**
     * Indexes are made by CREATE INDEX statements after CREATE TABLE.
     */
    @Override
    protected String inlineIndex(IndexDefinition index)
    {
        return "";
    }

    @Override
    public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException
    {
        // Several statements in one string, joined by "; ", with the citext extension created
        // first when needed.
        StringBuilder sql = new StringBuilder(withCitext(super.getSQLForCreateTable(td)));
        if (td.getIndexes() != null)
        {
            for (IndexDefinition index : td.getIndexes())
            {
                sql.append("; ").append(createIndex(td.getTableName(), index.getName(), index.getColumns()));
            }
        }
        return sql.toString();
    }

    /**
     * Modify changes the type (converting the values with a cast), the NOT NULL and the default in
     * one statement, to which DataTypeHandler may append a length check; adding and dropping
     * indexes are statements of their own.
     */
    @Override
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException
    {
        String sql = super.getSQLForAlterTable(query);
        if (sql == null)
        {
            return null;
        }
        String table = "ALTER TABLE " + quote(query.getTableName()) + " ";
        switch (query.getOperationType())
        {
            case 2:
                String column = "ALTER COLUMN " + quote(query.getColumnName()) + " ";
                String type = type(query.getColumnName(), query.getDataType(), query.getMaxLength());
                // The length check the CITEXT step gave the column (DataTypeHandler) would keep its old size.
                String check = "citext".equals(type)
                        ? "DROP CONSTRAINT IF EXISTS " + quote(query.getTableName() + "_" + query.getColumnName() + "_C") + ", " : "";
                // USING converts the existing values where no implicit cast exists, for example
                // TYPE citext USING code::citext. Type, NOT NULL and default are actions of one
                // statement, so they take effect together or not at all.
                return withCitext(table + check + column + "TYPE " + type + " USING " + quote(query.getColumnName()) + "::" + type + ", " + column
                        + (query.isNullable() ? "DROP NOT NULL, " : "SET NOT NULL, ") + column
                        + (query.getDefaultValue() == null ? "DROP DEFAULT" : "SET DEFAULT " + literal(query.getDataType(), query.getDefaultValue())));
            case 5:
            case 7:
            case 8:
                // PostgreSQL has no DROP PRIMARY KEY or DROP FOREIGN KEY: these drop the named
                // constraint.
                return table + "DROP CONSTRAINT " + quote(query.getConstraintName());
            case 10:
                // A CREATE INDEX statement instead of ALTER TABLE.
                return createIndex(query.getTableName(), query.getConstraintName(), query.getIndexColumns());
            case 11:
                // PostgreSQL's DROP INDEX takes no table name.
                return "DROP INDEX " + quote(query.getConstraintName());
            default:
                return withCitext(sql);
        }
    }

    private String createIndex(String tableName, String name, List<String> columns)
    {
        return "CREATE INDEX " + quote(name) + " ON " + quote(tableName) + " " + columnList(columns);
    }

    private static String withCitext(String sql)
    {
        // Matches " citext" with its leading space, as a type follows a space in column
        // definitions and in TYPE clauses.
        return sql.contains(" citext") ? CITEXT + sql : sql;
    }
}
