/*
 * Covers three things: getDataDictionary's treatment of bad allowed and default values, which
 * depends on the TO_VERSION system property, along with its reading of a dd-files list;
 * generateChangesForDD's split of a dictionary diff into per-type change and revert lists; and how
 * the LocalMetaData property lets a dictionary that fails validation be registered. write and dd
 * put the dictionaries in temp directories, and describe turns change lists into strings for
 * comparison. System properties such as UpdateOperation and TO_VERSION are set and left set for
 * later tests.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The in-memory half of the data-model utilities: reading dictionaries and comparing them.
 */
class DataModelUpdateUtilTest
{
    /**
     * dd prepends this prolog, so each file names data-dictionary.dtd as its DTD.
     */
    static final String HEAD = "<?xml version=\"1.0\"?>\n<!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">\n";

    /**
     * Creates any missing parent directories and replaces existing content, then returns the
     * file's URL, which is what the parsers take.
     */
    static URL write(File dir, String name, String content) throws Exception
    {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file.toURI().toURL();
    }

    /**
     * Wraps the table elements in a data-dictionary element named after the module.
     */
    static URL dd(File dir, String name, String module, String tables) throws Exception
    {
        return write(dir, name, HEAD + "<data-dictionary name=\"" + module + "\">" + tables + "</data-dictionary>");
    }

    @Test
    void getDataDictionaryClearsBadValuesOrRefusesThem() throws Exception
    {
        File dir = Files.createTempDirectory("dd").toFile();
        System.setProperty("UpdateOperation", "1");
        // KIND allows "abc", which is not an INTEGER, and SIZE's default "toolong" has 7
        // characters against a max-size of 3.
        URL bad = dd(dir, "Lenient/data-dictionary.xml", "Lenient",
            "<table name=\"Lenient_T\"><column name=\"ID\" data-type=\"BIGINT\"/>"
            + "<column name=\"KIND\" data-type=\"INTEGER\"><allowed-value>1</allowed-value><allowed-value>abc</allowed-value></column>"
            + "<column name=\"SIZE\" data-type=\"CHAR\" max-size=\"3\" default-value=\"toolong\"/>"
            + "<primary-key name=\"Lenient_T_PK\" columns=\"ID\"/></table>");
        // Under TO_VERSION V2 the bad values are cleared: the allowed values and the default come
        // back null, and their "table.column" names are recorded in wrongAVs and wrongDefVals.
        System.setProperty("TO_VERSION", "V2");
        DataDictionary dd = DataModelUpdateUtil.getDataDictionary(bad);
        TableDefinition td = dd.getTableDefinitionByName("Lenient_T");
        assertNull(td.getColumnDefinitionByName("KIND").getAllowedValues());
        assertNull(td.getColumnDefinitionByName("SIZE").getDefaultValue());
        assertTrue(DataModelUpdateUtil.wrongAVs.contains("Lenient_T.KIND"));
        assertTrue(DataModelUpdateUtil.wrongDefVals.contains("Lenient_T.SIZE"));

        System.setProperty("TO_VERSION", "MICKEYLITE_1_0_M5_33");
        // Under this TO_VERSION the same file is refused with a MetaDataException instead.
        assertThrows(MetaDataException.class, () -> DataModelUpdateUtil.getDataDictionary(bad));

        dd(dir, "Two/a.xml", "Two", "<table name=\"Two_A\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key name=\"Two_A_PK\" columns=\"ID\"/></table>");
        // Two_B's foreign key points at Two_A, which is defined in the other file.
        dd(dir, "Two/b.xml", "Two", "<table name=\"Two_B\"><column name=\"A_ID\" data-type=\"BIGINT\"/>"
            + "<foreign-key name=\"Two_B_FK\" reference-table=\"Two_A\" local-columns=\"A_ID\" reference-columns=\"ID\"/></table>");
        // The ConfFile URLs are given relative to dd-files.xml, and reading the list merges both
        // files into one dictionary named Two, in which the foreign key resolves across files.
        URL files = write(dir, "Two/dd-files.xml", "<dd-files><ConfFile URL=\"a.xml\"/><ConfFile URL=\"b.xml\"/></dd-files>");
        DataDictionary two = DataModelUpdateUtil.getDataDictionary(files);
        assertEquals("Two", two.getName());
        assertEquals(2, two.getTableDefinitions().size());
        assertEquals("Two_A", two.getTableDefinitionByName("Two_B").getForeignKeyList().get(0).getMasterTableName());
    }

    /**
     * Version 1: Item has an OLD column and a unique key and an index on PRICE; Gone exists; Ord
     * has a one-column primary key and a foreign key to Item.
     */
    static final String V1 =
        "<table name=\"Item\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\" data-type=\"CHAR\" max-size=\"50\"/>"
        + "<column name=\"PRICE\" data-type=\"INTEGER\"/><column name=\"OLD\" data-type=\"CHAR\" max-size=\"10\"/>"
        + "<primary-key name=\"Item_PK\" columns=\"ID\"/><unique-key name=\"Item_UK\" columns=\"PRICE\"/><index name=\"Item_IDX\" columns=\"PRICE\"/></table>"
        + "<table name=\"Gone\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key name=\"Gone_PK\" columns=\"ID\"/></table>"
        + "<table name=\"Ord\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"ITEM_ID\" data-type=\"BIGINT\"/>"
        + "<primary-key name=\"Ord_PK\" columns=\"ID\"/><foreign-key name=\"Ord_FK\" reference-table=\"Item\" local-columns=\"ITEM_ID\" reference-columns=\"ID\"/></table>";

    /**
     * Version 2 widens NAME from 50 to 80, drops OLD, and adds NOTE and a NOT NULL CODE. It moves
     * the unique key and the index to NAME under new names, gives Ord a two-column primary key and
     * a CASCADE foreign key under new names, drops Gone and adds Added.
     */
    static final String V2 =
        "<table name=\"Item\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\" data-type=\"CHAR\" max-size=\"80\"/>"
        + "<column name=\"PRICE\" data-type=\"INTEGER\"/><column name=\"NOTE\" data-type=\"CHAR\" max-size=\"20\"/>"
        + "<column name=\"CODE\" data-type=\"CHAR\" max-size=\"10\" nullable=\"false\"/>"
        + "<primary-key name=\"Item_PK\" columns=\"ID\"/><unique-key name=\"Item_UK2\" columns=\"NAME\"/><index name=\"Item_IDX2\" columns=\"NAME\"/></table>"
        + "<table name=\"Ord\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"ITEM_ID\" data-type=\"BIGINT\"/>"
        + "<primary-key name=\"Ord_PK2\" columns=\"ID,ITEM_ID\"/><foreign-key name=\"Ord_FK2\" reference-table=\"Item\" local-columns=\"ITEM_ID\" reference-columns=\"ID\" on-delete=\"CASCADE\"/></table>"
        + "<table name=\"Added\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key name=\"Added_PK\" columns=\"ID\"/></table>";

    /** Each change as "operation:table.column-or-constraint", a created table as its name. */
    static List<String> describe(List list)
    {
        List<String> out = new ArrayList<String>();
        // A null list, meaning no changes of that type, gives an empty result.
        for (Object change : list == null ? new ArrayList() : list)
        {
            if (change instanceof AlterTableQuery)
            {
                AlterTableQuery atq = (AlterTableQuery) change;
                try
                {
                    // Uses the column name when there is one, else the constraint name; for
                    // example, dropping Ord's foreign key gives "7:Ord.Ord_FK". Checked exceptions
                    // from the getters are rethrown unchecked.
                    out.add(atq.getOperationType() + ":" + atq.getTableName() + "." + (atq.getColumnName() != null ? atq.getColumnName() : atq.getConstraintName()));
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
            else
            {
                // Created and dropped tables arrive as TableDefinitions and are shown by their
                // names.
                out.add(change instanceof TableDefinition ? ((TableDefinition) change).getTableName() : change.toString());
            }
        }
        return out;
    }

    @Test
    void generateChangesForDDListsEachChangeWithItsRevert() throws Exception
    {
        File dir = Files.createTempDirectory("gen").toFile();
        System.setProperty("UpdateOperation", "1");
        DataDictionary oldDD = DataDictionaryParser.getDataDictionary(dd(dir, "v1.xml", "Shop", V1));
        // Both versions are parsed directly, bypassing getDataDictionary's value checks.
        DataDictionary newDD = DataDictionaryParser.getDataDictionary(dd(dir, "v2.xml", "Shop", V2));
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        // The new dictionary comes first and the old one second; the test expects true for this
        // diff.
        assertTrue(DataModelUpdateUtil.generateChangesForDD(newDD, oldDD, changes, reverts));

        // A renamed key becomes a delete of the old name plus an add of the new one, and the
        // reverts hold the inverse, so reverts[ADD_FK] re-adds Ord_FK.
        assertEquals(List.of("7:Ord.Ord_FK"), describe(changes[DataModelUpdateUtil.DELETE_FK]));
        assertEquals(List.of("6:Ord.Ord_FK2"), describe(changes[DataModelUpdateUtil.ADD_FK]));
        assertTrue(describe(reverts[DataModelUpdateUtil.ADD_FK]).contains("6:Ord.Ord_FK"));
        assertEquals(List.of("5:Item.Item_UK"), describe(changes[DataModelUpdateUtil.DELETE_UK]));
        assertEquals(List.of("4:Item.Item_UK2"), describe(changes[DataModelUpdateUtil.ADD_UK]));
        assertEquals(List.of("8:Ord.Ord_PK"), describe(changes[DataModelUpdateUtil.DELETE_PK]));
        assertEquals(List.of("9:Ord.Ord_PK2"), describe(changes[DataModelUpdateUtil.ADD_PK]));
        assertEquals(List.of("11:Item.Item_IDX"), describe(changes[DataModelUpdateUtil.DELETE_IDX]));
        assertEquals(List.of("10:Item.Item_IDX2"), describe(changes[DataModelUpdateUtil.ADD_IDX]));
        // Added columns follow the order of the new dictionary.
        assertEquals(List.of("1:Item.NOTE", "1:Item.CODE"), describe(changes[DataModelUpdateUtil.ADD_COLUMN]));
        assertEquals(List.of("3:Item.OLD"), describe(changes[DataModelUpdateUtil.DELETE_COLUMN]));
        // The revert of dropping OLD adds it back.
        assertTrue(describe(reverts[DataModelUpdateUtil.ADD_COLUMN]).contains("1:Item.OLD"));
        assertEquals(List.of("Added"), describe(changes[DataModelUpdateUtil.CREATE_TABLE]));
        assertEquals(List.of("Gone"), describe(changes[DataModelUpdateUtil.DROP_TABLE]));
        // The reverts swap the table lists: Gone, which was dropped, is recreated, and Added is
        // dropped.
        assertEquals(List.of("Gone"), describe(reverts[DataModelUpdateUtil.CREATE_TABLE]));
        assertEquals(List.of("Added"), describe(reverts[DataModelUpdateUtil.DROP_TABLE]));

        // The widened column, and the new NOT NULL column: added nullable, then modified.
        assertEquals(List.of("2:Item.NAME", "2:Item.CODE"), describe(changes[DataModelUpdateUtil.MODIFY_COLUMN]));
        AlterTableQuery widen = (AlterTableQuery) changes[DataModelUpdateUtil.MODIFY_COLUMN].get(0);
        AlterTableQuery notNull = (AlterTableQuery) changes[DataModelUpdateUtil.MODIFY_COLUMN].get(1);
        assertEquals(80, widen.getMaxLength());
        // The first modify revert restores NAME's old max length of 50.
        assertEquals(50, ((AlterTableQuery) reverts[DataModelUpdateUtil.MODIFY_COLUMN].get(0)).getMaxLength());
        // CODE is added as nullable and only then made NOT NULL by a modify.
        assertTrue(!notNull.isNullable() && ((AlterTableQuery) changes[DataModelUpdateUtil.ADD_COLUMN].get(1)).isNullable());

        // Columns of the unchanged foreign key and of the changed unique key change in the DB: each key is dropped once and added back.
        String keys = "<table name=\"Fm\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key name=\"Fm_PK\" columns=\"ID\"/></table>"
            + "<table name=\"Fs\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"M_ID\" data-type=\"BIGINT\" nullable=\"true\"/>"
            + "<column name=\"CODE\" data-type=\"CHAR\" max-size=\"10\"/><column name=\"NAME\" data-type=\"CHAR\" max-size=\"10\"/><primary-key name=\"Fs_PK\" columns=\"ID\"/>"
            + "<foreign-key name=\"Fs_FK\" reference-table=\"Fm\" local-columns=\"M_ID\" reference-columns=\"ID\"/><unique-key name=\"Fs_UK\" columns=\"CODE\"/></table>";
        // keys2 makes M_ID NOT NULL, widens CODE from 10 to 20 and extends Fs_UK to CODE,NAME,
        // while the definition of Fs_FK is left as it is.
        String keys2 = keys.replace("nullable=\"true\"", "nullable=\"false\"").replace("max-size=\"10\"/><column name=\"NAME\"", "max-size=\"20\"/><column name=\"NAME\"")
            .replace("columns=\"CODE\"", "columns=\"CODE,NAME\"");
        // A fresh changes array is needed here, and the reverts of this second diff are discarded.
        changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        DataModelUpdateUtil.generateChangesForDD(DataDictionaryParser.getDataDictionary(dd(dir, "k2.xml", "Keys", keys2)),
            DataDictionaryParser.getDataDictionary(dd(dir, "k1.xml", "Keys", keys)), changes, new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES]);
        // Fs_FK is unchanged, but its local column M_ID is modified, so the key is dropped and
        // re-added under the same name, exactly once.
        assertEquals(List.of("7:Fs.Fs_FK"), describe(changes[DataModelUpdateUtil.DELETE_FK]));
        assertEquals(List.of("6:Fs.Fs_FK"), describe(changes[DataModelUpdateUtil.ADD_FK]));
        // Fs_UK changes both in its definition and through CODE, yet it appears once in each list.
        assertEquals(List.of("5:Fs.Fs_UK"), describe(changes[DataModelUpdateUtil.DELETE_UK]));
        assertEquals(List.of("4:Fs.Fs_UK"), describe(changes[DataModelUpdateUtil.ADD_UK]));
        // The re-added unique key carries the new column list.
        assertEquals(List.of("CODE", "NAME"), ((AlterTableQuery) changes[DataModelUpdateUtil.ADD_UK].get(0)).getUniqueCols());
        // Only M_ID and CODE are modified; NAME itself is unchanged.
        assertEquals(List.of("2:Fs.M_ID", "2:Fs.CODE"), describe(changes[DataModelUpdateUtil.MODIFY_COLUMN]));
    }

    @Test
    void ppmMetaDataInfoLetsABadDefinitionThrough() throws Exception
    {
        File dir = Files.createTempDirectory("ppm").toFile();
        // Mm_Child.P_ID is an INTEGER that references Mm_Parent's BIGINT ID, which is a type
        // mismatch.
        URL url = dd(dir, "bad.xml", "Mismatch", "<table name=\"Mm_Parent\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key name=\"Mm_Parent_PK\" columns=\"ID\"/></table>"
            + "<table name=\"Mm_Child\"><column name=\"P_ID\" data-type=\"INTEGER\"/>"
            + "<foreign-key name=\"Mm_Child_FK\" reference-table=\"Mm_Parent\" local-columns=\"P_ID\" reference-columns=\"ID\"/></table>");
        // With no LocalMetaData set, the mismatched dictionary is refused.
        System.clearProperty("LocalMetaData");
        assertThrows(MetaDataException.class, () -> MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url)));
        // The failed add leaves no dictionary named Mismatch registered.
        assertNull(MetaDataUtil.getDataDictionary("Mismatch"));
        // With PPMMetaDataInfo named here, the same dictionary is accepted; the property is
        // cleared in the finally block so that later tests get the default checks again.
        System.setProperty("LocalMetaData", PPMMetaDataInfo.class.getName());
        try
        {
            MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        }
        finally
        {
            System.clearProperty("LocalMetaData");
        }
        assertNotNull(MetaDataUtil.getTableDefinitionByName("Mm_Child"));
    }
}
