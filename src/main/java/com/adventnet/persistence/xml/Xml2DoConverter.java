package com.adventnet.persistence.xml;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Reads a DO-XML file into a DataObject. Format: any root element; each child element is a row
 * named by its table, its attributes the column values, e.g.
 * {@code <module-conf><Module MODULENAME="Persistence" MODULEORDER="1"/></module-conf>}.
 * Values are typed by the column's data type when MetaDataUtil knows the table (BIGINT Long,
 * INTEGER Integer, BOOLEAN Boolean, FLOAT Float, DOUBLE Double, others String); a value that
 * doesn't parse as that type, such as a pattern {@code Table:COLUMN:tag} still to be generated,
 * stays a String, and so do all values of an unknown table.
 */
public final class Xml2DoConverter
{
    /**
     * The path is resolved against the working directory and read through the URL overload, so
     * files and classpath resources parse the same way.
     */
    public static DataObject transform(String filePath) throws Exception
    {
        return transform(new File(filePath).toURI().toURL());
    }

    public static DataObject transform(URL url) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The DTD named in a DOCTYPE is not fetched, so a file still parses when that DTD is
        // absent. Defaults and entities declared only there are not applied. This is a Xerces
        // feature name, and setFeature throws if the parser does not support it.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document;
        InputStream in = url.openStream();
        try
        {
            InputSource source = new InputSource(in);
            // The system id lets relative references inside the document resolve against the
            // file's URL.
            source.setSystemId(url.toString());
            document = builder.parse(source);
        }
        finally
        {
            // Closed even when parsing throws.
            in.close();
        }

        WritableDataObject dataObject = new WritableDataObject();
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            // Whitespace text and comments between the rows are skipped. Only elements become
            // rows.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Element element = (Element) children.item(i);
            String tableName = element.getTagName();
            // Null for a table MetaDataUtil does not know. Every value of that row then stays a
            // String.
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            Row row = new Row(tableName);
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++)
            {
                Node attribute = attributes.item(j);
                String columnName = attribute.getNodeName();
                ColumnDefinition cd = td != null ? td.getColumnDefinitionByName(columnName) : null;
                // A column missing from the definition also has a null type, so its value stays a
                // String.
                row.set(columnName, ColumnDefinition.typed(cd != null ? cd.getDataType() : null, attribute.getNodeValue()));
            }
            dataObject.addRow(row);
        }
        return dataObject;
    }
}
