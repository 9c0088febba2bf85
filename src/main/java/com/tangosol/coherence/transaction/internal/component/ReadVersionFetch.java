/*
 * Chooses the version a read should see from the transaction's isolation level and binds it to the
 * message under "version", or binds nothing for READ_COMMITTED. Statement-level levels take the
 * member's current consistent-read version on every call. Transaction-level levels, when not
 * auto-commit, store the first version they get in the session so later reads in the transaction
 * reuse it. Monotonic levels poll every 5 ms until the consistent-read version reaches the
 * session's minimum monotonic read version, and fail with ReadTimedOutException after more than
 * 15000 ms.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.exception.ReadTimedOutException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.net.CacheFactory;

/**
* ReadVersionFetch's responsibility is to acquire and accept a version number from the
* local member state in which to read from.  This number will be bound to the
* <code>version</code> property of the supplied {@link Message}.  Subsequent
* {@link Component}'s will use this version value to read the correct consistent version.
*
*/
public class ReadVersionFetch
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        Transaction tx      = (Transaction) msg.getContext();
        Operation   op      = msg.getOperation();
        String      sService = op.getServiceName();
        Isolation   isolation = tx.getIsolation();
        long        lVersion;

        switch (isolation)
            {
            // No version is bound here, so later components fall back to their own default read
            // version.
            case READ_COMMITTED:
                return msg;

            case STMT_CONSISTENT_READ:
                lVersion = getCRVersion(sService);
                break;

            case TX_CONSISTENT_READ:
                // An auto-commit transaction is handled like the statement-level case, so no
                // version is stored in the session.
                if (tx.isAutoCommit())
                    {
                    lVersion = getCRVersion(sService);
                    }
                else
                    {
                    lVersion = getTxConsistentReadVersion(tx, sService);
                    }
                break;

            case STMT_MONOTONIC_CONSISTENT_READ:
                lVersion = getStmtMonotonicConsistentReadVersion(tx, sService);
                break;

            case TX_MONOTONIC_CONSISTENT_READ:
                if (tx.isAutoCommit())
                    {
                    lVersion = getStmtMonotonicConsistentReadVersion(tx, sService);
                    }
                else
                    {
                    lVersion = getTxMonotonicConsistentReadVersion(tx, sService);
                    }
                break;
            // Any other isolation value is logged as a warning and rejected before anything is
            // bound.
            default:
                String sMsg = "Invalid isolation level: " + isolation;
                CacheFactory.log(sMsg, CacheFactory.LOG_WARN);
                throw new IllegalArgumentException(sMsg);
            }

        // The long is autoboxed to a Long under the "version" key.
        msg.bind("version", lVersion);
        return msg;
        }

    // ---- helpers -----------------------------------------------------

    private long getTxConsistentReadVersion(Transaction tx, String sService)
        {
        // A session read version of -1 means none is fixed yet, so the first read fixes it. For
        // example, if the first read gets 42, a later read still returns 42 even after the member
        // reaches 50.
        long lVersion = tx.getSession().getReadVersion();
        if (lVersion == -1)
            {
            lVersion = getCRVersion(sService);
            tx.getSession().setReadVersion(lVersion);
            }
        return lVersion;
        }

    private long getStmtMonotonicConsistentReadVersion(Transaction tx, String sService)
        {
        return blockUntilVersionIsMonotonic(sService,
                tx.getSession().getMinimumMonotonicReadVersion());
        }

    private long getTxMonotonicConsistentReadVersion(Transaction tx, String sService)
        {
        long lVersion = tx.getSession().getReadVersion();
        if (lVersion == -1)
            {
            lVersion = blockUntilVersionIsMonotonic(sService,
                    tx.getSession().getMinimumMonotonicReadVersion());
            tx.getSession().setReadVersion(lVersion);
            }
        return lVersion;
        }

    long getCRVersion(String sService)
        {
        return LocalMemberState.getMemberState(sService).getConsistentReadVersion();
        }

    /**
     * Example: with a minimum of 10 and a current version of 8, the loop sleeps 5 ms and re-reads
     * until it sees 10 or more. It returns the value it saw, which may be above the minimum. If
     * the version is already at or above the minimum, it returns at once without sleeping.
     */
    private long blockUntilVersionIsMonotonic(String sService, long lMinVersion)
        {
        long lVersion = getCRVersion(sService);
        long lStartMillis = System.currentTimeMillis();

        while (lVersion < lMinVersion)
            {
            checkForReadTimeout(lStartMillis, lMinVersion, lVersion);

            try
                {
                Thread.sleep(5);
                }
            catch (InterruptedException e)
                {
                // Restoring the interrupt flag makes each later Thread.sleep throw at once, so the
                // loop keeps polling without pausing until the version arrives or the timeout
                // fires.
                Thread.currentThread().interrupt();
                }

            lVersion = getCRVersion(sService);
            }

        return lVersion;
        }

    private void checkForReadTimeout(long lStartMillis, long lRequiredVersion, long lActualVersion)
        {
        // subtraction makes the comparison overflow/wraparound safe
        long lBlocked = System.currentTimeMillis() - lStartMillis;
        // Throws only once strictly more than the timeout has passed and the version is still
        // short. For example, a read still at 8 against 10 throws at 15001 ms.
        if (lBlocked > getReadTimeout() && lActualVersion < lRequiredVersion)
            {
            throw new ReadTimedOutException(lBlocked, lRequiredVersion, lActualVersion);
            }
        }

    /**
     * Get the read timeout to be used.
     *
     * @return the maximum amount of time that a read operation is willing to block
     */
    long getReadTimeout()
        {
        // The timeout is fixed at 15000 ms.
        return MONOTONIC_READ_TIMEOUT;
        }

    // ---- constants and data members ----------------------------------

    private static final long MONOTONIC_READ_TIMEOUT = 15000;
    }
