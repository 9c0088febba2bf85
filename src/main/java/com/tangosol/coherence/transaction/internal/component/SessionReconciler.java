package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.HashMap;
import java.util.Map;

/**
* SessionReconciler's task is to accept {@link Results}
* of a {@link com.tangosol.coherence.transaction.internal.operation.Operation}
* and apply them to the current {@link Session}.
* If the operation introduced the first mutations to a non auto-commit
* session, the transaction will have to be registered so the session
* can be cleaned up at the end of the transaction.
*/
public class SessionReconciler
        implements Component
    {
    /**
     * {@inheritDoc}
     */
    public Message invoke(Message msg)
        {
        String  sService = msg.getOperation().getServiceName();
        Results results  = msg.getResults();

        Transaction tx  = (Transaction) msg.getContext();
        Session     session   = tx.getSession();

        // This is read before the results are applied so that the check below can see the change
        // from no mutations to some.
        boolean fHasMutations = session.hasMutations();

        // Results are applied before registration, because registration depends on the mutations
        // they may add.
        results.applyToSession(tx);
        reconcileInvokeData(msg.getOperation().getTableName(), results, session);

        // Registration happens only on the operation that brings the first mutations, and never
        // for auto-commit transactions.
        if (!tx.isAutoCommit() && !fHasMutations && session.hasMutations())
            {
            registerSession(tx, sService);
            }

        return msg;
        }

    // ----- Helpers -----------------------------------------------------------------

    private void reconcileInvokeData(String sTable, Results results, Session session)
        {
        Map mapInvokeData = results.getInvokeData();

        // Empty invoke data creates no per-table map in the session.
        if (!mapInvokeData.isEmpty())
            {
            Map<String, Map<?,?>> mapSession = session.getClientData();
            Map<?,?>              mapCacheValue = mapSession.get(sTable);

            if (mapCacheValue == null)
                {
                mapCacheValue = new HashMap<>();
                mapSession.put(sTable, mapCacheValue);
                }

            // A later invoke result for the same key overwrites the earlier one.
            mapCacheValue.putAll(mapInvokeData);
            }
        }

    /**
     * Sends registration to the local session manager to set up the Session handling
     * rollback if necessary.  The {@link Status} of the transaction in question is also
     * checked.  If it has already been flagged as {@link Status#COMMITTING}
     * no registration takes place.
     *
     * @param tx transaction to register
     * @param sService service name
     */
    private void registerSession(Transaction tx, String sService)
        {
        Status status = tx.getStatus();

        // A transaction already marked COMMITTING is not registered.
        if (status != Status.COMMITTING)
            {
            ServiceContext.getContext(sService).getSessionManager().register(tx);
            }
        }
    }
