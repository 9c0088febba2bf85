/*
 * XidSyntheticKey kept by the values index for a stored value; the subclass
 * DeletedEntryXidSyntheticKey marks a stored deletion instead.
 */
package com.tangosol.coherence.transaction.internal.storage;

/**
 * IndexedXidSyntheticKey is the XidSyntheticKey that the values index keeps for a stored value.
 */
public class IndexedXidSyntheticKey
        extends XidSyntheticKey
    {
    /**
     * Default constructor.
     */
    public IndexedXidSyntheticKey()
        {
        }

    /**
     * Construct a copy of a key.
     *
     * @param key  the key to copy
     */
    public IndexedXidSyntheticKey(XidSyntheticKey key)
        {
        // Only the key and the transaction id are copied from the given key, which must not be
        // null.
        m_key = key.getKey();
        m_xid = key.getXid();
        }

    /**
     * @return true if the indexed value is a deletion (NIL)
     */
    public boolean isEntryDeleted()
        {
        return false;
        }
    }
