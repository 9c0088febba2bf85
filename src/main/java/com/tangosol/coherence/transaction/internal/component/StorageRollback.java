package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Set;

/**
 * Component that rolls back the entries written by a transaction.
 */
public class StorageRollback implements Component
    {
    /**
     * Rollback the transaction named in the message's Operation: unlock and
     * remove each entry and release the transaction's version dependency.
     *
     * @param msg  message containing operation to process
     *
     * @return the message that was passed in
     */
    public Message invoke(Message msg)
        {
        Operation op         = msg.getOperation();
        String    sService   = op.getServiceName();
        Set       entries    = (Set) msg.getContext();

        LockManager lockManager = ServiceContext.getContext(sService).getLockManager();

        // process over all entries
        // remove locks and remove the key
        VersionDependencyManager dependencyManager = null;
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iterator.next();
            XidSyntheticKey xidSynKey          = (XidSyntheticKey) entry.getKey();
            SyntheticKey syntheticKey   = new SyntheticKey(xidSynKey.getKey());
            // Only the first entry's partition supplies the dependency manager. Later entries are
            // not compared against it.
            if (dependencyManager == null)
                {
                dependencyManager = LocalMemberState.getMemberState(sService)
                                        .ensureLocalPartitionState(syntheticKey.getPartition()).getDependencyManager();
                }
            TableInfo tableInfo = new TableInfoImpl(op.getTableName(), sService);

            // rollback
            lockManager.unlock(tableInfo, syntheticKey);
            // The argument true makes this a synthetic removal.
            entry.remove(true);
            }
        // update VersionDependencies
        // tell VersionDependencyManager that there are to be no more writes with this txID
        if (dependencyManager != null)
            {
            // This is released once per message, after every entry has been rolled back.
            dependencyManager.releaseVersionDependency(op.getXid());
            }
        return msg;
        }

    }
