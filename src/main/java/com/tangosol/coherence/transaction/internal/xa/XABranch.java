/*
 * Extends TransactionImpl so that a transaction can be prepared as a branch of a global
 * transaction. prepare runs the current state's prepare step on this branch, stores the state that
 * step returns, and maps it to an XA return code. handlePrepare sends a PrepareOperation through
 * dispatchOperation.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.TransactionImpl;
import com.tangosol.coherence.transaction.internal.operation.PrepareOperation;
import com.tangosol.coherence.transaction.internal.storage.Session;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * A transaction of an {@link XAConnection}: one that can be prepared, so that it can be a
 * branch of a global transaction.
 */
public class XABranch
        extends TransactionImpl
    {
    /**
     * Constructs an XABranch (see {@link TransactionImpl}).
     */
    public XABranch(TransactionId xid, Session session, boolean fEager, boolean fAutoCommit,
            ServiceContext context)
        {
        super(xid, session, fEager, fAutoCommit, context);
        }

    /**
     * Prepare the branch: its writes are sent to storage, where they stay locked until commit or
     * rollback.
     *
     * @return XA_OK, XA_RBROLLBACK if the branch was rollback-only (it is rolled back), or
     *         XAER_PROTO if it cannot be prepared in its state
     */
    public int prepare()
        {
        // The state object decides the outcome; its result is stored before it is read back.
        setState(getState().prepare(this));

        State state = getState();
        // PREPARED maps to XA_OK, ROLLEDBACK to XA_RBROLLBACK, and any other resulting state to
        // XAER_PROTO.
        return state == State.PREPARED   ? XAResource.XA_OK
             : state == State.ROLLEDBACK ? XAException.XA_RBROLLBACK
             : XAException.XAER_PROTO;
        }

    /**
     * Send the pending operations: a prepare operation is never deferred, so the director sends
     * them first.
     */
    protected void handlePrepare()
        {
        dispatchOperation(new PrepareOperation(), null);
        }
    }
