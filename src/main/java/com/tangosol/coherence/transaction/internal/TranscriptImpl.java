/*
 * Keeps a transaction's operations in one list in insertion order and derives the set of tables
 * they change by scanning that list on each call, so the result always reflects every operation
 * added so far.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A default implementation of {@link Transcript}.
 *
 */
public class TranscriptImpl
        implements Transcript
    {
    /**
     * {@inheritDoc}
     */
    public void addOperation(Operation op)
        {
        m_listOp.add(op);
        }

    /**
     * {@inheritDoc}
     */
    public void addOperations(Collection ops)
        {
        m_listOp.addAll(ops);
        }

    /**
     * {@inheritDoc}
     */
    public List getOperations()
        {
        // Returns the live list rather than a copy, so a caller that clears it, as the rollback
        // path does, empties this transcript.
        return m_listOp;
        }

    /**
     * {@inheritDoc}
     */
    public Set getModifiedTables()
        {
        // A set, so a table hit by several mutating operations appears once: mutating A, reading
        // B, mutating A yields {A}; an empty transcript yields an empty set.
        Set setTables = new HashSet();

        Iterator iter = getOperations().iterator();

        while (iter.hasNext())
            {
            Operation op = (Operation) iter.next();

            if (op.isMutating())
                {
                setTables.add(op.getTableName());
                }
            }

        return setTables;
        }

    /**
     * The list of operations.
     */
    private List m_listOp = new ArrayList();
    }
