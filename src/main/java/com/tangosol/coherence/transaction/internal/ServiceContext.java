/*
 * Holds, per service name, the schema, the composition, session, lock and xid managers, the local
 * member state and a daemon thread pool. Every context built is kept in a static map so code on
 * this member can find it by name. The package-private constructor builds and registers a context,
 * and getContext looks one up. Serialization writes only the service name, and readExternal copies
 * every field from the context registered under that name. A deserialized instance therefore
 * shares the local managers, and the name must be registered on the member that reads it.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.CacheService;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The per-service parts of the transaction framework, registered by service name. It travels as its
 * service name and is resolved to the registered context when read.
 */
public class ServiceContext
        implements ExternalizableLite
    {
    /**
     * Default constructor for serialization.
     */
    public ServiceContext()
        {
        }

    /**
     * Build the context of a service about to start, with a fresh member state, and register it.
     *
     * @param service  the service, not yet started
     */
    ServiceContext(CacheService service)
        {
        String sService = service.getInfo().getServiceName();

        m_service      = service;
        m_sService     = sService;
        m_schema       = new Schema(sService);
        m_manager      = new CompositionManager();
        m_sessions     = new SessionManager();
        m_locks        = new LockManager();
        m_xids         = new XidManager(this);
        m_memberState  = LocalMemberState.newMemberState(sService);
        // Pool threads are named after the service and are daemons, so idle ones do not keep the
        // JVM alive. The cached pool makes threads on demand and reuses idle ones.
        m_threadPool   = Executors.newCachedThreadPool(r ->
            {
            Thread thread = new Thread(r, "Transaction:" + sService);
            thread.setDaemon(true);
            return thread;
            });
        // Registering replaces any context already held under this name; ServiceConnection relies
        // on this when a service has stopped.
        s_mapContexts.put(sService, this);
        }

    /**
     * @param sService  the service name
     *
     * @return the registered context of the service, or null
     */
    public static ServiceContext getContext(String sService)
        {
        return s_mapContexts.get(sService);
        }

    /**
     * @return the service name
     */
    public String getServiceName()
        {
        return m_sService;
        }

    /**
     * @return the service
     */
    public CacheService getService()
        {
        return m_service;
        }

    /**
     * @return the schema of the service
     */
    public Schema getSchema()
        {
        return m_schema;
        }

    /**
     * @return the composition manager
     */
    public CompositionManager getCompositionManager()
        {
        return m_manager;
        }

    /**
     * @return the session manager
     */
    public SessionManager getSessionManager()
        {
        return m_sessions;
        }

    /**
     * @return the lock manager
     */
    public LockManager getLockManager()
        {
        return m_locks;
        }

    /**
     * @return the transaction id manager
     */
    public XidManager getXidManager()
        {
        return m_xids;
        }

    /**
     * @return the local member's state of the service
     */
    public LocalMemberState getMemberState()
        {
        return m_memberState;
        }

    /**
     * @return the pool that runs the framework's background tasks
     */
    public ExecutorService getThreadPool()
        {
        return m_threadPool;
        }

    public void readExternal(DataInput in) throws IOException
        {
        // Precondition: the name read must be registered on this member. getContext returns null
        // otherwise, and the copies below cannot proceed.
        ServiceContext ctx = getContext(in.readUTF());

        // The fields are copied, not rebuilt, so this instance shares the registered context's
        // managers, member state and thread pool.
        m_service     = ctx.m_service;
        m_sService    = ctx.m_sService;
        m_schema      = ctx.m_schema;
        m_manager     = ctx.m_manager;
        m_sessions    = ctx.m_sessions;
        m_locks       = ctx.m_locks;
        m_xids        = ctx.m_xids;
        m_memberState = ctx.m_memberState;
        m_threadPool  = ctx.m_threadPool;
        }

    public void writeExternal(DataOutput out) throws IOException
        {
        out.writeUTF(m_sService);
        }

    /**
     * Shared by every service in the JVM. ConcurrentHashMap lets lookups and registrations run
     * together without a lock.
     */
    private static final Map<String, ServiceContext> s_mapContexts = new ConcurrentHashMap<>();

    private CacheService       m_service;
    private String             m_sService;
    private Schema             m_schema;
    private CompositionManager m_manager;
    private SessionManager     m_sessions;
    private LockManager        m_locks;
    private XidManager         m_xids;
    private LocalMemberState   m_memberState;
    private ExecutorService    m_threadPool;
    }
