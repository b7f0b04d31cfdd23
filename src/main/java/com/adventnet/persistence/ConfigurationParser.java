/*
 * Loads the name and value attributes of every configuration element of an XML file into a map,
 * and can patch such a file from a properties file. writePersConfFile first copies the file to a
 * fixed backup name beside it. It then updates the value attribute of the element with each
 * property's name, or appends a new element, and writes the DOM back over the original file. The
 * patched values also go into the map, so getConfigurationValue sees them afterwards.
 */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and rewrites conf/Persistence/persistence-configurations.xml, whose format is
 * {@code <persistence-configurations><configuration name="DBName" value="mysql"/>...</persistence-configurations>}.
 */
public class ConfigurationParser
{
    private static final String CONFIGURATION = "configuration";

    /**
     * Filled by the path constructor and by writePersConfFile. After the no-argument constructor
     * every lookup returns null until a file has been patched.
     */
    private final Map<String, String> configurations = new HashMap<String, String>();

    public ConfigurationParser()
    {
    }

    public ConfigurationParser(String xmlFilePath) throws Exception
    {
        NodeList elements = parse(new File(xmlFilePath)).getElementsByTagName(CONFIGURATION);
        for (int i = 0; i < elements.getLength(); i++)
        {
            Element element = (Element) elements.item(i);
            // When two elements share a name, the later one overwrites the earlier in the map.
            configurations.put(element.getAttribute("name"), element.getAttribute("value"));
        }
    }

    /**
     * Copies the xml to persistence-configurations.xml.backup beside it, then sets each
     * name=value of the diff properties in the xml, adding a configuration for a new name.
     */
    public void writePersConfFile(File persistenceConfigurationsXml, File configDiffProperties) throws Exception
    {
        // The backup name does not depend on the input file's name. Because copyFile uses
        // REPLACE_EXISTING, each call overwrites the previous backup.
        File backup = new File(persistenceConfigurationsXml.getAbsoluteFile().getParentFile(), "persistence-configurations.xml.backup");
        copyFile(persistenceConfigurationsXml.getPath(), backup.getPath());

        Properties diff = new Properties();
        InputStream in = new FileInputStream(configDiffProperties);
        try
        {
            // The stream is closed in the finally block, so it is released even when load throws.
            diff.load(in);
        }
        finally
        {
            in.close();
        }

        Document document = parse(persistenceConfigurationsXml);
        NodeList elements = document.getElementsByTagName(CONFIGURATION);
        for (String name : diff.stringPropertyNames())
        {
            String value = diff.getProperty(name);
            Element found = null;
            // The scan stops at the first element with the name, so when the file holds duplicates
            // only the first one is updated.
            for (int i = 0; i < elements.getLength() && found == null; i++)
            {
                Element element = (Element) elements.item(i);
                if (name.equals(element.getAttribute("name")))
                {
                    found = element;
                }
            }
            if (found == null)
            {
                found = document.createElement(CONFIGURATION);
                found.setAttribute("name", name);
                // The whitespace text nodes put the new element on its own indented line, since
                // the transformer writes the DOM as it stands.
                document.getDocumentElement().appendChild(document.createTextNode("    "));
                document.getDocumentElement().appendChild(found);
                document.getDocumentElement().appendChild(document.createTextNode("\n"));
            }
            found.setAttribute("value", value);
            configurations.put(name, value);
        }

        document.setXmlStandalone(true);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The identity transformer serializes the whole patched DOM over the original file; the
        // backup made above keeps the previous content.
        transformer.transform(new DOMSource(document), new StreamResult(persistenceConfigurationsXml));
    }

    public void copyFile(String src, String dest) throws IOException
    {
        Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the value of the named configuration, or null when there is none.
     */
    public Object getConfigurationValue(String key)
    {
        // The value is the String stored in the map, returned typed as Object.
        return configurations.get(key);
    }

    private static Document parse(File xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
    }
}
