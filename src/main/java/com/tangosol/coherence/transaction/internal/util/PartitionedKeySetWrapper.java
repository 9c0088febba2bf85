/*
 * Reuses the partitioned walk in key mode, so iteration returns only keys and removal deletes from
 * the cache. size still comes from the size operation.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Iterator;

/**
 * The keys of a cache, read partition by partition while iterating; removing a key removes it from
 * the cache.
 */
public class PartitionedKeySetWrapper
        extends PartitionedEntrySetWrapper
    {
    /**
     * @param op     the key-set operation, not yet run
     * @param cache  the cache
     */
    public PartitionedKeySetWrapper(Operation op, OptimisticNamedCacheImpl cache)
        {
        super(op, cache);
        }

    public Iterator iterator()
        {
        return iterator(EntrySetWrapper.EntryIterator.KEYS);
        }

    public boolean contains(Object o)
        {
        // Membership is asked of the cache directly rather than found by walking the partitions.
        return m_cache.containsKey(o);
        }
    }
