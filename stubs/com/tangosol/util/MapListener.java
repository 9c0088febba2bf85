// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.EventListener;

/**
 * Receives the events of an observable map.
 */
public interface MapListener
        extends EventListener
    {
    /**
     * An entry was inserted.
     */
    public void entryInserted(MapEvent evt);

    /**
     * An entry was updated.
     */
    public void entryUpdated(MapEvent evt);

    /**
     * An entry was deleted.
     */
    public void entryDeleted(MapEvent evt);
    }
