// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.AbstractMap;

/**
 * A key and value pair.
 */
public class SimpleMapEntry
        extends AbstractMap.SimpleEntry
    {
    /**
     * Construct an entry.
     */
    public SimpleMapEntry(Object oKey, Object oValue)
        {
        super(oKey, oValue);
        }
    }
