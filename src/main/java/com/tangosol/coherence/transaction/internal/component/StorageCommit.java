/*
 * Commits each entry's XidSyntheticKey at the version bound to the message under
 * "partition-commit-version" and writes that version back as the entry's value. After all entries
 * are committed, the dependency manager of the first entry's partition gets
 * commitVersionDependency for the operation's xid. An empty entry set commits nothing.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Map;
import java.util.Set;

/**
* StorageCommit commits a set of mutations to the underlying storage.
* The version is extracted from the sent message and used to
* perform the commit
*
*/
public class StorageCommit
        extends AbstractStorageCommit
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        Operation op  = msg.getOperation();
        Set       entries = (Set) msg.getContext();
        // The version is supplied by the message rather than allocated here, as StorageAutoCommit
        // does.
        Long      ver     = (Long) msg.getBinding("partition-commit-version");
        LocalMemberState lms = LocalMemberState.getMemberState(op.getServiceName());

        VersionDependencyManager dependencyManager = null;

        for (Object oEntry : entries)
            {
            Map.Entry entry = (Map.Entry) oEntry;
            XidSyntheticKey key = (XidSyntheticKey) entry.getKey();

            // Only the first entry's partition is looked up, and later entries reuse that manager.
            if (dependencyManager == null)
                {
                LocalPartitionState lps = lms.getLocalPartitionState(SyntheticKey.getPartition(key.getKey()));
                dependencyManager = lps.getDependencyManager();
                }

            TableInfo tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());
            commit(tableInfo, key, ver);
            // The entry's value becomes the commit version, so the caller sees the version each
            // key was committed at.
            entry.setValue(ver);
            }

        // This is null only for an empty entry set.
        if (dependencyManager != null)
            {
            // commit version dependency
            dependencyManager.commitVersionDependency(op.getXid(), ver);
            }

        return msg;
        }
    }
