package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Component that adds the entries of a query to its results.
 */
public abstract class StorageQuery implements Component
    {
    /**
     * Process <code>query</code> operation.
     *
     * @param msg the message to process
     *
     * @return the message with the result of the operation
     */
    public Message invoke(Message msg)
        {
        Results results      = msg.getResults();
        Operation operation  = msg.getOperation();
        String    sService   = operation.getServiceName();
        Set       entries    = (Set) msg.getContext();

        // Loop over all provided entries
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iterator.next();
            // The long key also encodes the partition, which is extracted two lines below.
            long     lKey   = ((XidSyntheticKey) entry.getKey()).getKey();
            SyntheticKey  syntheticKey = new SyntheticKey(lKey);
            int partition = SyntheticKey.getPartition(lKey);

            // ensure, rather than get, creates the partition state if this member has none yet.
            LocalPartitionState lps = LocalMemberState.getMemberState(sService)
                                         .ensureLocalPartitionState(partition);

            KeyIndex keyIndex = lps.getKeyIndex(operation.getTableName());
            // The natural key is looked up for every entry, including NIL entries that are skipped
            // below.
            Object   oNaturalKey = keyIndex.getNaturalKey(syntheticKey.getIndex());
            Object   oVal     = entry.getValue();

            // Only add values that are not NIL (deleted)
            if (!Storage.NIL.equals(oVal))
                {
                // Deleted entries never reach addEntry, so subclasses only see live values.
                addEntry(results, oNaturalKey, oVal);
                }
            }
        msg.setResults(results);
        return msg;
        }

    /**
     * Add the entry to the set of query results.
     *
     * @param results the Results object to add entries to
     * @param oNaturalKey the key value of the entry
     * @param oVal        the corresponding value of the entry
     */
    public abstract void addEntry(Results results, Object oNaturalKey, Object oVal);

    }
