// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.Comparator;
import java.util.Map;

/**
 * An index over a cache: forward (key to extracted value) and inverse (value to key set).
 * Keys are the binary keys of the BinaryEntries it is given.
 */
public interface MapIndex
    {
    /**
     * The extractor of the indexed value.
     */
    public ValueExtractor getValueExtractor();

    /**
     * True if the inverse contents are sorted.
     */
    public boolean isOrdered();

    /**
     * True if not every entry is indexed.
     */
    public boolean isPartial();

    /**
     * The inverse map: extracted value to the Set of keys.
     */
    public Map getIndexContents();

    /**
     * The extracted value for the key.
     */
    public Object get(Object oKey);

    /**
     * The comparator of an ordered index, or null.
     */
    public Comparator getComparator();

    /**
     * Index a new entry.
     */
    public void insert(Map.Entry entry);

    /**
     * Re-index a changed entry.
     */
    public void update(Map.Entry entry);

    /**
     * Remove an entry from the index.
     */
    public void delete(Map.Entry entry);
    }
