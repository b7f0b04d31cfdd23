/*
 * Lets a parse continue past warnings, which it only logs, and stops it at the first validity or
 * well-formedness problem by throwing the reported exception back out of the parse call.
 */
package com.adventnet.db.persistence.metadata;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for parsing data dictionaries: warnings are logged, errors and fatal errors fail
 * the parse.
 */
public class MetaDataErrorHandler implements ErrorHandler
{
    private static final Logger LOGGER = Logger.getLogger(MetaDataErrorHandler.class.getName());

    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
        LOGGER.log(Level.WARNING, "Warning at line {0}, column {1} of {2}: {3}",
            new Object[] {exception.getLineNumber(), exception.getColumnNumber(), exception.getSystemId(), exception.getMessage()});
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
        // Validity errors are recoverable in SAX, so without this throw a validating parser would
        // carry on.
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
        throw exception;
    }
}
