package com.adventnet.persistence.xml;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Holds the dynamic value handlers read from dynamic-value-handlers.xml files, for all instances.
 * A handler names a column whose value in a DO-XML row is the name of a row of another table, to be
 * turned into that row's id when DataAccess adds the row. Format:
 * {@code <dynamic-value-handlers><handler table="T" column="C" reference-table="R" name-column="N"
 * id-column="I"/>...</dynamic-value-handlers>}; a later handler of the same table and column
 * replaces the earlier one.
 */
public class DynamicValueHandlerRepositry
{
    /** "table.column" to {reference table, name column, id column}. */
    private static final Map<String, String[]> HANDLERS = new HashMap<String, String[]>();

    public void parse(URL dynamicValueHandlersXml) throws Exception
    {
        // Handler elements are found at any depth below the root element. The URL's string form
        // serves as the document's URI.
        NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dynamicValueHandlersXml.toString())
            .getDocumentElement().getElementsByTagName("handler");
        for (int i = 0; i < handlers.getLength(); i++)
        {
            Element handler = (Element) handlers.item(i);
            // Key "table.column". An absent attribute is read as "" by DOM. Parsing another file
            // adds to the same static map, replacing handlers with the same key.
            HANDLERS.put(handler.getAttribute("table") + "." + handler.getAttribute("column"), new String[] {
                handler.getAttribute("reference-table"), handler.getAttribute("name-column"), handler.getAttribute("id-column")});
        }
    }

    /**
     * Returns the id of the reference row named name when a handler is registered for the column
     * of the table; null when there is no handler or no such row.
     */
    public static Object getValue(String tableName, String columnName, String name) throws DataAccessException
    {
        // Key built exactly as in parse, "table.column".
        String[] handler = HANDLERS.get(tableName + "." + columnName);
        if (handler == null)
        {
            return null;
        }
        Iterator<Row> rows = DataAccess.get(handler[0], new Criteria(new Column(handler[0], handler[1]), name, Criteria.EQUAL)).getRows(handler[0]);
        // When several rows share the name, only the first row read gives the id. A row whose id
        // column is empty also yields null.
        return rows.hasNext() ? rows.next().get(handler[2]) : null;
    }
}
