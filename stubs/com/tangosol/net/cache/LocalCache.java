// Plain single-process stand-in for the host API.
package com.tangosol.net.cache;

import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An observable in-memory map that counts units and, past its high units, asks its eviction
 * policy to evict down to its low units.
 */
public class LocalCache
        extends AbstractMap
        implements ConfigurableCacheMap
    {
    // ----- Map ------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object get(Object oKey)
        {
        // Reads straight from the map. Unlike Coherence's LocalCache, this stub has no expiry and
        // keeps no statistics, so get never evicts an entry or counts a hit.
        return m_map.get(oKey);
        }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object oKey)
        {
        return m_map.containsKey(oKey);
        }

    /**
     * {@inheritDoc}
     */
    public int size()
        {
        return m_map.size();
        }

    /**
     * {@inheritDoc}
     */
    public Object put(Object oKey, Object oValue)
        {
        boolean fExists = m_map.containsKey(oKey);
        Object  oOld    = m_map.put(oKey, oValue);
        m_cUnits += units(oKey, oValue) - (fExists ? units(oKey, oOld) : 0);
        fire(fExists ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED, oKey, oOld, oValue);
        // Eviction happens only through a set policy, and the policy gets only a request. With no
        // policy, this stub never shrinks. Coherence's LocalCache prunes by itself with its
        // built-in policy.
        if (m_policy != null && m_cHighUnits > 0 && m_cUnits > m_cHighUnits)
            {
            m_policy.requestEviction(m_cLowUnits);
            }
        return oOld;
        }

    /**
     * {@inheritDoc}
     */
    public Object remove(Object oKey)
        {
        if (!m_map.containsKey(oKey))
            {
            return null;
            }
        Object oOld = m_map.remove(oKey);
        m_cUnits -= units(oKey, oOld);
        fire(MapEvent.ENTRY_DELETED, oKey, oOld, null);
        return oOld;
        }

    /**
     * {@inheritDoc}
     */
    public void clear()
        {
        for (Object o : new ArrayList(m_map.keySet()))
            {
            remove(o);
            }
        }

    /**
     * A read-only view of the entries.
     */
    public Set entrySet()
        {
        return Collections.unmodifiableSet(m_map.entrySet());
        }

    // ----- ConfigurableCacheMap -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int getHighUnits()
        {
        return m_cHighUnits;
        }

    /**
     * Set the high units; the low units become three quarters of them.
     */
    public void setHighUnits(int cMax)
        {
        m_cHighUnits = cMax;
        m_cLowUnits  = (int) (cMax * 0.75);
        }

    /**
     * {@inheritDoc}
     */
    public EvictionPolicy getEvictionPolicy()
        {
        return m_policy;
        }

    /**
     * {@inheritDoc}
     */
    public void setEvictionPolicy(EvictionPolicy policy)
        {
        m_policy = policy;
        }

    /**
     * Set the unit calculator (before entries are added).
     */
    public void setUnitCalculator(UnitCalculator calculator)
        {
        m_calculator = calculator;
        }

    // ----- ObservableMap --------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener)
        {
        addMapListener(listener, (Filter) null, false);
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener)
        {
        removeMapListener(listener, (Filter) null);
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        // fLite is ignored, so events always carry old and new values, whereas Coherence may leave
        // them out for lite listeners.
        m_listeners.addListener(listener, oKey, oKey, true);
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Object oKey)
        {
        m_listeners.removeListener(listener, oKey, true);
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        m_listeners.addListener(listener, filter, filter, false);
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Filter filter)
        {
        m_listeners.removeListener(listener, filter, false);
        }

    // ----- internal -------------------------------------------------------

    private int units(Object oKey, Object oValue)
        {
        return m_calculator == null ? 1 : m_calculator.calculateUnits(oKey, oValue);
        }

    private void fire(int nId, Object oKey, Object oOld, Object oNew)
        {
        if (!m_listeners.isEmpty())
            {
            m_listeners.fireEvent(new MapEvent(this, nId, oKey, oOld, oNew));
            }
        }

    /**
     * The calculator that counts the bytes of Binary keys and values.
     */
    public static final UnitCalculator INSTANCE_BINARY = new UnitCalculator()
        {
        public int calculateUnits(Object oKey, Object oValue)
            {
            // Counts only the raw byte lengths of key and value. Coherence's binary calculator
            // estimates memory footprint, including object overhead.
            return ((Binary) oKey).length() + ((Binary) oValue).length();
            }
        };

    private final Map                m_map       = new LinkedHashMap();
    private final MapListenerSupport m_listeners = new MapListenerSupport();
    private int                      m_cUnits;
    private int                      m_cHighUnits;
    private int                      m_cLowUnits;
    private EvictionPolicy           m_policy;
    private UnitCalculator           m_calculator;
    }
