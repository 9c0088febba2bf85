// Plain single-process stand-in for the host API.
package com.tangosol.net.cache;

import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener registrations of an observable map: for all entries, one key or a filter.
 */
public class MapListenerSupport
    {
    /**
     * Register the listener for the key (fKey) or the filter (null: all entries); oTest is what
     * is tested (the key, or the filter as the storage side holds it), oTarget what removal matches.
     */
    public void addListener(MapListener listener, Object oTarget, Object oTest, boolean fKey)
        {
        m_list.add(new Object[] {listener, oTarget, oTest, fKey});
        }

    /**
     * Remove the registrations of the listener for the key or filter.
     */
    public void removeListener(MapListener listener, Object oTarget, boolean fKey)
        {
        m_list.removeIf(a -> a[0].equals(listener) && Base.equals(a[1], oTarget) && a[3].equals(fKey));
        }

    /**
     * Remove every registration.
     */
    public void clear()
        {
        m_list.clear();
        }

    /**
     * True if nothing is registered.
     */
    public boolean isEmpty()
        {
        return m_list.isEmpty();
        }

    /**
     * Deliver the event to the listeners whose key matches or whose filter accepts it; a filter
     * that is a MapEventTransformer transforms it first (null: not delivered).
     */
    public void fireEvent(MapEvent evt)
        {
        for (Object[] a : new ArrayList<Object[]>(m_list))
            {
            MapEvent evtTo = evt;
            if ((Boolean) a[3] ? Base.equals(a[2], evt.getKey())
                    : a[2] == null || ((Filter) a[2]).evaluate(evt)
                      && (!(a[2] instanceof MapEventTransformer) || (evtTo = ((MapEventTransformer) a[2]).transform(evt)) != null))
                {
                evtTo.dispatch((MapListener) a[0]);
                }
            }
        }

    private final List<Object[]> m_list = new ArrayList<Object[]>();
    }
