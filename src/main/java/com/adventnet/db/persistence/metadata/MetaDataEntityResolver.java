package com.adventnet.db.persistence.metadata;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the DTD of data-dictionary files from the class path.
 */
public class MetaDataEntityResolver implements EntityResolver
{
    public MetaDataEntityResolver()
    {
    }

    /**
     * Sets whether entities are also resolved by their public id.
     */
    public void handlePublicID(boolean handlePublicID)
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        throw new UnsupportedOperationException("Data dictionaries in memory: definitions, parser, metadata cache, DO-XML");
    }
}
