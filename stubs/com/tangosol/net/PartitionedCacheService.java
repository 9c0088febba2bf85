// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.ExternalizableHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The partitioned cache service: the local member owns every partition; it is also the context
 * of its BackingMapManager and its own key placement (the owner's rule, else the hash of the
 * serialized key). The partition count is the system property "partition.count" (default 31).
 * Cache calls are serialized on the service.
 */
class PartitionedCacheService
        implements DistributedCacheService, BackingMapManagerContext, ServiceInfo, KeyPartitioningStrategy
    {
    PartitionedCacheService(String sName, Cluster cluster, BackingMapManager mgr, KeyPartitioningStrategy strategy)
        {
        m_sName    = sName;
        m_cluster  = cluster;
        m_strategy = strategy;
        m_manager  = mgr;
        m_manager.init(this);
        }

    // ----- Service --------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public ServiceInfo getInfo()
        {
        return this;
        }

    /**
     * {@inheritDoc}
     */
    public String getServiceName()
        {
        return m_sName;
        }

    /**
     * {@inheritDoc}
     */
    public void addMemberListener(MemberListener listener)
        {
        m_listListeners.add(listener);
        }

    /**
     * {@inheritDoc}
     */
    public void start()
        {
        synchronized (this)
            {
            if (m_fRunning)
                {
                return;
                }
            m_fRunning = true;
            }
        fireMemberEvent(MemberEvent.MEMBER_JOINED, m_cluster.getLocalMember());
        }

    /**
     * {@inheritDoc}
     */
    public boolean isRunning()
        {
        return m_fRunning;
        }

    void shutdown()
        {
        if (m_fRunning)
            {
            fireMemberEvent(MemberEvent.MEMBER_LEAVING, m_cluster.getLocalMember());
            m_fRunning = false;
            fireMemberEvent(MemberEvent.MEMBER_LEFT, m_cluster.getLocalMember());
            }
        }

    /**
     * Deliver the event to the listeners on a dispatcher thread, and wait for it.
     */
    void fireMemberEvent(int nId, Member member)
        {
        MemberEvent evt    = new MemberEvent(this, nId, member, member.equals(m_cluster.getLocalMember()));
        Thread      thread = new Thread(() ->
            {
            for (MemberListener listener : m_listListeners)
                {
                evt.dispatch(listener);
                }
            }, "EventDispatcher:" + m_sName);
        thread.start();
        try
            {
            // Joining the dispatcher thread means listeners have run before the caller goes on; in
            // Coherence member events are delivered asynchronously on the service's event
            // dispatcher thread.
            thread.join();
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        }

    // ----- PartitionedService ---------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int getPartitionCount()
        {
        return m_cPartitions;
        }

    /**
     * {@inheritDoc}
     */
    public KeyPartitioningStrategy getKeyPartitioningStrategy()
        {
        return this;
        }

    /**
     * {@inheritDoc}
     */
    public int getKeyPartition(Object oKey)
        {
        return getKeyPartition(oKey, ExternalizableHelper.toBinary(oKey));
        }

    /**
     * The partition of the key (binKey: its serialized form).
     */
    int getKeyPartition(Object oKey, Binary binKey)
        {
        int nPart = m_strategy.getKeyPartition(oKey);
        return nPart >= 0 ? nPart : (binKey.hashCode() & Integer.MAX_VALUE) % m_cPartitions;
        }

    /**
     * The local member, which owns every partition.
     */
    public Member getKeyOwner(Object oKey)
        {
        // This always returns the local member; in Coherence the owner of the key's partition may
        // be another member.
        return m_cluster.getLocalMember();
        }

    /**
     * {@inheritDoc}
     */
    public Set getOwnershipEnabledMembers()
        {
        return new HashSet(m_cluster.getMemberSet());
        }

    // ----- CacheService ---------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public synchronized NamedCache ensureCache(String sName, ClassLoader loader)
        {
        PartitionedCache cache = m_mapCaches.get(sName);
        if (cache == null)
            {
            m_mapCaches.put(sName, cache = new PartitionedCache(this, sName, m_manager.instantiateBackingMap(sName)));
            }
        return cache;
        }

    /**
     * {@inheritDoc}
     */
    public synchronized void destroyCache(NamedCache cache)
        {
        PartitionedCache cacheOld = m_mapCaches.remove(cache.getCacheName());
        if (cacheOld != null)
            {
            cacheOld.close();
            m_manager.releaseBackingMap(cacheOld.getCacheName(), cacheOld.m_mapBacking);
            }
        }

    /**
     * {@inheritDoc}
     */
    public synchronized Enumeration getCacheNames()
        {
        return Collections.enumeration(new ArrayList(m_mapCaches.keySet()));
        }

    /**
     * {@inheritDoc}
     */
    public BackingMapManager getBackingMapManager()
        {
        return m_manager;
        }

    /**
     * {@inheritDoc}
     */
    public Serializer getSerializer()
        {
        return m_serializer;
        }

    // ----- BackingMapManagerContext ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public synchronized Map getBackingMap(String sName)
        {
        PartitionedCache cache = m_mapCaches.get(sName);
        return cache == null ? null : cache.m_mapBacking;
        }

    /**
     * {@inheritDoc}
     */
    public Converter getKeyToInternalConverter()
        {
        return TO_INTERNAL;
        }

    /**
     * {@inheritDoc}
     */
    public Converter getKeyFromInternalConverter()
        {
        return FROM_INTERNAL;
        }

    /**
     * {@inheritDoc}
     */
    public Converter getValueToInternalConverter()
        {
        return TO_INTERNAL;
        }

    /**
     * {@inheritDoc}
     */
    public Converter getValueFromInternalConverter()
        {
        return FROM_INTERNAL;
        }

    /**
     * {@inheritDoc}
     */
    public CacheService getCacheService()
        {
        return this;
        }

    /**
     * True: the local member owns every partition.
     */
    public boolean isKeyOwned(Object oKey)
        {
        // This is fixed at true; in Coherence it is true only when the local member owns the key's
        // partition.
        return true;
        }

    /**
     * {@inheritDoc}
     */
    public Object getInternalValueDecoration(Object oValue, int nId)
        {
        Binary binDeco = ExternalizableHelper.getDecoration((Binary) oValue, nId);
        return binDeco == null ? null : ExternalizableHelper.fromBinary(binDeco);
        }

    /**
     * {@inheritDoc}
     */
    public Object addInternalValueDecoration(Object oValue, int nId, Object oDeco)
        {
        return ExternalizableHelper.decorate((Binary) oValue, nId, ExternalizableHelper.toBinary(oDeco));
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "PartitionedCacheService{" + m_sName + "}";
        }

    private static final Converter TO_INTERNAL   = o -> ExternalizableHelper.toBinary(o);
    private static final Converter FROM_INTERNAL = o -> ExternalizableHelper.fromBinary((Binary) o);

    private final String                        m_sName;
    private final Cluster                       m_cluster;
    private final BackingMapManager             m_manager;
    private final KeyPartitioningStrategy       m_strategy;
    /**
     * Coherence's own default partition count is 257, not 31.
     */
    private final int                           m_cPartitions   = Integer.getInteger("partition.count", 31);
    private final Serializer                    m_serializer    = new DefaultSerializer();
    private final Map<String, PartitionedCache> m_mapCaches     = new HashMap<String, PartitionedCache>();
    private final List<MemberListener>          m_listListeners = new CopyOnWriteArrayList<MemberListener>();
    private volatile boolean                    m_fRunning;
    }
