/*
 * Presents a cache's entries without loading them up front. Iteration builds an EntryIterator over
 * an empty starting iterator, so the first hasNext runs the query operation for partition 0 and
 * each later fetch moves one partition on. size does not iterate; it runs a separate SizeOperation
 * on the operation's service and reads the aggregate result. The package-private iterator(int)
 * lets subclasses and ValuesWrapper reuse the same walk for keys or values.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The entries of a cache, read by running a query operation partition by partition while
 * iterating; setting a value puts it and removing an entry removes it, in the cache.
 */
public class PartitionedEntrySetWrapper
        extends AbstractSet
    {
    /**
     * @param op     the query operation, not yet run
     * @param cache  the cache
     */
    public PartitionedEntrySetWrapper(Operation op, OptimisticNamedCacheImpl cache)
        {
        m_op    = op;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        return iterator(EntrySetWrapper.EntryIterator.ENTRIES);
        }

    /**
     * @return the number of entries the transaction sees
     */
    public int size()
        {
        return (Integer) m_cache.invoke(new SizeOperation(m_op.getServiceName())).getResults()
                .get(AggregateOperation.AGGREGATE_KEY);
        }

    Iterator iterator(int nMode)
        {
        return new EntrySetWrapper.EntryIterator(Collections.emptyIterator(), m_op, m_cache, nMode);
        }

    /**
     * Every iterator made here shares this one operation and sets its partition set before each
     * call.
     */
    final Operation                m_op;
    final OptimisticNamedCacheImpl m_cache;
    }
