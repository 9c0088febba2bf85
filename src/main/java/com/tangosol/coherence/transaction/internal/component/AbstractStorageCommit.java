/*
 * Gives commit components a shared step that makes one key's write visible and frees the key. The
 * partition's version index records the transaction's xid at the commit version, and then the lock
 * manager releases the key's lock. The member state and the lock manager are both found by the
 * table's service name.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

/**
* Base of the components that commit a transaction's writes.
*
*/
public abstract class AbstractStorageCommit
        implements Component
    {
    /**
    * Commit one key: its version becomes visible at the commit version in the
    * partition's version index, and its lock is released.
    *
    * @param tableInfo  the table
    * @param key        the transaction's versioned key
    * @param lVersion   the commit version
    */
    protected void commit(TableInfo tableInfo, XidSyntheticKey key, long lVersion)
        {
        String       sService = tableInfo.getServiceName();
        SyntheticKey synKey   = new SyntheticKey(key.getKey());

        // The version is recorded before the unlock, so the committed version is already in the
        // index when the key's lock is released.
        LocalMemberState.getMemberState(sService).ensureLocalPartitionState(synKey.getPartition())
                .ensureVersionIndex(tableInfo.getTableName()).addVersion(synKey, key.getXid(), lVersion);
        ServiceContext.getContext(sService).getLockManager().unlock(tableInfo, synKey);
        }
    }
