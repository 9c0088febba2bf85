/*
 * Packs a partition number and a per-partition index into one long, with the partition above bit
 * 40 and the index in the low 40 bits, and serializes as that single long. Equality and hashing
 * use only the long, so a key built from parts equals one built from the same packed value. The
 * public no-argument constructor lets readExternal fill in an empty instance.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * SyntheticKey is the storage key of a natural key: a long holding the partition (high bits) and an index within the
 * partition's table (low 40 bits).
 */
public class SyntheticKey
        implements ExternalizableLite
    {
    /**
     * Default constructor.
     */
    public SyntheticKey()
        {
        }

    /**
     * Construct a SyntheticKey from its long form.
     *
     * @param lKey  the long form
     */
    public SyntheticKey(long lKey)
        {
        m_lKey = lKey;
        }

    /**
     * Construct a SyntheticKey from a partition and an index.
     *
     * @param iPartition  the partition
     * @param lIndex      the index within the partition
     */
    public SyntheticKey(int iPartition, long lIndex)
        {
        // The index must be below 2^40, or its high bits merge into the partition. Example:
        // partition 3 and index 5 give 3 * 2^40 + 5 = 3298534883333.
        this((long) iPartition << PARTITION_SHIFT | lIndex);
        }

    /**
     * Return the partition encoded in a long key.
     *
     * @param lKey  the long form of a key
     *
     * @return the partition
     */
    public static int getPartition(long lKey)
        {
        // The unsigned shift drops the index bits without sign extension: 3298534883333 >>> 40 is
        // 3.
        return (int) (lKey >>> PARTITION_SHIFT);
        }

    /**
     * Return the index encoded in a long key.
     *
     * @param lKey  the long form of a key
     *
     * @return the index
     */
    public static long getIndex(long lKey)
        {
        // Keeps the low 40 bits, so 3298534883333 & INDEX_MASK is 5.
        return lKey & INDEX_MASK;
        }

    /**
     * @return the partition of this key
     */
    public int getPartition()
        {
        return getPartition(m_lKey);
        }

    /**
     * @return the index of this key
     */
    public long getIndex()
        {
        return getIndex(m_lKey);
        }

    /**
     * @return the long form of this key
     */
    public long toLong()
        {
        return m_lKey;
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_lKey = in.readLong();
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_lKey);
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof SyntheticKey && ((SyntheticKey) o).m_lKey == m_lKey;
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // Gives the same hash as a Long holding the packed value.
        return Long.hashCode(m_lKey);
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "SyntheticKey(" + getPartition() + ", " + getIndex() + ")";
        }

    /**
     * The number of low bits holding the index.
     */
    private static final int PARTITION_SHIFT = 40;

    /**
     * The mask of the index bits.
     */
    private static final long INDEX_MASK = (1L << PARTITION_SHIFT) - 1;

    /**
     * The long form of the key.
     */
    private long m_lKey;
    }
