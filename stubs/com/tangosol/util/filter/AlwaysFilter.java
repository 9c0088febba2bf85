// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;
import java.util.Set;

/**
 * Accepts everything.
 */
public class AlwaysFilter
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
        return true;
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
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "AlwaysFilter";
        }

    /**
     * The instance.
     */
    public static final AlwaysFilter INSTANCE = new AlwaysFilter();
    }
