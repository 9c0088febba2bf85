package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.operation.CommitOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.RollbackOperation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the core implementation of {@link Transaction} that manages a transaction's state and dispatches
 * commit and rollback operations for the modified tables to the local director endpoint.
 *
 */
public class TransactionImpl
        implements Transaction, TransactionState
    {
    // ----- public API methods ---------------------------------------------

    /**
     * Constructs a TransactionImpl.
     *
     * @param xid          the transaction id
     * @param session      the session
     * @param fEager       the eager flag
     * @param fAutoCommit  the auto commit flag
     * @param context      service context
     */
    public TransactionImpl(TransactionId xid, Session session, boolean fEager, boolean fAutoCommit,
            ServiceContext context)
        {
        m_xid        = xid;
        m_session    = session;
        m_fAutoCommit = fAutoCommit;
        m_context    = context;
        m_fEager     = fEager;
        }

    // ----- transaction api methods -------------------------------------------------------------------------------

    public void commit()
        {
        // The lock serializes every state transition. setState notifies listeners while this lock
        // is still held.
        m_lock.lock();
        try
            {
            // The starting state is kept so that a failed transition can report the state the call
            // was made in.
            State stateInitial = getState();

            // From ACTIVE this first publishes COMMITTING, then dispatches the commits, then
            // stores COMMITTED. From RB_ONLY it rolls back instead and returns ROLLEDBACK. From
            // PREPARED it commits as from ACTIVE. Other states yield ERROR.
            setState(stateInitial.commit(this));

            // Only a transaction marked rollback-only can end a commit in ROLLEDBACK. The reason
            // given to setRollbackOnly, if any, is appended to the message.
            if (m_state == State.ROLLEDBACK)
                {
                StringBuilder msg = new StringBuilder("The transaction was rolled back. ");

                if (m_sRollbackMsg != null)
                    {
                    msg.append(m_sRollbackMsg);
                    }

                throw new RollbackException(msg.toString());
                }

            // ERROR has already been stored by setState, so the transaction stays in ERROR after
            // this throws.
            assertStateChange(stateInitial);
            }
        finally
            {
            m_lock.unlock();
            }
        }

    public void rollback()
        {
        m_lock.lock();
        try
            {
            State stateInitial = getState();
            setState(stateInitial.rollback(this));
            assertStateChange(stateInitial);
            }
        finally
            {
            m_lock.unlock();
            }
        }

    /**
     * {@inheritDoc}
     */
    public boolean setRollbackOnly(String sMsg)
        {
        // This gives up instead of waiting when another thread holds the lock, for example during
        // a commit, and reports false.
        if (!m_lock.tryLock())
            {
            return false;
            }
        try
            {
            setState(getState().setRollbackOnly(this, sMsg));

            // This is true only when the transaction is left in RB_ONLY, including when it was
            // already RB_ONLY. In terminal or in-flight states the state is unchanged and the
            // result is false.
            return m_state == State.RB_ONLY;
            }
        finally
            {
            m_lock.unlock();
            }
        }

    // ----- TransactionState interface methods -------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void setCommitted()
        {
        m_lock.lock();
        try
            {
            State stateInitial = getState();
            setState(stateInitial.setCommitted());
            assertStateChange(stateInitial);
            }
        finally
            {
            m_lock.unlock();
            }
        }

    /**
     * {@inheritDoc}
     */
    public void setRolledback()
        {
        m_lock.lock();
        try
            {
            State stateInitial = getState();
            setState(stateInitial.setRolledback(this));
            assertStateChange(stateInitial);
            }
        finally
            {
            m_lock.unlock();
            }
        }

    /**
     * {@inheritDoc}
     */
    public boolean setCommitVersion(long lVersion)
        {
        // Like setRollbackOnly, this never blocks and reports false if the lock is busy.
        if (!m_lock.tryLock())
            {
            return false;
            }

        try
            {
            // the state is not changed here; only the result is checked for ERROR
            State state = getState().setCommitVersion(this, lVersion);

            // Only ACTIVE, COMMITTING and PREPARING pass the version to the session. Every other
            // state answers ERROR.
            return (state != State.ERROR);
            }
        finally
            {
            m_lock.unlock();
            }
        }

    /**
     * {@inheritDoc}
     */
    public void setIsolation(Isolation isolation)
        {
        m_isolation = isolation;
        }

    /**
     * {@inheritDoc}
     */
    public Session getSession()
        {
        return m_session;
        }

    /**
     * {@inheritDoc}
     */
    public long getTimestamp()
        {
        return getSession().getTimestamp();
        }

    /**
     * {@inheritDoc}
     */
    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isEager()
        {
        return m_fEager;
        }

    /**
     * {@inheritDoc}
     */
    public void setTimeout(int nSeconds)
        {
        m_nTimeout = nSeconds;
        }

    /**
     * {@inheritDoc}
     */
    public int getTimeout()
        {
        return m_nTimeout;
        }

    /**
     * {@inheritDoc}
     */
    public void registerStateChangeListener(TransactionStateListener listener)
        {
        m_setStateListeners.add(listener);
        }

    /**
     * {@inheritDoc}
     */
    public Isolation getIsolation()
        {
        return m_isolation;
        }

    /**
     * {@inheritDoc}
     */
    public TransactionId getXid()
        {
        return m_xid;
        }

    /**
     * {@inheritDoc}
     */
    public Status getStatus()
        {
        // This maps by position, so State and Status must keep the same order and the same count
        // of constants.
        return Status.values()[m_state.ordinal()];
        }

    /**
     * @return the auto commit value
     */
    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    /**
     * Checks if the transaction timed out.
     *
     * @return true if the transaction timed out.
     */
    public boolean isTimedOut()
        {
        // The timeout is in seconds and the active time is in milliseconds. With the default 300,
        // the transaction times out once it has been active 300000 ms or more.
        return m_session.getActiveMillis() >= (m_nTimeout * 1000);
        }

    /**
     * Verifies that the transactions current state is valid otherwise an exception is thrown.
     * @param state        the state before the operation
     */
    private void assertStateChange(State state)
        {
        // setState has already run, so this checks the state produced by the operation, not the
        // one passed in.
        if (getState() == State.ERROR)
            {
            throw new IllegalStateException("Operation called in illegal state: " + state);
            }
        }

    /**
     * Dispatches a commit operation for each modified table via the proper {@link Endpoint}.
     */
    private void handleCommit()
        {
        Session session = getSession();
        String  sService = getContext().getServiceName();
        Set<String> setTables = session.getModifiedTables();

        // With no modified tables nothing is dispatched, but the commit is still counted in the
        // statistics below.
        if (!setTables.isEmpty())
            {
            // execute the commit
            for (String sTable : setTables)
                {
                dispatchOperation(new CommitOperation(sService), sTable);
                }
            }

        // Statistics are recorded after all dispatches have returned. If a dispatch throws,
        // nothing is counted.
        JmxStats jmxStats = LocalMemberState.getMemberState(sService).getJmxStats();

        jmxStats.incrementCommitCount();
        jmxStats.incrementTotalTransactionMillis(getSession().getActiveMillis());
        }

    /**
     * Rolls back the current transaction
     */
    private void handleRollback()
        {
        Session session = getSession();
        // The flush happens before the modified tables are collected, so operations still pending
        // are flushed before rollbacks are dispatched. A pending operation that fails drops the
        // rest, which the rollback would discard anyway.
        try
            {
            session.flushPendingTranscript();
            }
        catch (RuntimeException e)
            {
            session.getPendingTranscript().getOperations().clear();
            }

        Set<String> setTables  = session.getModifiedTables();
        String      sService = getContext().getServiceName();

        if (!setTables.isEmpty())
            {
            // dispatch a rollback for each modified table
            for (String sTable : setTables)
                {
                dispatchOperation(new RollbackOperation(sService), sTable);
                }
            }

        // As with commit, a rollback with no modified tables is still counted.
        JmxStats jmxStats = LocalMemberState.getMemberState(sService).getJmxStats();

        jmxStats.incrementRollbackCount();
        jmxStats.incrementTotalTransactionMillis(session.getActiveMillis());
        }

    /**
     * Dispatches the provided {@link Operation} for the specified cache to the proper {@link Endpoint} via the
     * {@link CompositionManager}.
     *
     * @param op       the operation to dispatch
     * @param sTable   the cache that the operation should be performed on
     */
    protected void dispatchOperation(Operation op, String sTable)
        {
        // Each operation is stamped with its table and this transaction's id before it is wrapped
        // in a message.
        op.setTableName(sTable);
        op.setXid(getXid());

        Message       msg = new Message(op);
        msg.setContext(this);
        // Every operation goes to the endpoint registered as "local-director", whatever the table.
        Endpoint      ep  = getContext().getCompositionManager().getEndpoint("local-director");

        ep.dispatch(msg);
        }

    /**
     * Prepare is not supported by this transaction type.
     *
     * @throws UnsupportedOperationException always
     */
    protected void handlePrepare()
        {
        throw new UnsupportedOperationException("Prepare is only supported for XA transaction branches");
        }

    /**
     * Sets the current state of this transaction.
     *
     * @param state  the new transaction state
     */
    protected void setState(State state)
        {
        m_state = state;
        // Listeners hear every state stored, including the intermediate COMMITTING, ROLLINGBACK or
        // PREPARING and ERROR.
        fireStateChangedEvent(getStatus());
        }

    /**
     * @return the current transaction's state.
     */
    protected State getState()
        {
        return m_state;
        }

    /**
     * @return the current service context.
     */
    protected ServiceContext getContext()
        {
        return m_context;
        }

    private void fireStateChangedEvent(Status status)
        {
        for (TransactionStateListener listener : m_setStateListeners)
            {
            listener.stateChanged(status);
            }
        }

    // ----- inner enum: State ---------------------------------------------

    /**
     * Interprets the interface methods depending on current state of the transaction.
     * The declaration order matches {@link Status} since states are mapped by ordinal.
     *
     */
    protected enum State
        {
        /**
         * ACTIVE is the only state that does real work. The other states delegate to it for the
         * transitions they allow.
         */
        ACTIVE
            {
            @Override
            public State prepare(TransactionImpl tx)
                {
                // PREPARING is published before the dispatch. If handlePrepare throws (it always
                // does here; XABranch prepares), the transaction stays in PREPARING.
                tx.setState(PREPARING);
                tx.handlePrepare();

                return PREPARED;
                }

            @Override
            public State commit(TransactionImpl tx)
                {
                // COMMITTING is published before the dispatch. If handleCommit throws, the
                // transaction stays in COMMITTING.
                tx.setState(COMMITTING);
                tx.handleCommit();
                return COMMITTED;
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                // ROLLINGBACK is published before the dispatch. If handleRollback throws, the
                // transaction stays in ROLLINGBACK.
                tx.setState(ROLLINGBACK);
                tx.handleRollback();
                return ROLLEDBACK;
                }

            @Override
            public State setRollbackOnly(TransactionImpl tx, String sMsg)
                {
                // The rollback reason is recorded only on this transition. A repeated call in
                // RB_ONLY keeps the first message.
                tx.m_sRollbackMsg = sMsg;
                return RB_ONLY;
                }

            @Override
            public State setCommitted()
                {
                return COMMITTED;
                }

            @Override
            public State setRolledback(TransactionImpl tx)
                {
                return ROLLEDBACK;
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }
            },

        /**
         * While committing, a commit version may still be set, the commit may be completed, or a
         * rollback may be started.
         */
        COMMITTING {
            @Override
            public State setCommitted()
                {
                return ACTIVE.setCommitted();
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }
            },

        /**
         * While rolling back, only completion of the rollback is accepted.
         */
        ROLLINGBACK {
            @Override
            public State setRolledback(TransactionImpl tx)
                {
                return ACTIVE.setRolledback(tx);
                }
            },

        /**
         * While preparing, the commit version may be set or a rollback started. A commit gives
         * ERROR.
         */
        PREPARING {
            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }
            },

        /**
         * These are terminal states. Every operation gives ERROR except setRollbackOnly, which
         * leaves the state unchanged.
         */
        COMMITTED, ROLLEDBACK,

        PREPARED
            {
            @Override
            public State commit(TransactionImpl tx)
                {
                return ACTIVE.commit(tx);
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }
            },

        /**
         * Once marked rollback-only, commit and prepare both roll back. setCommitVersion gives
         * ERROR.
         */
        RB_ONLY {
            @Override
            public State commit(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }

            @Override
            public State prepare(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }
            },

        ERROR;

        public State commit(TransactionImpl tx)
            {
            return ERROR;
            }

        public State rollback(TransactionImpl tx)
            {
            return ERROR;
            }

        public State prepare(TransactionImpl tx)
            {
            return ERROR;
            }

        /**
         * This default is used by every state except ACTIVE. It keeps the current state, so it
         * never produces ERROR.
         */
        public State setRollbackOnly(TransactionImpl tx, String sMsg)
            {
            return this;
            }

        public State setCommitted()
            {
            return ERROR;
            }

        public State setRolledback(TransactionImpl tx)
            {
            return ERROR;
            }

        public State setCommitVersion(TransactionImpl transactionImpl, long lVersion)
            {
            return ERROR;
            }
        }

    // ----- data members ---------------------------------------------------

    private Isolation              m_isolation         = Isolation.READ_COMMITTED;
    /**
     * The initial value is ACTIVE. All later changes go through setState.
     */
    private State                  m_state             = State.ACTIVE;
    private final boolean          m_fAutoCommit;
    private boolean                m_fEager;
    /**
     * This is in seconds. See isTimedOut for how it is compared.
     */
    private int                    m_nTimeout          = 300;
    private TransactionId          m_xid;
    private final Session          m_session;
    private ServiceContext         m_context;

    /**
     * Listeners are notified in set iteration order. A listener equal to one already registered is
     * not added twice.
     */
    private Set<TransactionStateListener> m_setStateListeners = new HashSet<TransactionStateListener>();
    /**
     * This guards state transitions only. The setters for isolation, eager and timeout do not take
     * it.
     */
    private final Lock             m_lock              = new ReentrantLock();
    private String                 m_sRollbackMsg;
    }
