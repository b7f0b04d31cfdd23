package com.adventnet.db.persistence.metadata;

/**
 * Thrown when metadata (a data dictionary, a table definition or an alter query) is invalid or
 * cannot be read.
 */
public class MetaDataException extends Exception
{
    public MetaDataException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause so parser and I/O failures stay in the stack trace.
     */
    public MetaDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
