package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.Storage;

import java.util.HashMap;
import java.util.Map;

/**
* The SessionWrite {@link Component} handles client data updates
* to the {@link Session}.  It will put the values of the
* {@link MutatingOperation} found in the {@link Message} into the local
* session, removing the entries whose value is {@link Storage#NIL}.
*/
public class SessionWrite
       implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        // If the results hold an error, the session's client data is left unchanged.
        if (msg.getResults().hasError())
            {
            return msg;
            }

        Operation op = msg.getOperation();

        Transaction tx      = (Transaction) msg.getContext();
        Session     session = tx.getSession();
        Map         mapSession = session.getClientData();
        @SuppressWarnings("unchecked")
        Map<Object,Object> mapCacheValue = (Map<Object,Object>) mapSession.get(op.getTableName());

        // The per-table map is created on the first write, even when every value turns out to be
        // NIL.
        if (mapCacheValue == null)
            {
            mapCacheValue = new HashMap<Object, Object>();
            mapSession.put(op.getTableName(), mapCacheValue);
            }

        @SuppressWarnings("unchecked")
        Map<Object,Object> mapOpValues = ((MutatingOperation) op).getValues();
        for (Map.Entry<Object,Object> entry : mapOpValues.entrySet())
            {
            // NIL marks a removal and is never stored in the session map. A null value is not NIL,
            // so it is stored.
            if (Storage.NIL.equals(entry.getValue()))
                {
                mapCacheValue.remove(entry.getKey());
                }
            else
                {
                mapCacheValue.put(entry.getKey(), entry.getValue());
                }
            }

        return msg;
        }
    }
