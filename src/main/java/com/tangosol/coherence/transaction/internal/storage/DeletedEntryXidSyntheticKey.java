/*
 * Indexed key that marks a deletion: it copies a key as IndexedXidSyntheticKey does and differs
 * only in reporting isEntryDeleted as true.
 */
package com.tangosol.coherence.transaction.internal.storage;

/**
 * DeletedEntryXidSyntheticKey is the indexed key of a deletion (a stored NIL).
 */
public class DeletedEntryXidSyntheticKey
        extends IndexedXidSyntheticKey
    {
    /**
     * Default constructor.
     */
    public DeletedEntryXidSyntheticKey()
        {
        }

    /**
     * Construct a copy of a key.
     *
     * @param key  the key to copy
     */
    public DeletedEntryXidSyntheticKey(XidSyntheticKey key)
        {
        super(key);
        }

    /**
     * {@inheritDoc}
     */
    public boolean isEntryDeleted()
        {
        // Overrides the false that IndexedXidSyntheticKey returns.
        return true;
        }
    }
