/*
 * Copies the synthetic keys that the transaction's session holds for the operation's table onto
 * the operation, and requires the message context to be a Transaction.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.Set;

/**
 * Component that adds the session's synthetic keys for the operation's table
 * to the operation.
 */
public class SyncSyntheticKeys implements Component
    {
    public Message invoke(Message msg)
        {
        Transaction tx = (Transaction) msg.getContext();
        Session session = tx.getSession();
        Operation op = msg.getOperation();
        // Map.get returns null when the session has no entry for this table, and that null is
        // passed to addKeys as is.
        op.addKeys((Set) session.getSyntheticKeyMap().get(op.getTableName()));
        return msg;
        }

    }
