/*
 * Adapts events produced with MapEventTransformerImpl back into ordinary events for a wrapped
 * listener. Only entryInserted does work: it unpacks the MapEventValue, rebuilds the event with
 * the cache as its source and the logical id, and routes it to the matching callback.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
 * Namecache listener wrapper to set correct event value in the reemitted map events.
 * It extracts the id and the value of the previous event from the {@link MapEventValue}.
 * It has to be used pair with the {@link MapEventTransformerImpl}.
 *
 */
public class MapListenerWrapper implements MapListener {
    /**
     * Create the map listener wrapper.
     *
     * @param listener listener to be wrapped
     * @param cache cache that the listener is listening to
     */
    public MapListenerWrapper(MapListener listener, OptimisticNamedCache cache) {
        m_listener = listener;
        m_cache = cache;
    }

    public void entryInserted(MapEvent evt) {
        // The new value must be a MapEventValue, or the cast fails. The id inside it, not the id
        // of the incoming event, selects the callback.
        MapEventValue eventValue = (MapEventValue) evt.getNewValue();
        Object oKey = evt.getKey();
        int nId = eventValue.getId();
        Object oVal = eventValue.getValue();
        Object oOldVal = evt.getOldValue();
        MapEvent event = new MapEvent(m_cache, nId, oKey, oOldVal, oVal);
        switch (nId) {
            case MapEvent.ENTRY_INSERTED:
                m_listener.entryInserted(event);
                break;
            case MapEvent.ENTRY_UPDATED:
                m_listener.entryUpdated(event);
                break;
            case MapEvent.ENTRY_DELETED:
                m_listener.entryDeleted(event);
                break;
            default:
                // Any id other than insert, update or delete is rejected instead of being dropped
                // silently.
                throw new RuntimeException("Unknown map event id: " + nId);
        }
    }

    /**
     * Placeholder for method declared by interface; events are dispatched from entryInserted().
     *
     * @param evt - ignored
     */
    public void entryUpdated(MapEvent evt) {
    }

    /**
     * Placeholder for method declared by interface; events are dispatched from entryInserted().
     *
     * @param evt - ignored
     */
    public void entryDeleted(MapEvent evt) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapListenerWrapper)) return false;

        MapListenerWrapper that = (MapListenerWrapper) o;

        // Equality needs both the same listener and the same cache; hashCode sums the same two
        // fields, so it stays consistent with equals.
        return m_listener.equals(that.m_listener) && m_cache.equals(that.m_cache);
    }

    @Override
    public int hashCode() {
        return 7 + m_listener.hashCode() + m_cache.hashCode();
    }

    private MapListener m_listener;
    private OptimisticNamedCache m_cache;
}
