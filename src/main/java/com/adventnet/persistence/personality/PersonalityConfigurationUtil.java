package com.adventnet.persistence.personality;

import java.net.URL;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;

/**
 * Loads personality configurations and answers whether a table belongs to one.
 */
public final class PersonalityConfigurationUtil
{
    /**
     * Adds the DominantTableConfig, PersonalityConfiguration and ConstituentTable rows of the
     * personality-configuration.xml (a DO-XML naming tables and foreign keys where their ids go;
     * the dynamic value handlers resolve them on add). Rows the DB already holds are kept: a
     * DominantTableConfig of the same table, a PersonalityConfiguration of the same PERSONALITYNAME
     * (whose ConstituentTable rows are then skipped too).
     */
    public static void initializePersonalityConfiguration(String moduleName, URL personalityXml) throws Exception
    {
        // Each personality-configuration.xml names rows by name, not id, so existence checks need
        // the ids resolved first.
        DataObject xmlDO = Xml2DoConverter.transform(personalityXml);
        WritableDataObject newDO = new WritableDataObject();
        Iterator<Row> dominantRows = xmlDO.getRows("DominantTableConfig");
        while (dominantRows.hasNext())
        {
            Row row = dominantRows.next();
            Object id = row.get("DOMINANTTABLEID");
            // A String id is a name to resolve through the handler of
            // DominantTableConfig.DOMINANTTABLEID; any other value is used as is.
            Object resolved = id instanceof String ? DynamicValueHandlerRepositry.getValue("DominantTableConfig", "DOMINANTTABLEID", (String) id) : id;
            // A name that resolves to null (no handler or no reference row) cannot be checked, so
            // its row is still added.
            if (resolved == null || !exists("DominantTableConfig", "DOMINANTTABLEID", resolved))
            {
                newDO.addRow(row);
            }
        }
        Iterator<Row> personalityRows = xmlDO.getRows("PersonalityConfiguration");
        while (personalityRows.hasNext())
        {
            Row row = personalityRows.next();
            // An existing personality of that name keeps its own ConstituentTable rows; the XML's
            // rows for it are skipped with it.
            if (exists("PersonalityConfiguration", "PERSONALITYNAME", row.get("PERSONALITYNAME")))
            {
                continue;
            }
            newDO.addRow(row);
            // Only the ConstituentTable rows linked to this PersonalityConfiguration row, so they
            // go in only with their parent.
            Iterator<Row> constituentRows = xmlDO.getRows("ConstituentTable", row);
            while (constituentRows.hasNext())
            {
                newDO.addRow(constituentRows.next());
            }
        }
        // When every row already exists, nothing is written.
        if (!newDO.isEmpty())
        {
            DataAccess.add(newDO);
        }
    }

    /**
     * Tells whether a ConstituentTable row names the table (by its TableDetails.TABLE_ID).
     */
    public static boolean isPartOfPersonality(String tableName) throws DataAccessException
    {
        Iterator<Row> tables = DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL)).getRows("TableDetails");
        // A table unknown to TableDetails gives false; only the first TableDetails row of that
        // name is checked.
        return tables.hasNext() && exists("ConstituentTable", "TABLEID", tables.next().get("TABLE_ID"));
    }

    /**
     * True when at least one row of the table has the value in the column.
     */
    private static boolean exists(String tableName, String columnName, Object value) throws DataAccessException
    {
        return !DataAccess.get(tableName, new Criteria(new Column(tableName, columnName), value, Criteria.EQUAL)).isEmpty();
    }
}
