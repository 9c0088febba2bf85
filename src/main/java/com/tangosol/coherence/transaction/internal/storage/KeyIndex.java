/*
 * Per-partition index of a table's synthetic keys: it hands out new SyntheticKeys with increasing
 * indexes and keeps the natural key recorded for each index in a concurrent map.
 */
package com.tangosol.coherence.transaction.internal.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * KeyIndex maps the synthetic key indexes of a table in one partition to their natural keys and hands out new
 * synthetic keys.
 */
public class KeyIndex
    {
    /**
     * Construct a KeyIndex.
     *
     * @param iPartition  the partition
     */
    public KeyIndex(int iPartition)
        {
        m_iPartition = iPartition;
        }

    /**
     * Return a new synthetic key of this partition for a natural key.
     *
     * @param oNaturalKey  the natural key
     *
     * @return the new synthetic key
     */
    public SyntheticKey takeSyntheticKey(Object oNaturalKey)
        {
        // getAndIncrement returns the value before adding one, so indexes start at 0 and run 0, 1,
        // 2; concurrent callers never get the same index.
        return new SyntheticKey(m_iPartition, m_atomicNext.getAndIncrement());
        }

    /**
     * Associate a synthetic key index with a natural key.
     *
     * @param lIndex       the synthetic key index
     * @param oNaturalKey  the natural key
     */
    public void addKey(long lIndex, Object oNaturalKey)
        {
        // A later call with the same index replaces the natural key; ConcurrentHashMap rejects a
        // null natural key with a NullPointerException.
        m_mapKeys.put(lIndex, oNaturalKey);
        }

    /**
     * @param lIndex  the synthetic key index
     *
     * @return true if the index has a natural key
     */
    public boolean containsNaturalKey(long lIndex)
        {
        return m_mapKeys.containsKey(lIndex);
        }

    /**
     * @param lIndex  the synthetic key index
     *
     * @return the natural key of the index, or null
     */
    public Object getNaturalKey(long lIndex)
        {
        // Since null cannot be stored, null here means no natural key is recorded for the index.
        return m_mapKeys.get(lIndex);
        }

    /**
     * The partition.
     */
    private final int m_iPartition;

    /**
     * The next index to hand out.
     */
    private final AtomicLong m_atomicNext = new AtomicLong();

    /**
     * The natural key per index.
     */
    private final Map<Long, Object> m_mapKeys = new ConcurrentHashMap<Long, Object>();
    }
