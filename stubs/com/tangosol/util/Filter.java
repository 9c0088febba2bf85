// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.io.Serializable;

/**
 * A predicate.
 */
public interface Filter
        extends Serializable
    {
    /**
     * Test the object.
     */
    public boolean evaluate(Object o);
    }
