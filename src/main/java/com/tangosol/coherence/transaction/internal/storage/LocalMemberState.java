/*
 * Holds one service's transactional state on this member. States are kept in a static map by
 * service name, so every caller shares one instance until newMemberState replaces it. Each
 * instance owns its partition states, created on first access, as well as the write locks, the
 * current write and consistent-read versions, and a JmxStats whose MBeans are registered when the
 * instance is built. The write version only moves upward, under VERSION_LOCK.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalMemberState is this member's transactional state of one service: the partition states, the locks, the current
 * write version, the consistent-read version and the statistics.
 */
public class LocalMemberState
    {
    /**
     * Construct a LocalMemberState.
     *
     * @param sService  the service name
     */
    private LocalMemberState(String sService)
        {
        // Building JmxStats registers the service MBean and replaces any registered for the same
        // service, so a new state also shows fresh counters starting at zero.
        m_jmxStats = new JmxStats(sService);
        }

    /**
     * Return the member state of a service, creating it if needed.
     *
     * @param sService  the service name
     *
     * @return the member state
     */
    public static LocalMemberState getMemberState(String sService)
        {
        // computeIfAbsent builds at most one state per service even under concurrent calls, so all
        // callers see the same instance.
        return s_mapStates.computeIfAbsent(sService, LocalMemberState::new);
        }

    /**
     * Replace the member state of a service by a new one, as the service (re)starts on this member.
     *
     * @param sService  the service name
     *
     * @return the new member state
     */
    public static LocalMemberState newMemberState(String sService)
        {
        LocalMemberState lms = new LocalMemberState(sService);
        // The put replaces any earlier state outright: its partitions, locks and versions are not
        // carried over, and holders of the old instance keep using it.
        s_mapStates.put(sService, lms);
        return lms;
        }

    /**
     * Return the state of a partition, creating it if needed.
     *
     * @param iPartition  the partition
     *
     * @return the partition state
     */
    public LocalPartitionState ensureLocalPartitionState(int iPartition)
        {
        // Each partition state gets this member state and its partition number; the first caller
        // creates it and later callers reuse it.
        return m_mapPartitions.computeIfAbsent(iPartition, i -> new LocalPartitionState(this, i));
        }

    /**
     * Return the state of a partition (created if needed, as by ensureLocalPartitionState).
     *
     * @param iPartition  the partition
     *
     * @return the partition state
     */
    public LocalPartitionState getLocalPartitionState(int iPartition)
        {
        return ensureLocalPartitionState(iPartition);
        }

    /**
     * @return the partition states of this member
     */
    public Collection<LocalPartitionState> getAllPartitions()
        {
        // The returned collection is a live view of the map, so partitions created later appear in
        // it.
        return m_mapPartitions.values();
        }

    /**
     * @return the current write version
     */
    public long getCurrentWriteVersion()
        {
        return m_lCurrentWriteVersion;
        }

    /**
     * Raise the current write version; a null or lower version is ignored.
     *
     * @param lVersion  the version
     */
    public void setCurrentWriteVersion(Long lVersion)
        {
        synchronized (VERSION_LOCK)
            {
            // The check and the write run under VERSION_LOCK so two raises cannot interleave: from
            // 5, a call with 7 sets 7, while 3 or null leaves 5.
            if (lVersion != null && lVersion > m_lCurrentWriteVersion)
                {
                m_lCurrentWriteVersion = lVersion;
                }
            }
        }

    /**
     * @return the consistent-read version
     */
    public long getConsistentReadVersion()
        {
        return m_lConsistentReadVersion;
        }

    /**
     * @param lVersion  the consistent-read version
     */
    public void setConsistentReadVersion(long lVersion)
        {
        // Unlike the write version, this setter does not compare, so it can lower the value.
        m_lConsistentReadVersion = lVersion;
        }

    /**
     * @return the statistics of the service
     */
    public JmxStats getJmxStats()
        {
        return m_jmxStats;
        }

    /**
     * The monitor guarding the write version and the version dependencies.
     */
    public final Object VERSION_LOCK = new Object();

    /**
     * The member states by service name.
     */
    private static final Map<String, LocalMemberState> s_mapStates = new ConcurrentHashMap<String, LocalMemberState>();

    /**
     * The partition states by partition.
     */
    private final Map<Integer, LocalPartitionState> m_mapPartitions = new ConcurrentHashMap<Integer, LocalPartitionState>();

    /**
     * The write locks: holder per table and synthetic key (see LockManager).
     */
    final Map<List<Object>, TransactionId> m_mapLocks = new ConcurrentHashMap<List<Object>, TransactionId>();

    /**
     * The statistics.
     */
    private final JmxStats m_jmxStats;

    /**
     * The current write version.
     */
    private volatile long m_lCurrentWriteVersion;

    /**
     * The consistent-read version.
     */
    private volatile long m_lConsistentReadVersion;
    }
