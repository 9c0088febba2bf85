/*
 * Holds one member's per-partition transactional state: a VersionDependencyManager built from the
 * member state, KeyIndex and VersionIndex objects created on first use and keyed by logical table
 * name, and the ceiling of the last version prune. The index maps are concurrent and filled
 * through computeIfAbsent, so threads that ask for the same table at the same time get the same
 * index object. The prune ceiling starts at -1 and changes only through setLastGcCeiling.
 */
package com.tangosol.coherence.transaction.internal.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalPartitionState is this member's state of one partition: its version dependencies, and the key and version
 * indexes of each table.
 */
public class LocalPartitionState
    {
    /**
     * Construct a LocalPartitionState.
     *
     * @param lms         the member state
     * @param iPartition  the partition
     */
    public LocalPartitionState(LocalMemberState lms, int iPartition)
        {
        m_iPartition        = iPartition;
        m_dependencyManager = new VersionDependencyManager(lms);
        }

    /**
     * @return the partition
     */
    public int getPartition()
        {
        return m_iPartition;
        }

    /**
     * @return the version dependency manager of the partition
     */
    public VersionDependencyManager getDependencyManager()
        {
        return m_dependencyManager;
        }

    /**
     * Return the key index of a table, creating it if needed.
     *
     * @param sTable  the logical table name
     *
     * @return the key index
     */
    public KeyIndex getKeyIndex(String sTable)
        {
        // computeIfAbsent on the ConcurrentHashMap creates at most one KeyIndex per table, even
        // when first calls race; each one is built with this partition number.
        return m_mapKeyIndexes.computeIfAbsent(sTable, s -> new KeyIndex(m_iPartition));
        }

    /**
     * Return the version index of a table, creating it if needed.
     *
     * @param sTable  the logical table name
     *
     * @return the version index
     */
    public VersionIndex ensureVersionIndex(String sTable)
        {
        // The table name itself is passed to the VersionIndex constructor.
        return m_mapVersionIndexes.computeIfAbsent(sTable, VersionIndex::new);
        }

    /**
     * @return the version indexes by table name
     */
    public Map<String, VersionIndex> getExistingVersionIndexes()
        {
        // Returns the live map, not a copy, and creates nothing, so a table never passed to
        // ensureVersionIndex is absent from it.
        return m_mapVersionIndexes;
        }

    /**
     * @return the ceiling of the last prune, or -1 if never pruned
     */
    public long getLastGcCeiling()
        {
        return m_lLastGcCeiling;
        }

    /**
     * @param lCeiling  the ceiling of the last prune
     */
    public void setLastGcCeiling(long lCeiling)
        {
        // The field is volatile, so a ceiling set here is seen by later reads on other threads;
        // any value is accepted, including one lower than before.
        m_lLastGcCeiling = lCeiling;
        }

    /**
     * The partition.
     */
    private final int m_iPartition;

    /**
     * The version dependency manager.
     */
    private final VersionDependencyManager m_dependencyManager;

    /**
     * The key index per table.
     */
    private final Map<String, KeyIndex> m_mapKeyIndexes = new ConcurrentHashMap<String, KeyIndex>();

    /**
     * The version index per table.
     */
    private final Map<String, VersionIndex> m_mapVersionIndexes = new ConcurrentHashMap<String, VersionIndex>();

    /**
     * The ceiling of the last prune.
     */
    private volatile long m_lLastGcCeiling = -1;
    }
