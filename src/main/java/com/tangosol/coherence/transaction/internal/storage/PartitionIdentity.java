package com.tangosol.coherence.transaction.internal.storage;

/**
 * PartitionIdentity is a key that names the partition it belongs to.
 */
public interface PartitionIdentity
    {
    /**
     * @return the partition of this key
     */
    int getPartition();
    }
