// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.TreeMap;

/**
 * An array of objects indexed by long, with few indexes in use; not thread-safe.
 */
public class SparseArray
    {
    /**
     * The object at the index, or null.
     */
    public Object get(long lIndex)
        {
        return m_map.get(lIndex);
        }

    /**
     * Store the object at the index; returns the previous one.
     */
    public Object set(long lIndex, Object o)
        {
        return m_map.put(lIndex, o);
        }

    /**
     * Remove the object at the index; returns it.
     */
    public Object remove(long lIndex)
        {
        return m_map.remove(lIndex);
        }

    /**
     * True if no index is in use.
     */
    public boolean isEmpty()
        {
        return m_map.isEmpty();
        }

    /**
     * The lowest index in use, or -1 if none.
     */
    public long getFirstIndex()
        {
        return m_map.isEmpty() ? -1L : m_map.firstKey();
        }

    private TreeMap<Long, Object> m_map = new TreeMap<Long, Object>();
    }
