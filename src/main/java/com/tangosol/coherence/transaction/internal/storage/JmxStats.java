/*
 * Keeps per-service transaction counters on this member in atomic longs and exposes them on the
 * platform MBean server under the Transaction domain, together with one MBean per registered
 * table. The constructor registers the service MBean at once. Its attributes read the live
 * counters, so each increment shows up without registering again. Registration replaces an MBean
 * already under the same name, and a failure is only logged as a warning, which leaves the
 * counters working.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JmxStats counts the transactions of a service on this member and shows the counts, and the registered tables, as
 * MBeans of the platform MBean server ("Transaction:type=Service,service=S" and
 * "Transaction:type=Table,service=S,name=T").
 */
public class JmxStats
    {
    /**
     * Construct and register the JmxStats of a service.
     *
     * @param sService  the service name
     */
    public JmxStats(String sService)
        {
        m_sService = sService;
        // The anonymous StatsMXBean reads this object's counters each time an attribute is
        // fetched; for service Tx it is named Transaction:type=Service,service=Tx.
        register("type=Service,service=" + sService, new StatsMXBean()
            {
            public long getCommitCount()
                {
                return m_cCommit.get();
                }

            public long getRollbackCount()
                {
                return m_cRollback.get();
                }

            public long getRecoveredCount()
                {
                return m_cRecovered.get();
                }

            public long getTotalTransactionMillis()
                {
                return m_cMillis.get();
                }
            });
        }

    /**
     * Register the MBean of a table.
     *
     * @param sTable   the logical table name
     * @param service  the service of the table
     */
    public void registerCache(String sTable, CacheService service)
        {
        // The ObjectName uses this object's service name, while the statistics get the name from
        // the service's own info. A table name holding characters not allowed in an ObjectName
        // makes register log a warning instead of registering.
        register("type=Table,service=" + m_sService + ",name=" + sTable,
                new JmxTableStats(sTable, service.getInfo().getServiceName()));
        }

    /**
     * Count a commit.
     */
    public void incrementCommitCount()
        {
        m_cCommit.incrementAndGet();
        }

    /**
     * Count a rollback.
     */
    public void incrementRollbackCount()
        {
        m_cRollback.incrementAndGet();
        }

    /**
     * Count a recovered transaction.
     */
    public void incrementRecoveredCount()
        {
        m_cRecovered.incrementAndGet();
        }

    /**
     * Add the time of a finished transaction.
     *
     * @param cMillis  the milliseconds the transaction was active
     */
    public void incrementTotalTransactionMillis(long cMillis)
        {
        // addAndGet keeps concurrent additions from being lost.
        m_cMillis.addAndGet(cMillis);
        }

    /**
     * Register an MBean under a name of the "Transaction" domain, replacing the one registered under it.
     */
    private static void register(String sName, Object oMBean)
        {
        try
            {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName  name   = new ObjectName("Transaction:" + sName);
            // Unregistering first lets a restarted service or a re-registered table replace the
            // earlier MBean instead of failing with InstanceAlreadyExistsException.
            if (server.isRegistered(name))
                {
                server.unregisterMBean(name);
                }
            server.registerMBean(oMBean, name);
            }
        catch (JMException e)
            {
            // Any JMX error, including a malformed name, is only logged, so the constructor and
            // registerCache never throw it.
            CacheFactory.log("Unable to register MBean " + sName + ": " + e, CacheFactory.LOG_WARN);
            }
        }

    /**
     * The attributes of the service MBean.
     */
    public interface StatsMXBean
        {
        long getCommitCount();

        long getRollbackCount();

        long getRecoveredCount();

        long getTotalTransactionMillis();
        }

    /**
     * The attributes of a table MBean.
     */
    public interface TableStatsMXBean
        {
        int getSize();

        int getHighUnits();
        }

    /**
     * The service name.
     */
    private final String m_sService;

    /**
     * The commit count.
     */
    private final AtomicLong m_cCommit = new AtomicLong();

    /**
     * The rollback count.
     */
    private final AtomicLong m_cRollback = new AtomicLong();

    /**
     * The recovered count.
     */
    private final AtomicLong m_cRecovered = new AtomicLong();

    /**
     * The total milliseconds of the finished transactions.
     */
    private final AtomicLong m_cMillis = new AtomicLong();
    }
