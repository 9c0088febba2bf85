/*
 * Decorates a MapIndex so that NIL values never enter it, while lookups and index metadata pass
 * straight through to the wrapped index. insert skips NIL entries, and update turns an entry whose
 * new value is NIL into a delete, so a row overwritten by NIL leaves the index. Equality and hash
 * code delegate to the wrapped index, so two wrappers around the same index compare equal.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.Map;

/**
 * Index wrapper used just to filter out invalid NIL entries.
 */
public class IndexWrapper implements MapIndex {

    public IndexWrapper(MapIndex index) {
        m_index = index;
    }

    public ValueExtractor getValueExtractor() {
        return m_index.getValueExtractor();
    }

    public boolean isOrdered() {
        return m_index.isOrdered();
    }

    public boolean isPartial() {
        return m_index.isPartial();
    }

    public Map getIndexContents() {
        return m_index.getIndexContents();
    }

    public Object get(Object oKey) {
        return m_index.get(oKey);
    }

    public Comparator getComparator() {
        return m_index.getComparator();
    }

    /**
     * A RuntimeException from the wrapped index is logged at debug level with this wrapper's
     * description and then rethrown unchanged.
     */
    public void insert(Map.Entry entry) {
        try {
            if (!Storage.NIL.equals(entry.getValue())) {
                m_index.insert(entry);
            }
        } catch (RuntimeException e) {
            CacheFactory.log(String.format("%s %s %s %s", "Caught exception:", e.toString(), " on insert into index:", this.toString()), CacheFactory.LOG_DEBUG);
            throw e;
        }
    }

    public void update(Map.Entry entry) {
        // An entry changed to NIL is removed rather than updated, which keeps the index free of
        // NIL values.
        if (Storage.NIL.equals(entry.getValue())) {
            m_index.delete(entry);
        } else {
            m_index.update(entry);
        }
    }

    public void delete(Map.Entry entry) {
        m_index.delete(entry);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof IndexWrapper && m_index.equals(((IndexWrapper) o).m_index);
    }

    @Override
    public int hashCode() {
        return m_index.hashCode();
    }

    @Override
    public String toString() {
        return "IndexWrapper(" + m_index.toString() + ")";
    }

    public MapIndex getIndex() {
        return m_index;
    }

    private MapIndex m_index;
}
