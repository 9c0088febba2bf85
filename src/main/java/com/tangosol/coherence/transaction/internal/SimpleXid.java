/*
 * Identifies a transaction by a single long, which is serialized as that long. The high bits carry
 * the XidManager block id and the low BLOCK_BITS bits count ids within the block. Equality and
 * hashing use only the long.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A {@link TransactionId} of a long; its high bits are the id of the block it was handed out from.
 */
public class SimpleXid
        implements TransactionId, ExternalizableLite
    {
    /**
     * Default constructor for serialization.
     */
    public SimpleXid()
        {
        }

    /**
     * @param lId  the id
     */
    public SimpleXid(long lId)
        {
        m_lId = lId;
        }

    /**
     * {@inheritDoc}
     */
    public long getId()
        {
        return m_lId;
        }

    /**
     * @return the id of the block (see {@link XidManager}) this id belongs to
     */
    public long getBlockId()
        {
        // The unsigned shift drops the low 24 bits. The ids of block 3 start at (3<<24)+1 =
        // 50331649, and each of them gives 3.
        return m_lId >>> XidManager.BLOCK_BITS;
        }

    public void readExternal(DataInput in) throws IOException
        {
        m_lId = in.readLong();
        }

    public void writeExternal(DataOutput out) throws IOException
        {
        out.writeLong(m_lId);
        }

    public boolean equals(Object o)
        {
        // Any TransactionId with the same id counts as equal, not only a SimpleXid.
        return o instanceof TransactionId && ((TransactionId) o).getId() == m_lId;
        }

    public int hashCode()
        {
        return Long.hashCode(m_lId);
        }

    public String toString()
        {
        return "Xid(" + m_lId + ")";
        }

    private long m_lId;
    }
