/*
 * Exposes a cache's values as a Collection by holding a PartitionedEntrySetWrapper and asking it
 * for a value-mode iterator. size is that wrapper's size operation. Removing a value through the
 * iterator deletes the entry whose key produced it.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The values of a cache, read partition by partition while iterating; removing a value removes its
 * entry from the cache.
 */
public class ValuesWrapper
        extends AbstractCollection
    {
    /**
     * @param op     the entry-set operation, not yet run
     * @param cache  the cache
     */
    public ValuesWrapper(Operation op, OptimisticNamedCacheImpl cache)
        {
        m_set = new PartitionedEntrySetWrapper(op, cache);
        }

    public Iterator iterator()
        {
        return m_set.iterator(EntrySetWrapper.EntryIterator.VALUES);
        }

    public int size()
        {
        return m_set.size();
        }

    private final PartitionedEntrySetWrapper m_set;
    }
