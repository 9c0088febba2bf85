/*
 * Tracks transactions registered as holding writes. Each doSessionManagement sweep drops the ones
 * that have ended and rolls back those still ACTIVE or RB_ONLY past their timeout. Because the set
 * is concurrent, register may run while a sweep is iterating.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Status;
import com.tangosol.net.CacheFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the transactions that hold writes and rolls back those that outlive their timeout.
 */
public class SessionManager
    {
    /**
     * Watch a transaction that holds writes.
     *
     * @param tx  the transaction
     */
    public void register(Transaction tx)
        {
        m_setTx.add(tx);
        }

    /**
     * Forget ended transactions and roll back the timed-out ones.
     */
    public void doSessionManagement()
        {
        // Iterating a ConcurrentHashMap key set never throws ConcurrentModificationException, and
        // iter.remove removes from the set itself.
        for (Iterator<Transaction> iter = m_setTx.iterator(); iter.hasNext(); )
            {
            Transaction tx     = iter.next();
            Status      status = tx.getStatus();

            if (status == Status.COMMITTED || status == Status.ROLLEDBACK || status == Status.ERROR)
                {
                iter.remove();
                }
            else if ((status == Status.ACTIVE || status == Status.RB_ONLY) && tx.isTimedOut())
                {
                // Removed before the rollback, so a rollback that throws is not tried again on the
                // next sweep. The failure is only logged, and the sweep goes on.
                iter.remove();
                CacheFactory.log("Rolling back timed-out transaction " + tx.getXid(), CacheFactory.LOG_INFO);
                try
                    {
                    tx.rollback();
                    }
                catch (RuntimeException e)
                    {
                    CacheFactory.log("Rollback of " + tx.getXid() + " failed: " + e, CacheFactory.LOG_WARN);
                    }
                }
            }
        }

    private final Set<Transaction> m_setTx = ConcurrentHashMap.newKeySet();
    }
