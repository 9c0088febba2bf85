/*
 * Checks which version of a key a reading transaction sees, how a transaction moves through its
 * states and what it refuses once finished, and how partition results combine into the session's
 * commit version and key map. Version indexes are set up directly in a named member state. The
 * state tests run through a ServiceConnection, whose services the class-level shutdown stops.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The client-side rules of the transactional cache: visibility of versions, the transaction states,
 * the commit version and what travels to storage.
 */
public class TransactionRulesTest
    {
    @AfterClass
    public static void shutdown()
        {
        // Stops the cache services that the connection and cache in testStates started, so later
        // test classes start from nothing.
        CacheFactory.shutdown();
        }

    @Test
    public void testKeyVisibility()
        {
        TableInfo    info = new TableInfoImpl("t", "TxVisibilityTest");
        SyntheticKey key  = new SyntheticKey(2, 0);
        // Partition 2's index for table "t" records the same key twice: written by XID1 at version
        // 5 and by XID2 at version 8. The second call reuses the member state that newMemberState
        // created.
        LocalMemberState.newMemberState("TxVisibilityTest").ensureLocalPartitionState(2).ensureVersionIndex("t")
                .addVersion(key, XID1, 5);
        LocalMemberState.getMemberState("TxVisibilityTest").ensureLocalPartitionState(2).ensureVersionIndex("t")
                .addVersion(key, XID2, 8);
        XidSyntheticKey key1 = new XidSyntheticKey(key, XID1);
        XidSyntheticKey key2 = new XidSyntheticKey(key, XID2);
        XidSyntheticKey key3 = new XidSyntheticKey(key, XID3);

        // XID3 reads its own version of the key, which it sees even at read version 1, below every
        // committed version.
        assertTrue(XidManager.isKeyVisibleByTx(key3, XID3, null, 1, info));
        // XID1's version 5 is hidden at read version 4 and seen at 7, while XID2's version 8 is
        // still hidden at 7.
        assertFalse(XidManager.isKeyVisibleByTx(key1, XID3, null, 4, info));
        assertTrue(XidManager.isKeyVisibleByTx(key1, XID3, null, 7, info));
        assertFalse(XidManager.isKeyVisibleByTx(key2, XID3, null, 7, info));
        // At the highest read version, XID2's version 8 is visible and replaces XID1's version 5,
        // which is no longer visible.
        assertTrue(XidManager.isKeyVisibleByTx(key2, XID3, null, Long.MAX_VALUE, info));
        assertFalse(XidManager.isKeyVisibleByTx(key1, XID3, null, Long.MAX_VALUE, info));
        // Passing XID3's own key for the same synthetic key hides XID2's committed version, even
        // at the highest read version.
        assertFalse(XidManager.isKeyVisibleByTx(key2, XID3, Collections.singleton(key3), Long.MAX_VALUE, info));
        }

    @Test
    public void testStates()
        {
        ServiceConnection con  = new ServiceConnection("TxRulesTest");
        Transaction       tx   = con.getTransaction();
        List<Status>      list = new ArrayList<Status>();
        con.setEager(false);
        // Each status change is appended in order, so the list shows every state the commit went
        // through.
        tx.registerStateChangeListener(list::add);
        tx.commit();
        assertEquals(Arrays.asList(Status.COMMITTING, Status.COMMITTED), list);
        // Once committed, the connection hands out a new transaction rather than the finished one.
        assertNotSame(tx, con.getTransaction());
        // A finished transaction refuses a commit version and a rollback-only mark by returning
        // false. A rollback throws IllegalStateException and leaves the status at ERROR.
        assertFalse(tx.setCommitVersion(5));
        assertFalse(tx.setRollbackOnly("late"));
        assertThrows(IllegalStateException.class, tx::rollback);
        assertEquals(Status.ERROR, tx.getStatus());

        tx = con.getTransaction();
        // Both marks are accepted, but the first reason is kept: the RollbackException from commit
        // ends with "first" and the transaction ends ROLLEDBACK.
        assertTrue(tx.setRollbackOnly("first"));
        assertTrue(tx.setRollbackOnly("second"));
        assertTrue(assertThrows(RollbackException.class, tx::commit).getMessage().endsWith("first"));
        assertEquals(Status.ROLLEDBACK, tx.getStatus());

        // a commit whose pending operation fails stays COMMITTING and may still roll back
        OptimisticNamedCacheImpl cache = new OptimisticNamedCacheImpl(con, "t");
        // The insert on key "a", already put in the same transaction, is the pending operation
        // whose predicate fails at commit.
        cache.put("a", 1);
        cache.insert("a", 2);
        tx = con.getTransaction();
        assertThrows(PredicateFailedException.class, tx::commit);
        assertEquals(Status.COMMITTING, tx.getStatus());
        tx.rollback();
        assertEquals(Status.ROLLEDBACK, tx.getStatus());
        }

    @Test
    public void testCommitVersion()
        {
        // A transaction with xid XID1 and a fresh Session, which is what applyToSession writes
        // into.
        Transaction tx          = new TransactionImpl(XID1, new Session(), true, false, null);
        Results     results     = new Results();
        Results     resultsPart = new Results();
        // The combined results carry partition versions 4 and 6. The session's commit version
        // comes out as 7, one above the highest, 6.
        results.setPartitionVersion(4);
        resultsPart.setPartitionVersion(6);
        resultsPart.addSyntheticKey("t", "a", new SyntheticKey(2, 3));
        results.combine(resultsPart).applyToSession(tx);
        // Applying an empty Results afterwards does not lower the commit version that was already
        // set.
        new Results().applyToSession(tx);
        assertEquals(7, tx.getSession().getCommitVersion());
        // The key recorded under table "t" comes back paired with the applying transaction's xid,
        // XID1.
        assertEquals(Collections.singleton(new XidSyntheticKey(new SyntheticKey(2, 3), XID1)),
                tx.getSession().getSyntheticKeyMap().get("t"));
        }

    /**
     * Three distinct transaction ids, shared by the tests as writers and readers.
     */
    private static final TransactionId XID1 = new SimpleXid(1);
    private static final TransactionId XID2 = new SimpleXid(2);
    private static final TransactionId XID3 = new SimpleXid(3);
    }
