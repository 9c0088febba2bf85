package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Status;

/**
 * Listens to the status changes of a {@link Transaction}.
 */
public interface TransactionStateListener
    {
    /**
     * Called for every status the transaction enters.
     *
     * @param status  the new status
     */
    void stateChanged(Status status);
    }
