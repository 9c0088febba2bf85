// Plain single-process stand-in for the host API.
package com.tangosol.net;

/**
 * A partitioned cache service.
 */
public interface DistributedCacheService
        extends CacheService, PartitionedService
    {
    }
