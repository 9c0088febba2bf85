// Plain single-process stand-in for the host API.
package com.tangosol.util;

/**
 * Accepts every value but null.
 */
public class NullFilter
        implements Filter
    {
    /**
     * {@inheritDoc}
     */
    public boolean evaluate(Object o)
        {
        return o != null;
        }
    }
