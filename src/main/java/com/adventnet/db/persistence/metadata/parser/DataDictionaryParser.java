package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds a DataDictionary from a parsed data-dictionary document. The format is
 * conf/data-dictionary.dtd: a root {@code data-dictionary} (name, description) holding
 * {@code table} elements (name, template); each table holds {@code column} elements (name,
 * data-type, max-size, nullable, unique, default-value, generator, description, display-name, from,
 * to, pattern, and child {@code allowed-value} elements), then {@code primary-key},
 * {@code foreign-key} (reference-table, local-columns, reference-columns, on-delete
 * NONE|CASCADE|SET_NULL|SET_DEFAULT = 0..3, bidirectional), {@code unique-key} and {@code index}
 * elements (name, columns). Column lists are comma-separated. Default and allowed values are typed
 * by the column's data type (ColumnDefinition.typed); a value that doesn't fit stays a String and
 * fails validation. Subclasses may override the per-column and per-foreign-key hooks.
 */
public class DataDictionaryParser
{
    /**
     * The position is the code given to setConstraints: NONE=0, CASCADE=1, SET_NULL=2,
     * SET_DEFAULT=3. Reordering changes the codes.
     */
    private static final String[] ON_DELETE = {"NONE", "CASCADE", "SET_NULL", "SET_DEFAULT"};

    private final Document document;
    private final String url;
    /**
     * Null until parseDocument completes.
     */
    private DataDictionary dataDictionary;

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
        parseDocument(null);
    }

    /**
     * Parses the document, adding its tables to the existing dictionary, or to a new one named by
     * the root's name attribute when existing is null. Foreign keys are read after all tables of
     * the document, so they may refer to tables further down.
     */
    public void parseDocument(DataDictionary existing) throws MetaDataException
    {
        Element root = document.getDocumentElement();
        // An existing dictionary keeps its own name and description; the root's attributes are
        // then ignored.
        DataDictionary dd = existing;
        if (dd == null)
        {
            dd = new DataDictionary(root.getAttribute("name"));
            dd.setDescription(attribute(root, "description"));
        }
        List<Element> tableElements = children(root, "table");
        List<TableDefinition> tables = new ArrayList<TableDefinition>();
        for (Element tableElement : tableElements)
        {
            TableDefinition td = getTableDefinition(dd, tableElement);
            // Added at once, so a later duplicate table is caught and foreign keys can find every
            // table of this document.
            dd.addTableDefinition(td);
            tables.add(td);
        }
        // Second pass: tables.get(i) was built from tableElements.get(i), so both lists share
        // indexes.
        for (int i = 0; i < tables.size(); i++)
        {
            TableDefinition td = tables.get(i);
            for (Element fkElement : children(tableElements.get(i), "foreign-key"))
            {
                td.addForeignKey(getForeignKeyDefinition(dd, td, fkElement));
            }
        }
        // Set only on success. On failure, an existing dictionary may already hold the tables
        // added before the error.
        dataDictionary = dd;
    }

    /**
     * Returns the dictionary built by parseDocument, or null before it ran.
     */
    public DataDictionary getDataDictionary()
    {
        return dataDictionary;
    }

    /**
     * Reads the data-dictionary file at the URL with a validating parser (its DTD is resolved from
     * the class path) and parses it into a new data dictionary.
     */
    public static DataDictionary getDataDictionary(URL url) throws MetaDataException
    {
        // The URL text is appended to error messages as the location.
        DataDictionaryParser parser = new DataDictionaryParser(getDocument(url), url.toString());
        parser.parseDocument();
        return parser.getDataDictionary();
    }

    /**
     * Reads the data-dictionary file at the URL with a validating parser, its DTD resolved from the
     * class path.
     */
    public static Document getDocument(URL url) throws MetaDataException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Validity errors reach MetaDataErrorHandler, which rethrows them, so a file that
            // breaks the DTD fails.
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new MetaDataErrorHandler());
            MetaDataEntityResolver resolver = new MetaDataEntityResolver();
            // A DOCTYPE naming the DTD by either id is served from the class path.
            resolver.handlePublicID(true);
            builder.setEntityResolver(resolver);
            try (InputStream in = url.openStream())
            {
                // The system id lets relative references resolve against the URL.
                // try-with-resources closes the stream even when parsing fails.
                return builder.parse(in, url.toString());
            }
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            // All three failure kinds become one MetaDataException with the cause kept.
            throw new MetaDataException("Cannot read the data dictionary " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks that each local column of the foreign key has the max size of the column of rtd it
     * refers to. Columns missing from either table are left to the table validation.
     */
    void validateFKColumnsLength(TableDefinition td, TableDefinition rtd, ForeignKeyDefinition fk) throws MetaDataException
    {
        List<String> localColumns = fk.getFkColumns();
        List<String> refColumns = fk.getFkRefColumns();
        // Pairs columns by position. getForeignKeyDefinition has already checked that both lists
        // have the same length.
        for (int i = 0; i < localColumns.size(); i++)
        {
            ColumnDefinition local = td.getColumnDefinitionByName(localColumns.get(i));
            ColumnDefinition referenced = rtd.getColumnDefinitionByName(refColumns.get(i));
            // For example, a local max size of 100 against a referenced max size of 50 fails.
            if (local != null && referenced != null && local.getMaxLength() != referenced.getMaxLength())
            {
                throw new MetaDataException("Max size " + local.getMaxLength() + " of " + td.getTableName() + "." + local.getColumnName()
                    + " differs from max size " + referenced.getMaxLength() + " of " + rtd.getTableName() + "." + referenced.getColumnName()
                    + " in foreign key " + fk.getName() + where());
            }
        }
    }

    /**
     * Builds the definition of one column element of the table from its attributes and
     * allowed-value children; the values are not validated here.
     */
    ColumnDefinition getColumnDefinition(TableDefinition td, Element element) throws MetaDataException
    {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(td.getTableName());
        cd.setColumnName(element.getAttribute("name"));
        String dataType = element.getAttribute("data-type");
        cd.setDataType(dataType);
        String maxSize = attribute(element, "max-size");
        if (maxSize != null)
        {
            try
            {
                // Surrounding whitespace is ignored, so " 50 " gives 50. A non-integer fails with
                // the cause kept.
                cd.setMaxLength(Integer.parseInt(maxSize.trim()));
            }
            catch (NumberFormatException e)
            {
                throw new MetaDataException("Invalid max-size [" + maxSize + "] of " + td.getTableName() + "." + cd.getColumnName() + where(), e);
            }
        }
        // getAttribute returns "" when the attribute is absent. Columns are therefore nullable
        // unless the value is exactly "false", and unique only for exactly "true". "FALSE" leaves
        // the column nullable.
        cd.setNullable(!"false".equals(element.getAttribute("nullable")));
        cd.setUnique("true".equals(element.getAttribute("unique")));
        cd.setDescription(attribute(element, "description"));
        cd.setDisplayName(attribute(element, "display-name"));
        // attribute() tells absent from empty, so generator="" still creates a generator with an
        // empty name.
        String generator = attribute(element, "generator");
        if (generator != null)
        {
            UniqueValueGeneration uvg = new UniqueValueGeneration();
            uvg.setGeneratorName(generator);
            cd.setUniqueValueGeneration(uvg);
        }
        String defaultValue = attribute(element, "default-value");
        if (defaultValue != null)
        {
            cd.setDefaultValue(ColumnDefinition.typed(dataType, defaultValue));
        }
        // Stays null when the column has no allowed-value child and no from, to or pattern, so
        // setAllowedValues gets null.
        AllowedValues av = null;
        for (Element valueElement : children(element, "allowed-value"))
        {
            if (av == null)
            {
                av = new AllowedValues();
            }
            // The text content is used untrimmed.
            av.addValue(ColumnDefinition.typed(dataType, valueElement.getTextContent()));
        }
        String from = attribute(element, "from");
        String to = attribute(element, "to");
        String pattern = attribute(element, "pattern");
        // Created here so that from, to or pattern without allowed-value children never
        // dereference a null av.
        if (av == null && (from != null || to != null || pattern != null))
        {
            av = new AllowedValues();
        }
        if (from != null)
        {
            av.setFromVal(ColumnDefinition.typed(dataType, from));
        }
        if (to != null)
        {
            av.setToVal(ColumnDefinition.typed(dataType, to));
        }
        if (pattern != null)
        {
            av.setPattern(pattern);
        }
        cd.setAllowedValues(av);
        return cd;
    }

    private TableDefinition getTableDefinition(DataDictionary dd, Element element) throws MetaDataException
    {
        String tableName = element.getAttribute("name");
        // dd holds the tables of an existing dictionary and the earlier tables of this document,
        // so a clash with either fails.
        if (dd.getTableDefinitionByName(tableName) != null)
        {
            throw new MetaDataException("Table " + tableName + " is defined twice in data dictionary " + dd.getName() + where());
        }
        TableDefinition td = new TableDefinition();
        td.setTableName(tableName);
        td.setTemplate("true".equals(element.getAttribute("template")));
        // The module name is the dictionary's name, also for tables merged into an existing
        // dictionary.
        td.setModuleName(dd.getName());
        for (Element columnElement : children(element, "column"))
        {
            ColumnDefinition cd = getColumnDefinition(td, columnElement);
            // Each column is validated before it is added. The first invalid column aborts the
            // whole table, and IllegalArgumentException becomes MetaDataException.
            try
            {
                cd.validateAllowedValues();
            }
            catch (IllegalArgumentException e)
            {
                throw new MetaDataException("Invalid allowed values of " + tableName + "." + cd.getColumnName() + ": " + e.getMessage() + where(), e);
            }
            try
            {
                cd.validateDefaultValue();
            }
            catch (IllegalArgumentException e)
            {
                throw new MetaDataException("Invalid default value of " + tableName + "." + cd.getColumnName() + ": " + e.getMessage() + where(), e);
            }
            td.addColumnDefinition(cd);
        }
        // With several primary-key elements, the last one wins.
        for (Element pkElement : children(element, "primary-key"))
        {
            td.setPrimaryKey(IndexDefinition.of(new PrimaryKeyDefinition(), pkElement.getAttribute("name"), columns(pkElement, "columns")));
        }
        for (Element ukElement : children(element, "unique-key"))
        {
            td.addUniqueKey(IndexDefinition.of(new UniqueKeyDefinition(), ukElement.getAttribute("name"), columns(ukElement, "columns")));
        }
        for (Element indexElement : children(element, "index"))
        {
            td.addIndex(IndexDefinition.of(new IndexDefinition(), indexElement.getAttribute("name"), columns(indexElement, "columns")));
        }
        return td;
    }

    /**
     * Builds a foreign key of td. The referenced table is looked up in the dictionary being built,
     * then in MetaDataUtil's cache; when it is known, validateFKColumnsLength checks the key.
     */
    private ForeignKeyDefinition getForeignKeyDefinition(DataDictionary dd, TableDefinition td, Element element) throws MetaDataException
    {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(element.getAttribute("name"));
        fk.setSlaveTableName(td.getTableName());
        String masterTable = element.getAttribute("reference-table");
        fk.setMasterTableName(masterTable);
        String onDelete = element.getAttribute("on-delete");
        // An absent or unknown on-delete value matches nothing and leaves setConstraints uncalled.
        for (int i = 0; i < ON_DELETE.length; i++)
        {
            if (ON_DELETE[i].equals(onDelete))
            {
                fk.setConstraints(i);
            }
        }
        fk.setBidirectional("true".equals(element.getAttribute("bidirectional")));
        List<String> localColumns = columns(element, "local-columns");
        List<String> refColumns = columns(element, "reference-columns");
        // Mismatched counts fail before any column is paired.
        if (localColumns.size() != refColumns.size())
        {
            throw new MetaDataException("Foreign key " + fk.getName() + " of table " + td.getTableName() + " has " + localColumns.size()
                + " local columns but " + refColumns.size() + " reference columns" + where());
        }
        // A table of the dictionary being built wins over a cached table of the same name.
        TableDefinition rtd = dd.getTableDefinitionByName(masterTable);
        if (rtd == null)
        {
            rtd = MetaDataUtil.getTableDefinitionByName(masterTable);
        }
        for (int i = 0; i < localColumns.size(); i++)
        {
            ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
            fkColumn.setLocalColumnDefinition(column(td, td.getTableName(), localColumns.get(i)));
            // rtd may be null here; column() then returns a name-only placeholder.
            fkColumn.setReferencedColumnDefinition(column(rtd, masterTable, refColumns.get(i)));
            fk.addForeignKeyColumns(fkColumn);
        }
        // The length check is skipped when the referenced table is known nowhere.
        if (rtd != null)
        {
            validateFKColumnsLength(td, rtd, fk);
        }
        return fk;
    }

    /**
     * Returns the named column of the table, or a definition holding just the table and column
     * names when the table is unknown or lacks the column (the table validation reports that).
     */
    public static ColumnDefinition column(TableDefinition td, String tableName, String columnName)
    {
        // A null td is allowed and always yields a placeholder.
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (cd == null)
        {
            cd = new ColumnDefinition();
            cd.setTableName(tableName);
            cd.setColumnName(columnName);
        }
        return cd;
    }

    private static String attribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Returns the comma-separated column names of the attribute, trimmed.
     */
    private static List<String> columns(Element element, String name)
    {
        List<String> names = new ArrayList<String>();
        // "a, b,,c" gives [a, b, c]. An absent attribute reads as "" and gives an empty list.
        for (String column : element.getAttribute(name).split(","))
        {
            if (!column.trim().isEmpty())
            {
                names.add(column.trim());
            }
        }
        return names;
    }

    private static List<Element> children(Element parent, String tagName)
    {
        List<Element> elements = new ArrayList<Element>();
        // Only direct children, in document order; nested elements with the same tag are not
        // collected.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
            {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private String where()
    {
        // Empty without a URL, so messages then end without a location.
        return url == null ? "" : " (" + url + ")";
    }
}
