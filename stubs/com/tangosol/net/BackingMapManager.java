// Plain single-process stand-in for the host API.
package com.tangosol.net;

import java.util.Map;

/**
 * Makes the backing maps of a cache service, one per cache.
 */
public interface BackingMapManager
    {
    /**
     * Called once by the service before any backing map is made.
     */
    public void init(BackingMapManagerContext context);

    /**
     * The context given to init.
     */
    public BackingMapManagerContext getContext();

    /**
     * Make the backing map of the cache; it holds keys and values in their internal (Binary) form.
     */
    public Map instantiateBackingMap(String sName);

    /**
     * The cache was destroyed; its backing map is no longer used.
     */
    public void releaseBackingMap(String sName, Map map);
    }
