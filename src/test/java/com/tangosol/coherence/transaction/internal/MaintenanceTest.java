/*
 * Tests the background jobs of the transactional service "MaintenanceTest": rollback on timeout,
 * JMX counters, pruning of old versions and recovery after a member leaves. connect() opens eager
 * connections. waitFor polls a condition, since these jobs run on their own schedule. attribute
 * reads counters from the service's MBeans on the platform MBean server, so tests compare deltas
 * against values read first.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.cache.LocalCache;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The maintenance jobs of a transactional service: timeouts, statistics, pruning and recovery.
 */
public class MaintenanceTest
    {
    @AfterClass
    public static void stop()
        {
        CacheFactory.shutdown();
        }

    static ServiceConnection connect()
        {
        ServiceConnection con = new ServiceConnection(SERVICE);
        con.setEager(true);
        return con;
        }

    static void waitFor(BooleanSupplier condition)
            throws InterruptedException
        {
        // Checks every 20 ms and fails the test once 6000 ms pass without the condition holding.
        for (long lEnd = System.currentTimeMillis() + 6000; !condition.getAsBoolean(); Thread.sleep(20))
            {
            assertTrue(System.currentTimeMillis() < lEnd);
            }
        }

    static Object attribute(String sName, String sAttribute)
        {
        try
            {
            // Checked JMX exceptions are rethrown as RuntimeException, so lambdas given to waitFor
            // can call this.
            return SERVER.getAttribute(new ObjectName("Transaction:service=" + SERVICE + "," + sName), sAttribute);
            }
        catch (Exception e)
            {
            throw new RuntimeException(e);
            }
        }

    @Test
    public void testTimedOutTransactionRolledBack()
            throws InterruptedException
        {
        ServiceConnection con = connect();
        // The short timeout makes the service roll back the open transaction without any call from
        // the test.
        con.setTransactionTimeout(1);
        Transaction tx = con.getTransaction();
        new OptimisticNamedCacheImpl(con, "sessions").put("k", 1);
        waitFor(() -> tx.getStatus() == Status.ROLLEDBACK);

        ServiceConnection con2 = connect();
        // A null previous value and no conflict show that the timed-out write was discarded and
        // its lock on k released.
        assertNull(new OptimisticNamedCacheImpl(con2, "sessions").put("k", 2));
        con2.getTransaction().commit();
        }

    @Test
    public void testJmxStats()
            throws InterruptedException
        {
        ServiceConnection        con     = connect();
        OptimisticNamedCacheImpl cache   = new OptimisticNamedCacheImpl(con, "stats");
        // The counters belong to the whole service, so baselines are read first and only deltas
        // are checked.
        long                     cCommit = (Long) attribute("type=Service", "CommitCount");
        long                     cRoll   = (Long) attribute("type=Service", "RollbackCount");
        long                     cMillis = (Long) attribute("type=Service", "TotalTransactionMillis");
        cache.put("a", 1);
        cache.put("b", 2);
        // The sleep keeps the first transaction open at least 20 ms, which the total-millis check
        // relies on.
        Thread.sleep(20);
        con.getTransaction().commit();
        cache.put("c", 3);
        con.getTransaction().rollback();
        cache.remove("a");
        con.getTransaction().commit();

        // Two commits and one rollback; Size is 1 because only b is left, with a removed and c
        // rolled back.
        assertEquals(cCommit + 2, attribute("type=Service", "CommitCount"));
        assertEquals(cRoll + 1, attribute("type=Service", "RollbackCount"));
        assertTrue((Long) attribute("type=Service", "TotalTransactionMillis") >= cMillis + 20);
        assertEquals(1, attribute("type=Table,name=stats", "Size"));
        }

    @Test
    public void testPruning()
            throws InterruptedException
        {
        // Set only while the table is created and cleared right after; "3KB" shows up as 3072 high
        // units.
        System.setProperty("transaction.storage.highunits", "3KB");
        ServiceConnection        con   = connect();
        OptimisticNamedCacheImpl cache = new OptimisticNamedCacheImpl(con, "prune");
        System.clearProperty("transaction.storage.highunits");
        assertEquals(3072, attribute("type=Table,name=prune", "HighUnits"));

        BackingMapManagerContext ctx       = con.getService().getBackingMapManager().getContext();
        LocalCache               mapValues = (LocalCache) ctx.getBackingMap(Schema.PREFIX_VALUES + "prune");
        LocalMemberState         lms       = LocalMemberState.getMemberState(SERVICE);
        for (int i = 0; i < 5; i++)
            {
            cache.put("k", i);
            con.getTransaction().commit();
            }
        // A stored value carries a Long internal decoration at index 7.
        assertTrue(ctx.getInternalValueDecoration(mapValues.values().iterator().next(), 7) instanceof Long);

        // an open transaction holds the consistent-read version at the version that committed k = 4
        waitFor(() -> lms.getConsistentReadVersion() == lms.getCurrentWriteVersion());
        ServiceConnection conHold = connect();
        new OptimisticNamedCacheImpl(conHold, "prune").put("hold", 0);

        // commit until the 4 older versions are pruned: i versions and "hold" stored, less 4
        int i = 5;
        // The loop writes one more version of k per pass; i is incremented after each commit, so
        // on exit the last value written is i - 1.
        for (long lEnd = System.currentTimeMillis() + 6000; mapValues.size() != i - 3; i++)
            {
            assertTrue(System.currentTimeMillis() < lEnd);
            cache.put("k", i);
            con.getTransaction().commit();
            }

        ServiceConnection        conRead = connect();
        OptimisticNamedCacheImpl read    = new OptimisticNamedCacheImpl(conRead, "prune");
        assertEquals(i - 1, read.get("k"));
        conRead.setIsolation(Isolation.STMT_CONSISTENT_READ);
        // Statement-consistent reads use the version held by conHold's transaction, so k=4 is
        // still read after the four older versions are pruned.
        assertEquals(4, read.get("k"));
        // Ends the holding transaction so it no longer holds the consistent-read version.
        conHold.getTransaction().rollback();
        }

    @Test
    public void testRecovery()
            throws InterruptedException
        {
        ServiceConnection con    = connect();
        ServiceContext    ctx    = ServiceContext.getContext(SERVICE);
        // The extra member receives an xid block from this service's xid manager, so transactions
        // built from that block belong to it.
        Member            member = CacheFactory.getCluster().joinRemoteMember();
        long              lBlock = ctx.getXidManager().allocateBlock(member);
        Transaction[]     atx    = new Transaction[2];
        for (int i = 0; i < 2; i++)
            {
            // Xids are the block shifted by BLOCK_BITS plus 1 and 2, and the anonymous connection
            // makes the cache write under each hand-built transaction.
            Transaction tx = atx[i] = new TransactionImpl(
                    new SimpleXid((lBlock << XidManager.BLOCK_BITS) + 1 + i), new Session(), true, false, ctx);
            OptimisticNamedCacheImpl cache = new OptimisticNamedCacheImpl(new ServiceConnection(SERVICE)
                {
                public Transaction getTransaction()
                    {
                    return tx;
                    }
                }, "recovery");
            // atx[0] writes a and c, atx[1] writes b and d; neither commits.
            cache.put(i == 0 ? "a" : "b", 1);
            cache.put(i == 0 ? "c" : "d", 1);
            }
        // the member left while committing atx[1]: one versions row is written
        Session session = atx[1].getSession();
        // A versions row for one of atx[1]'s synthetic keys, at its commit version, stands for a
        // commit that was under way.
        ctx.getSchema().getVersionsTableByName("recovery").put(
                ((Set<XidSyntheticKey>) session.getSyntheticKeyMap().get("recovery")).iterator().next(),
                session.getCommitVersion());

        long cRecovered = (Long) attribute("type=Service", "RecoveredCount");
        CacheFactory.getCluster().leaveRemoteMember(member);
        // When the member leaves, both of its transactions are recovered, which raises the counter
        // by 2.
        waitFor(() -> attribute("type=Service", "RecoveredCount").equals(cRecovered + 2));

        OptimisticNamedCacheImpl cache = new OptimisticNamedCacheImpl(con, "recovery");
        // atx[1], which has a versions row, is rolled forward, so b and d hold 1.
        assertEquals(1, cache.get("b"));
        assertEquals(1, cache.get("d"));
        // atx[0] is rolled back: a and c are absent and their locks are free, so these puts return
        // null without conflict.
        assertNull(cache.put("a", 2));
        assertNull(cache.put("c", 2));
        con.getTransaction().commit();
        }

    private static final String      SERVICE = "MaintenanceTest";
    private static final MBeanServer SERVER  = ManagementFactory.getPlatformMBeanServer();
    }
