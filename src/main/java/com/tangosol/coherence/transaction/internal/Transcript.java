package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An ordered record of operations.
 */
public interface Transcript
    {
    /**
     * Append an operation.
     *
     * @param op  the operation
     */
    void addOperation(Operation op);

    /**
     * Append operations.
     *
     * @param ops  the operations
     */
    void addOperations(Collection ops);

    /**
     * @return the operations in order
     */
    List getOperations();

    /**
     * @return the names of the tables that mutating operations touch
     */
    Set getModifiedTables();
    }
