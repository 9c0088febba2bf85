package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link Operation} that ends a transaction (commit or rollback).
*
*/
public interface TerminalOperation
        extends Operation
    {
    /**
     * The {@link Operation} identifier
     */
    static int ID = 60;
    }
