// Plain single-process stand-in for the host API.
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueUpdater;

/**
 * Updates the value with the updater, or sets it if the updater is null.
 */
public class UpdaterProcessor
        extends AbstractProcessor
    {
    /**
     * Construct an UpdaterProcessor.
     */
    public UpdaterProcessor(ValueUpdater updater, Object oValue)
        {
        m_updater = updater;
        m_oValue  = oValue;
        }

    /**
     * {@inheritDoc}
     */
    public Object process(InvocableMap.Entry entry)
        {
        if (m_updater == null)
            {
            entry.setValue(m_oValue, false);
            }
        else
            {
            entry.update(m_updater, m_oValue);
            }
        return Boolean.TRUE;
        }

    private ValueUpdater m_updater;
    private Object       m_oValue;
    }
