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
     * The units held.
     */
    public int getUnits();

    /**
     * The units above which eviction is requested (0: no limit).
     */
    public int getHighUnits();

    /**
     * Set the high units.
     */
    public void setHighUnits(int cMax);

    /**
     * The units an eviction brings the map down to.
     */
    public int getLowUnits();

    /**
     * Set the low units.
     */
    public void setLowUnits(int cUnits);

    /**
     * The eviction policy (null: oldest entries first).
     */
    public EvictionPolicy getEvictionPolicy();

    /**
     * Set the eviction policy.
     */
    public void setEvictionPolicy(EvictionPolicy policy);

    /**
     * The unit calculator (null: one unit per entry).
     */
    public UnitCalculator getUnitCalculator();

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
         * The entry was accessed.
         */
        public void entryTouched(Entry entry);

        /**
         * Evict down to at most cMaximum units.
         */
        public void requestEviction(int cMaximum);

        /**
         * The policy name.
         */
        public String getName();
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

        /**
         * The calculator name.
         */
        public String getName();
        }
    }
