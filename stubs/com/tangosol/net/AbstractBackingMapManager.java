// Plain single-process stand-in for the host API.
package com.tangosol.net;

import java.util.Map;

/**
 * A BackingMapManager that keeps its context; subclasses make the maps.
 */
public abstract class AbstractBackingMapManager
        implements BackingMapManager
    {
    /**
     * {@inheritDoc}
     */
    public void init(BackingMapManagerContext context)
        {
        m_context = context;
        }

    /**
     * {@inheritDoc}
     */
    public BackingMapManagerContext getContext()
        {
        return m_context;
        }

    /**
     * {@inheritDoc}
     */
    public void releaseBackingMap(String sName, Map map)
        {
        }

    private BackingMapManagerContext m_context;
    }
