/*
 * Builds the entry set that an invoke-key processor runs against on storage. It first runs a
 * StorageFetch over the context's entries to get the values the transaction reads. It then wraps
 * each context entry in a proxy that carries that value.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.util.BinaryEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry in a list of items used to process InvokeKeyOperation: the context
 * holds the natural-keys entries of the operation's keys.
 *
 * @see com.tangosol.coherence.transaction.internal.operation.InvokeKeyOperation
 */
public class StorageInvokeKey extends AbstractStorageInvoke
    {
    /**
     * {@inheritDoc}
     */
    @Override
    protected Set obtainEntrySet(Message message)
        {
        // the processor sees the values a fetch of the transaction reads
        Message msgFetch = new Message(message.getOperation());
        msgFetch.setContext(message.getContext());
        Map mapValues = new StorageFetch().invoke(msgFetch).getResults();

        Set setProxyEntries = new HashSet();
        for (Object oEntry : (Set) message.getContext())
            {
            BinaryEntry entry = (BinaryEntry) oEntry;
            Object      oKey  = entry.getKey();
            // containsKey is passed apart from the value, so a key the fetch mapped to null is
            // told apart from a key it did not return.
            setProxyEntries.add(createEntryProxy(entry, null, mapValues.get(oKey), entry.getSerializer(),
                                                 entry.getContext(), mapValues.containsKey(oKey), message));
            }
        return setProxyEntries;
        }
    }
