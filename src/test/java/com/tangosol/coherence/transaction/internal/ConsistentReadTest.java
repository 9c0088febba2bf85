/*
 * Checks, on one cache service, what reads see at each isolation level and how the consistent-read
 * version moves. Tests commit through ServiceConnection transactions and wait in await until
 * LocalMemberState's consistent-read version reaches a commit version. Helpers build the five-key
 * maps, read them back, and wrap a Runnable as a MapListener on the version tables.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reads at each isolation level, and the consistent-read version the VersionManager publishes.
 */
public class ConsistentReadTest
    {
    @AfterClass
    public static void shutdown()
        {
        // Stops the cluster members the tests started, once after all of them.
        CacheFactory.shutdown();
        }

    @Test
    public void testIsolationLevels()
        {
        ServiceConnection[]        aCon   = new ServiceConnection[4];
        OptimisticNamedCacheImpl[] aCache = new OptimisticNamedCacheImpl[4];
        for (int i = 0; i < 4; i++)
            {
            // Four connections on one cache named iso, each with its own transaction.
            aCache[i] = new OptimisticNamedCacheImpl(aCon[i] = new ServiceConnection(SERVICE), "iso");
            }
        aCache[0].putAll(map(1));
        // Version-1 data must be readable at the consistent-read version before the readers start.
        await(commit(aCon[0]));
        aCon[1].setIsolation(Isolation.TX_CONSISTENT_READ);
        // This read fixes connection 1's view for its open transaction; it keeps seeing map(1)
        // until its own commit.
        assertEquals(1, aCache[1].get("a"));
        aCon[2].setIsolation(Isolation.STMT_CONSISTENT_READ);
        aCon[3].setEager(true);
        aCache[3].put("z", 0);            // its open write holds the consistent-read version back
        aCache[0].putAll(map(2));
        long lVersion = commit(aCon[0]);
        assertEquals(2, aCache[0].get("a"));
        // Connection 2 reads per statement at the consistent-read version, which connection 3's
        // open write keeps below the new commit.
        assertEquals(map(1), getAll(aCache[2]));
        aCon[3].getTransaction().rollback();
        // With that write rolled back, the consistent-read version can reach the commit.
        await(lVersion);
        assertEquals(map(2), getAll(aCache[2]));
        assertEquals(map(1), getAll(aCache[1]));
        commit(aCon[1]);
        assertEquals(map(2), getAll(aCache[1]));

        aCon[2].setIsolation(Isolation.STMT_MONOTONIC_CONSISTENT_READ);
        aCache[2].putAll(map(3));
        commit(aCon[2]);
        // At the monotonic levels connection 2 reads back its own commit at once, with no await.
        assertEquals(map(3), getAll(aCache[2]));
        aCon[2].setIsolation(Isolation.TX_MONOTONIC_CONSISTENT_READ);
        aCache[2].putAll(map(4));
        commit(aCon[2]);
        assertEquals(map(4), getAll(aCache[2]));
        }

    @Test
    public void testCommitIsWholeAtStableVersion()
        {
        ServiceConnection        con    = new ServiceConnection(SERVICE);
        OptimisticNamedCacheImpl cache  = new OptimisticNamedCacheImpl(con, "whole");
        Schema                   schema = con.getSchema();
        Transaction              tx     = con.getTransaction();
        List<Integer>            list   = new ArrayList<>();    // keys visible at the stable version

        con.setEager(true);
        cache.putAll(map(1));
        // Each event on the versions table counts how many of the transaction's synthetic keys are
        // visible at the stable version, the aggregate's first value.
        schema.getVersionsTableByName("whole").addMapListener(listener(() ->
            {
            long lStable = aggregate(schema)[0];
            int  c       = 0;
            for (Object o : (Set) tx.getSession().getSyntheticKeyMap().get("whole"))
                {
                if (XidManager.isKeyVisibleByTx((XidSyntheticKey) o, null, null, lStable,
                        new TableInfoImpl("whole", SERVICE)))
                    {
                    c++;
                    }
                }
            list.add(c);
            }));
        tx.commit();                      // an event follows each partition's commit
        assertEquals(0, (int) list.get(0));
        assertEquals(5, (int) list.get(list.size() - 1));
        // Every count is 0 or 5: no event sees only some of the five keys; the first sees none and
        // the last sees all.
        assertTrue(Arrays.asList(0, 5).containsAll(list));
        }

    @Test
    public void testConsistentReadVersionNeverGoesBack()
            throws InterruptedException
        {
        ServiceConnection con    = new ServiceConnection(SERVICE);
        Schema            schema = con.getSchema();
        LocalMemberState  lms    = LocalMemberState.getMemberState(SERVICE);

        new OptimisticNamedCacheImpl(con, "back").putAll(map(1));
        long lVersion = commit(con);
        await(lVersion);

        VersionDependencyManager manager = lms.ensureLocalPartitionState(0).getDependencyManager();
        TransactionId            xid     = new SimpleXid(-1);
        // A dependency for id -1 on partition 0 at version 0 makes the aggregate report 0 as its
        // stable version.
        manager.addDependency(xid, 0);
        try
            {
            assertArrayEquals(new long[] {0, lms.getCurrentWriteVersion()}, aggregate(schema));

            NamedCache     cacheVersions = schema.getVersionManagerTable();
            CountDownLatch latch         = new CountDownLatch(2);
            // Waits up to 5 seconds for two updates of the version manager's entry.
            cacheVersions.addMapListener(listener(latch::countDown));
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            long[] la = (long[]) cacheVersions.get("KEY");
            // The published version stays at least the earlier commit, though the aggregate now
            // reports 0.
            assertTrue(la[0] >= lVersion);
            assertEquals(la[0], lms.getConsistentReadVersion());
            }
        finally
            {
            // Released even when an assertion fails, so the dependency cannot hold versions back
            // for later tests.
            manager.releaseVersionDependency(xid);
            }
        }

    // ----- helpers --------------------------------------------------------

    static Map map(int nValue)
        {
        Map map = new HashMap();
        for (String s : KEYS)
            {
            map.put(s, nValue);
            }
        return map;
        }

    static Map getAll(OptimisticNamedCacheImpl cache)
        {
        // Copied into a HashMap so assertEquals compares it with map()'s plain map.
        return new HashMap(cache.getAll(Arrays.asList(KEYS)));
        }

    static long commit(ServiceConnection con)
        {
        Transaction tx = con.getTransaction();
        tx.commit();
        // The commit version is read from the session after the commit.
        return tx.getSession().getCommitVersion();
        }

    static void await(long lVersion)
        {
        // Polls every 5 ms (5,000,000 ns) and fails once 5 seconds have passed.
        long ldtEnd = System.currentTimeMillis() + 5000;
        while (LocalMemberState.getMemberState(SERVICE).getConsistentReadVersion() < lVersion)
            {
            assertTrue(System.currentTimeMillis() < ldtEnd);
            LockSupport.parkNanos(5000000);
            }
        }

    static long[] aggregate(Schema schema)
        {
        // Aggregates the version-manager entries of all partition-set keys; index 0 serves as the
        // stable version.
        return (long[]) schema.getVersionManagerTable().aggregate(schema.getPartitionSetKeys(),
                new VersionManager.VersionAggregator(SERVICE));
        }

    static MapListener listener(Runnable action)
        {
        // Inserts, updates and deletes all run the same action.
        return new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                action.run();
                }

            public void entryUpdated(MapEvent evt)
                {
                action.run();
                }

            public void entryDeleted(MapEvent evt)
                {
                action.run();
                }
            };
        }

    static final String   SERVICE = "ConsistentReadTest";
    static final String[] KEYS    = {"a", "b", "c", "d", "e"};
    }
