/*
 * Counts the table keys visible to the operation's transaction, limited to the partitions this
 * partial size operation covers. It first collects the partitions of the context entries. It then
 * scans every key in the table's ValuesKeyIndex, skips deleted entries and entries in other
 * partitions, and asks XidManager whether each remaining key is visible. That check uses the
 * transaction, the SizeOperation's current keys and the read version. The count is stored in the
 * message results under the aggregate key.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ValuesKeyExtractor;
import com.tangosol.coherence.transaction.internal.ValuesKeyIndex;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;
import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.coherence.transaction.internal.storage.IndexedXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Entry in a list of items used to process SizeOperation.
 *
 * @see com.tangosol.coherence.transaction.internal.operation.SizeOperation
 */
public class StorageSize implements Component
    {
    // ----- Component interface ------------------------------------------------------------------

    /**
     * Process <code>size</code> operation.
     *
     * @param msg the message to process
     *
     * @return the message with the result of the operation
     */
    public Message invoke(Message msg)
        {
        int iSize = 0;

        Results results     = msg.getResults();
        Operation op        = msg.getOperation();
        Set setEntries      = (Set) msg.getContext();

        // Partitions involved in this partial operation.
        Set setPartitions = new HashSet();
        // The context entries are used only for their partitions, and duplicates collapse in the
        // set, so three entries that all fall in partition 7 give one member, {7}.
        for (Iterator iterator = setEntries.iterator(); iterator.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iterator.next();
            FixedPartitionKey key = (FixedPartitionKey)entry.getKey();
            setPartitions.add(key.getPartition());
            }

        Object oVersion = msg.getBinding("version");
        // With no "version" binding, the read version defaults to Long.MAX_VALUE, so visibility is
        // judged against the newest version rather than a fixed one.
        long   lVersion = oVersion == null ? Long.MAX_VALUE : (Long) oVersion;

        // Count all keys visible in current partial operation
        ValuesKeyIndex index = ValuesKeyExtractor.getIndex(op.getTableName());
        Collection keys = index.getValues();
        TableInfo tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());

        for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
            {
            IndexedXidSyntheticKey xidSyntheticKey = (IndexedXidSyntheticKey) iterator.next();
            if (!xidSyntheticKey.isEntryDeleted())
                {
                // The partition is derived from the long synthetic key, so it can be compared
                // directly with the partitions gathered above.
                int iPartition = SyntheticKey.getPartition(xidSyntheticKey.getKey());
                // Is it in one of our partitions ?
                if (setPartitions.contains(iPartition))
                    {
                    if (XidManager.isKeyVisibleByTx(xidSyntheticKey, op.getXid(),
                            ((SizeOperation) op).getCurrentXidSynKeys(), lVersion, tableInfo))
                        {
                        ++iSize;
                        }
                    }
                }
            }

        // An empty context leaves setPartitions empty, so every key fails the partition test and 0
        // is stored.
        results.put(AggregateOperation.AGGREGATE_KEY, iSize);
        return msg;
        }
    }
