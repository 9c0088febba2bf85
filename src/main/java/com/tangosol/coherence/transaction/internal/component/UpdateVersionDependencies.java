package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.UpdateCommitVersionOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Map;
import java.util.Set;

/**
 * An internal combinator used for updating the VersionDependencyManager
 * after a process unit completes.
 */
public class UpdateVersionDependencies implements Component
    {
    /**
     * Update the VersionDependencyManager of each key's partition with the
     * operation's version.
     *
     * @param msg  the {@link Message} containing the update request
     *
     * @return  {@link Message} that was passed in
     */
    public Message invoke(Message msg)
        {
        UpdateCommitVersionOperation op = (UpdateCommitVersionOperation) msg.getOperation();
        String                  sService   = op.getServiceName();
        Set                     entries    = (Set) msg.getContext();
        LocalPartitionState     lps        = null;

        for (Object o : entries)
            {
            Map.Entry entry = (Map.Entry) o;
            // Get key and partition
            XidSyntheticKey key = (XidSyntheticKey) entry.getKey();
            // The partition comes from the long key, so entries may belong to different
            // partitions.
            int         iPartition = SyntheticKey.getPartition(key.getKey());
            // Update dependency
            lps = LocalMemberState.getMemberState(sService).getLocalPartitionState(iPartition);
            // Every entry updates its own transaction's dependency. Repeated xids in one partition
            // repeat the update with the same version.
            lps.getDependencyManager().updateDependency(key.getXid(), op.getVersion());
            }
        return msg;
        }
    }
