// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Accepts the entries of the given keys.
 */
public class KeyFilter
        implements IndexAwareFilter
    {
    /**
     * Construct on the keys.
     */
    public KeyFilter(Set setKeys)
        {
        m_setKeys = new HashSet(setKeys);
        }

    /**
     * The keys.
     */
    public Set getKeys()
        {
        return m_setKeys;
        }

    /**
     * A key filter cannot test a value alone.
     */
    public boolean evaluate(Object o)
        {
        throw new UnsupportedOperationException();
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return m_setKeys.contains(entry.getKey());
        }

    /**
     * {@inheritDoc}
     */
    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return 1;
        }

    /**
     * {@inheritDoc}
     */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        setKeys.retainAll(m_setKeys);
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "KeyFilter" + m_setKeys;
        }

    private Set m_setKeys;
    }
