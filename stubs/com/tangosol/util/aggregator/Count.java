// Plain single-process stand-in for the host API.
package com.tangosol.util.aggregator;

import com.tangosol.util.extractor.IdentityExtractor;

/**
 * Counts the entries; the result is an Integer.
 */
public class Count
        extends AbstractAggregator
    {
    /**
     * Construct a Count.
     */
    public Count()
        {
        super(IdentityExtractor.INSTANCE);
        }

    /**
     * {@inheritDoc}
     */
    protected void init(boolean fFinal)
        {
        m_nCount = 0;
        }

    /**
     * {@inheritDoc}
     */
    protected void process(Object o, boolean fFinal)
        {
        m_nCount += fFinal ? (Integer) o : 1;
        }

    /**
     * {@inheritDoc}
     */
    protected Object finalizeResult(boolean fFinal)
        {
        return Integer.valueOf(m_nCount);
        }

    private int m_nCount;
    }
