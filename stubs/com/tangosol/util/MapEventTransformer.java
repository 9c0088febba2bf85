// Plain single-process stand-in for the host API.
package com.tangosol.util;

/**
 * Changes or suppresses an event before it is delivered.
 */
public interface MapEventTransformer
    {
    /**
     * Transform the event.
     *
     * @return the event to deliver, or null to deliver none
     */
    public MapEvent transform(MapEvent evt);
    }
