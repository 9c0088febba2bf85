/*
 * Lists the transaction statuses reported by TransactionState; reordering the constants changes
 * their ordinals.
 */
package com.tangosol.coherence.transaction;

/**
 * The status of a transaction; the order matches the transaction's internal states.
 */
public enum Status
    {
    ACTIVE, COMMITTING, ROLLINGBACK, PREPARING, COMMITTED, ROLLEDBACK, PREPARED, RB_ONLY, ERROR
    }
