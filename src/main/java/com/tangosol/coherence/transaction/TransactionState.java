package com.tangosol.coherence.transaction;

/**
 * The state and settings of a transaction.
 */
public interface TransactionState
    {
    /**
     * @return the transaction id
     */
    TransactionId getXid();

    /**
     * @return the current status
     */
    Status getStatus();

    /**
     * @return the isolation level
     */
    Isolation getIsolation();

    /**
     * Set the isolation level.
     *
     * @param isolation  the isolation level
     */
    void setIsolation(Isolation isolation);

    /**
     * @return true if operations are sent to storage at once
     */
    boolean isEager();

    /**
     * Set whether operations are sent to storage at once.
     *
     * @param fEager  the eager flag
     */
    void setEager(boolean fEager);

    /**
     * @return the timeout in seconds
     */
    int getTimeout();

    /**
     * Set the timeout.
     *
     * @param nSeconds  the timeout in seconds
     */
    void setTimeout(int nSeconds);

    /**
     * @return the time the transaction started
     */
    long getTimestamp();

    /**
     * Mark the transaction so that it can only roll back.
     *
     * @param sMsg  the reason
     *
     * @return true if the transaction is now rollback-only
     */
    boolean setRollbackOnly(String sMsg);
    }
