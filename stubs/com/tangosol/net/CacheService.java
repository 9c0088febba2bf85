// Plain single-process stand-in for the host API.
package com.tangosol.net;

import java.util.Enumeration;

/**
 * A service holding named caches.
 */
public interface CacheService
        extends Service
    {
    /**
     * The cache of the name, made if absent.
     */
    public NamedCache ensureCache(String sName, ClassLoader loader);

    /**
     * Destroy the cache and its data.
     */
    public void destroyCache(NamedCache cache);

    /**
     * The names of the caches.
     */
    public Enumeration getCacheNames();

    /**
     * The manager of the backing maps.
     */
    public BackingMapManager getBackingMapManager();
    }
