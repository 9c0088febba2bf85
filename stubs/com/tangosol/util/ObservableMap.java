// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.Map;

/**
 * A map that raises events to its listeners.
 */
public interface ObservableMap
        extends Map
    {
    /**
     * Listen to all entries.
     */
    public void addMapListener(MapListener listener);

    /**
     * Stop listening to all entries.
     */
    public void removeMapListener(MapListener listener);

    /**
     * Listen to one key.
     */
    public void addMapListener(MapListener listener, Object oKey, boolean fLite);

    /**
     * Stop listening to one key.
     */
    public void removeMapListener(MapListener listener, Object oKey);

    /**
     * Listen to the events the filter accepts.
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite);

    /**
     * Stop listening through the filter.
     */
    public void removeMapListener(MapListener listener, Filter filter);
    }
