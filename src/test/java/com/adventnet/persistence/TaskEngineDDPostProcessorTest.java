/*
 * Checks TaskEngineDDPostProcessor.install on a MariaDB home whose WorkEngine data dictionary
 * holds TaskEngine_Task, Schedule and related tables. The database is first laid out with only
 * Persistence and WorkEngine in module.xml; TaskEngine is then added to module.xml, so the
 * processor sees a module the database lacks. Before each run, the table orders of Module and
 * Schedule are nulled. The second run comes after TaskEngine_Task is dropped from both the
 * database and TableDetails. The assertions compare modules, applications, table ownership and
 * foreign keys in MariaDB and in the catalog.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * TaskEngineDDPostProcessor.install through the runner, first on a DB that has TaskEngine_Task,
 * then, that table dropped, on one that has not.
 */
class TaskEngineDDPostProcessorTest
{
    /**
     * Shared tail of both FK queries: the three tables whose foreign keys the test follows, with
     * names sorted so the lists compare in a fixed order.
     */
    static final String TABLES = " IN ('Scheduled_WorkFlow', 'Task_Input', 'Default_Task_Input') ORDER BY 1";

    /**
     * The live foreign keys of those tables as MariaDB reports them, in schema taskengine, the
     * database ServerHome creates for this test.
     */
    static final String FKS = "SELECT CONSTRAINT_NAME FROM information_schema.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'taskengine' AND CONSTRAINT_TYPE = 'FOREIGN KEY' AND TABLE_NAME" + TABLES;

    /**
     * The same names taken from the framework's catalog, joining constraints to their tables; the
     * test expects this list to equal the one from FKS.
     */
    static final String CATALOG_FKS = "SELECT c.CONSTRAINT_NAME FROM ConstraintDefinition c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE c.CONSTRAINT_TYPE = 3 AND t.TABLE_NAME" + TABLES;

    /**
     * Counts rows the processor should have fixed. A result of 0 means no table lacks an order and
     * Module and Schedule each hold ten times their id; a Schedule row with TABLE_ID 7 passes only
     * with TABLE_ORDER 70.
     */
    static final String ORDERS = "SELECT COUNT(*) FROM TableDetails WHERE TABLE_ORDER IS NULL OR (TABLE_NAME IN ('Module', 'Schedule') AND TABLE_ORDER <> TABLE_ID * 10)";

    @Test
    void installFillsTheOrdersAndMovesTheTablesToTaskEngineWhenTaskEngineTaskIsMissing() throws Exception
    {
        ServerHome home = new ServerHome("taskengine");
        // This first module.xml names no TaskEngine, so the layout below sees only Persistence and
        // WorkEngine.
        home.write("conf/module.xml", "<m><Module MODULENAME=\"Persistence\" MODULEORDER=\"1\"/><Module MODULENAME=\"WorkEngine\" MODULEORDER=\"2\"/></m>");
        String id = "<column name=\"ID\" data-type=\"BIGINT\" nullable=\"false\"/>";
        String ref = "<column name=\"REF\" data-type=\"BIGINT\"/>";
        // Five foreign keys, each pointing at Schedule or at a table that does: Scheduled_WorkFlow
        // refers to Schedule twice, Task_Input to Schedule and to Scheduled_WorkFlow, and
        // Default_Task_Input to Task_Input.
        home.write("conf/WorkEngine/data-dictionary.xml", DataModelUpdateUtilTest.HEAD + "<data-dictionary name=\"WorkEngine\">"
            + table("TaskEngine_Task", id, "") + table("Schedule", id, "") + table("Periodic", id, "") + table("Calendar", id, "")
            + table("Composite", id, "") + table("Schedule_Audit", id, "")
            + table("Scheduled_WorkFlow", id + ref, fk("ScheduledWorkFlow_FK1", "ID", "Schedule") + fk("ScheduledWorkFlow_FK4", "REF", "Schedule"))
            + table("Task_Input", id + ref, fk("Task_Input_FK1", "REF", "Schedule") + fk("Task_Input_FK2", "REF", "Scheduled_WorkFlow"))
            + table("Default_Task_Input", id + ref, fk("Default_Task_Input_FK2", "REF", "Task_Input")) + "</data-dictionary>");
        home.layOut();
        // TaskEngine, with order 3, is added only after the layout, so the database has no row for
        // it when the processor runs.
        home.write("conf/module.xml", "<m><Module MODULENAME=\"Persistence\" MODULEORDER=\"1\"/><Module MODULENAME=\"WorkEngine\" MODULEORDER=\"2\"/>"
            + "<Module MODULENAME=\"TaskEngine\" MODULEORDER=\"3\"/></m>");
        // The five FK names in ORDER BY 1 order, which both queries must return before the first
        // run.
        List<Object> fks = List.of("Default_Task_Input_FK2", "ScheduledWorkFlow_FK1", "ScheduledWorkFlow_FK4", "Task_Input_FK1", "Task_Input_FK2");
        assertEquals(fks, home.query(FKS));
        assertEquals(fks, home.query(CATALOG_FKS));

        // Nulls the two orders the processor is expected to refill; the next line confirms these
        // are the only nulls.
        execute(home, "UPDATE TableDetails SET TABLE_ORDER = NULL WHERE TABLE_NAME IN ('Module', 'Schedule')");
        assertEquals(List.of(2L), home.query("SELECT COUNT(*) FROM TableDetails WHERE TABLE_ORDER IS NULL"));
        Runner run = home.run("install", new Properties(), TaskEngineDDPostProcessor.class.getName());
        assertTrue(run.output.contains(TaskEngineDDPostProcessor.class.getName() + " install returned 1"), run.output);
        assertEquals(List.of(0L), home.query(ORDERS));
        // While TaskEngine_Task exists, the processor fills the orders but leaves the Module rows
        // and the foreign keys as they were.
        assertEquals(List.of("Persistence", "WorkEngine"), home.query("SELECT MODULENAME FROM Module ORDER BY 1"));
        assertEquals(fks, home.query(FKS));
        assertEquals(fks, home.query(CATALOG_FKS));

        // Removes the table and its catalog row so the second run finds TaskEngine_Task missing.
        // The orders are nulled again, so that run must refill them too.
        execute(home, "DROP TABLE TaskEngine_Task");
        execute(home, "DELETE FROM TableDetails WHERE TABLE_NAME = 'TaskEngine_Task'");
        execute(home, "UPDATE TableDetails SET TABLE_ORDER = NULL WHERE TABLE_NAME IN ('Module', 'Schedule')");
        run = home.run("install", new Properties(), TaskEngineDDPostProcessor.class.getName());
        assertTrue(run.output.contains(TaskEngineDDPostProcessor.class.getName() + " install returned 1"), run.output);
        assertEquals(List.of(0L), home.query(ORDERS));
        // The newest Module row must be TaskEngine, with the order 3 given in module.xml.
        assertEquals(List.of("3 TaskEngine"), home.query("SELECT CONCAT(MODULEORDER, ' ', MODULENAME) FROM Module WHERE MODULE_ID = (SELECT MAX(MODULE_ID) FROM Module)"));
        assertEquals(List.of("TaskEngine"), home.query("SELECT APPL_NAME FROM SB_Applications WHERE APPL_ID = (SELECT MAX(APPL_ID) FROM SB_Applications)"));
        // Seven tables must now belong to the TaskEngine application, and Scheduled_WorkFlow is
        // not among them.
        assertEquals(List.of("Calendar", "Composite", "Default_Task_Input", "Periodic", "Schedule", "Schedule_Audit", "Task_Input"),
            home.query("SELECT t.TABLE_NAME FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'TaskEngine' ORDER BY 1"));
        // After the move, neither MariaDB nor the catalog shows any foreign key on the three
        // tables.
        assertEquals(List.of(), home.query(FKS));
        assertEquals(List.of(), home.query(CATALOG_FKS));
    }

    /**
     * Builds a table element with ID as its primary key, named after the table plus _PK, followed
     * by the given foreign keys.
     */
    static String table(String name, String columns, String fks)
    {
        return "<table name=\"" + name + "\">" + columns + "<primary-key name=\"" + name + "_PK\" columns=\"ID\"/>" + fks + "</table>";
    }

    /**
     * A foreign key from one local column to the ID column of master.
     */
    static String fk(String name, String column, String master)
    {
        return "<foreign-key name=\"" + name + "\" reference-table=\"" + master + "\" local-columns=\"" + column + "\" reference-columns=\"ID\"/>";
    }

    /**
     * Runs one statement on the test database, on a connection of its own.
     */
    static void execute(ServerHome home, String sql) throws Exception
    {
        Connection c = home.connect();
        Statement s = c.createStatement();
        s.execute(sql);
        c.close();
    }
}
