/*
 * Checks the version dependency manager and the lock manager on a storage member. A dependency
 * takes the current write version or a given one. The last stable version is the lowest held
 * dependency, or the last committed version when none is held. A lock is held per table and key by
 * one transaction at a time.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.SimpleXid;

import java.util.ConcurrentModificationException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The storage-member rules the transactional cache rests on.
 */
public class StorageRulesTest
    {
    @Test
    public void testVersionDependencies()
        {
        LocalMemberState         lms = LocalMemberState.newMemberState("StorageRulesTest");
        VersionDependencyManager mgr = new VersionDependencyManager(lms);
        lms.setCurrentWriteVersion(5L);
        // Without an explicit version, a dependency takes the current write version: 5 for XID1
        // and 7 for XID2. The lowest, 5, is the last stable version.
        assertEquals(5, mgr.addDependency(XID1));
        lms.setCurrentWriteVersion(7L);
        assertEquals(7, mgr.addDependency(XID2));
        assertEquals(5, mgr.getLastStableVersion());

        // the commit raises the dependency to the version below the commit version first
        mgr.updateDependency(XID1, 9);
        // Raising XID1 to 9 leaves XID2's 7 as the lowest held dependency.
        assertEquals(7, mgr.getLastStableVersion());
        // Committing at 10 drops XID1's dependency and raises the write version to 10. XID2 still
        // holds the stable version at 7.
        mgr.commitVersionDependency(XID1, 10);
        assertFalse(mgr.containsDependency(XID1));
        assertEquals(10, lms.getCurrentWriteVersion());
        assertEquals(7, mgr.getLastStableVersion());

        mgr.releaseVersionDependency(XID2);
        // With no dependency left, lowering the write version to 3 does not move things back. Both
        // the last stable version and XID2's new dependency come out as 10.
        lms.setCurrentWriteVersion(3L);
        assertEquals(10, mgr.getLastStableVersion());
        assertEquals(10, mgr.addDependency(XID2));
        }

    @Test
    public void testLocks()
        {
        LockManager  locks = new LockManager();
        TableInfo    t     = new TableInfoImpl("t", "StorageRulesTest");
        SyntheticKey key   = new SyntheticKey(3, 1);
        // The holder re-acquiring its own lock gets false. Another transaction gets
        // ConcurrentModificationException.
        assertTrue(locks.acquireLock(XID1, t, key));
        assertFalse(locks.acquireLock(XID1, t, key));
        assertThrows(ConcurrentModificationException.class, () -> locks.acquireLock(XID2, t, key));
        // The same key in table "u" is a separate lock, so XID2 gets it while XID1 holds the lock
        // in "t".
        assertTrue(locks.acquireLock(XID2, new TableInfoImpl("u", "StorageRulesTest"), key));
        locks.unlock(t, key);
        // A second unlock of a free lock is tolerated, and the lock can then go to XID2.
        locks.unlock(t, key);
        assertTrue(locks.acquireLock(XID2, t, key));
        }

    private static final TransactionId XID1 = new SimpleXid(1);
    private static final TransactionId XID2 = new SimpleXid(2);
    }
