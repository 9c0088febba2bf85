package com.tangosol.coherence.transaction;

/**
 * The id of a transaction.
 */
public interface TransactionId
    {
    /**
     * @return the id as a long
     */
    long getId();
    }
