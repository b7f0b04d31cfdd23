package com.adventnet.ds.query;

/**
 * Thrown when a query cannot be built or turned into SQL.
 */
public class QueryConstructionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public QueryConstructionException(String message)
    {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
