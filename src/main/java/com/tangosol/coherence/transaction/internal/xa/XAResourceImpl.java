/*
 * Implements the XA resource contract over an XAConnection by tracking each branch's lifecycle and
 * binding the connection to one XABranch per global transaction. start creates or looks up a
 * TxBranchState and associates the connection with an XABranch recorded under the global
 * transaction id. end switches the connection back to a fresh local transaction and restores any
 * timeout that setTransactionTimeout changed. prepare, commit and rollback first pass their step
 * through TxBranchState.registerAction, and commit and rollback always drop the XID's bookkeeping
 * afterwards. The branch-state and global-state maps are static and synchronized, so every
 * instance shares them, while the prepared-XID map is supplied by the caller and is what recover
 * reports.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.Service;
import com.tangosol.util.Base;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl
        implements XAResource
    {
    /**
     * Both arguments are mandatory, and the prepared-XID map is held by reference, so entries that
     * setPrepared adds and remove deletes are seen by whoever supplied it.
     */
    public XAResourceImpl(XAConnection conn, Map mapXids)
        {
        Base.azzert(conn != null, "connection can not be null.");
        Base.azzert(mapXids != null, "mapXids can not be null.");
        m_connection = conn;
        m_mapPreparedXids = mapXids;
        }


    /**
     * TMRESUME and TMJOIN reattach to a branch already started for this XID and fail with
     * XAER_NOTA if there is none; any other flag value starts a new branch, which must not already
     * have a TxBranchState.
     */
    public void start(Xid xid, int nFlags)
            throws XAException
        {
        XAResourceAction action = XAResourceAction.actionFromXAResourceStartFlags(nFlags);
        TxBranchState branchState;
        if (nFlags == TMRESUME || nFlags == TMJOIN)
            {
            branchState = assertTxBranchState(xid);
            setTransaction(assertTransaction(xid));
            }
        else
            {
            // A new branch starts in INITIAL_ST, and setTransaction(xid) reuses the XABranch of
            // another branch with the same global id if one is recorded, otherwise it opens one.
            checkDuplicateTxBranch(xid);
            branchState = createTxBranchState(xid, TxBranchState.INITIAL_ST);
            setTransaction(xid);
            }
        branchState.registerAction(action);
        // The branch becomes the current one only after registerAction returns; isActive reports
        // on it from then on.
        m_branchState = branchState;
        }


    /**
     * Registers the end action, then detaches the connection from the branch by starting a new
     * local transaction with the saved commit option, and puts back any timeout recorded since
     * start.
     */
    public void end(Xid xid, int nFlags)
            throws XAException
        {
        XAResourceAction action = XAResourceAction.actionFromXAResourceEndFlags(nFlags);
        assertTxBranchState(xid).registerAction(action);
        // always end with a new commit option that matches the previous one
        startNewTransaction(m_fLastCommitOption);
        // This acts only if setTransactionTimeout recorded a value since the last restore, and it
        // clears the record so that the next branch records afresh.
        restoreTransactionTimeout();
        }


    /**
     * If the global transaction is already prepared, for example through another branch with the
     * same global id, this branch votes read-only and does not prepare the XABranch again;
     * otherwise the shared XABranch is prepared and the XID is kept for recovery.
     */
    public int prepare(Xid xid)
            throws XAException
        {
        TxBranchState branchState = assertTxBranchState(xid);
        if (isPrepared(xid))
            {
            branchState.registerAction(XAResourceAction.PREPARE_RDONLY);
            return XA_RDONLY;
            }
        else
            {
            branchState.registerAction(XAResourceAction.PREPARE);
            // Throws an XAException carrying the XABranch's return code when its prepare does not
            // return XA_OK.
            setPrepared(xid);
            return XA_OK;
            }
        }


    /**
     * {@inheritDoc}
     */
    public void commit(Xid xid, boolean fOnePC)
            throws XAException
        {
        // An XID with no live global state is resolved from the prepared-XID map instead; that
        // also creates a PREPARED_ST branch state, so the lookup just below succeeds.
        XABranch tx = getTransaction(xid);
        if (tx == null)
            {
            // recover prepared transactions from the same service
            tx = recoverPreparedTransaction(xid);
            }
        TxBranchState branchState = assertTxBranchState(xid);
        XAResourceAction action = fOnePC ? XAResourceAction.COMMIT_1PC : XAResourceAction.COMMIT_2PC;
        // an action refused in the branch's state leaves the branch as it was
        branchState.registerAction(action);
        try
            {
            internalCommit(tx, fOnePC);
            }
        finally
            {
            // remove runs even when the commit throws, so after this call no global state, branch
            // state or prepared-XID entry remains for the XID.
            remove(xid);
            }
        }


    /**
     * {@inheritDoc}
     */
    public void rollback(Xid xid)
            throws XAException
        {
        // Same recovery path as commit: an XID known only from the prepared map is rebuilt and
        // given a PREPARED_ST branch state.
        XABranch tx = getTransaction(xid);
        if (tx == null)
            {
            // recover prepared transactions from the same service
            tx = recoverPreparedTransaction(xid);
            }

        TxBranchState branchState = assertTxBranchState(xid);
        // an action refused in the branch's state leaves the branch as it was
        branchState.registerAction(XAResourceAction.ROLLBACK);
        try
            {
            internalRollback(tx);
            }
        finally
            {
            // The bookkeeping is cleared whether or not the rollback succeeds.
            remove(xid);
            }
        }


    /**
     * {@inheritDoc}
     */
    public void forget(Xid xid)
            throws XAException
        {
        // forget accepts an unknown XID: it registers FORGET only when a branch state exists, and
        // it always clears all three maps for the XID.
        TxBranchState branchState = getTxBranchState(xid);
        if (branchState != null)
            {
            branchState.registerAction(XAResourceAction.FORGET);
            }
        remove(xid);
        }


    /**
     * {@inheritDoc}
     */
    public Xid[] recover(int nFlags)
            throws XAException
        {
        // The flags are tested as bits, so TMSTARTRSCAN and TMENDRSCAN together are accepted.
        boolean fStartScan = (nFlags & XAResource.TMSTARTRSCAN) != 0;
        boolean fEndScan = (nFlags & XAResource.TMENDRSCAN) != 0;

        // Any non-zero value without either scan bit is rejected with XAER_INVAL.
        if (nFlags != XAResource.TMNOFLAGS && !fStartScan && !fEndScan)
            {
            XAException ex = new XAException("Invalid nFlags: One of TMSTARTRSCAN, TMENDRSCAN,  TMNOFLAGS must be " +
                                             "used.  TMNOFLAGS must be used when  no other flags are set in the " +
                                             "parameter. ");
            ex.errorCode = XAException.XAER_INVAL;
            throw ex;
            }

        // Only the start of a scan returns the prepared XIDs, all in one call; TMENDRSCAN alone or
        // TMNOFLAGS returns an empty array.
        return fStartScan ? getPrepared() : new Xid[0];
        }


    /**
     * {@inheritDoc}
     */
    public int getTransactionTimeout()
            throws XAException
        {
        return m_connection.getTransactionTimeout();
        }


    /**
     * {@inheritDoc}
     */
    public boolean setTransactionTimeout(int nSeconds)
            throws XAException
        {
        // The connection's current timeout is saved only on the first call since the last end, so
        // repeated calls keep the value that end will restore.
        recordTransactionTimeout();
        // A value of zero becomes 300 seconds, and the method always reports success.
        m_connection.setTransactionTimeout(nSeconds == 0 ? 300 : nSeconds);
        return true;
        }


    /**
     * {@inheritDoc}
     */
    public boolean isSameRM(XAResource resource)
            throws XAException
        {
        if (resource == this)
            {
            return true;
            }

        if (!(resource instanceof XAResourceImpl))
            {
            return false;
            }

        // resources connected to the same service belong to the same RM
        Service thisService = m_connection.getService();
        Service thatService = ((XAResourceImpl) resource).m_connection.getService();

        // thisService must be non-null, or this line throws NullPointerException; the outcome then
        // follows Service.equals.
        return thisService.equals(thatService);
        }


    /**
     * Return whether this resource currently has an active transaction branch.
     *
     * @return true iff there is an active transaction branch associated with this resource
     */
    public boolean isActive()
        {
        // This reflects only the branch most recently passed to start on this instance; end does
        // not clear m_branchState, so the TxBranchState itself decides whether it is still active.
        return m_branchState != null && m_branchState.isActive();
        }


    /**
     * Link the current TransactionId with the specified XID.
     *
     * @param xid the corresponding XID
     */
    protected void setTransaction(Xid xid)
        {
        // The lookup is by global transaction id, so a second branch of the same global
        // transaction shares the first branch's XABranch.
        XABranch tx = getTransaction(xid);
        if (tx == null)
            {
            // The connection's auto-commit setting is saved before the switch, so that end can
            // start the next local transaction with it.
            m_fLastCommitOption = m_connection.isAutoCommit();
            // Starting a local transaction with auto-commit off and then fetching getXABranch
            // gives this global transaction the branch that every later branch of it reuses.
            startNewTransaction(false);
            tx = m_connection.getXABranch();
            putGlobalTransactionState(xid, new GlobalTransactionState(tx));
            }
        else
            {
            // Reusing a branch leaves m_fLastCommitOption as it was, so end restores whatever
            // option this instance saved earlier.
            setTransaction(tx);
            }
        }

    /**
     * Link the specified transaction with this connection
     */
    protected void setTransaction(XABranch tx)
        {
        m_connection.associateTransaction(tx);
        }

    /**
     * Start a new local transaction
     *
     * @param fCommitOption the commit option
     */
    protected void startNewTransaction(boolean fCommitOption)
        {
        m_connection.associateTransaction(fCommitOption);
        }

    /**
     * Obtain the XABranch identified by the XID
     *
     * @param xid the corresponding XID
     *
     * @return the corresponding branch or null if none
     */
    protected XABranch getTransaction(Xid xid)
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);
        return globalTxState == null ? null : globalTxState.getBranch();
        }

    /**
     * Return the XABranch associated to the specified XID. It throws
     * an exception if the XID is not associated to any branch or the
     * XID is invalid.
     *
     * @param xid the corresponding XID
     *
     * @return the corresponding XABranch
     *
     * @throws XAException on error
     */
    protected XABranch assertTransaction(Xid xid)
            throws XAException
        {
        // obtain previously associated transaction
        return assertGlobalTransactionState(xid).getBranch();
        }

    /**
     * Recover a prepared transaction using the XID passed in and the mapping
     * between prepared XIDs and transaction IDs.
     *
     * @param xid the XID of the transaction to recover.
     *
     * @return transaction recovered
     *
     * @throws XAException on error
     */
    protected XABranch recoverPreparedTransaction(Xid xid)
            throws XAException
        {
        // The lookup goes through XidWrapper, whose equality and hash come from the Xid, so the
        // supplied Xid must equal the one stored at prepare.
        TransactionId txId = m_mapPreparedXids.get(new XidWrapper(xid));
        if (txId == null)
            {
            XAException ex = new XAException("The XID " + xid + " is not valid.");
            ex.errorCode = XAException.XAER_NOTA;
            throw ex;
            }

        // The rebuilt branch is tied to this connection's service name, and it is not put into the
        // global state map, so each later call for this XID recovers it again.
        XABranch tx = RecoveryTransactionFactory.createTransaction(txId,
                m_connection.getService().getInfo().getServiceName());

        // The state is created as PREPARED_ST and replaces any branch state already held for the
        // XID, which lets commit and rollback register their action.
        createTxBranchState(xid, TxBranchState.PREPARED_ST);
        return tx;
        }

    /**
     * Check if there is a TxBranchState that is mapped to the specified XID and
     * throw an exception if it does.
     * @param xid the corresponding xid
     *
     * @throws XAException on error
     */
    protected void checkDuplicateTxBranch(Xid xid)
            throws XAException
        {
        // Duplicates are detected only among branches still in the static map, which every
        // instance shares.
        if (m_mapTxBranchState.get(xid) != null)
            {
            XAException ex = new XAException("The XID " + xid + " already exists.");
            ex.errorCode = XAException.XAER_DUPID;
            throw ex;
            }
        }

    /**
     * Obtain the TxBranchState identified by the XID if any; otherwise, return null
     *
     * @param xid the corresponding xid
     *
     * @return the TxBranchState
     */
    protected TxBranchState getTxBranchState(Xid xid)
        {
        return m_mapTxBranchState.get(xid);
        }

    /**
     * Obtain the TxBranchState identified by the XID; throw if there is none
     *
     * @param xid the corresponding xid
     *
     * @return the TxBranchState
     *
     * @throws XAException on error
     */
    protected TxBranchState assertTxBranchState(Xid xid)
            throws XAException
        {
        TxBranchState branchState = getTxBranchState(xid);
        if (branchState == null)
            {
            XAException ex = new XAException("Invalid Xid " + xid);
            ex.errorCode = XAException.XAER_NOTA;
            throw ex;
            }
        return branchState;
        }

    /**
     * Create and return a TxBranchState associated with the specified XID
     *
     * @param xid the corresponding XID
     * @param initialState the initial state of the branch
     *
     * @return a new TxBranchState
     */
    protected TxBranchState createTxBranchState(Xid xid, TxBranchState.TxBranchStateValue initialState)
        {
        TxBranchState branchState = new TxBranchState(initialState);
        // Any existing entry for the XID is overwritten.
        m_mapTxBranchState.put(xid, branchState);
        return branchState;
        }

    /**
     * Return the set if XIDs of transactions that have been prepared
     * from the same RM
     *
     * @return the set of prepared transactions
     */
    protected Xid[] getPrepared()
        {
        // The keys are copied to an array first, so the result does not change with later map
        // updates; an empty map yields an empty array.
        Set<XidWrapper> setKeys = m_mapPreparedXids.keySet();
        Object[] key = setKeys.toArray();

        Xid[] xid = new Xid[key.length];
        for (int i = 0; i < key.length; i++)
            {
            xid[i] = ((XidWrapper) key[i]).getXid();
            }
        return xid;
        }

    /**
     * Obtain the global transaction state identified by the XID if any; otherwise, return null
     *
     * @param xid the corresponding xid
     *
     * @return the global transaction state
     */
    protected GlobalTransactionState getGlobalTransactionState(Xid xid)
        {
        // A fresh GlobalTransactionId wraps the XID's global id bytes, and lookups compare array
        // contents, so every branch of one global transaction finds the same state.
        return m_mapGlobalTxState.get(new GlobalTransactionId(xid));
        }

    /**
     * Return the global transaction state associated to the specified XID. It
     * throws an exception if the XID is not associated to any global transaction
     * state or the XID is invalid.
     *
     * @param xid the corresponding XID
     *
     * @return the global transaction state
     *
     * @throws XAException on error
     */
    protected GlobalTransactionState assertGlobalTransactionState(Xid xid)
            throws XAException
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);
        if (globalTxState == null)
            {
            XAException ex = new XAException("The XID " + xid + " is not valid.");
            ex.errorCode = XAException.XAER_NOTA;
            throw ex;
            }
        return globalTxState;
        }

    /**
     * Add a global transaction state to the global transaction cache
     *
     * @param xid the corresponding XID
     * @param globalTxState the global transaction state to add
     */
    protected void putGlobalTransactionState(Xid xid, GlobalTransactionState globalTxState)
        {
        m_mapGlobalTxState.put(new GlobalTransactionId(xid), globalTxState);
        }

    /**
     * Returns true if the global transactions state associated to the XID if any
     * is prepared; otherwise false
     *
     * @param xid the corresponding xid
     *
     * @return true if the global tx state identified by the XID is  prepared; otw false
     */
    protected boolean isPrepared(Xid xid)
        {
        GlobalTransactionState globalTxState = getGlobalTransactionState(xid);
        return globalTxState != null && globalTxState.isPrepared();
        }

    /**
     * Set global transaction state identified by the specified XID to  prepared and
     * add the XID <-> TxnID mapping to the m_mapPreparedXids
     *
     * @param xid the corresponding XID
     *
     * @throws XAException on error
     */
    protected void setPrepared(Xid xid)
            throws XAException
        {
        GlobalTransactionState globalTxState = assertGlobalTransactionState(xid);

        // Prepares the shared XABranch; any vote other than XA_OK, XA_RDONLY included, is thrown
        // as an XAException with that code, and the state stays unprepared.
        int nReturn = globalTxState.getBranch().prepare();

        if (nReturn != XAResource.XA_OK)
            {
            throw new XAException(nReturn);
            }
        globalTxState.setPrepared();

        // The branch's TransactionId is stored under the XID; recover lists these keys and
        // recoverPreparedTransaction reads the ids back.
        m_mapPreparedXids.put(new XidWrapper(xid), globalTxState.getBranch().getXid());
        }

    /**
     * Remove the transaction state and the XID mapping associated to the
     * specified XID
     *
     * @param xid the corresponding XID
     */
    protected void remove(Xid xid)
        {
        // Removing by global id drops the state shared by every branch of that global transaction,
        // not just this XID's branch.
        removeGlobalTxState(xid);
        m_mapTxBranchState.remove(xid);
        m_mapPreparedXids.remove(new XidWrapper(xid));
        }

    /**
     * Remove the global transaction state identified by the specified XID
     *
     * @param xid the corresponding XID
     */
    public void removeGlobalTxState(Xid xid)
        {
        m_mapGlobalTxState.remove(new GlobalTransactionId(xid));
        }


    /**
     * Record the transaction timeout associated with this connection
     * set on the local branch; we'll need to restore it to this value
     * when we're done with this branch.
     */
    private void recordTransactionTimeout()
        {
        // -1 means nothing is recorded yet, so only the first timeout before a change is kept.
        if (m_nLastTimeout == NO_TRANSACTION_TIMEOUT_VALUE)
            {
            m_nLastTimeout = m_connection.getTransactionTimeout();
            }
        }


    /**
     * Restore the transaction timeout for the local branch
     * using the recorded timeout
     */
    private void restoreTransactionTimeout()
        {
        if (m_nLastTimeout != NO_TRANSACTION_TIMEOUT_VALUE)
            {
            m_connection.setTransactionTimeout(m_nLastTimeout);
            m_nLastTimeout = NO_TRANSACTION_TIMEOUT_VALUE;
            }
        }

    //----- commit and roll back -----

    /**
     * Commit the specified transaction branch
     *
     * @param tx a transaction branch
     * @param fOnePC commit option
     *
     * @throws XAException on error
     */
    protected void internalCommit(XABranch tx, boolean fOnePC)
            throws XAException
        {
        try
            {
            tx.commit();
            }
        catch (Exception e)
            {
            // A failed one-phase commit is reported as XA_RBROLLBACK, a rollback outcome, while a
            // failure after prepare is reported as XAER_RMERR; the original exception is not
            // attached.
            if (fOnePC)
                {
                throw new XAException(XAException.XA_RBROLLBACK);
                }
            throw new XAException(XAException.XAER_RMERR);
            }
        }


    /**
     * Roll back the specified transaction branch
     *
     * @param tx a transaction branch
     */
    protected void internalRollback(XABranch tx)
        {
        // Nothing here catches, so exceptions from the branch rollback reach the caller unchanged.
        tx.rollback();
        }


    // ----- inner class: GlobalTransactionId ---------------------------------------

    public static class GlobalTransactionId
        {
        /**
         * Equality and hashing use the contents of this array, not its identity.
         */
        private byte[] m_id;

        public GlobalTransactionId(Xid xid)
            {
            m_id = xid.getGlobalTransactionId();
            }


        /**
         * Each byte, sign included, is folded into 37 with multiplier 13, and int overflow wraps;
         * for example, bytes {1,2} give (37*13+1)*13+2 = 6268. Equal arrays hash alike, which
         * matches equals.
         */
        public int hashCode()
            {
            byte[] thisId = m_id;
            int hash = 37;
            int multiplier = 13;
            for (byte b : thisId)
                {
                hash = hash * multiplier + b;
                }
            return hash;
            }


        public boolean equals(Object o)
            {
            return (this == o) ||
                   (o instanceof GlobalTransactionId && Arrays.equals(m_id, ((GlobalTransactionId) o).m_id));
            }
        }


  // ----- inner class: GlobalTransactionState ---------------------------------------

    public static class GlobalTransactionState
        {
        // ----- constructor ------------------------------------------------

        public GlobalTransactionState(XABranch tx)
            {
            m_tx = tx;
            m_fPrepared = false;
            }

        // ----- properties --------------------------------------------------

        /**
         * Return the associated transaction branch
         *
         * @return the associated transaction branch
         */
        public XABranch getBranch()
            {
            return m_tx;
            }

        /**
         * Return whether the global transaction is prepared
         *
         * @return true is prepared, otherwise false
         */
        public boolean isPrepared()
            {
            return m_fPrepared;
            }

        /**
         * Once set, the flag is never cleared; remove discards the whole state object instead.
         */
        public void setPrepared()
            {
            m_fPrepared = true;
            }

        // ----- data members --------------------------------------------------

        /**
         * Whether the global transaction has been prepared
         */
        private boolean m_fPrepared;

        /**
         * The associate XABranch
         */
        private XABranch m_tx;
        }


    //----- data members -----------------------------------------------------------

    /**
     * A value specifying the absence of an explicit transaction timeout.
     */
    private static final int NO_TRANSACTION_TIMEOUT_VALUE = -1;

    /**
     * The XAConnection to this server RMS
     */
    private XAConnection m_connection;

    /**
     * The connection's transaction timeout before setTransactionTimeout changed
     * it; end() restores it.
     */
    private int m_nLastTimeout = NO_TRANSACTION_TIMEOUT_VALUE;

    /**
     * The commit option for the current branch.
     */
    private boolean m_fLastCommitOption;

    /**
     * The current state of the branch, maintained locally.
     */
    private TxBranchState m_branchState;


    /**
     * Hash map of prepared XIDS to TransactionId
     */
    private Map<XidWrapper, TransactionId> m_mapPreparedXids;

    /**
     * Hash map of XIDS to TxBranchState
     */
    private static Map<Xid, TxBranchState> m_mapTxBranchState =
            Collections.synchronizedMap(new HashMap<Xid, TxBranchState>());

    /**
     * Hash map of global transaction ids to global transaction state
     */
    private static Map<GlobalTransactionId, GlobalTransactionState> m_mapGlobalTxState =
            Collections.synchronizedMap(new HashMap<GlobalTransactionId, GlobalTransactionState>());
    }
