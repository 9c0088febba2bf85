/*
 * Encodes the XA branch transition table as an enum. Each constant's constructor arguments are
 * (from, to) pairs, stored in that constant's own EnumMap. getNextState looks up the current state
 * and returns null when the action is not allowed there, which TxBranchState turns into an
 * XAException. Two static helpers map the flags of XAResource start and end to actions and throw
 * XAER_INVAL for any other flag value.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.internal.xa.TxBranchState.TxBranchStateValue;

import java.util.EnumMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The actions of the XA protocol on a transaction branch, each with the branch states it is
 * allowed in and the state it leads to (the branch state table of the XA specification).
 */
public enum XAResourceAction
    {
    /**
     * START is allowed only from NON_EXISTENT; an existing branch must use JOIN (from IDLE) or
     * RESUME (from SUSPENDED).
     */
    START(TxBranchStateValue.NON_EXISTENT, TxBranchStateValue.ACTIVE),
    JOIN(TxBranchStateValue.IDLE, TxBranchStateValue.ACTIVE),
    RESUME(TxBranchStateValue.SUSPENDED, TxBranchStateValue.ACTIVE),
    /**
     * END and END_FAIL are allowed from both ACTIVE and SUSPENDED. END_FAIL leads to
     * ROLLBACK_ONLY, from which only ROLLBACK has a transition.
     */
    END(TxBranchStateValue.ACTIVE, TxBranchStateValue.IDLE,
        TxBranchStateValue.SUSPENDED, TxBranchStateValue.IDLE),
    END_FAIL(TxBranchStateValue.ACTIVE, TxBranchStateValue.ROLLBACK_ONLY,
             TxBranchStateValue.SUSPENDED, TxBranchStateValue.ROLLBACK_ONLY),
    SUSPEND(TxBranchStateValue.ACTIVE, TxBranchStateValue.SUSPENDED),
    PREPARE(TxBranchStateValue.IDLE, TxBranchStateValue.PREPARED),
    /**
     * PREPARE_RDONLY and COMMIT_1PC end the branch from IDLE without passing through PREPARED,
     * while COMMIT_2PC requires PREPARED.
     */
    PREPARE_RDONLY(TxBranchStateValue.IDLE, TxBranchStateValue.NON_EXISTENT),
    COMMIT_1PC(TxBranchStateValue.IDLE, TxBranchStateValue.NON_EXISTENT),
    COMMIT_2PC(TxBranchStateValue.PREPARED, TxBranchStateValue.NON_EXISTENT),
    ROLLBACK(TxBranchStateValue.IDLE, TxBranchStateValue.NON_EXISTENT,
             TxBranchStateValue.PREPARED, TxBranchStateValue.NON_EXISTENT,
             TxBranchStateValue.ROLLBACK_ONLY, TxBranchStateValue.NON_EXISTENT),
    // no branch completes heuristically here, so a prepared branch is the one a manager may forget
    FORGET(TxBranchStateValue.PREPARED, TxBranchStateValue.NON_EXISTENT);

    /**
     * @param aState  pairs of a state the action is allowed in and the state it leads to
     */
    XAResourceAction(TxBranchStateValue... aState)
        {
        // Arguments are read two at a time, so their count must be even; for example, ROLLBACK's
        // six arguments give three map entries.
        for (int i = 0; i < aState.length; i += 2)
            {
            m_mapTransition.put(aState[i], aState[i + 1]);
            }
        }

    /**
     * @param state  the current branch state
     *
     * @return the state this action leads to, or null if it is not allowed in that state
     */
    public TxBranchStateValue getNextState(TxBranchStateValue state)
        {
        return m_mapTransition.get(state);
        }

    /**
     * @param nFlags  the flags of {@link XAResource#start}
     *
     * @return the action
     *
     * @throws XAException XAER_INVAL for other flags
     */
    public static XAResourceAction actionFromXAResourceStartFlags(int nFlags)
            throws XAException
        {
        // Flags are compared by equality, so any combined value, such as TMJOIN with another bit
        // set, is rejected as invalid.
        return nFlags == XAResource.TMNOFLAGS ? START
             : nFlags == XAResource.TMJOIN    ? JOIN
             : nFlags == XAResource.TMRESUME  ? RESUME
             : invalid(nFlags);
        }

    /**
     * @param nFlags  the flags of {@link XAResource#end}
     *
     * @return the action
     *
     * @throws XAException XAER_INVAL for other flags
     */
    public static XAResourceAction actionFromXAResourceEndFlags(int nFlags)
            throws XAException
        {
        return nFlags == XAResource.TMSUCCESS ? END
             : nFlags == XAResource.TMFAIL    ? END_FAIL
             : nFlags == XAResource.TMSUSPEND ? SUSPEND
             : invalid(nFlags);
        }

    /**
     * It is declared to return an action so that it can end the conditional chains; it always
     * throws.
     */
    private static XAResourceAction invalid(int nFlags)
            throws XAException
        {
        XAException e = new XAException("Invalid flags: " + nFlags);
        e.errorCode = XAException.XAER_INVAL;
        throw e;
        }

    /**
     * This is an instance field, so each constant has its own map keyed by the current state.
     */
    private final Map<TxBranchStateValue, TxBranchStateValue> m_mapTransition =
            new EnumMap<TxBranchStateValue, TxBranchStateValue>(TxBranchStateValue.class);
    }
