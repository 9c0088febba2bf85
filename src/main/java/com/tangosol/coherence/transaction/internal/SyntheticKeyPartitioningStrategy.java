/*
 * Assigns partitions to the framework's keys by reading the partition each key encodes.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.PartitionIdentity;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.partition.KeyPartitioningStrategy;

/**
 * Places the framework's keys in the partition they encode and leaves every other key to the
 * service's default placement.
 */
public class SyntheticKeyPartitioningStrategy
        implements KeyPartitioningStrategy
    {
    public int getKeyPartition(Object oKey)
        {
        // A PartitionIdentity or SyntheticKey gives its own partition, and an XidSyntheticKey
        // gives the partition encoded in its long key. Every other key gets -1.
        return oKey instanceof PartitionIdentity ? ((PartitionIdentity) oKey).getPartition()
             : oKey instanceof SyntheticKey ? ((SyntheticKey) oKey).getPartition()
             : oKey instanceof XidSyntheticKey ? SyntheticKey.getPartition(((XidSyntheticKey) oKey).getKey())
             : -1;
        }
    }
