package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Map;

/**
* SessionFetch is responsible for fetching data from the Session's
* Client Data store.  The session's Client Data
* will have a Map of values entered by clients of the Session.
* Values found for the operation's keys are added to the
* {@link Message}'s results.
*/
public class SessionFetch
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        Transaction tx = (Transaction) msg.getContext();
        Operation   op = msg.getOperation();

        @SuppressWarnings("unchecked")
        Map<Object, Object> mapCacheValue = (Map<Object, Object>)
                tx.getSession().getClientData().get(op.getTableName());

        // If the session holds no client data for the table, nothing is added.
        if (mapCacheValue != null)
            {
            for (Object oKey : op.getKeys())
                {
                // containsKey is checked so that a key stored with a null value is still reported.
                if (mapCacheValue.containsKey(oKey))
                    {
                    Object oValue = mapCacheValue.get(oKey);
                    msg.getResults().addClientData(oKey, oValue);
                    }
                }
            }

        return msg;
        }
    }
