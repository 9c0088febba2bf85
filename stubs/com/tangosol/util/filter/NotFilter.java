// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Negates a filter.
 */
public class NotFilter
        implements IndexAwareFilter
    {
    /**
     * Construct on the filter to negate.
     */
    public NotFilter(Filter filter)
        {
        m_filter = filter;
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluate(Object o)
        {
        return !m_filter.evaluate(o);
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return !InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    /**
     * {@inheritDoc}
     */
    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return m_filter instanceof IndexAwareFilter
                ? ((IndexAwareFilter) m_filter).calculateEffectiveness(mapIndexes, setKeys)
                : setKeys.size();
        }

    /**
     * Remove the keys the negated filter fully matches through the indexes.
     */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        if (m_filter instanceof IndexAwareFilter)
            {
            Set setMatch = new HashSet(setKeys);
            if (((IndexAwareFilter) m_filter).applyIndex(mapIndexes, setMatch) == null)
                {
                setKeys.removeAll(setMatch);
                return null;
                }
            }
        return this;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "NotFilter(" + m_filter + ")";
        }

    private Filter m_filter;
    }
