/*
 * Stand-in for the patch installer: reads a patch's inf.xml.
 * Format: <patch><context name="NAME"><filegroup><file>conf/Module/file.xml</file>...</filegroup>
 * <postinstall>dir/sub/Class</postinstall></context></patch>
 */
package com.adventnet.tools.update;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser
{
    private static final Logger LOGGER = Logger.getLogger(XmlParser.class.getName());
    private XmlData xmlData = new XmlData();

    public XmlParser(String infXmlPath)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(infXmlPath));
            NodeList contexts = doc.getElementsByTagName("context");
            for (int i = 0; i < contexts.getLength(); i++)
            {
                Element context = (Element) contexts.item(i);
                UpdateData data = new UpdateData();
                NodeList groups = context.getElementsByTagName("filegroup");
                for (int j = 0; j < groups.getLength(); j++)
                {
                    FileGroup group = new FileGroup();
                    NodeList files = ((Element) groups.item(j)).getElementsByTagName("file");
                    for (int k = 0; k < files.getLength(); k++)
                    {
                        group.getFileNameVector().add(files.item(k).getTextContent().trim());
                    }
                    data.getContextVector().add(group);
                }
                NodeList postInstall = context.getElementsByTagName("postinstall");
                for (int j = 0; j < postInstall.getLength(); j++)
                {
                    data.postInstall.add(postInstall.item(j).getTextContent().trim());
                }
                xmlData.getContextTable().put(context.getAttribute("name"), data);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Cannot read " + infXmlPath, e);
        }
    }

    public XmlData getXmlData()
    {
        return xmlData;
    }
}
