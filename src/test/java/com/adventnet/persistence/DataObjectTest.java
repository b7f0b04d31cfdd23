/*
 * Loads a data dictionary and a personality configuration DO-XML resource, then checks that
 * Xml2DoConverter typed the values by column type. It also checks that rows of related tables
 * reach each other through their key values, that IN, NOT_IN, EQUAL and AND criteria select rows,
 * and that a row holding only a key value finds the stored row.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * DO-XML typing and the in-memory DataObject rules that the personality merge rests on.
 */
class DataObjectTest
{
    @Test
    void personalityRowsAreTypedAndRelatedThroughTheirKeys() throws Exception
    {
        // The dictionary must be loaded first; otherwise Xml2DoConverter finds no table
        // definitions and every value stays a String.
        MetaDataUtil.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        DataObject dobj = Xml2DoConverter.transform(DataDictionary.class.getResource("conf/personality-configuration.xml"));

        Row dominant = dobj.getFirstRow("DominantTableConfig");
        assertEquals(Boolean.FALSE, dominant.get("ISINDEXED"));
        assertEquals("SelectQuery", dominant.get("DOMINANTTABLEID"));
        Row personality = dobj.getFirstRow("PersonalityConfiguration");
        // Passing a row of one table to getRow returns the related row of the other table, as the
        // very instance stored in the object, in both directions.
        assertSame(dominant, dobj.getRow("DominantTableConfig", personality));
        assertSame(personality, dobj.getRow("PersonalityConfiguration", dominant));
        int count = 0;
        for (Iterator<Row> it = dobj.getRows("ConstituentTable", personality); it.hasNext(); count++)
        {
            assertTrue(it.next().get("TABLEINDEX") instanceof Integer);
        }
        // The personality has 9 constituent tables, each with an Integer TABLEINDEX.
        assertEquals(9, count);

        Criteria in = new Criteria(Column.getColumn("ConstituentTable", "TABLEID"), new String[] {"SelectTable", "Criteria"}, Criteria.IN);
        Criteria notIn = new Criteria(Column.getColumn("ConstituentTable", "TABLEID"), new String[] {"SelectTable", "Criteria"}, Criteria.NOT_IN);
        // The criteria value is the Long 7, while the stored TABLEINDEX values are Integers.
        assertEquals("Criteria", dobj.getRow("ConstituentTable", in.and(new Criteria(Column.getColumn("ConstituentTable", "TABLEINDEX"), 7L, Criteria.EQUAL))).get("TABLEID"));
        assertNull(dobj.getRow("ConstituentTable", new Criteria(Column.getColumn("ConstituentTable", "TABLEID"), "Nothing", Criteria.EQUAL)));
        count = 0;
        for (Iterator<Row> it = dobj.getRows("ConstituentTable", notIn); it.hasNext(); it.next())
        {
            count++;
        }
        // 7 of the 9 rows fall outside the two ids, so the two ids match 2 rows.
        assertEquals(7, count);

        Row copy = new Row("DominantTableConfig");
        copy.set("DOMINANTTABLEID", "SelectQuery");
        // A row that holds only DOMINANTTABLEID is enough to find the stored row.
        assertSame(dominant, dobj.getRow("DominantTableConfig", copy));
        // getFirstRow on an empty object throws rather than returning null.
        assertThrows(DataAccessException.class, () -> new WritableDataObject().getFirstRow("Module"));
    }
}
