// Plain single-process stand-in for the host API.
package com.tangosol.net.cache;

/**
 * Holder of the eviction policy type of the local cache.
 */
public class OldCache
    {
    /**
     * A policy asked to evict when a cache passes its high units.
     */
    public interface EvictionPolicy
            extends ConfigurableCacheMap.EvictionPolicy
        {
        }
    }
