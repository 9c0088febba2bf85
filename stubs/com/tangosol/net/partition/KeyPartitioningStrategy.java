// Plain single-process stand-in for the host API.
package com.tangosol.net.partition;

/**
 * The owner's rule that places keys in partitions.
 */
public interface KeyPartitioningStrategy
    {
    /**
     * The partition of the (deserialized) key, or -1 to place it by the hash of its serialized form.
     */
    public int getKeyPartition(Object oKey);
    }
