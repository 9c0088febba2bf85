package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * XidSyntheticKey combines the value of a SyntheticKey with the transaction id (Xid) that the key is associated with.
 */
public class XidSyntheticKey
        implements ExternalizableLite, PortableObject
    {
    /**
     * Default constructor.
     */
    public XidSyntheticKey()
        {
        }

    /**
     * Constructor for the <code>XidSyntheticKey</code> class.
     *
     * @param key  The key to store version information for.
     * @param xid  The transaction id to associate.
     */
    public XidSyntheticKey(SyntheticKey key, TransactionId xid)
        {
        // The transaction id must not be null, because equals dereferences it.
        Base.azzert(xid != null);
        // Only the long form of the synthetic key is kept.
        m_key  = key.toLong();
        m_xid  = xid;
        }

    /**
     * Set the key value in the synthetic key.
     *
     * @param key  The key value to use.
     */
    public void setKey(long key)
        {
        m_key = key;
        }

    /**
     * Retrieve the long value of the synthetic key.
     *
     * @return  The long value of the key, as stored.
     */
    public long getKey()
        {
        return m_key;
        }

    /**
     * Set the transaction id of this synthetic key from its long value.
     *
     * @param lXid  The transaction id to set.
     */
    private void setXid(long lXid)
        {
        // A deserialized transaction id is always rebuilt as a SimpleXid from its long id.
        setXid(new SimpleXid(lXid));
        }
    
    /**
     * Set the transaction id of this synthetic key.
     *
     * @param xid  The transaction id to set.
     */
    public void setXid(TransactionId xid)
        {
        m_xid = xid;
        }

    /**
     * Get the transaction id that is associated with this version identifier.
     *
     * @return  TransactionId.
     */
    public TransactionId getXid()
        {
        return m_xid;
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (!(o instanceof XidSyntheticKey))
            {
            return false;
            }

        final XidSyntheticKey that = (XidSyntheticKey) o;

        return m_key == that.m_key && m_xid.equals(that.m_xid);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // Only the key is hashed, so all transaction ids for one key share a hash. This stays
        // consistent with equals, because equal instances have equal keys.
        return Long.valueOf(m_key).hashCode();
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput dataInput)
            throws IOException
        {
        this.setKey(ExternalizableHelper.readLong(dataInput));
        // The key is read before the transaction id; this order must match writeExternal.
        this.setXid(ExternalizableHelper.readLong(dataInput));
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput dataOutput)
            throws IOException
        {
        ExternalizableHelper.writeLong(dataOutput, this.getKey());
        // Only the transaction id's long id is written, and it is restored as a SimpleXid.
        ExternalizableHelper.writeLong(dataOutput, this.getXid().getId());
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF indices 1 (key) and 2 (transaction id) must match writeExternal.
        this.setKey(in.readLong(1));
        this.setXid(in.readLong(2));
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(1, this.getKey());
        out.writeLong(2, this.getXid().getId());
        }

    /**
     * Serialized value for key type.
     */
    protected long m_key;

    /**
     * Serialized value for xid type.
     */
    protected TransactionId m_xid;
    }
