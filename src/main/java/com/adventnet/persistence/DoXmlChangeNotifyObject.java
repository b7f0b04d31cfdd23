package com.adventnet.persistence;

/**
 * Describes a DO-XML change handed to {@link PrePostDOXMLChange#preInvoke}.
 */
public class DoXmlChangeNotifyObject
{
}
