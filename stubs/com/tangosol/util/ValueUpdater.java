// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.io.Serializable;

/**
 * Updates a value inside an object.
 */
public interface ValueUpdater
        extends Serializable
    {
    /**
     * Set the value inside the target.
     */
    public void update(Object oTarget, Object oValue);
    }
