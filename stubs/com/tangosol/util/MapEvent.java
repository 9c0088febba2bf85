// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.EventObject;
import java.util.Map;

/**
 * An insert, update or delete of one entry of a map.
 */
public class MapEvent
        extends EventObject
    {
    /**
     * Construct an event.
     *
     * @param map  the map that raised it
     * @param nId  ENTRY_INSERTED, ENTRY_UPDATED or ENTRY_DELETED
     */
    public MapEvent(Map map, int nId, Object oKey, Object oOldValue, Object oNewValue)
        {
        // Any Map is taken as the source in this stub; Coherence's MapEvent takes an
        // ObservableMap, and its getMap returns one.
        super(map);
        m_nId       = nId;
        m_oKey      = oKey;
        m_oOldValue = oOldValue;
        m_oNewValue = oNewValue;
        }

    /**
     * The map that raised the event.
     */
    public Map getMap()
        {
        return (Map) getSource();
        }

    /**
     * The event id.
     */
    public int getId()
        {
        return m_nId;
        }

    /**
     * The key.
     */
    public Object getKey()
        {
        return m_oKey;
        }

    /**
     * The value before the change (null for an insert).
     */
    public Object getOldValue()
        {
        return m_oOldValue;
        }

    /**
     * The value after the change (null for a delete).
     */
    public Object getNewValue()
        {
        return m_oNewValue;
        }

    /**
     * Call the listener's method for this event's id.
     */
    public void dispatch(MapListener listener)
        {
        switch (m_nId)
            {
            case ENTRY_INSERTED:
                listener.entryInserted(this);
                break;
            case ENTRY_UPDATED:
                listener.entryUpdated(this);
                break;
            default:
                listener.entryDeleted(this);
            }
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "MapEvent{" + (m_nId == ENTRY_INSERTED ? "inserted" : m_nId == ENTRY_UPDATED ? "updated" : "deleted")
                + " key=" + m_oKey + ", old=" + m_oOldValue + ", new=" + m_oNewValue + "}";
        }

    /**
     * An entry was inserted.
     */
    public static final int ENTRY_INSERTED = 1;

    /**
     * An entry was updated.
     */
    public static final int ENTRY_UPDATED = 2;

    /**
     * An entry was deleted.
     */
    public static final int ENTRY_DELETED = 3;

    private int    m_nId;
    private Object m_oKey;
    private Object m_oOldValue;
    private Object m_oNewValue;
    }
