/*
 * Unchecked exception reporting that a commit ended in rollback; it carries only a message.
 */
package com.tangosol.coherence.transaction.exception;

/**
 * Thrown when a commit rolled the transaction back.
 */
public class RollbackException
        extends RuntimeException
    {
    /**
     * @param sMsg  the message
     */
    public RollbackException(String sMsg)
        {
        super(sMsg);
        }
    }
