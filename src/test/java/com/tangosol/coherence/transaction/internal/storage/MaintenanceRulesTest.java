/*
 * Checks how a version index prunes old versions of a key and which versions count as initial. It
 * checks how the values map's eviction policy picks a pruning ceiling from the consistent read
 * version, the write version and the partitions' oldest versions. It also checks how shared
 * dependency versions hold the last stable version back. The ceiling test drives a real service:
 * it reaches the private determineCeiling by reflection and waits for the read version to settle.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.cache.LocalCache;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of pruning and of the last stable version.
 */
public class MaintenanceRulesTest
    {
    @AfterClass
    public static void stop()
        {
        CacheFactory.shutdown();
        }

    @Test
    public void testPruneVersions()
        {
        // KEY1 has versions 1, 5 and 9, and KEY2 has only version 7.
        VersionIndex index = new VersionIndex("t");
        index.addVersion(KEY1, XID1, 1);
        index.addVersion(KEY1, XID2, 5);
        index.addVersion(KEY1, XID3, 9);
        index.addVersion(KEY2, XID3, 7);

        // the newest version not above the ceiling stays, and those above it
        assertEquals(Collections.singleton(new XidSyntheticKey(KEY1, XID1)), index.pruneVersions(6));
        // With version 1 pruned, KEY1 read at 6 resolves to XID2's version 5.
        assertEquals(XID2, index.getXid(KEY1, 6));
        // Pruning at 9 now drops version 5, because version 9 is the newest not above the ceiling.
        // KEY2's only version, 7, survives.
        assertEquals(Collections.singleton(new XidSyntheticKey(KEY1, XID2)), index.pruneVersions(9));
        assertEquals(XID3, index.getXid(KEY2, 9));

        // The first version recorded for a key counts as initial even after pruning removed it.
        // Later versions of the same key do not.
        assertTrue(index.isInitialKey(new XidSyntheticKey(KEY1, XID1)));
        assertFalse(index.isInitialKey(new XidSyntheticKey(KEY1, XID2)));
        assertTrue(index.isInitialKey(new XidSyntheticKey(KEY2, XID3)));
        }

    @Test
    public void testPruneCeiling()
            throws Exception
        {
        ServiceConnection con = new ServiceConnection(SERVICE);
        // Creating the cache sets up the backing map PREFIX_VALUES + "t", a LocalCache whose
        // eviction policy owns determineCeiling.
        new OptimisticNamedCacheImpl(con, "t");
        Object policy = ((LocalCache) con.getService().getBackingMapManager().getContext()
                .getBackingMap(Schema.PREFIX_VALUES + "t")).getEvictionPolicy();
        // determineCeiling is private, so it is called through reflection with a collection of
        // partition states.
        Method method = ValuesEvictionPolicy.class.getDeclaredMethod("determineCeiling", Collection.class);
        method.setAccessible(true);

        // a dependency at 20 holds the consistent-read version there while the write version is 100
        LocalMemberState lms = LocalMemberState.getMemberState(SERVICE);
        // XID1's dependency at 20 holds the consistent read version at 20, even after the write
        // version jumps to 100. The ceiling follows that read version, not the partition's oldest
        // version of 1.
        lms.ensureLocalPartitionState(0).getDependencyManager().addDependency(XID1, 20);
        lms.setCurrentWriteVersion(100L);
        waitForReadVersion(lms, 20);
        assertEquals(20L, method.invoke(policy, Arrays.asList(partition(lms, 1))));

        // Releasing the dependency lets the read version catch up with the write version 100. That
        // happens in the background, so the test polls for it.
        lms.ensureLocalPartitionState(0).getDependencyManager().releaseVersionDependency(XID1);
        waitForReadVersion(lms, 100);
        // a quarter of the way from the lowest unpruned version (4) to the write version
        LocalPartitionState lpsEmpty = new LocalPartitionState(lms, 3);
        // An index with no versions adds nothing to the lowest version, so 4 from the first
        // partition stays the base.
        lpsEmpty.ensureVersionIndex("t");
        assertEquals(29L, method.invoke(policy, Arrays.asList(partition(lms, 4), partition(lms, 8), lpsEmpty)));
        // A partition with no index but a last GC ceiling of 9 is paired with one whose oldest
        // version is 12. The expected ceiling is 33.
        LocalPartitionState lpsPruned = new LocalPartitionState(lms, 4);
        lpsPruned.setLastGcCeiling(9);
        assertEquals(33L, method.invoke(policy, Arrays.asList(partition(lms, 12), lpsPruned)));
        }

    @Test
    public void testSharedDependencyVersion()
        {
        LocalMemberState         lms = LocalMemberState.newMemberState("MaintenanceRulesTestDeps");
        VersionDependencyManager mgr = new VersionDependencyManager(lms);
        // XID1 and XID2 share dependency version 5. Releasing one leaves the version held by the
        // other, so the last stable version only reaches 8 after both are released.
        mgr.addDependency(XID1, 5);
        mgr.addDependency(XID2, 5);
        mgr.addDependency(XID3, 8);
        mgr.releaseVersionDependency(XID1);
        assertEquals(5, mgr.getLastStableVersion());
        mgr.releaseVersionDependency(XID2);
        assertEquals(8, mgr.getLastStableVersion());
        }

    /**
     * Builds partition 1 with table "u" holding a version at lOldest and table "t" one at lOldest
     * + 10, so lOldest is the partition's lowest version.
     */
    static LocalPartitionState partition(LocalMemberState lms, long lOldest)
        {
        LocalPartitionState lps = new LocalPartitionState(lms, 1);
        lps.ensureVersionIndex("t").addVersion(KEY2, XID3, lOldest + 10);
        lps.ensureVersionIndex("u").addVersion(KEY1, XID2, lOldest);
        return lps;
        }

    /**
     * Polls every 20 ms for up to 5 seconds until the consistent read version equals lVersion. It
     * fails the test once the deadline passes.
     */
    static void waitForReadVersion(LocalMemberState lms, long lVersion)
            throws InterruptedException
        {
        for (long lEnd = System.currentTimeMillis() + 5000; lms.getConsistentReadVersion() != lVersion;
                Thread.sleep(20))
            {
            assertTrue(System.currentTimeMillis() < lEnd);
            }
        }

    private static final String        SERVICE = "MaintenanceRulesTest";
    private static final SyntheticKey  KEY1    = new SyntheticKey(1, 1);
    private static final SyntheticKey  KEY2    = new SyntheticKey(2, 1);
    private static final TransactionId XID1    = new SimpleXid(1);
    private static final TransactionId XID2    = new SimpleXid(2);
    private static final TransactionId XID3    = new SimpleXid(3);
    }
