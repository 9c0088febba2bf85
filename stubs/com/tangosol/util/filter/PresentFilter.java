// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.util.Map;
import java.util.Set;

/**
 * Accepts entries that exist (an InvocableMap.Entry that is present, any other entry or
 * object).
 */
public class PresentFilter
        implements IndexAwareFilter
    {
    /**
     * {@inheritDoc}
     */
    public boolean evaluate(Object o)
        {
        return true;
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return !(entry instanceof InvocableMap.Entry) || ((InvocableMap.Entry) entry).isPresent();
        }

    /**
     * {@inheritDoc}
     */
    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return 1;
        }

    /**
     * Every key of the cache is present.
     */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "PresentFilter";
        }

    /**
     * The instance.
     */
    public static final PresentFilter INSTANCE = new PresentFilter();
    }
