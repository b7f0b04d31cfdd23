/*
 * Checks that an alter-table call made through DataModelUpdateUtil reaches every configured data
 * source that holds the table, and that a failure there is rolled back. The test creates two extra
 * MySQL databases beside the home's own, with Item only in mds_ds2. It then runs main in a child
 * JVM three times, each time against the home and with a different column name. main records which
 * data source holds which table, builds the alter queries and prints any failure instead of
 * throwing it. The test then reads information_schema and ColumnDetails to see where the column
 * ended up.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.mfw.ConsoleOut;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * DataModelUpdateUtil with several data sources (MDS): mds_home is the default, mds_ds2 holds Item,
 * mds_ds3 doesn't.
 */
class MDSTest
{
    /** The caller's code, run in a child JVM on the server home in args[0]: adds Item.args[1], loading the data sources first unless args[2] is given. */
    public static void main(String[] args) throws Exception
    {
        // args[0] is the server home directory; it is initialized before any data-source call.
        ServerHome.initialize(args[0]);
        if (args.length < 3)
        {
            // Printing the list also loads the data sources up front; the run with a third
            // argument skips this to show the alter still works when nothing was loaded first.
            ConsoleOut.println("data sources: " + DataModelUpdateUtil.getAllDataSources());
        }
        // Each data source is told which tables it holds; mds_ds3 gets only Purchase, so an Item
        // change has no target there.
        DataModelUpdateUtil.setTables("mds_ds2", List.of("Item"));
        DataModelUpdateUtil.setTables("mds_ds3", List.of("Purchase"));
        AlterTableQuery add = new AlterTableQueryImpl("Item", args[1], 1);
        add.setDataType("INTEGER");
        try
        {
            // The first list holds the change to apply and the second the matching query built
            // with 3, passed alongside; an exception is caught and printed so the test can read it
            // from the output.
            DataModelUpdateUtil.executeAlterTableQueries(List.of(add), List.of(new AlterTableQueryImpl("Item", args[1], 3)), null, true);
        }
        catch (Exception e)
        {
            ConsoleOut.println("failed: " + e.getMessage());
        }
        // Ends the child JVM with status 0 both on success and after a printed failure; the test
        // judges each run by its output, not by the exit status.
        System.exit(0);
    }

    @Test
    void aColumnLandsInEveryDataSourceHoldingTheTableAndIsRevertedOnFailure() throws Exception
    {
        ServerHome home = new ServerHome("mds_home");
        home.layOut();
        home.write("conf/Persistence/persistence-configurations.xml", "<persistence-configurations><configuration name=\"DBName\" value=\"mysql\"/>"
            + "<configuration name=\"StartDBServer\" value=\"false\"/><configuration name=\"MDS\" value=\"true\"/></persistence-configurations>");
        Connection c = home.connect();
        // DataSource lists default and the two extra sources, and each extra database is rebuilt
        // from scratch; mds_ds2.Item already has a TAKEN column, so a later attempt to add TAKEN
        // fails there.
        for (String sql : new String[] {"INSERT INTO DataSource VALUES ('default'), ('mds_ds2'), ('mds_ds3')",
            "DROP DATABASE IF EXISTS mds_ds2", "CREATE DATABASE mds_ds2", "CREATE TABLE mds_ds2.Item LIKE Item", "ALTER TABLE mds_ds2.Item ADD TAKEN INT",
            "DROP DATABASE IF EXISTS mds_ds3", "CREATE DATABASE mds_ds3", "CREATE TABLE mds_ds3.Purchase LIKE Purchase"})
        {
            c.createStatement().execute(sql);
        }
        c.close();
        // The doubled backslash reaches SQL as mds\_%, which escapes the underscore so it matches
        // only a literal "mds_" prefix.
        String columns = "SELECT CONCAT(TABLE_SCHEMA, '.', COLUMN_NAME) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA LIKE 'mds\\_%' AND COLUMN_NAME IN ('ADDED', 'TAKEN') ORDER BY 1";

        Runner added = Runner.java(home.dir, MDSTest.class.getName(), home.dir.getPath(), "ADDED");
        // The loaded list names only the two extra sources, not default.
        assertTrue(added.output.contains("data sources: [mds_ds2, mds_ds3]") && !added.output.contains("failed"), added.output);
        // ADDED appears in mds_home and mds_ds2 but not in mds_ds3, which has no Item;
        // ColumnDetails then holds one ADDED row.
        assertEquals(List.of("mds_ds2.ADDED", "mds_ds2.TAKEN", "mds_home.ADDED"), home.query(columns));
        assertEquals(List.of(1L), home.query("SELECT COUNT(*) FROM ColumnDetails WHERE COLUMN_NAME = 'ADDED'"));

        Runner taken = Runner.java(home.dir, MDSTest.class.getName(), home.dir.getPath(), "TAKEN");
        assertTrue(taken.output.contains("failed: "), taken.output);
        // After the TAKEN failure, mds_home has no TAKEN column and no catalog row, so the change
        // made before the failure was undone; mds_ds2 keeps only the TAKEN it had from the start.
        assertEquals(List.of("mds_ds2.ADDED", "mds_ds2.TAKEN", "mds_home.ADDED"), home.query(columns));
        assertEquals(List.of(0L), home.query("SELECT COUNT(*) FROM ColumnDetails WHERE COLUMN_NAME = 'TAKEN'"));

        Runner late = Runner.java(home.dir, MDSTest.class.getName(), home.dir.getPath(), "LATE", "unloaded");
        assertEquals(List.of("mds_ds2", "mds_home"), home.query("SELECT TABLE_SCHEMA FROM information_schema.COLUMNS WHERE TABLE_SCHEMA LIKE 'mds\\_%' AND COLUMN_NAME = 'LATE' ORDER BY 1"), late.output);
    }
}
