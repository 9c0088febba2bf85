/*
 * Maps logical table names to the physical cache names of a service's transactional storage and
 * returns those caches. Each table has three caches, named by prefix: natural keys, values and
 * versions. The service also has one version-manager cache, one recovery cache and one xid cache.
 * The service is looked up through ServiceContext on every call rather than kept, and
 * getLogicalTableNames recovers table names by scanning the service's cache names for the values
 * prefix.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.ValuesKeyExtractor;
import com.tangosol.io.Serializer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.Service;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Schema names the caches of a service's transactional storage: per logical table a natural-keys, a values and a
 * versions cache, and per service the version-manager, recovery and xid caches.
 */
public class Schema
    {
    /**
     * Construct the Schema of a service.
     *
     * @param sService  the service name
     */
    public Schema(String sService)
        {
        m_sService = sService;
        }

    /**
     * @param sTable  the logical table name
     *
     * @return the name of the table's values cache
     */
    public static String getPhysicalValuesTableName(String sTable)
        {
        return PREFIX_VALUES + sTable;
        }

    /**
     * @param sTable  the logical table name
     *
     * @return the name of the table's versions cache
     */
    public static String getPhysicalVersionsTableName(String sTable)
        {
        return PREFIX_VERSIONS + sTable;
        }

    /**
     * @param sPhysical  the name of a natural-keys, values or versions cache
     *
     * @return the logical table name
     */
    public static String getLogicalTableName(String sPhysical)
        {
        // The search starts at index 3 to skip the dash inside "tx-" and stops at the next dash,
        // which ends the prefix; everything after it is the table name. For "tx-values-orders"
        // that dash is at 9, giving "orders", and for "tx-keys-orders" it is at 7. A dash inside
        // the table name survives, so "tx-values-a-b" gives "a-b".
        return sPhysical.substring(sPhysical.indexOf('-', 3) + 1);
        }

    /**
     * @return the service
     */
    public Service getService()
        {
        // Resolved on every call, so the Schema holds no Service reference.
        return ServiceContext.getContext(m_sService).getService();
        }

    /**
     * Ensure the caches of a table and the index of its values cache.
     *
     * @param sTable  the logical table name
     * @param loader  the class loader
     */
    public void ensureStorage(String sTable, ClassLoader loader)
        {
        // The cast requires a CacheService; a service of another kind fails here with
        // ClassCastException.
        CacheService service = (CacheService) getService();
        service.ensureCache(PREFIX_KEYS + sTable, loader);
        service.ensureCache(PREFIX_VERSIONS + sTable, loader);
        // Only the values cache gets an index, built with a ValuesKeyExtractor for this table; the
        // false argument asks for an unordered index with no comparator.
        service.ensureCache(PREFIX_VALUES + sTable, loader).addIndex(new ValuesKeyExtractor(sTable), false, null);
        }

    /**
     * @param sTable  the logical table name
     *
     * @return the natural-keys cache of the table
     */
    public NamedCache getNaturalKeysTableByName(String sTable)
        {
        return getCache(PREFIX_KEYS + sTable);
        }

    /**
     * @param sTable  the logical table name
     *
     * @return the values cache of the table
     */
    public NamedCache getValuesTableByName(String sTable)
        {
        return getCache(getPhysicalValuesTableName(sTable));
        }

    /**
     * @param sTable  the logical table name
     *
     * @return the versions cache of the table
     */
    public NamedCache getVersionsTableByName(String sTable)
        {
        return getCache(getPhysicalVersionsTableName(sTable));
        }

    /**
     * @return the version-manager cache
     */
    public NamedCache getVersionManagerTable()
        {
        return getCache(VERSION_MANAGER_TABLE);
        }

    /**
     * @return the recovery cache (failed member to recovering member)
     */
    public NamedCache getRecoveryTable()
        {
        return getCache(RECOVERY_TABLE);
        }

    /**
     * @return the cache of the transaction id blocks
     */
    public NamedCache getXidTable()
        {
        return getCache(XID_TABLE);
        }

    /**
     * @return the logical names of the tables with storage on the service
     */
    public Set<String> getLogicalTableNames()
        {
        Set<String> setTables = new HashSet<String>();
        // Only names with the values prefix count, so each table is listed once and the keys,
        // versions, version-manager, recovery and xid caches are skipped.
        for (Enumeration e = ((CacheService) getService()).getCacheNames(); e.hasMoreElements(); )
            {
            String sName = (String) e.nextElement();
            if (sName.startsWith(PREFIX_VALUES))
                {
                setTables.add(getLogicalTableName(sName));
                }
            }
        return setTables;
        }

    /**
     * @param oKey  a natural key
     *
     * @return the partition of the key
     */
    public int getPartition(Object oKey)
        {
        // Uses the service's own key partitioning strategy, so the result matches the partition
        // the service places oKey in.
        return ((PartitionedService) getService()).getKeyPartitioningStrategy().getKeyPartition(oKey);
        }

    /**
     * @return one FixedPartitionKey per partition of the service
     */
    public Set<FixedPartitionKey> getPartitionSetKeys()
        {
        Set<FixedPartitionKey> setKeys = new HashSet<FixedPartitionKey>();
        for (int i = 0, c = ((PartitionedService) getService()).getPartitionCount(); i < c; i++)
            {
            // Adds one FixedPartitionKey(i, 0) for each partition number from 0 to the count minus
            // 1; with 257 partitions the set holds 257 keys.
            setKeys.add(new FixedPartitionKey(i, 0));
            }
        return setKeys;
        }

    /**
     * @return the local member
     */
    public Member getLocalMember()
        {
        return CacheFactory.getCluster().getLocalMember();
        }

    /**
     * @return the serializer of the stored keys and values
     */
    public Serializer getStorageSerializer()
        {
        return getService().getSerializer();
        }

    /**
     * Return a cache of the service.
     */
    private NamedCache getCache(String sName)
        {
        // Calls ensureCache with a null loader, which creates the cache on the service if it does
        // not exist yet.
        return ((CacheService) getService()).ensureCache(sName, null);
        }

    /**
     * The name prefix of the natural-keys caches.
     */
    private static final String PREFIX_KEYS = "tx-keys-";

    /**
     * The name prefix of the values caches.
     */
    public static final String PREFIX_VALUES = "tx-values-";

    /**
     * The name prefix of the versions caches.
     */
    public static final String PREFIX_VERSIONS = "tx-versions-";

    /**
     * The name of the version-manager cache.
     */
    private static final String VERSION_MANAGER_TABLE = "tx-version-manager";

    /**
     * The name of the recovery cache.
     */
    private static final String RECOVERY_TABLE = "tx-recovery";

    /**
     * The name of the transaction id cache.
     */
    private static final String XID_TABLE = "tx-xids";

    /**
     * The service name.
     */
    private final String m_sService;
    }
