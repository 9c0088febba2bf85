// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Empty implementations.
 */
public class NullImplementation
    {
    /**
     * An ObservableMap that holds nothing and raises no events.
     */
    public static ObservableMap getObservableMap()
        {
        return NullMap.INSTANCE;
        }

    /**
     * A map that is always empty; puts are discarded.
     */
    public static class NullMap
            extends AbstractMap
            implements ObservableMap
        {
        /**
         * {@inheritDoc}
         */
        public Set entrySet()
            {
            return Collections.emptySet();
            }

        /**
         * Discard the entry.
         */
        public Object put(Object oKey, Object oValue)
            {
            return null;
            }

        /**
         * Ignored.
         */
        public void addMapListener(MapListener listener)
            {
            }

        /**
         * Ignored.
         */
        public void removeMapListener(MapListener listener)
            {
            }

        /**
         * Ignored.
         */
        public void addMapListener(MapListener listener, Object oKey, boolean fLite)
            {
            }

        /**
         * Ignored.
         */
        public void removeMapListener(MapListener listener, Object oKey)
            {
            }

        /**
         * Ignored.
         */
        public void addMapListener(MapListener listener, Filter filter, boolean fLite)
            {
            }

        /**
         * Ignored.
         */
        public void removeMapListener(MapListener listener, Filter filter)
            {
            }

        /**
         * The instance.
         */
        public static final NullMap INSTANCE = new NullMap();
        }
    }
