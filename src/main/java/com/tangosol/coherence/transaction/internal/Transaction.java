package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.internal.storage.Session;

/**
 * A transaction of a {@link ServiceConnection}.
 */
public interface Transaction
        extends TransactionState
    {
    /**
     * Commit the transaction.
     */
    void commit();

    /**
     * Roll the transaction back.
     */
    void rollback();

    /**
     * @return the session that holds the transaction's client-side data
     */
    Session getSession();

    /**
     * @return true if each operation commits on its own
     */
    boolean isAutoCommit();

    /**
     * @return true if the transaction has been active longer than its timeout
     */
    boolean isTimedOut();

    /**
     * Offer a commit version; the session keeps the highest.
     *
     * @param lVersion  the version
     *
     * @return false if the transaction cannot take it in its state
     */
    boolean setCommitVersion(long lVersion);

    /**
     * Mark the transaction committed without dispatching a commit.
     */
    void setCommitted();

    /**
     * Mark the transaction rolled back without dispatching a rollback.
     */
    void setRolledback();

    /**
     * Register a listener for status changes.
     *
     * @param listener  the listener
     */
    void registerStateChangeListener(TransactionStateListener listener);
    }
