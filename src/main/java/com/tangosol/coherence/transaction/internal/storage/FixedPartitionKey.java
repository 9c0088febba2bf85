/*
 * Key bound to a fixed partition, told apart from the other such keys of that partition by an id;
 * the two ints make up its identity, its hash and its serialized form.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * FixedPartitionKey is a key placed in a given partition; the id tells apart several such keys of one partition.
 */
public class FixedPartitionKey
        implements PartitionIdentity, ExternalizableLite
    {
    /**
     * Default constructor.
     */
    public FixedPartitionKey()
        {
        }

    /**
     * Construct a FixedPartitionKey.
     *
     * @param iPartition  the partition
     * @param nId         the id of the key within the partition
     */
    public FixedPartitionKey(int iPartition, int nId)
        {
        m_iPartition = iPartition;
        m_nId        = nId;
        }

    /**
     * {@inheritDoc}
     */
    public int getPartition()
        {
        return m_iPartition;
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Fields are read in the order writeExternal writes them: partition, then id.
        m_iPartition = in.readInt();
        m_nId        = in.readInt();
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeInt(m_iPartition);
        out.writeInt(m_nId);
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        // Equal only when both partition and id match; an instance of another class, or null, is
        // never equal.
        return o instanceof FixedPartitionKey && ((FixedPartitionKey) o).m_iPartition == m_iPartition
               && ((FixedPartitionKey) o).m_nId == m_nId;
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // For partition 2 and id 5 the hash is 67; partition 1 with id 0 and partition 0 with id
        // 31 share hash 31, and equals still separates them.
        return m_iPartition * 31 + m_nId;
        }

    /**
     * The partition.
     */
    private int m_iPartition;

    /**
     * The id within the partition.
     */
    private int m_nId;
    }
