package com.adventnet.persistence.internal;

/**
 * Selects the handler that carries out persistence operations. DataAccess carries out every
 * operation itself: it is the framework's "OperationHandler", so there is no other to select.
 */
public final class Operation
{
    /**
     * Does nothing; whatever name is given, DataAccess carries out the operations.
     */
    public static void setOperationHandler(String handlerName)
    {
    }
}
