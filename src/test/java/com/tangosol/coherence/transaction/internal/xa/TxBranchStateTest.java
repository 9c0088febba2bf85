/*
 * Checks which XA actions a branch's state table accepts in each state, from association through
 * completion and the rollback-only case. walk replays actions from INITIAL_ST. assertRefused tries
 * actions on one state and expects each to fail with a given error code, leaving the state
 * unchanged.
 */
package com.tangosol.coherence.transaction.internal.xa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.Test;

import static com.tangosol.coherence.transaction.internal.xa.XAResourceAction.*;
import static org.junit.Assert.*;

/**
* The rules of the branch state table.
*/
public class TxBranchStateTest
    {
    /**
     * Any refused action throws its XAException out of walk, so a walk that returns proves the
     * whole sequence is legal.
     */
    static TxBranchState walk(XAResourceAction... aAction)
            throws XAException
        {
        TxBranchState state = new TxBranchState(TxBranchState.INITIAL_ST);
        for (XAResourceAction action : aAction)
            {
            state.registerAction(action);
            }
        return state;
        }

    // each action is refused with the code; a refused action leaves the state as it was
    static void assertRefused(TxBranchState state, int nCode, XAResourceAction... aAction)
            throws XAException
        {
        for (XAResourceAction action : aAction)
            {
            try
                {
                state.registerAction(action);
                // The AssertionError from fail is not an XAException, so the catch below does not
                // swallow it.
                fail(action + " passed");
                }
            catch (XAException e)
                {
                assertEquals(nCode, e.errorCode);
                }
            }
        }

    @Test
    public void testAssociation()
            throws XAException
        {
        // While active, starting, joining, resuming, preparing, committing or rolling back is
        // refused with XAER_PROTO.
        TxBranchState state = walk(START);
        assertTrue(state.isActive());
        assertRefused(state, XAException.XAER_PROTO, START, JOIN, RESUME, PREPARE, COMMIT_1PC, ROLLBACK);
        // Suspending ends the association, after which JOIN, another SUSPEND and PREPARE are
        // refused.
        state.registerAction(SUSPEND);
        assertFalse(state.isActive());
        assertRefused(state, XAException.XAER_PROTO, JOIN, SUSPEND, PREPARE);
        state.registerAction(RESUME);
        // After END, RESUME and END are refused, but JOIN makes the branch active again.
        state.registerAction(END);
        assertFalse(state.isActive());
        assertRefused(state, XAException.XAER_PROTO, RESUME, END);
        state.registerAction(JOIN);
        assertTrue(state.isActive());

        // a suspended branch may end without resuming
        walk(START, SUSPEND, END, COMMIT_1PC);
        }

    @Test
    public void testCompletion()
            throws XAException
        {
        TxBranchState state = walk(START, END);
        // An ended branch needs PREPARE before COMMIT_2PC or FORGET.
        assertRefused(state, XAException.XAER_PROTO, COMMIT_2PC, FORGET);
        state.registerAction(PREPARE);
        // A prepared branch refuses a second prepare, a one-phase commit and any new association.
        assertRefused(state, XAException.XAER_PROTO, PREPARE, PREPARE_RDONLY, COMMIT_1PC, JOIN, START);
        state.registerAction(COMMIT_2PC);
        // After COMMIT_2PC the branch accepts nothing more.
        assertRefused(state, XAException.XAER_PROTO, COMMIT_2PC, ROLLBACK, END);

        // Legal endings: a read-only prepare, a rollback before or after prepare, and forgetting a
        // prepared branch.
        walk(START, END, PREPARE_RDONLY);
        walk(START, END, ROLLBACK);
        walk(START, END, PREPARE, ROLLBACK);
        walk(START, END, PREPARE, FORGET);
        // A branch created directly in PREPARED_ST can be committed in two phases without a start.
        new TxBranchState(TxBranchState.PREPARED_ST).registerAction(COMMIT_2PC);
        }

    @Test
    public void testRollbackOnly()
            throws XAException
        {
        // Ending with TMFAIL marks the branch rollback-only. PREPARE, COMMIT_1PC and JOIN are then
        // refused with XA_RBROLLBACK, and only ROLLBACK is accepted.
        TxBranchState state = walk(START, XAResourceAction.actionFromXAResourceEndFlags(XAResource.TMFAIL));
        assertRefused(state, XAException.XA_RBROLLBACK, PREPARE, COMMIT_1PC, JOIN);
        state.registerAction(ROLLBACK);
        }
    }
