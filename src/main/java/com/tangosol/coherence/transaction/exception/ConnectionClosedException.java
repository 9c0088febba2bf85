/*
 * Unchecked exception for an action attempted on a connection that is closed, carrying only a
 * message.
 */
package com.tangosol.coherence.transaction.exception;

/**
 * Thrown when the connection is closed.
 */
public class ConnectionClosedException
        extends RuntimeException
    {
    /**
     * @param sMsg  the message
     */
    public ConnectionClosedException(String sMsg)
        {
        super(sMsg);
        }
    }
