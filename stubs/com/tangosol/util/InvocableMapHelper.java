// Plain single-process stand-in for the host API.
package com.tangosol.util;

import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.IndexAwareFilter;

import java.util.Map;

/**
 * Helpers for evaluating filters and extractors against entries.
 */
public class InvocableMapHelper
    {
    /**
     * Evaluate the filter against the entry: an IndexAwareFilter sees the entry, any other
     * filter the value.
     */
    public static boolean evaluateEntry(Filter filter, Map.Entry entry)
        {
        // Only an IndexAwareFilter gets the whole entry here; Coherence hands the entry to any
        // EntryFilter.
        return filter instanceof IndexAwareFilter
                ? ((IndexAwareFilter) filter).evaluateEntry(entry)
                : filter.evaluate(entry.getValue());
        }

    /**
     * Extract from the entry: a KeyExtractor from the key, any other extractor from the value.
     */
    public static Object extractFromEntry(ValueExtractor extractor, Map.Entry entry)
        {
        return extractor.extract(extractor instanceof KeyExtractor ? entry.getKey() : entry.getValue());
        }
    }
