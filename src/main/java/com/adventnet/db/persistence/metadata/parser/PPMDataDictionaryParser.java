package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataModelUpdateUtil;
import com.adventnet.persistence.UpdateManagerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DataDictionary contains the meta information of all tables, column, primaryKey, etc of
 * a module. This entry of information is obtained from the <b><i>dataModel.xml</i></b> of that 
 * module. The contents of xml file is parsed by this class.
 */

public class PPMDataDictionaryParser extends DataDictionaryParser
{

    private static final Logger LOGGER = Logger.getLogger(PPMDataDictionaryParser.class.getName());

    /**
     * Creates a <code>PPMDataDictionaryParser</code> with the document containing the meta information passed as parameter.
     *
     * @param document
     */
    public PPMDataDictionaryParser(Document document)
    {
        super(document);
    }

    /**
     * Creates a <code>PPMDataDictionaryParser</code> with the document containing the meta information passed as parameter.
     *
     * @param document
     * @param url
     */
    public PPMDataDictionaryParser(Document document, String url)
    {
        super(document, url);
    }

    /**
     * Overrides the parent check so that a foreign key length mismatch is logged rather than
     * failing the parse, and skips the check entirely when the UpdateOperation property is 2. The
     * property must be set and numeric, or parseInt throws before the check runs.
     */
    void validateFKColumnsLength(TableDefinition td, TableDefinition rtd, ForeignKeyDefinition fk) throws MetaDataException
    {
        //Skipped entirely when the update operation is 2
        if (Integer.parseInt(System.getProperty("UpdateOperation")) == UpdateManagerUtil.REVERT) {
            return;
        }

        // Any exception from the parent check, not only MetaDataException, is logged at INFO and
        // swallowed, so the foreign key is kept as parsed.
        try {
            super.validateFKColumnsLength(td, rtd, fk);
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage());
        }
    }

    /**
     * Parses a column and repairs bad metadata instead of rejecting it: an invalid allowed-values
     * set or default value is cleared and the column is recorded as "Table.Column" in the matching
     * DataModelUpdateUtil set. The two checks are independent, so one column can land in both
     * sets.
     */
    ColumnDefinition getColumnDefinition(TableDefinition td, Element element) throws MetaDataException
    {
        ColumnDefinition cd = super.getColumnDefinition(td, element);
        try {
            cd.validateAllowedValues();
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.INFO, "Invalid allowed value in ColumnDefinition{0}", cd );
            // Allowed values are cleared so the column definition stays usable; only the name is
            // kept for later handling.
            cd.setAllowedValues(null);
            LOGGER.info("Allowed value added to the wrongAVs set");
            DataModelUpdateUtil.wrongAVs.add(cd.getTableName()+"."+cd.getColumnName());
            LOGGER.log(Level.INFO, "wrongAVs :: {0}", DataModelUpdateUtil.wrongAVs);
        }
        
        try {
            cd.validateDefaultValue();
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.INFO, "Invalid Default value in ColumnDefinition{0}", cd);
            LOGGER.info("Wrong default value added to the wrongDefVals set");
            // The default is cleared before recording, so the returned definition never carries
            // the rejected default.
            cd.setDefaultValue(null);
            DataModelUpdateUtil.wrongDefVals.add(cd.getTableName()+"."+cd.getColumnName());
            LOGGER.log(Level.INFO, "wrongDefVals :: {0}", DataModelUpdateUtil.wrongDefVals);
        }
        return cd;
    }
}
