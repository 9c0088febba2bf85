/*
 * Binds a client to a transactional service and always keeps one current Transaction. The
 * constructor finds or starts the service's ServiceContext, and then begin creates the first
 * transaction. Each transaction carries a listener that calls begin again once it reaches
 * COMMITTED, ROLLEDBACK or ERROR, so a new transaction follows each one that ends. The eager,
 * auto-commit, isolation and timeout settings are kept here and pushed to the current transaction,
 * and begin copies them to each new one. Each new session's minimum monotonic read version is
 * carried forward from the session before it.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;

/**
 * A connection to a transactional service. It holds the current {@link Transaction} and starts the
 * next one when the current one commits, rolls back or fails; its settings apply to the
 * transactions it starts.
 */
public class ServiceConnection
    {
    /**
     * Open a connection, starting the service with the transactional backing maps and key
     * placement if it does not run yet.
     *
     * @param sService  the service name
     */
    public ServiceConnection(String sService)
        {
        // The class-wide lock keeps two connections that open the same service at once from both
        // building and starting a context for it.
        synchronized (ServiceConnection.class)
            {
            ServiceContext ctx = ServiceContext.getContext(sService);
            // A registered context whose service has stopped is replaced. Building a new
            // ServiceContext registers it under the service name in place of the old one.
            if (ctx == null || !ctx.getService().isRunning())
                {
                // The backing map manager and partitioning strategy are given before start, so the
                // service's caches get the transactional backing maps and the framework's keys
                // land in the partitions they encode.
                DistributedCacheService service = CacheFactory.ensureService(sService,
                        new TransactionalBackingMapManager(), new SyntheticKeyPartitioningStrategy());

                ctx = new ServiceContext(service);
                service.addMemberListener(new MembershipMonitor());
                service.start();
                }
            m_ctx = ctx;
            }
        // Runs outside the lock. It needs m_ctx, which is already set, for the xid manager.
        begin();
        }

    /**
     * @return the current transaction
     */
    public Transaction getTransaction()
        {
        return m_tx;
        }

    /**
     * @return the service
     */
    public CacheService getService()
        {
        return m_ctx.getService();
        }

    /**
     * @return the schema of the service
     */
    public Schema getSchema()
        {
        return m_ctx.getSchema();
        }

    /**
     * @return the class loader of the caches
     */
    public ClassLoader getClassLoader()
        {
        return m_loader;
        }

    /**
     * @return true if operations are sent to storage at once
     */
    public boolean isEager()
        {
        return m_fEager;
        }

    /**
     * Set whether operations are sent to storage at once (else deferrable ones wait until needed).
     *
     * @param fEager  the eager flag
     */
    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        // Only the current transaction is changed here; begin passes m_fEager to later ones.
        m_tx.setEager(fEager);
        }

    /**
     * @return true if each operation commits on its own
     */
    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    /**
     * Set whether each operation commits on its own; a current transaction that has modified
     * nothing is replaced at once, any other keeps its mode until it ends.
     *
     * @param fAutoCommit  the auto-commit flag
     */
    public void setAutoCommit(boolean fAutoCommit)
        {
        m_fAutoCommit = fAutoCommit;
        // A transaction with no modified tables is replaced without commit or rollback, so the new
        // mode takes effect at once. A transaction holding writes keeps its mode, and the begin
        // that runs when it ends picks up m_fAutoCommit.
        if (m_tx.isAutoCommit() != fAutoCommit && m_tx.getSession().getModifiedTables().isEmpty())
            {
            begin();
            }
        }

    /**
     * @return the isolation level
     */
    public Isolation getIsolation()
        {
        return m_isolation;
        }

    /**
     * @param isolation  the isolation level
     */
    public void setIsolation(Isolation isolation)
        {
        m_isolation = isolation;
        m_tx.setIsolation(isolation);
        }

    /**
     * @return the transaction timeout in seconds
     */
    public int getTransactionTimeout()
        {
        return m_nTimeout;
        }

    /**
     * @param nSeconds  the transaction timeout in seconds
     */
    public void setTransactionTimeout(int nSeconds)
        {
        m_nTimeout = nSeconds;
        m_tx.setTimeout(nSeconds);
        }

    /**
     * @return true once closed
     */
    public boolean isClosed()
        {
        return m_fClosed;
        }

    /**
     * Close the connection, rolling back a transaction that modified data.
     */
    public void close()
        {
        m_fClosed = true;
        // m_fClosed is set first so the state listener does not begin a new transaction when this
        // rollback ends the current one. A transaction with no modified tables is left as it is.
        if (!m_tx.getSession().getModifiedTables().isEmpty())
            {
            m_tx.rollback();
            }
        }

    /**
     * Start a new current transaction; its session must read at least what the ended one read or
     * committed.
     */
    protected void begin()
        {
        Transaction txOld   = m_tx;
        Session     session = new Session();
        if (txOld != null)
            {
            Session sessionOld = txOld.getSession();
            // Example: an old minimum of 5 and an old read version of 8 give 8. If the old
            // transaction committed at version 12, the new minimum becomes 12; otherwise it stays
            // 8.
            long    lVersion   = Math.max(sessionOld.getMinimumMonotonicReadVersion(), sessionOld.getReadVersion());

            session.setMinimumMonotonicReadVersion(txOld.getStatus() == Status.COMMITTED
                    ? Math.max(lVersion, sessionOld.getCommitVersion()) : lVersion);
            }

        // The xid comes from the service-wide XidManager, and instantiateTransaction may be
        // overridden to supply another Transaction.
        Transaction tx = instantiateTransaction(m_ctx.getXidManager().nextXid(), session, m_fEager, m_fAutoCommit, m_ctx);
        tx.setIsolation(m_isolation);
        tx.setTimeout(m_nTimeout);
        // The check m_tx == tx stops a transaction that has already been replaced (for example by
        // setAutoCommit) from starting another when it later ends. The m_fClosed check stops the
        // chain once the connection is closed.
        tx.registerStateChangeListener(status ->
            {
            if (m_tx == tx && !m_fClosed
                    && (status == Status.COMMITTED || status == Status.ROLLEDBACK || status == Status.ERROR))
                {
                begin();
                }
            });
        // The transaction becomes current only after its settings and listener are in place. m_tx
        // is volatile, so other threads see the new value.
        m_tx = tx;
        }

    /**
     * Make a transaction of this connection (the arguments are those of {@link TransactionImpl}).
     */
    protected Transaction instantiateTransaction(TransactionId xid, Session session, boolean fEager,
            boolean fAutoCommit, ServiceContext ctx)
        {
        return new TransactionImpl(xid, session, fEager, fAutoCommit, ctx);
        }

    /**
     * Make the specified transaction the current one.
     *
     * @param tx  the transaction
     */
    protected void setTransaction(Transaction tx)
        {
        m_tx = tx;
        }

    private final ServiceContext m_ctx;
    /**
     * Captured once, from the context class loader of the thread that builds the connection.
     */
    private final ClassLoader    m_loader = Thread.currentThread().getContextClassLoader();
    private volatile Transaction m_tx;
    private boolean              m_fEager;
    private boolean              m_fAutoCommit;
    /**
     * Every transaction that begin creates starts with these defaults until they are changed:
     * READ_COMMITTED and 300 seconds.
     */
    private Isolation            m_isolation = Isolation.READ_COMMITTED;
    private int                  m_nTimeout  = 300;
    /**
     * Volatile so that close's write is seen by the state listener on whatever thread it runs.
     */
    private volatile boolean     m_fClosed;
    }
