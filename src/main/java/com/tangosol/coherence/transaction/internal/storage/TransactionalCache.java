/*
 * Gives a transactional table a map-shaped face used mainly for statistics and sizing, not for
 * reading or writing entries. The constructor finds the physical values backing map through the
 * service's backing map manager context and keeps it only when it is a ConfigurableCacheMap; the
 * high-units getter and setter pass through to that map. size() walks every partition in the local
 * member state, looks up each key's transaction id in the partition's version index and counts the
 * keys whose stored value is not Storage.NIL. Statistics come from the JMX table stats handed to
 * the constructor, while the content, eviction, expiry and listener methods return fixed values or
 * do nothing.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.cache.CacheStatistics;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.util.Filter;
import com.tangosol.util.MapListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * TransactionalCache is a ConfigurableCacheMap implementation which provides per-table statistics for transactional use.
 * The statistics of this table are reported through a JMX table statistics object.
 * <br/>
 * <br/>
 * This implementation does not provide cache content retrieval or mutation methods, as they are expected to be
 * a part of a transactional context.
 */
public class TransactionalCache
        implements com.tangosol.net.cache.ConfigurableCacheMap
    {
    /**
     * Constructor for the <code>TransactionalCache</code> class.
     *
     * @param sCache  The cache name which data is associated with.
     * @param sService  The service name the cache is associated with.
     * @param stats  The table statistics of this cache table.
     */
    public TransactionalCache(String sCache, String sService, JmxTableStats stats)
        {
        super();
        m_sCache      = sCache;
        m_sService    = sService;
        m_tableStats  = stats;
        
        // The Schema is built from the service name only to reach the CacheService, whose backing
        // map manager context owns the physical backing maps.
        Schema schema = new Schema(m_sService);
        // Values live under a physical table name derived from the cache name, so the backing map
        // must be looked up by that derived name and not by m_sCache itself.
        final String                   sValuesTable  = Schema.getPhysicalValuesTableName(m_sCache);
        final BackingMapManagerContext context       = ((CacheService) schema.getService()).getBackingMapManager().getContext();

        final Map map = context.getBackingMap(sValuesTable);
        // When the lookup yields null or a map of another type, m_valuesBackingMap stays null;
        // getHighUnits then reports -1 and setHighUnits has no effect.
        if (map instanceof ConfigurableCacheMap)
            {
            m_valuesBackingMap = (ConfigurableCacheMap) map;
            }
        }

    /**
     * {@inheritDoc}
     */
    public int size()
        {
        final String              sService     = m_sService;
        final LocalMemberState    lms          = LocalMemberState.getMemberState(sService);
        final Collection          partitions   = lms.getAllPartitions();
        // A single StorageImpl serves every read in this pass.
        final Storage             storage      = new StorageImpl();
        int                       nSize        = 0;

        // Every partition of the local member state is visited, so the count covers all keys those
        // partitions index.
        for (Iterator iter = partitions.iterator(); iter.hasNext();)
            {
            final LocalPartitionState lps      = (LocalPartitionState) iter.next();
            final String              sTable   = m_sCache;
            // The version index is keyed by the cache name; partitions where it comes back null
            // add nothing to the count.
            final VersionIndex        vi       = lps.ensureVersionIndex(sTable);

            if (vi != null)
                {
                for (Iterator iterKeys = vi.getAllKeys().iterator(); iterKeys.hasNext();)
                    {
                    final SyntheticKey synKey = (SyntheticKey) iterKeys.next();
                    // Long.MAX_VALUE, the largest long, is passed as the version argument; a null
                    // result means no transaction is tied to the key and it is skipped.
                    final TransactionId           xid        = vi.getXid(synKey, Long.MAX_VALUE);

                    if (xid != null)
                        {
                        final XidSyntheticKey xidSynKey = new XidSyntheticKey(synKey, xid);
                        final TableInfo tableInfo = new TableInfoImpl(sTable, sService);
                        // A key counts only when its read for that transaction is not Storage.NIL;
                        // for example, three indexed keys of which one reads as NIL give a size of
                        // 2.
                        if (!Storage.NIL.equals(storage.read(tableInfo, xidSynKey)))
                            {
                            nSize++;
                            }
                        }
                    }
                }
            }
        // The result is computed on each call by reading storage key by key, so its cost grows
        // with the number of indexed keys.
        return nSize;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
        {
        // Always false, even when size() would return 0.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object o)
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(Object o)
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public Object get(Object o)
        {
        // Entry access goes through a transactional context, so get, put and remove here always
        // return null and change nothing.
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Object put(Object o, Object o1)
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Object remove(Object o)
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void putAll(Map map)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void clear()
        {
        }

    /**
     * {@inheritDoc}
     */
    public Set keySet()
        {
        // The collection views are null, so callers must not iterate them.
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Collection values()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Set entrySet()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Map getAll(Collection colKeys)
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public Object put(Object o, Object o1, long cMillis)
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public int getUnits()
        {
        // Current units are not tracked and always read as -1, unlike high units, which come from
        // the values backing map.
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public int getHighUnits()
        {
        // Delegating keeps the high-units limit in one place, the values backing map's own
        // configuration.
        if (m_valuesBackingMap != null)
            {
            return m_valuesBackingMap.getHighUnits();
            }
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public void setHighUnits(int cMax)
        {
        if (m_valuesBackingMap != null)
            {
            // The new limit is applied to the values backing map, so any eviction it triggers
            // happens there.
            m_valuesBackingMap.setHighUnits(cMax);
            }
        }

    /**
     * {@inheritDoc}
     */
    public int getLowUnits()
        {
        // Low units, unit factor, expiry and flush delay all report -1 and their setters ignore
        // the argument.
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public void setLowUnits(int cUnits)
        {
        }

    /**
     * {@inheritDoc}
     */
    public int getUnitFactor()
        {
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public void setUnitFactor(int nFactor)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void evict(Object o)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void evictAll(Collection colKeys)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void evict()
        {
        }

    /**
     * {@inheritDoc}
     */
    public int getExpiryDelay()
        {
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public void setExpiryDelay(int cMillis)
        {
        }

    /**
     * {@inheritDoc}
     */
    public int getFlushDelay()
        {
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public void setFlushDelay(int cMillis)
        {
        }

    /**
     * {@inheritDoc}
     */
    public ConfigurableCacheMap.Entry getCacheEntry(Object o)
        {
        // No per-entry metadata, eviction policy or unit calculator is exposed; each getter
        // returns null.
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public ConfigurableCacheMap.EvictionPolicy getEvictionPolicy()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void setEvictionPolicy(ConfigurableCacheMap.EvictionPolicy policy)
        {
        }

    /**
     * {@inheritDoc}
     */
    public ConfigurableCacheMap.UnitCalculator getUnitCalculator()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void setUnitCalculator(ConfigurableCacheMap.UnitCalculator calculator)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Object o, boolean fLite)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Object o)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Filter filter)
        {
        }

    /**
     * {@inheritDoc}
     */
    public CacheStatistics getCacheStatistics()
        {
        // Returns the same JmxTableStats object the constructor received, so its values come from
        // that object and not from this map.
        return m_tableStats;
        }

    /**
     * The name of the cache which data is associated with.
     */
    private String m_sCache;

    /**
     * The name of the service the cache is associated with.
     */
    private String m_sService;

    /**
     * The JMX table statistics of this cache table.
     */
    private JmxTableStats m_tableStats;

    /**
     * The Values backing Map.
     */
    private ConfigurableCacheMap m_valuesBackingMap;
    }
