package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.util.InvocableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Component that acquires locks on the keys of an operation.
 */
public class StorageLock implements Component
    {
    /**
     * Perform a lock according to the instructions in <code>msg</code>.
     * Binds "newly-locked" to false when a key was not newly locked, so that
     * the StorageUnlock component does not release that lock.
     *
     * @param msg message to process
     *
     * @return message with payload prepared to process by next Plan component
     */
    public Message invoke(Message msg)
        {
        Operation  op       = msg.getOperation();
        TransactionId xid   = op.getXid();
        Set        entries  = (Set) msg.getContext();
        TableInfo tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());
        List<SyntheticKey> listLocked = new ArrayList<SyntheticKey>();
        LockManager lockManager = ServiceContext.getContext(op.getServiceName()).getLockManager();

        // Loop over all provided entries
        for (Object oEntry : entries)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) oEntry;
            // The synthetic key must exist before locking, since the lock is taken on it. Creating
            // it also writes it into the entry value, where StorageWrite and StorageUnlock read
            // it.
            SyntheticKey syntheticKey = ensureSyntheticKey(entry, tableInfo);
            // This starts false so that an exception from acquireLock still reaches the finally
            // block as not newly locked.
            boolean fNewlyLocked = false;
            try
                {
                // This is true only when this call newly took the lock for this transaction.
                fNewlyLocked = lockManager.acquireLock(xid, tableInfo, syntheticKey);
                }
            catch (RuntimeException e)
                {
                // the keys this call locked before the failing one are not written, so free them
                for (SyntheticKey key : listLocked)
                    {
                    lockManager.unlock(tableInfo, key);
                    }
                throw e;
                }
            finally
                {
                // if the lock was not newly acquired (or acquiring it failed),
                // bind "newly-locked" to false so that StorageUnlock leaves
                // the lock in place
                if (!fNewlyLocked)
                    {
                    // There is one binding for the whole message. A single key in the batch that
                    // was not newly locked sets it false for every key. Nothing here sets it back
                    // to true.
                    msg.bind("newly-locked", false);
                    }
                }
            if (fNewlyLocked)
                {
                listLocked.add(syntheticKey);
                }
            }

        return msg;
        }

    // ----- helper methods -------------------------------------------------

    /**
     * Obtain (and if necessary, create) the synthetic key for the entry.
     *
     * @param entry     entry from the batch of entries
     * @param tableInfo associated table info
     *
     * @return synthetic key for the entry
     */
    private SyntheticKey ensureSyntheticKey(InvocableMap.Entry entry, TableInfo tableInfo)
        {
        Object        oNaturalKey = entry.getKey();
        SyntheticKey synKey       = (SyntheticKey) entry.getValue();
        // Create synthetic key if this is a new entry.
        // Associates natural key to the synthetic key.
        if (synKey == null)
            {
            String sTable = tableInfo.getTableName();
            Schema schema = ServiceContext.getContext(tableInfo.getServiceName()).getSchema();
            int iPartition = schema.getPartition(oNaturalKey);
            LocalPartitionState lps = LocalMemberState.getMemberState(
                                        tableInfo.getServiceName()).getLocalPartitionState(iPartition);
            // The synthetic key is allocated first because addKey needs its index.
            synKey = lps.getKeyIndex(sTable).takeSyntheticKey(oNaturalKey);
            // This records the index-to-natural-key mapping that StorageQuery later reads through
            // getNaturalKey.
            lps.getKeyIndex(sTable).addKey(synKey.getIndex(), oNaturalKey);
            // Later components read this entry value as the SyntheticKey.
            entry.setValue(synKey);
            }
        return synKey;
        }
    }
