/*
 * Drives an XAResourceImpl through start, end, prepare, commit, rollback, recover and forget, the
 * way a transaction manager would. Work goes through a cache bound to the resource's connection.
 * Effects are checked through a reader cache on a separate plain connection, which sees only
 * committed data. All resources share one xid map, so a new resource can complete branches an
 * earlier one prepared. Each test draws fresh global ids from a shared counter, so tests don't
 * collide on keys or xids.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.net.CacheFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.*;

/**
* The jobs of an XAResourceImpl driven as a transaction manager would, writing through the
* connection's cache and reading through another connection.
*/
public class XAResourceImplTest
    {
    static final String SERVICE = "XAResourceImplTest";

    /**
     * The xid map handed to every XAResourceImpl here. It is what lets the recovery test's new
     * resource find the earlier branches.
     */
    static Map                      s_mapXids = new HashMap();
    static XAConnection             s_con;
    static XAResourceImpl           s_res;
    static OptimisticNamedCacheImpl s_cache;
    static OptimisticNamedCacheImpl s_reader;
    /**
     * Incremented for each new global id, so every branch gets a global id no earlier test used.
     */
    static int                      s_nXid;

    @BeforeClass
    public static void open()
        {
        // The writing cache is bound to the XA connection, so its operations join whichever branch
        // is started on s_res.
        s_con    = new XAConnection(SERVICE);
        s_res    = new XAResourceImpl(s_con, s_mapXids);
        s_cache  = new OptimisticNamedCacheImpl(s_con, "t");
        s_reader = new OptimisticNamedCacheImpl(new ServiceConnection(SERVICE), "t");
        }

    @AfterClass
    public static void close()
        {
        CacheFactory.shutdown();
        }

    static class TestXid
            implements Xid, Serializable
        {
        final byte[] m_abG, m_abB;
        /**
         * One-byte global id and branch qualifier. equals compares the arrays' contents, so xids
         * from recover match the ones created here in contains and in map lookups.
         */
        TestXid(int nG, int nB) { m_abG = new byte[] {(byte) nG}; m_abB = new byte[] {(byte) nB}; }
        public int getFormatId() { return 7; }
        public byte[] getGlobalTransactionId() { return m_abG; }
        public byte[] getBranchQualifier() { return m_abB; }
        /**
         * Built from the same two bytes that equals compares, so equal xids hash alike.
         */
        public int hashCode() { return m_abG[0] * 31 + m_abB[0]; }
        public boolean equals(Object o)
            {
            return o instanceof TestXid && Arrays.equals(m_abG, ((TestXid) o).m_abG)
                   && Arrays.equals(m_abB, ((TestXid) o).m_abB);
            }
        }

    // A new xid; starts its branch and writes k=v (a deferred write) through the connection's cache, then ends it.
    static Xid branch(String sKey, Object oValue)
            throws XAException
        {
        // The qualifier is always 0 here. Only testSiblingBranchIsReadOnly builds a second
        // qualifier for an existing global id.
        Xid xid = new TestXid(++s_nXid, 0);
        s_res.start(xid, TMNOFLAGS);
        s_cache.update(sKey, oValue, null);
        s_res.end(xid, TMSUCCESS);
        return xid;
        }

    static void assertCode(int nCode, Job job)
        {
        try
            {
            job.run();
            // The AssertionError from fail escapes the catch, so a job that completes normally
            // fails the test.
            fail("no XAException");
            }
        catch (XAException e)
            {
            assertEquals(nCode, e.errorCode);
            }
        }

    interface Job
        {
        void run() throws XAException;
        }

    @Test
    public void testTwoPhaseCommit()
            throws XAException
        {
        Xid xid = branch("a", 1);
        // The write is invisible to the reader both before and after prepare, and appears only
        // once commit returns.
        assertNull(s_reader.get("a"));
        assertEquals(XA_OK, s_res.prepare(xid));
        assertNull(s_reader.get("a"));
        s_res.commit(xid, false);
        assertEquals(1, s_reader.get("a"));
        }

    @Test
    public void testOnePhaseCommitAndRollback()
            throws XAException
        {
        Xid xid1 = branch("b1", 1);
        Xid xid2 = branch("b2", 2);
        // xid1 is rolled back and xid2 committed in one phase straight from its ended state. Only
        // b2's value reaches the reader.
        s_res.rollback(xid1);
        s_res.commit(xid2, true);
        assertNull(s_reader.get("b1"));
        assertEquals(2, s_reader.get("b2"));

        Xid xid = branch("b2", 3);
        // Rolling back after prepare discards value 3, and b2 keeps the committed 2.
        s_res.prepare(xid);
        s_res.rollback(xid);
        assertEquals(2, s_reader.get("b2"));

        // the rolled back branches left no lock behind
        s_res.commit(branch("b2", 4), true);
        assertEquals(4, s_reader.get("b2"));
        }

    @Test
    public void testSuspendResumeJoin()
            throws XAException
        {
        Xid xid = new TestXid(++s_nXid, 0);
        s_res.start(xid, TMNOFLAGS);
        s_cache.put("c1", 1);
        // Suspend, resume and join all continue the same branch, so the three puts are committed
        // together by one one-phase commit.
        s_res.end(xid, TMSUSPEND);
        s_res.start(xid, TMRESUME);
        s_cache.put("c2", 2);
        s_res.end(xid, TMSUCCESS);
        s_res.start(xid, TMJOIN);
        s_cache.put("c3", 3);
        s_res.end(xid, TMSUCCESS);
        assertNull(s_reader.get("c1"));
        s_res.commit(xid, true);
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(s_reader.get("c1"), s_reader.get("c2"), s_reader.get("c3")));
        }

    @Test
    public void testRecoverAndForget()
            throws XAException
        {
        Xid xid1 = branch("d1", 1);
        Xid xid2 = branch("d2", 2);
        Xid xid3 = branch("d3", 3);
        for (Xid xid : new Xid[] {xid1, xid2, xid3})
            {
            s_res.prepare(xid);
            // as if the resource that prepared it were gone
            s_res.removeGlobalTxState(xid);
            }
        // A recovery scan still lists the three prepared xids after their global state was
        // removed. Ending the scan returns an empty array.
        List<Xid> listXids = Arrays.asList(s_res.recover(TMSTARTRSCAN));
        assertTrue(listXids.containsAll(Arrays.asList(xid1, xid2, xid3)));
        assertEquals(0, s_res.recover(TMENDRSCAN).length);

        // A fresh resource on a new connection, sharing the xid map, completes the recovered
        // branches: d1 is committed and d2 rolled back.
        XAResourceImpl res = new XAResourceImpl(new XAConnection(SERVICE), s_mapXids);
        res.commit(xid1, false);
        res.rollback(xid2);
        assertEquals(1, s_reader.get("d1"));
        assertNull(s_reader.get("d2"));

        // After forget, xid3 no longer appears in a recovery scan, and committing it fails with
        // XAER_NOTA.
        res.forget(xid3);
        assertFalse(Arrays.asList(res.recover(TMSTARTRSCAN)).contains(xid3));
        assertCode(XAException.XAER_NOTA, () -> res.commit(xid3, false));
        }

    @Test
    public void testTimeoutAndSameRM()
            throws XAException
        {
        // A timeout of 0 yields 300, while 10 is kept as given. start copies it to the
        // connection's XA branch.
        s_res.setTransactionTimeout(0);
        assertEquals(300, s_res.getTransactionTimeout());
        s_res.setTransactionTimeout(10);
        assertEquals(10, s_res.getTransactionTimeout());
        Xid xid = new TestXid(++s_nXid, 0);
        s_res.start(xid, TMNOFLAGS);
        assertEquals(10, s_con.getXABranch().getTimeout());
        s_res.end(xid, TMSUCCESS);
        s_res.rollback(xid);

        // Resources are the same RM when their connections use the same service name, and not when
        // the names differ.
        assertTrue(s_res.isSameRM(new XAResourceImpl(new XAConnection(SERVICE), s_mapXids)));
        assertFalse(s_res.isSameRM(new XAResourceImpl(new XAConnection(SERVICE + "2"), s_mapXids)));
        }

    @Test
    public void testProtocolErrors()
            throws XAException
        {
        Xid xid = branch("e", 1);
        // Starting an existing xid gives XAER_DUPID. Preparing, committing or resuming an unknown
        // xid gives XAER_NOTA. Invalid flags for recover or start give XAER_INVAL.
        assertCode(XAException.XAER_DUPID, () -> s_res.start(xid, TMNOFLAGS));
        Xid xidUnknown = new TestXid(++s_nXid, 0);
        assertCode(XAException.XAER_NOTA, () -> s_res.prepare(xidUnknown));
        assertCode(XAException.XAER_NOTA, () -> s_res.commit(xidUnknown, false));
        assertCode(XAException.XAER_NOTA, () -> s_res.start(xidUnknown, TMRESUME));
        assertCode(XAException.XAER_INVAL, () -> s_res.recover(TMSUCCESS));
        assertCode(XAException.XAER_INVAL, () -> s_res.start(xidUnknown, TMSUCCESS));

        // wrong state: the branch stays as it was
        assertCode(XAException.XAER_PROTO, () -> s_res.commit(xid, false));
        // The refused two-phase commit left the branch ended, so prepare still returns XA_OK. The
        // refused re-prepare and one-phase commit leave it prepared, so it is still recoverable
        // and commits.
        assertEquals(XA_OK, s_res.prepare(xid));
        assertCode(XAException.XAER_PROTO, () -> s_res.prepare(xid));
        assertCode(XAException.XAER_PROTO, () -> s_res.commit(xid, true));
        assertTrue(Arrays.asList(s_res.recover(TMSTARTRSCAN)).contains(xid));
        s_res.commit(xid, false);
        assertEquals(1, s_reader.get("e"));
        }

    @Test
    public void testSiblingBranchIsReadOnly()
            throws XAException
        {
        // a second branch of the same global transaction shares the first one's work
        Xid xid1 = branch("f1", 1);
        // Reuses xid1's global id with qualifier 1, making a sibling branch of the same global
        // transaction.
        Xid xid2 = new TestXid(s_nXid, 1);
        s_res.start(xid2, TMNOFLAGS);
        s_cache.put("f2", 2);
        s_res.end(xid2, TMSUCCESS);
        assertEquals(XA_OK, s_res.prepare(xid1));
        // The sibling's prepare returns XA_RDONLY. Committing xid1 alone publishes both f1 and f2.
        assertEquals(XA_RDONLY, s_res.prepare(xid2));
        s_res.commit(xid1, false);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(s_reader.get("f1"), s_reader.get("f2")));
        }
    }
