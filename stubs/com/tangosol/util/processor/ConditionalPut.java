// Plain single-process stand-in for the host API.
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
 * Sets the value when the filter accepts the entry.
 */
public class ConditionalPut
        extends AbstractProcessor
    {
    /**
     * Construct a ConditionalPut.
     *
     * @param fReturn  whether to return the current value when the filter rejects the entry
     */
    public ConditionalPut(Filter filter, Object oValue, boolean fReturn)
        {
        // This stub accepts a null filter, while Coherence rejects a null filter here.
        m_filter  = filter;
        m_oValue  = oValue;
        m_fReturn = fReturn;
        }

    /**
     * {@inheritDoc}
     */
    public Object process(InvocableMap.Entry entry)
        {
        if (InvocableMapHelper.evaluateEntry(m_filter, entry))
            {
            entry.setValue(m_oValue, false);
            return null;
            }
        return m_fReturn ? entry.getValue() : null;
        }

    private Filter  m_filter;
    private Object  m_oValue;
    private boolean m_fReturn;
    }
