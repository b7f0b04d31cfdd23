/*
 * Runs StartDBPreProcessor and DefaultPreProcessor through the runner on MySQL homes laid out and
 * then altered directly over JDBC. One test strips catalog columns and tables and checks that
 * install restores them; one checks that only the home's own schema is examined. Another shows
 * that install refuses to start while the home's lock names a listening port, or after a failure
 * marker was left. The last reverts a home recorded at a base version and checks that the
 * personality tables are filled again from the conf.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * StartDBPreProcessor and DefaultPreProcessor install, through the runner, with StartDBServer false.
 */
class PreProcessorsTest
{
    static final String START = StartDBPreProcessor.class.getName();

    @Test
    void installLeavesTheDBUpAndBringsAnOlderCatalogUpToDate() throws Exception
    {
        ServerHome home = new ServerHome("pre_install");
        // A module whose STATUS column has the default X in the dictionary; after install the
        // catalog holds ACTIVE instead.
        home.write("conf/Auth/data-dictionary.xml", DataModelUpdateUtilTest.HEAD + "<data-dictionary name=\"Auth\"><table name=\"AaaAccSession\">"
            + "<column name=\"SESSION_ID\" data-type=\"BIGINT\"/><column name=\"STATUS\" data-type=\"CHAR\" max-size=\"20\" default-value=\"X\"/>"
            + "<primary-key name=\"AaaAccSession_PK\" columns=\"SESSION_ID\"/></table></data-dictionary>");
        home.write("conf/module.xml", "<m><Module MODULENAME=\"Persistence\" MODULEORDER=\"1\"/><Module MODULENAME=\"Auth\" MODULEORDER=\"2\"/></m>");
        home.layOut();
        Connection c = home.connect();
        Statement s = c.createStatement();
        // Each pair is dropped from both the physical table and ColumnDetails, so install has to
        // find it missing and add it to both.
        String[][] dropped = {{"ColumnDetails", "SQL_TYPE"}, {"Module", "ISPOPULATED"}, {"JoinRelCriteria", "VALUE_DATATYPE"}, {"RelationalCriteria", "VALUE_DATATYPE"}};
        for (String[] column : dropped)
        {
            s.execute("ALTER TABLE " + column[0] + " DROP COLUMN " + column[1]);
            s.execute("DELETE FROM ColumnDetails WHERE COLUMN_NAME = '" + column[1] + "' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = '" + column[0] + "')");
        }
        // DATA_TYPE is narrowed to 20 in both the table and the catalog; install must widen it to
        // varchar(50).
        s.execute("ALTER TABLE ColumnDetails MODIFY DATA_TYPE VARCHAR(20) NOT NULL");
        s.execute("UPDATE ColumnDetails SET MAX_SIZE = 20 WHERE COLUMN_NAME = 'DATA_TYPE'");
        s.execute("CREATE TABLE Tabs_Populated_ByXml (X INT)");
        // A table and catalog row that should not exist, borrowing Module's APPL_ID; install must
        // remove both.
        s.execute("INSERT INTO TableDetails SELECT 9999, 'Tabs_Populated_ByXml', APPL_ID, 99, 0 FROM TableDetails WHERE TABLE_NAME = 'Module'");
        s.execute("DROP TABLE ServerDetails");
        s.execute("DELETE FROM TableDetails WHERE TABLE_NAME = 'ServerDetails'");
        c.close();

        Properties props = new Properties();
        props.setProperty("handlePersDDChanges", "true");
        Runner run = home.run("install", props, START, DefaultPreProcessor.class.getName());
        // The two processors report in the order given, on adjacent lines.
        assertTrue(run.output.contains(START + " install returned 1\n" + DefaultPreProcessor.class.getName() + " install returned 1"), run.output);

        assertEquals(List.of("ACTIVE"), home.query("SELECT DEFAULT_VALUE FROM ColumnDetails WHERE COLUMN_NAME = 'STATUS'"));
        for (String[] column : dropped)
        {
            // Each dropped column counts once in information_schema and once in ColumnDetails.
            assertEquals(List.of(1L, 1L), List.of(
                home.query("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'pre_install' AND TABLE_NAME = '" + column[0] + "' AND COLUMN_NAME = '" + column[1] + "'").get(0),
                home.query("SELECT COUNT(*) FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = '" + column[0] + "' AND c.COLUMN_NAME = '" + column[1] + "'").get(0)), column[1]);
        }
        assertEquals(List.of("varchar(50)"), home.query("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'pre_install' AND TABLE_NAME = 'ColumnDetails' AND COLUMN_NAME = 'DATA_TYPE'"));
        assertEquals(List.of("ServerDetails"), home.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'pre_install' AND TABLE_NAME IN ('ServerDetails', 'Tabs_Populated_ByXml')"));
        assertEquals(List.of("ServerDetails"), home.query("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME IN ('ServerDetails', 'Tabs_Populated_ByXml')"));
    }

    @Test
    void installChecksColumnsInTheServerHomesDatabaseOnly() throws Exception
    {
        // A second home's schema on the same server still has every column; if install looked
        // beyond pre_own, that column would hide the one dropped here.
        new ServerHome("pre_other").layOut();
        ServerHome home = new ServerHome("pre_own");
        home.layOut();
        Connection c = home.connect();
        c.createStatement().execute("ALTER TABLE ConstraintDefinition DROP COLUMN ACTUAL_CONSTRAINT_NAME");
        c.close();
        Properties props = new Properties();
        props.setProperty("handlePersDDChanges", "true");
        Runner run = home.run("install", props, DefaultPreProcessor.class.getName());
        assertTrue(run.output.contains(DefaultPreProcessor.class.getName() + " install returned 1"), run.output);
        assertEquals(List.of(1L), home.query("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'pre_own' AND TABLE_NAME = 'ConstraintDefinition' AND COLUMN_NAME = 'ACTUAL_CONSTRAINT_NAME'"));
    }

    @Test
    void installRefusesWhileTheServerRunsOrAfterAFailure() throws Exception
    {
        ServerHome home = new ServerHome("pre_refuse");
        // A socket kept listening on the port named in bin/.lock makes the server look like it is
        // running; it is closed only after the run.
        ServerSocket running = new ServerSocket(0);
        home.write("bin/.lock", running.getLocalPort() + "\n");
        Runner run = home.run("install", new Properties(), START);
        running.close();
        // The refusal message is printed and no processor reports a result.
        assertTrue(run.output.contains("Please shutdown/stop the server before applying the patch.") && !run.output.contains("returned"), run.output);

        home.file("bin/.lock").delete();
        // With the lock gone, Patch/ppm.err alone is enough to make install refuse.
        home.write("Patch/ppm.err", "failed");
        run = home.run("install", new Properties(), START);
        assertTrue(run.output.contains("Some exception occurred during previous patch installation") && !run.output.contains("returned"), run.output);
    }

    @Test
    void revertToTheBaseVersionRepopulatesThePersonalities() throws Exception
    {
        ServerHome home = new ServerHome("pre_revert");
        String item = "<DominantTableConfig DOMINANTTABLEID=\"Item\" ISINDEXED=\"false\"/>"
            + "<PersonalityConfiguration PERSONALITYID=\"PersonalityConfiguration:PERSONALITYID:i\" PERSONALITYNAME=\"ItemPersonality\" DOMINANTTABLEID=\"Item\"/>"
            + "<ConstituentTable PERSONALITYID=\"PersonalityConfiguration:PERSONALITYID:i\" TABLEID=\"Purchase\" TABLEINDEX=\"0\" MANDATORY=\"false\"/>";
        home.write("conf/Shop/personality-configuration.xml", "<p>" + item + "</p>");
        home.layOut();
        // A dominant table that TableDetails doesn't know is skipped.
        home.write("conf/Shop/personality-configuration.xml", "<p>" + item + "<DominantTableConfig DOMINANTTABLEID=\"Nowhere\" ISINDEXED=\"false\"/>"
            + "<PersonalityConfiguration PERSONALITYID=\"PersonalityConfiguration:PERSONALITYID:n\" PERSONALITYNAME=\"NowherePersonality\" DOMINANTTABLEID=\"Nowhere\"/></p>");
        Connection c = home.connect();
        c.createStatement().execute("DELETE FROM DominantTableConfig");
        c.close();
        String conf = Files.readString(home.file("conf/Persistence/persistence-configurations.xml").toPath());
        // The recorded version is set to MICKEYLITE_1_0_M5_33, which is what makes this revert go
        // through repopulating the personalities.
        home.write("conf/Persistence/persistence-configurations.xml", conf.replace("SHOP_1", "MICKEYLITE_1_0_M5_33"));

        Runner run = home.run("revert", new Properties(), DefaultPreProcessor.class.getName());
        assertTrue(run.output.contains(DefaultPreProcessor.class.getName() + " revert returned 1"), run.output);
        // Emptied before revert, DominantTableConfig holds Item and SelectQuery again, both with
        // ISINDEXED 1.
        assertEquals(List.of("Item 1", "SelectQuery 1"), home.query("SELECT CONCAT(t.TABLE_NAME, ' ', d.ISINDEXED) FROM DominantTableConfig d JOIN TableDetails t ON t.TABLE_ID = d.DOMINANTTABLEID ORDER BY 1"));
        String constituents = "SELECT CONCAT(t.TABLE_NAME, ' ', c.TABLEINDEX, ' ', IFNULL(f.CONSTRAINT_NAME, '-')) FROM ConstituentTable c JOIN PersonalityConfiguration p ON p.PERSONALITYID = c.PERSONALITYID "
            + "JOIN TableDetails t ON t.TABLE_ID = c.TABLEID LEFT JOIN ConstraintDefinition f ON f.CONSTRAINT_ID = c.FKCONSTRAINT_ID WHERE p.PERSONALITYNAME = ";
        // The dominant table Item takes index 0, so Purchase, given TABLEINDEX 0 in the conf,
        // comes out at 1; neither has a foreign-key constraint, shown as "-".
        assertEquals(List.of("Item 0 -", "Purchase 1 -"), home.query(constituents + "'ItemPersonality' ORDER BY c.TABLEINDEX"));
        assertTrue(home.query(constituents + "'SelectQueryPersonality' ORDER BY c.TABLEINDEX").contains("SelectTable 1 SelectTable_FK"));
    }
}
