// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.Set;

/**
 * A named cache of a cache service.
 */
public interface NamedCache
        extends ObservableMap, InvocableMap
    {
    /**
     * The cache name.
     */
    public String getCacheName();

    /**
     * The keys of the entries the filter accepts.
     */
    public Set keySet(Filter filter);

    /**
     * The entries the filter accepts.
     */
    public Set entrySet(Filter filter);

    /**
     * Add an index of the extracted values.
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    /**
     * Remove the index of the extractor.
     */
    public void removeIndex(ValueExtractor extractor);
    }
