// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;
import java.util.Set;

/**
 * A filter that evaluates entries and can use the cache's indexes.
 */
public interface IndexAwareFilter
        extends Filter
    {
    /**
     * Evaluate the entry (key and value).
     */
    public boolean evaluateEntry(Map.Entry entry);

    /**
     * The estimated cost of applyIndex over the keys (lower is better).
     *
     * @param mapIndexes  extractor to MapIndex
     * @param setKeys     the candidate keys
     */
    public int calculateEffectiveness(Map mapIndexes, Set setKeys);

    /**
     * Remove from the keys those the indexes show not to match.
     *
     * @param mapIndexes  extractor to MapIndex
     * @param setKeys     the candidate keys, changed in place
     *
     * @return the filter still to evaluate against the remaining entries, or null if every
     *         remaining key matches
     */
    public Filter applyIndex(Map mapIndexes, Set setKeys);
    }
