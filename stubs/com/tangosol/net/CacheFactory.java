// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.net.partition.KeyPartitioningStrategy;

/**
 * Static entry points: the cluster, services and logging.
 */
public class CacheFactory
    {
    /**
     * The cluster (not running after shutdown until a service is ensured again).
     */
    public static Cluster getCluster()
        {
        return s_cluster;
        }

    /**
     * The partitioned cache service of the name, made (not started) if absent, with the manager
     * and key placement; the arguments are ignored when the service exists. Starts a new cluster after a shutdown.
     */
    public static synchronized DistributedCacheService ensureService(String sName, BackingMapManager mgr,
            KeyPartitioningStrategy strategy)
        {
        if (!s_cluster.isRunning())
            {
            s_cluster = new Cluster();
            }
        return s_cluster.ensureService(sName, mgr, strategy);
        }

    /**
     * Stop every service (the local member leaves them) and the cluster.
     */
    public static void shutdown()
        {
        s_cluster.shutdown();
        }

    /**
     * Log the message to the standard error stream if nLevel is at most the system property
     * "log.level" (default LOG_INFO).
     */
    public static void log(String sMsg, int nLevel)
        {
        if (nLevel <= LOG_LEVEL)
            {
            System.err.println(sMsg);
            }
        }

    /**
     * Warnings.
     */
    public static final int LOG_WARN  = 2;

    /**
     * Information.
     */
    public static final int LOG_INFO  = 3;

    /**
     * Debugging.
     */
    public static final int LOG_DEBUG = 5;

    private static final int LOG_LEVEL = Integer.getInteger("log.level", LOG_INFO);

    private static volatile Cluster s_cluster = new Cluster();
    }
