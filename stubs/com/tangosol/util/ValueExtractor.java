// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.io.Serializable;

/**
 * Extracts a value from an object.
 */
public interface ValueExtractor
        extends Serializable
    {
    /**
     * Extract the value from the target.
     */
    public Object extract(Object oTarget);
    }
