// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A forward (key to extracted value) and inverse (extracted value to Set of keys) index.
 * The key of an entry is its binary key for a BinaryEntry, else its key; the value is
 * extracted with InvocableMapHelper.extractFromEntry. Not thread-safe: the caller serializes
 * changes.
 */
public class SimpleMapIndex
        implements MapIndex
    {
    /**
     * Construct an empty index; an ordered one keeps its inverse map sorted by the comparator
     * (natural order if null).
     */
    public SimpleMapIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        m_extractor  = extractor;
        m_fOrdered   = fOrdered;
        m_comparator = comparator;
        m_mapInverse = fOrdered ? new TreeMap(comparator) : new HashMap();
        }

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
        return m_fOrdered;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isPartial()
        {
        // Always false here, and a failing extraction just throws; Coherence's SimpleMapIndex
        // turns partial and leaves that entry out.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public Map getIndexContents()
        {
        return m_mapInverse;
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
        return m_comparator;
        }

    /**
     * {@inheritDoc}
     */
    public void insert(Map.Entry entry)
        {
        Object oKey   = getKey(entry);
        Object oValue = InvocableMapHelper.extractFromEntry(m_extractor, entry);
        m_mapForward.put(oKey, oValue);
        // The whole extracted value is one inverse key here, even a collection; Coherence's
        // SimpleMapIndex files the key under each element.
        Set setKeys = (Set) m_mapInverse.get(oValue);
        if (setKeys == null)
            {
            m_mapInverse.put(oValue, setKeys = new HashSet());
            }
        setKeys.add(oKey);
        }

    /**
     * {@inheritDoc}
     */
    public void update(Map.Entry entry)
        {
        delete(entry);
        insert(entry);
        }

    /**
     * {@inheritDoc}
     */
    public void delete(Map.Entry entry)
        {
        Object oKey = getKey(entry);
        if (m_mapForward.containsKey(oKey))
            {
            Object oValue  = m_mapForward.remove(oKey);
            Set    setKeys = (Set) m_mapInverse.get(oValue);
            setKeys.remove(oKey);
            if (setKeys.isEmpty())
                {
                m_mapInverse.remove(oValue);
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "SimpleMapIndex(" + m_extractor + ", ordered=" + m_fOrdered + ")";
        }

    private static Object getKey(Map.Entry entry)
        {
        return entry instanceof BinaryEntry ? ((BinaryEntry) entry).getBinaryKey() : entry.getKey();
        }

    private ValueExtractor m_extractor;
    private boolean        m_fOrdered;
    private Comparator     m_comparator;
    private Map            m_mapForward = new HashMap();
    private Map            m_mapInverse;
    }
