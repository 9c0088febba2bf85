/*
 * Checks that a fetch under the two monotonic isolation levels returns the member's consistent
 * read version only when it has reached the session's minimum monotonic read version. Otherwise
 * the fetch waits and gives up with ReadTimedOutException. Each call builds a message whose
 * context is a transaction carrying the isolation level and that minimum. The fetch is a subclass
 * with a short read timeout, so the waiting case ends quickly.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.exception.ReadTimedOutException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.TransactionImpl;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Session;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The read version of the monotonic isolation levels.
 */
public class ReadVersionFetchTest
    {
    @Test
    public void testMonotonicReadWaitsForSessionVersion()
        {
        // The member of this service reports 5 as its consistent read version for both loop
        // rounds.
        LocalMemberState.getMemberState(SERVICE).setConsistentReadVersion(5);
        for (Isolation isolation : new Isolation[] {Isolation.STMT_MONOTONIC_CONSISTENT_READ,
                                                    Isolation.TX_MONOTONIC_CONSISTENT_READ})
            {
            // A minimum of 5 is met by read version 5, so the fetch binds "version" to 5. A
            // minimum of 6 is never reached, so the fetch times out.
            assertEquals(5L, FETCH.invoke(message(isolation, 5)).getBinding("version"));
            assertThrows(ReadTimedOutException.class, () -> FETCH.invoke(message(isolation, 6)));
            }
        }

    /**
     * Builds a FetchOperation message for SERVICE. Its context is a transaction whose session
     * requires at least lMinVersion and whose isolation is the given level.
     */
    static Message message(Isolation isolation, long lMinVersion)
        {
        Session session = new Session();
        session.setMinimumMonotonicReadVersion(lMinVersion);

        Transaction tx = new TransactionImpl(new SimpleXid(1), session, false, false, null);
        tx.setIsolation(isolation);

        Message msg = new Message(new FetchOperation(SERVICE));
        msg.setContext(tx);
        return msg;
        }

    static final String SERVICE = "ReadVersionFetchTest";

    /**
     * Overrides getReadTimeout to 20, so the unmet-minimum case fails fast instead of waiting for
     * the default timeout.
     */
    static final ReadVersionFetch FETCH = new ReadVersionFetch()
        {
        long getReadTimeout()
            {
            return 20;
            }
        };
    }
