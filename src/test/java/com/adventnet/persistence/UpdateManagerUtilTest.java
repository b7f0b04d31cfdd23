/*
 * Tests UpdateManagerUtil helpers in two ways. The DB test lays out and patches a MariaDB home,
 * prepares an empty helpers_copy database, and runs main in a child JVM; main initializes the
 * framework, calls the helpers in order and prints two result lines, which the test checks along
 * with the database. The other tests set server.home and server.dir on a temporary folder holding
 * only Patch/ and call helpers in the test JVM; the AfterEach clears both properties again.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.mfw.ConsoleOut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * UpdateManagerUtil's helpers as patch code calls them: those that touch the DB in a child JVM on a
 * DB laid out from example/home, the others in place on a server home of a Patch/ folder only.
 */
class UpdateManagerUtilTest
{
    /** The caller's code, run in a child JVM on the server home in args[0]. */
    public static void main(String[] args) throws Exception
    {
        // Comes before every helper call, since it sets server.home and initializes the framework
        // for patch SHOP_2 of that home.
        ServerHome.initialize(args[0]);
        // Copies the data of the Shop dictionary from the helpers database into helpers_copy,
        // whose tables the test created empty; the test expects Ink, Pad and Pen in
        // helpers_copy.Item.
        UpdateManagerUtil.importData("helpers", "helpers_copy", MetaDataUtil.getDataDictionary("Shop"));

        // Adds to Item a nullable BIGINT column CODE with a value generator named Item.CODE; the
        // existing rows have no value for it yet.
        AlterTableQuery code = new AlterTableQueryImpl("Item", 1);
        code.setColumnName("CODE");
        code.setDataType("BIGINT");
        code.setNullable(true);
        UniqueValueGeneration uvg = new UniqueValueGeneration();
        uvg.setGeneratorName("Item.CODE");
        code.setUniqueValueGeneration(uvg);
        DataAccess.alterTable(code);
        // Fills CODE for the rows already in Item; the test expects three distinct values, one per
        // item.
        UpdateManagerUtil.generateValuesForNewUVGColumn("Item", "CODE");
        // Must print "notNull: true false": CODE, now filled, can be made NOT NULL, while a query
        // on Item that names no column yields false.
        ConsoleOut.println("notNull: " + UpdateManagerUtil.makeColumnAsNotNull(code) + " " + UpdateManagerUtil.makeColumnAsNotNull(new AlterTableQueryImpl("Item", 3)));
        AlterTableQuery note = new AlterTableQueryImpl("Item", 1);
        note.setColumnName("NOTE");
        note.setDataType("CHAR");
        note.setMaxLength(20);
        // NOTE gets the default 'x', and the test expects it to end as NOT NULL with that default.
        note.setDefaultValue("x");
        note.setNullable(true);
        DataAccess.alterTable(note);
        UpdateManagerUtil.makeColumnAsNotNull(note);
        // The test expects [Shop, Extra, Old] as the modified modules and [Persistence, Shop,
        // Extra] as the module order.
        ConsoleOut.println("modules: " + UpdateManagerUtil.getModifiedModules() + " " + UpdateManagerUtil.getModuleOrderList());

        // Adds TABLE_ID to UVHValues. The statement after it moves each row to the id form:
        // TABLE_ID looked up in TableDetails by name, with TABLE_NAME and COLUMN_NAME cleared.
        AlterTableQuery tableId = new AlterTableQueryImpl("UVHValues", 1);
        tableId.setColumnName("TABLE_ID");
        tableId.setDataType("BIGINT");
        tableId.setNullable(true);
        DataAccess.alterTable(tableId);
        RelationalAPI api = RelationalAPI.getInstance();
        api.execute("UPDATE UVHValues SET TABLE_ID = (SELECT t.TABLE_ID FROM TableDetails t WHERE t.TABLE_NAME = UVHValues.TABLE_NAME), TABLE_NAME = NULL, COLUMN_NAME = NULL");
        // The forward helper runs on rows that carry only TABLE_ID.
        UpdateManagerUtil.handleUVHValuesTableDDChange();
        // Clears the ids so the revert helper runs without them; the test's final query expects
        // TABLE_ID to match TableDetails again, next to the names.
        api.execute("UPDATE UVHValues SET TABLE_ID = NULL");
        UpdateManagerUtil.handleUVHValuesTableDDChangeForRevert();
        // Exits with 0 explicitly, which the test asserts.
        System.exit(0);
    }

    @Test
    void importDataUVGValuesNotNullAndUVHValuesColumnsBothWays() throws Exception
    {
        ServerHome home = new ServerHome("helpers");
        home.layOut();
        // The patch step runs on the home already laid out.
        home.patch();
        Connection c = home.connect();
        Statement s = c.createStatement();
        // helpers_copy gets empty tables shaped like Item, Purchase and Legacy, as the target of
        // the import.
        s.execute("DROP DATABASE IF EXISTS helpers_copy");
        s.execute("CREATE DATABASE helpers_copy");
        for (String table : List.of("Item", "Purchase", "Legacy"))
        {
            s.execute("CREATE TABLE helpers_copy." + table + " LIKE " + table);
        }
        c.close();
        // The child runs this class's main with the home folder as both its working directory and
        // its argument.
        Runner caller = Runner.java(home.dir, UpdateManagerUtilTest.class.getName(), home.dir.getPath());
        assertEquals(0, caller.exitCode, caller.output);
        assertTrue(caller.output.contains("notNull: true false"), caller.output);
        assertTrue(caller.output.contains("modules: [Shop, Extra, Old] [Persistence, Shop, Extra]"), caller.output);
        assertEquals(List.of("NO 'x'"), home.query("SELECT CONCAT(IS_NULLABLE, ' ', COLUMN_DEFAULT) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'helpers' AND TABLE_NAME = 'Item' AND COLUMN_NAME = 'NOTE'"));
        assertEquals(List.of("Ink", "Pad", "Pen"), home.query("SELECT NAME FROM helpers_copy.Item ORDER BY NAME"));
        assertEquals(List.of("3 NO"), home.query("SELECT CONCAT(COUNT(DISTINCT CODE), ' ', (SELECT IS_NULLABLE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'helpers' AND TABLE_NAME = 'Item' AND COLUMN_NAME = 'CODE')) FROM Item"));
        // Rows are ordered by table name descending, so the OldThing row comes first; the trailing
        // 1 is MariaDB's true for the TABLE_ID comparison.
        assertEquals(List.of("OldThing:OLD_ID:a OldThing.OLD_ID 1", "Item:ITEM_ID:ink Item.ITEM_ID 1", "Item:ITEM_ID:pad Item.ITEM_ID 1", "Item:ITEM_ID:pen Item.ITEM_ID 1"),
            home.query("SELECT CONCAT(PATTERN, ' ', TABLE_NAME, '.', COLUMN_NAME, ' ', TABLE_ID = (SELECT t.TABLE_ID FROM TableDetails t WHERE t.TABLE_NAME = UVHValues.TABLE_NAME)) FROM UVHValues ORDER BY TABLE_NAME DESC, PATTERN"));
    }

    @AfterEach
    void clearHome()
    {
        // Clears what home() sets, so one test's home does not leak into the next test run in this
        // JVM.
        System.clearProperty("server.home");
        System.clearProperty("server.dir");
    }

    private static File home() throws Exception
    {
        File dir = Files.createTempDirectory("helpers_home").toFile();
        System.setProperty("server.home", dir.getPath());
        System.setProperty("server.dir", dir.getPath());
        // Only an empty Patch folder is created; each test adds what it needs beneath it.
        new File(dir, "Patch").mkdirs();
        return dir;
    }

    @Test
    void haltThenCheckForPPMErrorsRefuses() throws Exception
    {
        File dir = home();
        // The check passes while no ppm.err exists. halt then returns 5 and writes Patch/ppm.err,
        // after which the same check throws.
        UpdateManagerUtil.checkForPPMErrors();
        assertEquals(5, UpdateManagerUtil.halt("test"));
        assertTrue(new File(dir, "Patch/ppm.err").exists());
        assertThrows(RuntimeException.class, UpdateManagerUtil::checkForPPMErrors);
    }

    @Test
    void aLaterPatchWhosePPMPropertiesSayUninstallFalseBlocksUninstall() throws Exception
    {
        File dir = home();
        for (String version : List.of("P1", "P2"))
        {
            new File(dir, "Patch/" + version).mkdirs();
            Files.writeString(new File(dir, "Patch/" + version + "/inf.xml").toPath(), "<patch/>");
        }
        // P2's update.jar carries conf/ppm.properties with uninstall=false.
        File jar = new File(dir, "Patch/P2/main/PostInstall/updatemanager/update.jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("conf/ppm.properties"));
        out.write("uninstall=false\n".getBytes());
        out.close();
        Properties patch = new Properties();
        patch.setProperty("patchversion", "P1");
        patch.setProperty("context", "main");
        // Uninstalling P1 is refused while P2's jar says uninstall=false and allowed once the jar
        // is gone; the second argument is an empty stream both times.
        assertFalse(UpdateManagerUtil.isPatchVersionsUninstall(patch, new ByteArrayInputStream(new byte[0])));
        jar.delete();
        assertTrue(UpdateManagerUtil.isPatchVersionsUninstall(patch, new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void getPortReadsTheUrlsPort()
    {
        assertEquals(3306, UpdateManagerUtil.getPort("jdbc:mariadb://127.0.0.1:3306/i10"));
        // With no port in the URL, getPort returns 0.
        assertEquals(0, UpdateManagerUtil.getPort("jdbc:mariadb://localhost/i10"));
    }
}
