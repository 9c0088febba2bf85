/*
 * Unchecked exception for a write whose condition failed, such as an insert of a key that already
 * exists.
 */
package com.tangosol.coherence.transaction.exception;

/**
 * Thrown when a predicate of a write failed.
 */
public class PredicateFailedException
        extends RuntimeException
    {
    /**
     * @param sMsg  the message
     */
    public PredicateFailedException(String sMsg)
        {
        super(sMsg);
        }
    }
