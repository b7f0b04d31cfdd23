package com.adventnet.persistence;

/**
 * Thrown when a persistence operation fails or asks for data that is not there.
 */
public class DataAccessException extends Exception
{
    /**
     * Carries only a message, with no underlying cause.
     */
    public DataAccessException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
