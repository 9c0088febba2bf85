/*
 * Table MBean that answers size and high-unit queries through a TransactionalCache, which it
 * builds once for the table and service and passes itself to.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.cache.CacheStatistics;

/**
 * JmxTableStats is the MBean of a table on this member: the number of its live entries and the high units of its
 * values cache, read through a TransactionalCache.
 */
public class JmxTableStats
        implements CacheStatistics, JmxStats.TableStatsMXBean
    {
    /**
     * Construct the statistics of a table.
     *
     * @param sTable    the logical table name
     * @param sService  the service name
     */
    public JmxTableStats(String sTable, String sService)
        {
        m_cache = new TransactionalCache(sTable, sService, this);
        }

    /**
     * {@inheritDoc}
     */
    public int getSize()
        {
        // Each attribute read goes to the cache, so the values are current at the time they are
        // fetched.
        return m_cache.size();
        }

    /**
     * {@inheritDoc}
     */
    public int getHighUnits()
        {
        return m_cache.getHighUnits();
        }

    /**
     * The view of the table.
     */
    private final TransactionalCache m_cache;
    }
