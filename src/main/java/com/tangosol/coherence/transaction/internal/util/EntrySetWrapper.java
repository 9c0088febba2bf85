/*
 * Presents the entries of a query result as a Set whose changes reach an OptimisticNamedCacheImpl:
 * calling setValue on an entry puts the new value into the cache, and removing through the
 * iterator deletes from both the result set and the cache. The nested EntryIterator does the
 * walking for this class and for the partitioned wrappers. Without an operation it simply walks a
 * given iterator. With an operation it runs that operation through the cache one partition at a
 * time and walks each partition's result before fetching the next. Mode constants choose whether
 * next returns entries, keys or values.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.partition.PartitionSet;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The entries of a query result; setting a value puts it and removing an entry removes it, in the
 * cache.
 */
public class EntrySetWrapper
        extends AbstractSet
    {
    /**
     * @param setEntries  the result entries (natural key -> value)
     * @param cache       the cache
     */
    public EntrySetWrapper(Set setEntries, OptimisticNamedCacheImpl cache)
        {
        m_set   = setEntries;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        // A null operation leaves the partition count at zero, so hasNext never invokes anything
        // and the iterator only walks m_set.
        return new EntryIterator(m_set.iterator(), null, m_cache, EntryIterator.ENTRIES);
        }

    public int size()
        {
        return m_set.size();
        }

    // ----- inner class: EntryIterator -------------------------------------

    /**
     * Iterates result entries as entries, keys or values; with an operation, it runs the operation
     * partition by partition and iterates each partition's result in turn.
     */
    static class EntryIterator
            implements Iterator
        {
        EntryIterator(Iterator iter, Operation op, OptimisticNamedCacheImpl cache, int nMode)
            {
            m_iter  = iter;
            m_op    = op;
            m_cache = cache;
            m_nMode = nMode;
            // The partition count is read only when there is an operation; otherwise m_cPart stays
            // 0 and the fetch loop in hasNext never runs.
            if (op != null)
                {
                m_cPart = ((DistributedCacheService) cache.getServiceContext().getService()).getPartitionCount();
                }
            }

        public boolean hasNext()
            {
            // This is a loop because a partition can yield no results. With three partitions and
            // partition 0 empty, one call runs partitions 0 and 1 and stops at the first non-empty
            // result. Only the current partition's result is held.
            while (!m_iter.hasNext() && m_iPart < m_cPart)
                {
                PartitionSet parts = new PartitionSet(m_cPart);
                parts.add(m_iPart++);
                m_op.setPartitionSet(parts);
                m_iter = m_cache.invoke(m_op).getResults().entrySet().iterator();
                }
            return m_iter.hasNext();
            }

        public Object next()
            {
            // hasNext is called first so that m_iter has moved past drained partitions; otherwise
            // m_iter could still be the finished iterator of the previous partition.
            hasNext();
            Map.Entry entry = (Map.Entry) m_iter.next();
            // The key is kept so that remove can delete the same key from the cache after next.
            m_oKey = entry.getKey();
            // In entry mode each call returns a new SimpleEntry. Its setValue writes the cache
            // first and then updates this copy only, leaving the result entry unchanged.
            return m_nMode == KEYS ? m_oKey : m_nMode == VALUES ? entry.getValue()
                    : new AbstractMap.SimpleEntry(m_oKey, entry.getValue())
                        {
                        public Object setValue(Object oValue)
                            {
                            m_cache.put(getKey(), oValue);
                            return super.setValue(oValue);
                            }
                        };
            }

        public void remove()
            {
            // The entry is removed from the current result iterator first and then from the cache,
            // by the key that next returned last.
            m_iter.remove();
            m_cache.remove(m_oKey);
            }

        static final int ENTRIES = 0;
        static final int KEYS    = 1;
        static final int VALUES  = 2;

        private Iterator                       m_iter;
        private final Operation                m_op;
        private final OptimisticNamedCacheImpl m_cache;
        private final int                      m_nMode;
        private int                            m_cPart;
        private int                            m_iPart;
        private Object                         m_oKey;
        }

    private final Set                      m_set;
    private final OptimisticNamedCacheImpl m_cache;
    }
