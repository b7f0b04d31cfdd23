package com.adventnet.db.persistence.metadata;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the DTD of data-dictionary files (a system id ending in data-dictionary.dtd, or such a
 * public id after handlePublicID(true)) to conf/data-dictionary.dtd on the class path. Any other
 * entity is left to the parser.
 */
public class MetaDataEntityResolver implements EntityResolver
{
    private static final String DTD_NAME = "data-dictionary.dtd";

    private boolean handlePublicID;

    /**
     * Sets whether entities are also resolved by their public id.
     */
    public void handlePublicID(boolean handlePublicID)
    {
        this.handlePublicID = handlePublicID;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        // System ids always match by suffix. Public ids match only after handlePublicID(true).
        boolean isDD = (systemId != null && systemId.endsWith(DTD_NAME))
            || (handlePublicID && publicId != null && publicId.endsWith(DTD_NAME));
        if (!isDD)
        {
            // Null lets the SAX parser resolve the entity itself.
            return null;
        }
        // A relative name resolves against this class's package, not the class-path root.
        URL dtd = MetaDataEntityResolver.class.getResource("conf/" + DTD_NAME);
        if (dtd == null)
        {
            throw new IOException("conf/" + DTD_NAME + " is not on the class path");
        }
        InputSource source = new InputSource(dtd.openStream());
        source.setPublicId(publicId);
        // The class-path URL becomes the system id, so relative references inside the DTD resolve
        // next to it.
        source.setSystemId(dtd.toString());
        return source;
    }
}
