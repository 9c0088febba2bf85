// Plain single-process stand-in for the host API.
package com.tangosol.net.cache;

import com.tangosol.util.ObservableMap;

import java.util.Map;

/**
 * An observable map with a unit limit and an eviction policy.
 */
public interface ConfigurableCacheMap
        extends ObservableMap
    {
    /**
     * The units above which eviction is requested (0: no limit).
     */
    public int getHighUnits();

    /**
     * Set the high units.
     */
    public void setHighUnits(int cMax);

    /**
     * The eviction policy (null: none).
     */
    public EvictionPolicy getEvictionPolicy();

    /**
     * Set the eviction policy.
     */
    public void setEvictionPolicy(EvictionPolicy policy);

    /**
     * Set the unit calculator.
     */
    public void setUnitCalculator(UnitCalculator calculator);

    /**
     * An entry of the map.
     */
    public interface Entry
            extends Map.Entry
        {
        }

    /**
     * Decides what to evict.
     */
    public interface EvictionPolicy
        {
        /**
         * Evict down to at most cMaximum units.
         */
        public void requestEviction(int cMaximum);
        }

    /**
     * Computes the units of an entry.
     */
    public interface UnitCalculator
        {
        /**
         * The units of the entry.
         */
        public int calculateUnits(Object oKey, Object oValue);
        }
    }
