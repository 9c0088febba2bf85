package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.DeletedEntryXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.IndexedXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.MapIndex;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * ValuesKeyIndex is a mapping from {@link BinaryEntry} binary keys to
 * {@link IndexedXidSyntheticKey} keys, or {@link DeletedEntryXidSyntheticKey}
 * keys for deleted entries, of a particular table as defined by the extractor.
 *
 */
public class ValuesKeyIndex
        implements MapIndex
    {
    // ----- constructors -------------------------------------------------------------------------

    /**
     * Create a ValuesKeyIndex.
     *
     * @param extractor  the ValuesKeyExtractor that defines the table
     */
    public ValuesKeyIndex(ValuesKeyExtractor extractor)
        {
        m_extractor = extractor;
        }

    // ----- MapIndex interface -------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public ValueExtractor getValueExtractor()
        {
        return m_extractor;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isOrdered()
        {
        // Keys are held in a hash map, so the index is unordered and has no comparator.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isPartial()
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public Map getIndexContents()
        {
        // There is no reverse map from values to keys. Index-based lookups by value find nothing.
        return NullImplementation.NullMap.INSTANCE;
        }

    /**
     * {@inheritDoc}
     */
    public Object get(Object oKey)
        {
        return m_mapForward.get(oKey);
        }

    /**
     * {@inheritDoc}
     */
    public Comparator getComparator()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void insert(Map.Entry entry)
        {
        // Insert and update are the same operation, because put replaces any earlier synthetic key
        // for the binary key.
        update(entry);
        }

    /**
     * {@inheritDoc}
     */
    public void update(Map.Entry entry)
        {
        // A NIL value marks a deleted entry. The entry's key must be an XidSyntheticKey, and the
        // entry must be a BinaryEntry, or the casts below fail.
        Object oKey = Storage.NIL.equals(entry.getValue())
                ? new DeletedEntryXidSyntheticKey((XidSyntheticKey) entry.getKey())
                : new IndexedXidSyntheticKey((XidSyntheticKey) entry.getKey());

        m_mapForward.put(((BinaryEntry) entry).getBinaryKey(), oKey);
        }

    /**
     * {@inheritDoc}
     */
    public void delete(Map.Entry entry)
        {
        // A binary key absent from the map is ignored.
        m_mapForward.remove(((BinaryEntry) entry).getBinaryKey());
        }

    // ----- index related helper methods ---------------------------------------------------------

    /**
     * Get values for the Index
     *
     * @return the collection of synthetic keys
     */
    public Collection getValues()
        {
        // This is a live view of the map's values, not a copy.
        return m_mapForward.values();
        }

    // ----- data members -------------------------------------------------------------------------

    /**
     * A map from the {@link BinaryEntry} binary key to the synthetic key.
     */
    protected Map m_mapForward = new SegmentedHashMap();

    /**
     * The ValuesKeyExtractor that defines the index's table name.
     * 
     */
    protected final ValuesKeyExtractor m_extractor;
    }
