// Plain single-process stand-in for the host API.
package com.tangosol.net.cache;

/**
 * Statistics of a cache.
 */
public interface CacheStatistics
    {
    }
