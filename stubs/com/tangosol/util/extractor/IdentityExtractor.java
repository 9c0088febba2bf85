// Plain single-process stand-in for the host API.
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

/**
 * Extracts the target itself.
 */
public class IdentityExtractor
        implements ValueExtractor
    {
    /**
     * {@inheritDoc}
     */
    public Object extract(Object oTarget)
        {
        return oTarget;
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof IdentityExtractor;
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return 7;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "IdentityExtractor";
        }

    /**
     * The instance.
     */
    public static final IdentityExtractor INSTANCE = new IdentityExtractor();
    }
