// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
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
     * The service of the cache.
     */
    public CacheService getCacheService();

    /**
     * False once released or destroyed.
     */
    public boolean isActive();

    /**
     * Release this reference; the data stays.
     */
    public void release();

    /**
     * Destroy the cache and its data.
     */
    public void destroy();

    /**
     * The entries of the present keys among the given ones.
     */
    public Map getAll(Collection colKeys);

    /**
     * The keys of the entries the filter accepts.
     */
    public Set keySet(Filter filter);

    /**
     * The entries the filter accepts.
     */
    public Set entrySet(Filter filter);

    /**
     * The entries the filter accepts, iterating in the order of their values by the comparator
     * (null: natural order).
     */
    public Set entrySet(Filter filter, Comparator comparator);

    /**
     * Add an index of the extracted values.
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    /**
     * Remove the index of the extractor.
     */
    public void removeIndex(ValueExtractor extractor);
    }
