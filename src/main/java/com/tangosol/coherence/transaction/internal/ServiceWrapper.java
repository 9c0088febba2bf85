/*
 * Exposes the CacheService held by a ServiceContext through the CacheService interface. Each call
 * is forwarded unchanged to the service read from the context once, at construction.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.ServiceInfo;

import java.util.Enumeration;

/**
 * The CacheService of a transactional cache: the service of its context.
 */
public class ServiceWrapper
        implements CacheService
    {
    /**
     * @param context  the service context
     */
    public ServiceWrapper(ServiceContext context)
        {
        // Read once; every method below delegates to this instance with the same arguments and
        // returns its result unchanged.
        m_service = context.getService();
        }

    public ServiceInfo getInfo()
        {
        return m_service.getInfo();
        }

    public void addMemberListener(MemberListener listener)
        {
        m_service.addMemberListener(listener);
        }

    public void start()
        {
        m_service.start();
        }

    public boolean isRunning()
        {
        return m_service.isRunning();
        }

    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        return m_service.ensureCache(sName, loader);
        }

    public void destroyCache(NamedCache cache)
        {
        m_service.destroyCache(cache);
        }

    public Enumeration getCacheNames()
        {
        return m_service.getCacheNames();
        }

    public BackingMapManager getBackingMapManager()
        {
        return m_service.getBackingMapManager();
        }

    public Serializer getSerializer()
        {
        return m_service.getSerializer();
        }

    private final CacheService m_service;
    }
