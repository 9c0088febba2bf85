// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

/**
 * A filter combining an array of filters.
 */
public abstract class ArrayFilter
        implements Filter
    {
    /**
     * Construct on the filters.
     */
    protected ArrayFilter(Filter[] aFilter)
        {
        m_aFilter = aFilter;
        }

    /**
     * The filters (the live array).
     */
    public Filter[] getFilters()
        {
        return m_aFilter;
        }

    /**
     * The filters.
     */
    protected Filter[] m_aFilter;
    }
