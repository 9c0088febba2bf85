/*
 * Lists the five read isolation levels that a transaction's state can be set to.
 */
package com.tangosol.coherence.transaction;

/**
 * The isolation level of a transaction's reads.
 */
public enum Isolation
    {
    READ_COMMITTED, STMT_CONSISTENT_READ, STMT_MONOTONIC_CONSISTENT_READ, TX_CONSISTENT_READ,
    TX_MONOTONIC_CONSISTENT_READ
    }
