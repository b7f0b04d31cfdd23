package com.adventnet.persistence.internal;

/**
 * Selects the handler that carries out persistence operations.
 */
public final class Operation
{
    private static String operationHandler;

    private Operation()
    {
    }

    public static void setOperationHandler(String handlerName)
    {
        operationHandler = handlerName;
    }
}
