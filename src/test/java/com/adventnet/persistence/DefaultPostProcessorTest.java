/*
 * Runs the persistence install and revert jobs through the runner against a Shop server home and
 * checks the database after each job. The main test lays the home out at SHOP_1, patches it to
 * SHOP_2, installs with all four processors, then reverts. It checks the recorded version, the
 * application tables, the Item and Purchase rows, the modules and the dominant-table catalog after
 * each step. A second test breaks the install in two ways and checks that the same run reverts
 * every processor that had already run, leaving the database as it was.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * DefaultPostProcessor through the runner: example/home laid out at SHOP_1, patched to SHOP_2 by
 * example/patch.sh, installed, then reverted.
 */
class DefaultPostProcessorTest
{
    /**
     * Install order: start the DB, pre-process, post-process, stop the DB; the failure test reads
     * this order by index, so INSTALL[2] must stay the post-processor.
     */
    static final String[] INSTALL = {StartDBPreProcessor.class.getName(), DefaultPreProcessor.class.getName(),
        DefaultPostProcessor.class.getName(), StopDBPostProcessor.class.getName()};

    static String version(ServerHome home) throws Exception
    {
        // With (?s) the leading greedy .* runs to the last "Version" entry, so that entry's value
        // is the result; if the file has no such entry, replaceAll returns the whole file and the
        // assertions comparing against a version fail.
        return Files.readString(home.file("conf/Persistence/persistence-configurations.xml").toPath()).replaceAll("(?s).*\"Version\" value=\"([^\"]*)\".*", "$1");
    }

    @Test
    void installMigratesToVersion2AndRevertBringsVersion1Back() throws Exception
    {
        ServerHome home = new ServerHome("post_install");
        // The handler resolves Purchase.ITEM_ID through Item.NAME, which is why purchases.xml
        // gives ITEM_ID as "Pen" rather than as an id; the join query below turns the stored id
        // back into that name.
        home.write("conf/Shop/dynamic-value-handlers.xml", "<d><handler table=\"Purchase\" column=\"ITEM_ID\" reference-table=\"Item\" name-column=\"NAME\" id-column=\"ITEM_ID\"/></d>");
        home.write("conf/Shop/conf-files.xml", "<c><ConfFile URL=\"items.xml\"/><ConfFile URL=\"purchases.xml\"/></c>");
        home.write("conf/Shop/purchases.xml", "<p><Purchase PURCHASE_ID=\"Purchase:PURCHASE_ID:p1\" ITEM_ID=\"Pen\"/></p>");
        home.layOut();
        home.patch();
        // the backed-up Shop listed its dictionary in a dd-files.xml that the current conf no longer has
        home.write("Patch/SHOP_2/main/conf/Shop/dd-files.xml", "<f><ConfFile URL=\"data-dictionary.xml\"/></f>");
        // The backup keeps purchases naming Pen while the current conf below names Pad, so install
        // should leave the purchase on Pad and revert should bring it back to Pen.
        ServerHome.copy(home.file("conf/Shop/purchases.xml"), home.file("Patch/SHOP_2/main/conf/Shop/purchases.xml"));
        home.write("conf/Shop/purchases.xml", "<p><Purchase PURCHASE_ID=\"Purchase:PURCHASE_ID:p1\" ITEM_ID=\"Pad\"/></p>");
        String dd = Files.readString(home.file("conf/Shop/data-dictionary.xml").toPath());
        // Dropping nullable="false" from QTY makes the current dictionary differ from the
        // backed-up one in that column's nullability, so install has a column change to apply and
        // revert one to undo.
        home.write("conf/Shop/data-dictionary.xml", dd.replace("\"QTY\" data-type=\"INTEGER\" nullable=\"false\"", "\"QTY\" data-type=\"INTEGER\""));
        // Each of the four processors must report 1 for install; the loop puts the whole runner
        // output into any failure message.
        Runner run = home.run("install", new Properties(), INSTALL);
        for (String processor : INSTALL)
        {
            assertTrue(run.output.contains(processor + " install returned 1"), run.output);
        }
        assertEquals("SHOP_2", version(home));
        // The configuration that install overwrote is kept as a .backup under the patch directory
        // and must still name SHOP_1.
        assertTrue(Files.readString(home.file("Patch/SHOP_2/main/conf/Persistence/persistence-configurations.xml.backup").toPath()).contains("SHOP_1"));
        assertEquals(List.of("ExtraThing", "Item", "Purchase", "Review"), tables(home));
        assertEquals(List.of("Cap 7", "Pad 3", "Pen 12"), home.query("SELECT CONCAT(NAME, ' ', PRICE) FROM Item ORDER BY NAME"));
        assertEquals(List.of("extra x"), home.query("SELECT LABEL FROM ExtraThing"));
        String purchased = "SELECT i.NAME FROM Purchase p JOIN Item i ON i.ITEM_ID = p.ITEM_ID";
        assertEquals(List.of("Pad"), home.query(purchased));
        assertEquals(List.of("Extra", "Persistence", "Shop"), home.query("SELECT MODULENAME FROM Module ORDER BY 1"));
        assertEquals(List.of("Item", "SelectQuery"), home.query("SELECT t.TABLE_NAME FROM DominantTableConfig d JOIN TableDetails t ON t.TABLE_ID = d.DOMINANTTABLEID ORDER BY 1"));

        // Revert runs the processors in reverse install order and leaves out the stop processor;
        // only the post-processor's result is checked.
        run = home.run("revert", new Properties(), DefaultPostProcessor.class.getName(), DefaultPreProcessor.class.getName(), StartDBPreProcessor.class.getName());
        assertTrue(run.output.contains(DefaultPostProcessor.class.getName() + " revert returned 1"), run.output);
        assertEquals("SHOP_1", version(home));
        assertEquals(List.of("Item", "Legacy", "OldThing", "Purchase"), tables(home));
        // OldThing comes back after revert but holds no rows.
        assertEquals(List.of(0L), home.query("SELECT COUNT(*) FROM OldThing"));
        // Item returns to exactly its three SHOP_1 columns, in their original order.
        assertEquals(List.of("ITEM_ID", "NAME", "PRICE"), home.query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'post_install' AND TABLE_NAME = 'Item' ORDER BY ORDINAL_POSITION"));
        assertEquals(List.of("Ink 5", "Pad 3", "Pen 10"), home.query("SELECT CONCAT(NAME, ' ', PRICE) FROM Item ORDER BY NAME"));
        assertEquals(List.of("Pen"), home.query(purchased));
        assertEquals(List.of("Item", "Legacy", "OldThing", "Purchase"), home.query("SELECT t.TABLE_NAME FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME IN ('Shop', 'Extra', 'Old') ORDER BY 1"));
        assertEquals(List.of("Old", "Persistence", "Shop"), home.query("SELECT MODULENAME FROM Module ORDER BY 1"));
    }

    @Test
    void aFailedInstallIsRevertedInTheSameRun() throws Exception
    {
        // a DO-XML row the DB refuses (NAME is NOT NULL), then a dictionary change the data refuses
        failedInstallIsReverted("post_failed", "conf/Shop/items.xml", "(<Item )", "<Item ITEM_ID=\"Item:ITEM_ID:bad\" PRICE=\"1\"/>$1");
        failedInstallIsReverted("post_refused", "conf/Shop/data-dictionary.xml", "max-size=\"100\"", "max-size=\"2\"");
    }

    static void failedInstallIsReverted(String db, String path, String regex, String replacement) throws Exception
    {
        ServerHome home = new ServerHome(db);
        home.layOut();
        home.patch();
        // Only the first match of regex is replaced, so only one row or one attribute in the file
        // is changed.
        home.write(path, Files.readString(home.file(path).toPath()).replaceFirst(regex, replacement));
        Runner run = home.run("install", new Properties(), INSTALL);
        // The post-processor fails with 9, then it and the two pre-processors revert newest first,
        // each returning 1; the stop processor must not run at all.
        assertTrue(run.output.contains(INSTALL[2] + " install returned 9\n" + INSTALL[2] + " revert returned 1\n"
            + INSTALL[1] + " revert returned 1\n" + INSTALL[0] + " revert returned 1") && !run.output.contains(INSTALL[3]), run.output);
        assertEquals("SHOP_1", version(home));
        assertEquals(List.of("Item", "Legacy", "OldThing", "Purchase"), tables(home));
        assertEquals(List.of("ITEM_ID", "NAME", "PRICE"), home.query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + db + "' AND TABLE_NAME = 'Item' ORDER BY ORDINAL_POSITION"));
        assertEquals(List.of("Old", "Persistence", "Shop"), home.query("SELECT MODULENAME FROM Module ORDER BY 1"));
    }

    /** The application tables of the DB (the framework's own left out). */
    static List<Object> tables(ServerHome home) throws Exception
    {
        // Only the named application tables in this home's own schema are listed, so tables left
        // by other tests' schemas on the same server do not show up.
        return home.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + home.db + "' AND TABLE_NAME IN ('Item', 'Purchase', 'Review', 'Legacy', 'OldThing', 'ExtraThing') ORDER BY 1");
    }
}
