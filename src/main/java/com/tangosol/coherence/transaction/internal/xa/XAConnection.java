/*
 * A ServiceConnection that creates its transactions as XABranch by overriding
 * instantiateTransaction, so the cast in getXABranch holds for the transactions it makes.
 * associateTransaction either installs an existing branch as current or starts a new transaction.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Session;

/**
 * A {@link ServiceConnection} whose transactions are {@link XABranch}es, so that an
 * {@link XAResourceImpl} can make them branches of global transactions and associate the
 * connection with them.
 */
public class XAConnection
        extends ServiceConnection
    {
    /**
     * Open a connection (see {@link ServiceConnection}).
     *
     * @param sService  the service name
     */
    public XAConnection(String sService)
        {
        super(sService);
        }

    /**
     * @return the current transaction
     */
    public XABranch getXABranch()
        {
        // The cast holds as long as every current transaction came from instantiateTransaction or
        // from associateTransaction(XABranch).
        return (XABranch) getTransaction();
        }

    /**
     * Make the specified branch the current transaction.
     *
     * @param tx  the branch
     */
    public void associateTransaction(XABranch tx)
        {
        setTransaction(tx);
        }

    /**
     * Start a new current transaction.
     *
     * @param fAutoCommit  whether it, and the ones after it, commit each operation on its own
     */
    public void associateTransaction(boolean fAutoCommit)
        {
        // setAutoCommit may itself replace the current transaction. Comparing before and after
        // means begin runs only when it did not, so exactly one new transaction is started.
        Transaction tx = getTransaction();
        setAutoCommit(fAutoCommit);
        if (getTransaction() == tx)
            {
            begin();
            }
        }

    protected Transaction instantiateTransaction(TransactionId xid, Session session, boolean fEager,
            boolean fAutoCommit, ServiceContext ctx)
        {
        return new XABranch(xid, session, fEager, fAutoCommit, ctx);
        }
    }
