/*
 * Plays the part of a transaction manager against one XAResourceImpl. Cache work done through the
 * XAConnection between start and end belongs to the given Xid branch, and prepare, recover, commit
 * and rollback then act on that branch. A second cache on a plain ServiceConnection to the same
 * service shows what has become visible after each step. The nested SimpleXid compares only by its
 * global id byte, so two SimpleXids made with the same number are equal.
 */
package com.tangosol.coherence.transaction.example;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.xa.XAConnection;
import com.tangosol.coherence.transaction.internal.xa.XAResourceImpl;
import com.tangosol.net.CacheFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Drives an XAResourceImpl as a transaction manager would: a branch that is prepared and
 * committed, and one that is rolled back.
 */
public class XAExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        XAConnection             con      = new XAConnection("XACache");
        XAResourceImpl           resource = new XAResourceImpl(con, new HashMap());
        OptimisticNamedCacheImpl cache    = new OptimisticNamedCacheImpl(con, "accounts");
        // A separate ServiceConnection, so its reads come from outside the XA branch.
        OptimisticNamedCacheImpl other    = new OptimisticNamedCacheImpl(new ServiceConnection("XACache"), "accounts");

        Xid xid = new SimpleXid(1);
        // TMNOFLAGS starts a new branch for xid; the two puts below belong to it.
        resource.start(xid, XAResource.TMNOFLAGS);
        cache.put("a", 100);
        cache.put("b", 200);
        resource.end(xid, XAResource.TMSUCCESS);
        // Any return code other than XA_OK is printed as XA_RDONLY.
        System.out.println("prepare -> " + (resource.prepare(xid) == XAResource.XA_OK ? "XA_OK" : "XA_RDONLY"));
        // TMSTARTRSCAN opens a recovery scan; the length is the number of branches the resource
        // reports as prepared.
        System.out.println("prepared branches: " + resource.recover(XAResource.TMSTARTRSCAN).length);
        System.out.println("other connection before commit: a = " + other.get("a"));
        // onePhase is false because prepare has already run, so this is the second phase of a
        // two-phase commit.
        resource.commit(xid, false);
        System.out.println("other connection after commit:  a = " + other.get("a") + ", b = " + other.get("b"));

        // Number 2 gives a Xid not equal to the first one, so this is a separate branch.
        xid = new SimpleXid(2);
        resource.start(xid, XAResource.TMNOFLAGS);
        cache.put("a", 999);
        resource.end(xid, XAResource.TMSUCCESS);
        // The branch is rolled back after end and without a prepare, so the write of 999 is
        // discarded.
        resource.rollback(xid);
        System.out.println("after rollback of a second branch: a = " + other.get("a"));

        CacheFactory.shutdown();
        }

    /**
     * A transaction id as a transaction manager would give it.
     */
    static class SimpleXid
            implements Xid, Serializable
        {
        /**
         * The number is cast to a single byte, so for example 1 and 257 both give the global id
         * {1} and equal Xids.
         */
        SimpleXid(int n)
            {
            m_abGlobal = new byte[] {(byte) n};
            }

        public int getFormatId()
            {
            // equals and hashCode ignore the format id and the branch qualifier and look only at
            // the global id.
            return 1;
            }

        public byte[] getGlobalTransactionId()
            {
            return m_abGlobal;
            }

        public byte[] getBranchQualifier()
            {
            return new byte[] {1};
            }

        public boolean equals(Object o)
            {
            return o instanceof SimpleXid && Arrays.equals(m_abGlobal, ((SimpleXid) o).m_abGlobal);
            }

        public int hashCode()
            {
            return Arrays.hashCode(m_abGlobal);
            }

        private final byte[] m_abGlobal;
        }
    }
