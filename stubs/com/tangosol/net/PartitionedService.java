// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.util.Set;

/**
 * A service whose keys are spread over partitions owned by members.
 */
public interface PartitionedService
        extends Service
    {
    /**
     * The number of partitions.
     */
    public int getPartitionCount();

    /**
     * The rule in force (the owner's, falling back to the hash of the serialized key).
     */
    public KeyPartitioningStrategy getKeyPartitioningStrategy();

    /**
     * The member owning the key's partition.
     */
    public Member getKeyOwner(Object oKey);

    /**
     * The members that may own partitions.
     */
    public Set getOwnershipEnabledMembers();
    }
