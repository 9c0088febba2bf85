/*
 * Tracks, for each synthetic key of one table, a sorted map from commit version to the committing
 * transaction, plus the first transaction ever committed for that key. addVersion fills both maps.
 * Readers get the transaction visible at a version or the one committed before a given
 * transaction, and pruneVersions drops history that no reader at or above a ceiling can reach.
 * Every method synchronizes on the instance, so the plain HashMaps and TreeMaps are touched only
 * under that lock.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * VersionIndex holds, per synthetic key of a table in one partition, the transactions committed for the key by
 * commit version.
 */
public class VersionIndex
    {
    /**
     * Construct a VersionIndex.
     *
     * @param sTable  the logical table name
     */
    public VersionIndex(String sTable)
        {
        m_sTable = sTable;
        }

    /**
     * @return the logical table name
     */
    public String getTable()
        {
        return m_sTable;
        }

    /**
     * Record that a transaction committed a key at a version.
     *
     * @param key       the synthetic key
     * @param xid       the committing transaction
     * @param lVersion  the commit version
     */
    public synchronized void addVersion(SyntheticKey key, TransactionId xid, long lVersion)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(key);
        if (map == null)
            {
            m_mapVersions.put(key, map = new TreeMap<Long, TransactionId>());
            // The initial transaction is recorded only when the key's map is first created; later
            // versions and pruning never change it, and no method here removes entries.
            m_mapInitial.put(key, xid);
            }
        // A second commit at the same version replaces the transaction stored for it.
        map.put(lVersion, xid);
        }

    /**
     * Return the transaction committed at the highest version not above a version.
     *
     * @param key       the synthetic key
     * @param lVersion  the read version
     *
     * @return the transaction, or null if none
     */
    public synchronized TransactionId getXid(SyntheticKey key, long lVersion)
        {
        NavigableMap<Long, TransactionId> map   = m_mapVersions.get(key);
        // floorEntry gives the newest commit at or below lVersion. With version 5 mapped to A and
        // 9 to B, reading at 7 gives A, at 9 gives B and at 4 gives null.
        Map.Entry<Long, TransactionId>    entry = map == null ? null : map.floorEntry(lVersion);

        return entry == null ? null : entry.getValue();
        }

    /**
     * Return the transaction committed for a key just before a transaction (the newest one if that transaction is not
     * in the index).
     *
     * @param key  the synthetic key
     * @param xid  the transaction
     *
     * @return the previous transaction, or null if none
     */
    public synchronized TransactionId getPreviousXid(SyntheticKey key, TransactionId xid)
        {
        NavigableMap<Long, TransactionId> map     = m_mapVersions.get(key);
        TransactionId                     xidPrev = null;
        if (map != null)
            {
            // Walks in ascending version order and keeps the entry seen just before xid. If xid is
            // the oldest, the result is null; if xid is absent, the loop ends on the newest.
            for (TransactionId xidNext : map.values())
                {
                if (xidNext.equals(xid))
                    {
                    break;
                    }
                xidPrev = xidNext;
                }
            }
        return xidPrev;
        }

    /**
     * @return a copy of the set of synthetic keys with a committed version
     */
    public synchronized Set getAllKeys()
        {
        return new HashSet(m_mapVersions.keySet());
        }

    /**
     * @return the lowest version held, or Long.MAX_VALUE if none
     */
    public synchronized long getOldestHistoricalVersion()
        {
        long lMin = Long.MAX_VALUE;
        for (NavigableMap<Long, TransactionId> map : m_mapVersions.values())
            {
            // firstKey cannot fail here: addVersion always puts a version into a new map, and
            // pruning keeps the floor version, so no map is empty.
            lMin = Math.min(lMin, map.firstKey());
            }
        return lMin;
        }

    /**
     * Remove the versions no reader at or above a ceiling can see: for each key, every version below the newest one
     * not above the ceiling.
     *
     * @param lCeiling  the version ceiling
     *
     * @return the XidSyntheticKeys of the removed versions
     */
    public synchronized Set<XidSyntheticKey> pruneVersions(long lCeiling)
        {
        Set<XidSyntheticKey> setPruned = new HashSet<XidSyntheticKey>();
        for (Map.Entry<SyntheticKey, NavigableMap<Long, TransactionId>> entry : m_mapVersions.entrySet())
            {
            NavigableMap<Long, TransactionId> map = entry.getValue();
            // Versions above the ceiling stay, and so does the newest one at or below it, because
            // a reader at the ceiling still sees that one. Example: versions 3, 5 and 9 with
            // ceiling 6 keep 5 and 9 and remove 3; with ceiling 2 floorKey is null and nothing is
            // removed.
            Long                              lKeep = map.floorKey(lCeiling);
            if (lKeep != null)
                {
                for (Iterator<TransactionId> iter = map.headMap(lKeep, false).values().iterator(); iter.hasNext(); )
                    {
                    setPruned.add(new XidSyntheticKey(entry.getKey(), iter.next()));
                    // Removing through the headMap view's iterator deletes the version from the
                    // key's map itself.
                    iter.remove();
                    }
                }
            }
        return setPruned;
        }

    /**
     * Determine whether a key is the first version committed for its synthetic key.
     *
     * @param key  the versioned key
     *
     * @return true if it is the initial version
     */
    public synchronized boolean isInitialKey(XidSyntheticKey key)
        {
        // Rebuilds the SyntheticKey from key.getKey() and compares with the first transaction
        // recorded, which stays even after its version is pruned.
        return key.getXid().equals(m_mapInitial.get(new SyntheticKey(key.getKey())));
        }

    /**
     * The logical table name.
     */
    private final String m_sTable;

    /**
     * The committed versions per synthetic key.
     */
    private final Map<SyntheticKey, NavigableMap<Long, TransactionId>> m_mapVersions =
            new HashMap<SyntheticKey, NavigableMap<Long, TransactionId>>();

    /**
     * The first transaction committed per synthetic key.
     */
    private final Map<SyntheticKey, TransactionId> m_mapInitial = new HashMap<SyntheticKey, TransactionId>();
    }
