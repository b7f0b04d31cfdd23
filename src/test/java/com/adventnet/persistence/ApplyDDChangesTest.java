/*
 * Runs main in a child JVM on a server home laid out from the Shop module, where it seeds a row
 * and a foreign key that each of five altered dictionaries conflicts with, applies each variant
 * through applyDDChanges with its reverts, and prints whether it was applied or refused. The test
 * then checks that all five were refused and that Item's columns and the set of tables are as
 * before.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.mfw.ConsoleOut;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * applyDDChanges validates each alter against the data, and on install reverts the stages that ran.
 */
class ApplyDDChangesTest
{
    /**
     * The first variant swaps this exact text for a NOT NULL PRICE plus a new CHAR(5) EXTRA
     * column.
     */
    static final String PRICE = "<column name=\"PRICE\" data-type=\"INTEGER\"/>";

    /** The caller's code, run in a child JVM: applies each changed Shop dictionary in turn. */
    public static void main(String[] args) throws Exception
    {
        ServerHome.initialize(args[0]);
        // PRICE is NULL here, which trips the NOT NULL variant, and 'abcdef' has six characters,
        // which trips both the shrink of max-size 50 to 3 and the change of NAME to INTEGER.
        RelationalAPI.getInstance().execute("INSERT INTO Item VALUES (1000, 'abcdef', NULL)");
        // Beta sits outside the dictionary and references Purchase, so creating a table named Beta
        // (variant 3) and dropping Purchase (variant 4) both conflict with it.
        RelationalAPI.getInstance().execute("CREATE TABLE Beta (B_ID BIGINT, FOREIGN KEY (B_ID) REFERENCES Purchase (PURCHASE_ID))");
        String v1 = Files.readString(new File(args[0], "conf/Shop/data-dictionary.xml").toPath());
        // The last variant cuts the dictionary just before the Purchase table, so Purchase and
        // every table after it are dropped.
        String[] changed = {
            v1.replace(PRICE, "<column name=\"PRICE\" data-type=\"INTEGER\" nullable=\"false\"/><column name=\"EXTRA\" data-type=\"CHAR\" max-size=\"5\"/>"),
            v1.replace("max-size=\"50\"", "max-size=\"3\""),
            v1.replace("data-type=\"CHAR\" max-size=\"50\"", "data-type=\"INTEGER\""),
            v1.replace("</data-dictionary>", "<table name=\"Alpha\"><column name=\"A_ID\" data-type=\"BIGINT\"/><primary-key name=\"Alpha_PK\" columns=\"A_ID\"/></table>"
                + "<table name=\"Beta\"><column name=\"B_ID\" data-type=\"BIGINT\"/><primary-key name=\"Beta_PK\" columns=\"B_ID\"/></table></data-dictionary>"),
            v1.substring(0, v1.indexOf("<table name=\"Purchase\">")) + "</data-dictionary>"};
        for (int i = 0; i < changed.length; i++)
        {
            File file = new File(args[0], "v3-" + i + "/data-dictionary.xml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), changed[i]);
            DataDictionary dd = DataModelUpdateUtil.getDataDictionary(file.toURI().toURL());
            List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
            List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
            // Fills changes and reverts with one list per change type, indexed by the
            // DataModelUpdateUtil constants.
            DataModelUpdateUtil.generateChangesForDD(dd, changes, reverts);
            try
            {
                DataModelUpdateUtil.applyDDChanges(changes, reverts, new DefaultDDChangeListener());
                ConsoleOut.println("applied " + i);
            }
            catch (Exception e)
            {
                // Any exception counts as a refusal.
                ConsoleOut.println("refused " + i);
            }
        }
        System.exit(0);
    }

    @Test
    void alterationsTheDataForbidsAreRefusedAndReverted() throws Exception
    {
        ServerHome home = new ServerHome("apply_dd");
        home.layOut();
        Runner caller = Runner.java(home.dir, ApplyDDChangesTest.class.getName(), home.dir.getPath());
        assertEquals(0, caller.exitCode, caller.output);
        // All five variants must be refused, in order, one per line.
        assertTrue(caller.output.contains("refused 0\nrefused 1\nrefused 2\nrefused 3\nrefused 4"), caller.output);
        // Item keeps its three version-1 columns: there is no EXTRA, and NAME is still
        // varchar(50).
        assertEquals(List.of("ITEM_ID bigint(20)", "NAME varchar(50)", "PRICE int(11)"),
            home.query("SELECT CONCAT(COLUMN_NAME, ' ', COLUMN_TYPE) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'apply_dd' AND TABLE_NAME = 'Item' ORDER BY ORDINAL_POSITION"));
        // Alpha from variant 3 was reverted, while Beta, created in main, and Legacy are still
        // there.
        assertEquals(List.of("Beta", "Legacy"), home.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'apply_dd' AND TABLE_NAME IN ('Alpha', 'Beta', 'Legacy') ORDER BY 1"));
    }
}
