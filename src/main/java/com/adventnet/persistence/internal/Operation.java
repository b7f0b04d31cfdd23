package com.adventnet.persistence.internal;

/**
 * Selects the handler that carries out persistence operations.
 */
public final class Operation
{
    private static final String ISSUE_5 = "Patch migration: schema and DO-XML changes, population, personalities";

    private Operation()
    {
    }

    public static void setOperationHandler(String handlerName) throws Exception
    {
        throw new UnsupportedOperationException(ISSUE_5);
    }
}
