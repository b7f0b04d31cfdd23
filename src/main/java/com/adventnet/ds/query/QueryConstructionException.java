package com.adventnet.ds.query;

/**
 * Thrown when a query cannot be built or turned into SQL.
 */
public class QueryConstructionException extends Exception
{
    public QueryConstructionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as an SQLException, for the stack trace.
     */
    public QueryConstructionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
