// Plain single-process stand-in for the host API.
package com.tangosol.util.extractor;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;

/**
 * Applies its extractor to the key of an entry (see InvocableMapHelper.extractFromEntry);
 * extract(Object) applies it to the given object.
 */
public class KeyExtractor
        implements ValueExtractor
    {
    /**
     * Construct on the extractor to apply to keys.
     */
    public KeyExtractor(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    /**
     * {@inheritDoc}
     */
    public Object extract(Object oTarget)
        {
        return m_extractor.extract(oTarget);
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof KeyExtractor && Base.equals(m_extractor, ((KeyExtractor) o).m_extractor);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return m_extractor.hashCode() + 1;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "KeyExtractor(" + m_extractor + ")";
        }

    private ValueExtractor m_extractor;
    }
