/*
 * Tracks one XA branch's state and changes it only through the transitions that XAResourceAction
 * declares. registerAction asks the action for the next state and either stores it or throws; a
 * refused action leaves the state unchanged. INITIAL_ST and PREPARED_ST name the NON_EXISTENT and
 * PREPARED values.
 */
package com.tangosol.coherence.transaction.internal.xa;

import javax.transaction.xa.XAException;

/**
 * The state of one transaction branch (one XID) as the XA protocol sees it; an action not allowed
 * in the state throws and leaves the state as it was.
 */
public class TxBranchState
    {
    /**
     * @param initialState  the state to start in
     */
    public TxBranchState(TxBranchStateValue initialState)
        {
        m_state = initialState;
        }

    /**
     * Apply an action to the branch.
     *
     * @param action  the action
     *
     * @throws XAException XA_RBROLLBACK for a rollback-only branch, else XAER_PROTO, if the action is
     *                     not allowed in the current state
     */
    public void registerAction(XAResourceAction action)
            throws XAException
        {
        // A null result means the action has no transition from the current state.
        TxBranchStateValue state = action.getNextState(m_state);
        if (state == null)
            {
            XAException e = new XAException(action + " is not allowed in branch state " + m_state);
            // For example, PREPARE on a ROLLBACK_ONLY branch has no transition, so the caller gets
            // XA_RBROLLBACK and learns the branch can only roll back. PREPARE on an ACTIVE branch
            // gives XAER_PROTO instead.
            e.errorCode = m_state == TxBranchStateValue.ROLLBACK_ONLY ? XAException.XA_RBROLLBACK : XAException.XAER_PROTO;
            throw e;
            }
        m_state = state;
        }

    /**
     * @return true while the branch is associated with its connection
     */
    public boolean isActive()
        {
        // SUSPENDED does not count as active here.
        return m_state == TxBranchStateValue.ACTIVE;
        }

    /**
     * The branch states of the XA specification (a suspended branch is active with its
     * association suspended).
     */
    public enum TxBranchStateValue
        {
        NON_EXISTENT, ACTIVE, SUSPENDED, IDLE, PREPARED, ROLLBACK_ONLY
        }

    /**
     * The state of a branch before it starts.
     */
    public static final TxBranchStateValue INITIAL_ST = TxBranchStateValue.NON_EXISTENT;

    /**
     * The state of a prepared branch.
     */
    public static final TxBranchStateValue PREPARED_ST = TxBranchStateValue.PREPARED;

    private TxBranchStateValue m_state;
    }
