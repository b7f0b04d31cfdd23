package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a DataDictionary from a parsed data-dictionary document. Subclasses may override the
 * per-column and per-foreign-key hooks.
 */
public class DataDictionaryParser
{
    private static final String DD_ISSUE = "Data dictionaries in memory: definitions, parser, metadata cache, DO-XML";

    private final Document document;
    private final String url;

    public DataDictionaryParser(Document document)
    {
        this(document, null);
    }

    public DataDictionaryParser(Document document, String url)
    {
        this.document = document;
        this.url = url;
    }

    /**
     * Parses the document into a new data dictionary.
     */
    public void parseDocument() throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Parses the document, merging its tables into the existing dictionary (null for a new one).
     */
    public void parseDocument(DataDictionary existing) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Returns the dictionary built by parseDocument.
     */
    public DataDictionary getDataDictionary() throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Reads, validates and parses the data-dictionary file at the URL.
     */
    public static DataDictionary getDataDictionary(URL url) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Checks that each local column of the foreign key fits the referenced column of rtd.
     */
    void validateFKColumnsLength(TableDefinition td, TableDefinition rtd, ForeignKeyDefinition fk) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }

    /**
     * Builds the definition of one column element of the table.
     */
    ColumnDefinition getColumnDefinition(TableDefinition td, Element element) throws MetaDataException
    {
        throw new UnsupportedOperationException(DD_ISSUE);
    }
}
