// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;

/**
 * A listener filter that accepts the events its filter accepts (all if null) and transforms
 * them before delivery.
 */
public class MapEventTransformerFilter
        implements Filter, MapEventTransformer
    {
    /**
     * Construct on the event filter (may be null) and the transformer.
     */
    public MapEventTransformerFilter(Filter filter, MapEventTransformer transformer)
        {
        m_filter      = filter;
        m_transformer = transformer;
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluate(Object o)
        {
        // This stub evaluates any object with the wrapped filter, while Coherence throws
        // IllegalStateException when the object is not a MapEvent.
        return m_filter == null || m_filter.evaluate(o);
        }

    /**
     * {@inheritDoc}
     */
    public MapEvent transform(MapEvent evt)
        {
        return m_transformer.transform(evt);
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof MapEventTransformerFilter
                && Base.equals(m_filter, ((MapEventTransformerFilter) o).m_filter)
                && Base.equals(m_transformer, ((MapEventTransformerFilter) o).m_transformer);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return m_transformer.hashCode();
        }

    private Filter              m_filter;
    private MapEventTransformer m_transformer;
    }
