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
        }

    /**
     * Add the partition; true if it was not in the set.
     */
    public boolean add(int nPartition)
        {
        // The partition count is ignored, so there is no range check. Coherence rejects numbers
        // outside the count.
        boolean f = !m_bits.get(nPartition);
        m_bits.set(nPartition);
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
     * {@inheritDoc}
     */
    public String toString()
        {
        return "PartitionSet" + m_bits;
        }

    private final BitSet m_bits = new BitSet();
    }
