// Plain single-process stand-in for the host API.
package com.tangosol.net.partition;

import java.util.BitSet;

/**
 * A set of partition numbers of a service with a fixed partition count.
 */
public class PartitionSet
    {
    /**
     * Construct an empty set for the partition count.
     */
    public PartitionSet(int cPartitions)
        {
        m_cPartitions = cPartitions;
        }

    /**
     * The partition count.
     */
    public int getPartitionCount()
        {
        return m_cPartitions;
        }

    /**
     * Add the partition; true if it was not in the set.
     */
    public boolean add(int nPartition)
        {
        boolean f = !m_bits.get(nPartition);
        m_bits.set(nPartition);
        return f;
        }

    /**
     * Remove the partition; true if it was in the set.
     */
    public boolean remove(int nPartition)
        {
        boolean f = m_bits.get(nPartition);
        m_bits.clear(nPartition);
        return f;
        }

    /**
     * True if the partition is in the set.
     */
    public boolean contains(int nPartition)
        {
        return m_bits.get(nPartition);
        }

    /**
     * Add every partition.
     */
    public void fill()
        {
        m_bits.set(0, m_cPartitions);
        }

    /**
     * Remove every partition.
     */
    public void clear()
        {
        m_bits.clear();
        }

    /**
     * True if no partition is in the set.
     */
    public boolean isEmpty()
        {
        return m_bits.isEmpty();
        }

    /**
     * The number of partitions in the set.
     */
    public int cardinality()
        {
        return m_bits.cardinality();
        }

    /**
     * The first partition in the set at or above nFrom, or -1.
     */
    public int next(int nFrom)
        {
        return m_bits.nextSetBit(nFrom);
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "PartitionSet" + m_bits;
        }

    private final int    m_cPartitions;
    private final BitSet m_bits = new BitSet();
    }
