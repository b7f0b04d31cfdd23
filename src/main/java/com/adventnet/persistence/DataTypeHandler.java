/*
 * Finds CHAR and NCHAR columns recorded in the ColumnDetails metadata and alters each one the
 * database does not yet report as citext. start() opens the shared connection and checks the
 * marker column. It then has initializeList() walk module ids, then each module's table ids, then
 * each table's matching columns, and hands the result to executeChanges(), which turns each
 * AlterTableQuery into SQL and runs it. isCharColumnCreatedAsCITEXT() reads the live column type
 * from JDBC metadata, so columns already converted are not queued again. Every select passes the
 * same static connection, which finish() releases.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts CHAR and NCHAR columns on PostgreSQL to the type produced by the modify-column SQL,
 * adding a length CHECK constraint for bounded columns. State is static, so the connection and the
 * pending list are shared by the calls of one run.
 */
class DataTypeHandler {

    private static final Logger OUT = Logger.getLogger(DataTypeHandler.class.getName());
    /**
     * Cached across runs: initialize() assigns it only while it is null.
     */
    private static RelationalAPI relationalAPI = null;
    /**
     * Opened by initialize() and set back to null by finish(), so a later start() opens a fresh
     * connection; every select in this class passes it explicitly.
     */
    private static Connection con = null;
    /**
     * Filled by initializeList() and consumed by executeChanges(); each entry holds exactly one
     * modify-column operation, which executeChanges() relies on when it reads index 0.
     */
    private static List<AlterTableQuery> modifiedColumns = new ArrayList<>();

    /**
     * Only PostgreSQL is handled. SeqGenState.SEQNAME is used as a marker: if it is already
     * citext, every column is assumed converted and nothing is run. finish() always closes the
     * connection and empties the pending list, also when an exception ends the run.
     */
    static void start() throws SQLException, QueryConstructionException, MetaDataException, DataAccessException {
        // The name check is case-insensitive, so "POSTGRES" also matches; any other value only
        // logs and still reaches finish().
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");  //No I18N
        try {
        if (dbName.equalsIgnoreCase("postgres")) {    //No I18N
            initialize();
                if(!isCharColumnCreatedAsCITEXT("SeqGenState", "SEQNAME")) { //No I18N
                    initializeList();
                    // Runs only after the whole list is built, so no ALTER is issued if any
                    // metadata lookup fails while the list is being collected.
                    executeChanges();
                }
            else {
                OUT.log(Level.INFO, "CHAR columns were already created as CITEXT in DB.");    //No I18N
            }
        } else {
            OUT.log(Level.INFO, "DB is not postgres");  //No I18N
        }
        } finally {
        finish();
        }
    }

    private static void executeChanges() throws DataAccessException, SQLException, QueryConstructionException {
        for (AlterTableQuery atq : modifiedColumns) {
            SQLGenerator sqlGenerator = relationalAPI.getDBAdapter().getSQLGenerator();
            String query = sqlGenerator.getSQLForAlterTable(atq);
            // Index 0 is the only operation, added by getATQForModifyColumn(), and its alter
            // object is the full ColumnDefinition.
            ColumnDefinition cd = (ColumnDefinition) atq.getAlterOperations().get(0).getAlterObject();
            // A max length of -1 skips the constraint. Example: table Foo, column NAME, length 50
            // appends ", ADD CONSTRAINT Foo_NAME_C CHECK (LENGTH(<DB-specific NAME>) <= 50)" to
            // the same ALTER TABLE text, so the type change and the limit go out as one statement.
            if(cd.getMaxLength() != -1) {
                String checkConstraintName = atq.getTableName() + "_" + cd.getColumnName() + "_C";  //No I18N
                query += ", ADD CONSTRAINT " + checkConstraintName + " CHECK (LENGTH(" + sqlGenerator.getDBSpecificColumnName(cd.getColumnName()) + ") <= " + cd.getMaxLength() + ")";  //No I18N
            }
            OUT.log(Level.INFO, "Going to execute :: {0}", query);    //No I18N
            // The SQL string is executed without the shared con; an exception stops the loop, and
            // finish() then clears the entries that were not run.
            relationalAPI.execute(query);
        }
    }

    /**
     * Returns false when the table or the column is not found in the metadata, so unknown columns
     * count as not converted.
     */
    private static boolean isCharColumnCreatedAsCITEXT(String tableName, String columnName) throws QueryConstructionException, SQLException {
        boolean isDataTypeCITEXT = false; ResultSet rs = null;
        try {
            DatabaseMetaData databaseMetaData = con.getMetaData();
            String dbSpecificTableName = relationalAPI.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
            // When the generator returns the name unchanged, the lookup uses the lower-cased name,
            // matching how PostgreSQL stores unquoted identifiers; Locale.ENGLISH keeps the
            // lowering independent of the default locale. A changed name is looked up exactly as
            // given.
            if(dbSpecificTableName.equals(tableName)) {
                rs = databaseMetaData.getColumns(null, null, tableName.toLowerCase(Locale.ENGLISH), null);  //No I18N
            } else {
                rs = databaseMetaData.getColumns(null, null, tableName, null);  //No I18N
            }
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");   //No I18N
                // Column names compare case-insensitively, and the first match ends the scan.
                if(columnName.equalsIgnoreCase(colName)) {
                    String dbDataType = rs.getString("TYPE_NAME");     //No I18N
                    // Exact, case-sensitive comparison with the type name reported by the driver.
                    isDataTypeCITEXT = dbDataType.equals("citext"); //No I18N
                    break;
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return isDataTypeCITEXT;
    }

    /**
     * Lazily creates the API instance once and a connection for each run; finish() closes it.
     */
    private static void initialize() throws SQLException {
        if (relationalAPI == null) {
            relationalAPI = RelationalAPI.getInstance();
        }
        if (con == null) {
            con = relationalAPI.getConnection();
        }
    }

    /**
     * The list is cleared before closing, so it is emptied even if close() throws; con is set to
     * null so the next initialize() opens a new connection.
     */
    private static void finish() throws SQLException {
        modifiedColumns.clear();
        if (con != null) {
            con.close();
            con = null;
        }
    }

    /**
     * Collects APPL_ID values from SB_Applications, left-joined to Module by name so that
     * applications without a Module row are still returned, sorted on MODULEORDER with the sort
     * flag false. These ids are later matched against TableDetails.APPL_ID.
     */
    private static List<Long> getModuleIdsInReverse() throws QueryConstructionException, SQLException {
        List<Long> moduleIds = new ArrayList<>();
        Table applicationsTable = Table.getTable("SB_Applications");   //No I18N
        Table moduleTable = Table.getTable("Module");    //No I18N
        SelectQuery sq = new SelectQueryImpl(applicationsTable);
        sq.addSelectColumn(Column.getColumn("SB_Applications", "APPL_ID")); //No I18N
        Join join = new Join(applicationsTable, moduleTable, new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), Column.getColumn("Module", "MODULENAME"), Criteria.EQUAL), Join.LEFT_JOIN); //No I18N
        sq.addJoin(join);
        SortColumn sc = new SortColumn(Column.getColumn("Module", "MODULEORDER"), false);    //No I18N
        sq.addSortColumn(sc);
        DataSet ds = null;
        try {
            OUT.log(Level.INFO, "Going to execute :: "+relationalAPI.getSelectSQL(sq)); //No I18N
            ds = relationalAPI.executeQuery(sq, con);
            while (ds.next()) {
                // Column 1 is APPL_ID, the only selected column.
                moduleIds.add(ds.getAsLong(1));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return moduleIds;
    }

    /**
     * Lists TABLE_ID values of the TableDetails rows whose APPL_ID equals the given id, sorted on
     * TABLE_ORDER with the sort flag false; an id with no tables yields an empty list.
     */
    private static List<Long> getTableIdsofModuleInReverse(long moduleID) throws QueryConstructionException, SQLException {
        List<Long> tableIds = new ArrayList<>();
        Table t = Table.getTable("TableDetails");   //No I18N
        SelectQuery sq = new SelectQueryImpl(t);
        sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));   //No I18N
        Criteria cri = new Criteria(Column.getColumn("TableDetails", "APPL_ID"), moduleID, Criteria.EQUAL);   //No I18N
        sq.setCriteria(cri);
        SortColumn sc = new SortColumn(Column.getColumn("TableDetails", "TABLE_ORDER"), false);   //No I18N
        sq.addSortColumn(sc);
        DataSet ds = null;
        try {
            OUT.log(Level.INFO, "Going to execute :: "+relationalAPI.getSelectSQL(sq)); //No I18N
            ds = relationalAPI.executeQuery(sq, con);
            while (ds.next()) {
                tableIds.add(ds.getAsLong(1));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return tableIds;
    }

    /**
     * Wraps the column in one modify operation under its own name, the shape executeChanges()
     * expects.
     */
    private static AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition columnDefinition) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
        return atq;
    }

    /**
     * Builds the pending alter list module by module and table by table in reverse order, queuing
     * one query per CHAR or NCHAR column not yet citext. Template tables are skipped.
     */
    private static void initializeList() throws SQLException, MetaDataException, QueryConstructionException, DataAccessException {
        List<Long> moduleIds = getModuleIdsInReverse();
        for (long moduleId : moduleIds) {
            List<Long> tableIds = getTableIdsofModuleInReverse(moduleId);
            for (long tableId : tableIds) {
                // The aliases c and t are the names the select columns, the join and the criteria
                // below refer to.
                Table columnDetailsTable = Table.getTable("ColumnDetails", "c");   //No I18N
                Table tableDetailsTable = Table.getTable("TableDetails", "t");   //No I18N
                SelectQuery sq = new SelectQueryImpl(columnDetailsTable);
                sq.addSelectColumn(Column.getColumn(tableDetailsTable.getTableAlias(), "TABLE_NAME")); //No I18N
                sq.addSelectColumn(Column.getColumn(columnDetailsTable.getTableAlias(), "COLUMN_NAME")); //No I18N
                Join join = new Join(columnDetailsTable, tableDetailsTable, new Criteria(Column.getColumn(columnDetailsTable.getTableAlias(), "TABLE_ID"), Column.getColumn(tableDetailsTable.getTableAlias(), "TABLE_ID"), Criteria.EQUAL), Join.LEFT_JOIN); //No I18N
                sq.addJoin(join);
                // Limits the rows to CHAR or NCHAR columns of the current table only, so each
                // table costs one query, sorted on COLUMN_ID with the flag false.
                Criteria cri1 = new Criteria(Column.getColumn(columnDetailsTable.getTableAlias(), "DATA_TYPE"), new String[]{"CHAR", "NCHAR"}, Criteria.IN); //No I18N
                Criteria cri2 = new Criteria(Column.getColumn(tableDetailsTable.getTableAlias(), "TABLE_ID"), tableId, Criteria.EQUAL); //No I18N
                sq.setCriteria(cri1.and(cri2));
                SortColumn sc = new SortColumn(Column.getColumn(columnDetailsTable.getTableAlias(), "COLUMN_ID"), false);   //No I18N
                sq.addSortColumn(sc);
                DataSet ds = null;
                try {
                    OUT.log(Level.INFO, "Going to execute :: "+relationalAPI.getSelectSQL(sq)); //No I18N
                    ds = relationalAPI.executeQuery(sq, con);
                    while (ds.next()) {
                        // Values 1 and 2 follow the select order: table name, then column name.
                        String tableName = ds.getValue(1).toString();
                        String columnName = ds.getValue(2).toString();
                        // Each column is checked against the live database, so a column the
                        // database already reports as citext is logged and not queued.
                        if (!isCharColumnCreatedAsCITEXT(tableName, columnName)) {
                            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                            // The definition comes from the loaded metadata, not from the
                            // database; template tables are skipped without logging.
                            if(td.isTemplate()) {
                                continue;
                            }
                            ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
                            modifiedColumns.add(getATQForModifyColumn(tableName, cd));
                        } else {
                            OUT.log(Level.INFO, tableName + "." + columnName + " is already created as CITEXT in DB.");  //No I18N
                        }
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }
    }
}
