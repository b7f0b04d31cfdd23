/*
 * main runs in a child JVM on a home laid out at version 1 and patched to version 2. It points a
 * DefaultDDUpdator at the Shop dictionary, runs update, and prints NAME's max length, Legacy's
 * definition and Review's name from the metadata cache. The test checks that line, then reads
 * information_schema for columns, indexes and foreign keys, and the catalog tables for Shop's
 * stored definitions.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.ConsoleOut;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * DefaultDDUpdator as a caller's code uses it, on a DB laid out from version 1 of example/home's
 * Shop module, updated to example/patch's version 2.
 */
class DefaultDDUpdatorTest
{
    /** The caller's code, run in a child JVM on the server home in args[0]. */
    public static void main(String[] args) throws Exception
    {
        ServerHome.initialize(args[0]);
        DDUpdator updator = new DefaultDDUpdator();
        updator.addDDURL("conf/Shop/data-dictionary.xml");
        updator.setDDChangeListener(new DefaultDDChangeListener());
        updator.update();
        // The expected line is "cache: 100 null Review": NAME is widened to 100, Legacy is gone
        // from the cache and Review has been added.
        ConsoleOut.println("cache: " + MetaDataUtil.getTableDefinitionByName("Item").getColumnDefinitionByName("NAME").getMaxLength()
            + " " + MetaDataUtil.getTableDefinitionByName("Legacy") + " " + MetaDataUtil.getTableDefinitionByName("Review").getTableName());
        System.exit(0);
    }

    @Test
    void updateBringsTheDBTheCatalogAndTheCacheToVersion2() throws Exception
    {
        ServerHome home = new ServerHome("dd_updator");
        home.layOut();
        home.patch();
        Runner caller = Runner.java(home.dir, DefaultDDUpdatorTest.class.getName(), home.dir.getPath());
        // A nonzero exit code fails the test, with the child's output as the message.
        assertEquals(0, caller.exitCode, caller.output);
        assertTrue(caller.output.contains("cache: 100 null Review"), caller.output);

        String columns = "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', COLUMN_TYPE, ' ', IS_NULLABLE) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'dd_updator' AND TABLE_NAME IN ('Item', 'Purchase', 'Review', 'Legacy') ORDER BY TABLE_NAME, ORDINAL_POSITION";
        // Version 2 shows here as NAME varchar(100), the added NOTE column, a NOT NULL QTY and the
        // new Review table; Legacy no longer exists.
        assertEquals(List.of("Item.ITEM_ID bigint(20) NO", "Item.NAME varchar(100) NO", "Item.PRICE int(11) YES", "Item.NOTE varchar(200) YES",
            "Purchase.PURCHASE_ID bigint(20) NO", "Purchase.ITEM_ID bigint(20) YES", "Purchase.QTY int(11) NO",
            "Review.REVIEW_ID bigint(20) NO", "Review.ITEM_ID bigint(20) NO", "Review.TEXT varchar(500) YES"), home.query(columns));
        assertEquals(List.of("Item_IDX"), home.query("SELECT DISTINCT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = 'dd_updator' AND TABLE_NAME = 'Item' AND INDEX_NAME <> 'PRIMARY'"));
        // Both Purchase's and Review's foreign keys must reference Item.
        assertEquals(List.of("Purchase_FK", "Review_FK"), home.query("SELECT CONSTRAINT_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'dd_updator' AND REFERENCED_TABLE_NAME = 'Item' ORDER BY 1"));

        String catalog = "SELECT CONCAT(t.TABLE_NAME, '.', c.COLUMN_NAME, ' ', c.MAX_SIZE) FROM TableDetails t JOIN ColumnDetails c ON c.TABLE_ID = t.TABLE_ID JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'Shop' ORDER BY c.COLUMN_ID";
        List<Object> shop = home.query(catalog);
        // The catalog records QTY, an INTEGER column, with a MAX_SIZE of -1.
        assertTrue(shop.containsAll(List.of("Item.NAME 100", "Item.NOTE 200", "Purchase.QTY -1", "Review.TEXT 500")), shop.toString());
        assertTrue(!shop.toString().contains("Legacy"), shop.toString());
        // The escaped underscore in the LIKE pattern keeps only names that contain a literal
        // underscore.
        assertEquals(List.of("Item_IDX", "Purchase_FK", "Review_FK"), home.query("SELECT CONSTRAINT_NAME FROM ConstraintDefinition WHERE CONSTRAINT_TYPE IN (3, 4) AND CONSTRAINT_NAME LIKE '%\\_%' AND TABLE_ID IN (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME IN ('Item', 'Purchase', 'Review')) ORDER BY 1"));
        // The patch also brings the module Extra into the Module table, at order 3.
        assertEquals(List.of(3), home.query("SELECT MODULEORDER FROM Module WHERE MODULENAME = 'Extra'"));
    }
}
