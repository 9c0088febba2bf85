/*
 * Collects the client-side state of one transaction: the written values by table, the versioned
 * keys written by table, and a Transcript of deferred operations with an optional action that
 * sends them. It also holds the read version, the minimum monotonic read version and the commit
 * version. getModifiedTables joins the tables with recorded keys and the tables named in the
 * pending Transcript. The start time is taken at construction and drives getActiveMillis.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.Transcript;
import com.tangosol.coherence.transaction.internal.TranscriptImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Session is the client-side data of one transaction: the values it wrote per table, its versioned keys per table,
 * the operations deferred for later sending, its read and commit versions and its start time.
 */
public class Session
    {
    /**
     * @return the client data: table name to the map of natural key to value written
     */
    public Map<String, Map<?, ?>> getClientData()
        {
        // Returns the live map, so callers add tables and values to it directly.
        return m_mapClientData;
        }

    /**
     * @return the map of table name to the Set of XidSyntheticKeys written
     */
    public Map getSyntheticKeyMap()
        {
        return m_mapSynKeys;
        }

    /**
     * Record the versioned keys written in a table.
     *
     * @param sTable      the table name
     * @param xidSynKeys  the XidSyntheticKeys
     */
    public void recordSyntheticKeys(String sTable, Set xidSynKeys)
        {
        // Merges into any set already recorded for the table, so repeated calls for one table add
        // up; a key recorded twice is kept once in the HashSet.
        m_mapSynKeys.computeIfAbsent(sTable, s -> new HashSet()).addAll(xidSynKeys);
        }

    /**
     * @return true if a key was written
     */
    public boolean hasMutations()
        {
        // Only recorded versioned keys count: a session whose writes are still only in the pending
        // Transcript reports false here, while getModifiedTables already lists those tables.
        return !m_mapSynKeys.isEmpty();
        }

    /**
     * @return the tables written, including those of the pending operations
     */
    public Set<String> getModifiedTables()
        {
        Set<String> setTables = new HashSet<String>(m_mapSynKeys.keySet());
        setTables.addAll(getPendingTranscript().getModifiedTables());
        return setTables;
        }

    /**
     * @return the operations deferred for later sending
     */
    public Transcript getPendingTranscript()
        {
        return m_transcript;
        }

    /**
     * @param action  the action that sends the pending operations
     */
    public void setFlushAction(Runnable action)
        {
        m_actionFlush = action;
        }

    /**
     * Send the pending operations.
     */
    public void flushPendingTranscript()
        {
        // If no flush action was set, the pending operations stay in the Transcript and nothing is
        // sent.
        if (m_actionFlush != null)
            {
            m_actionFlush.run();
            }
        }

    /**
     * @return the commit version
     */
    public long getCommitVersion()
        {
        return m_lCommitVersion;
        }

    /**
     * Raise the commit version.
     *
     * @param lVersion  the version
     */
    public void setCommitVersion(long lVersion)
        {
        // Keeps the larger value, so the commit version never drops. With 10 recorded, passing 7
        // leaves 10 and passing 12 gives 12; a first call replaces the initial -1 with any value
        // of -1 or more.
        m_lCommitVersion = Math.max(m_lCommitVersion, lVersion);
        }

    /**
     * @return the version the transaction reads at, or -1 if not fixed yet
     */
    public long getReadVersion()
        {
        return m_lReadVersion;
        }

    /**
     * @param lVersion  the version the transaction reads at
     */
    public void setReadVersion(long lVersion)
        {
        m_lReadVersion = lVersion;
        }

    /**
     * @return the lowest version a monotonic read may use
     */
    public long getMinimumMonotonicReadVersion()
        {
        // Starts at 0 until it is set.
        return m_lMinReadVersion;
        }

    /**
     * @param lVersion  the lowest version a monotonic read may use
     */
    public void setMinimumMonotonicReadVersion(long lVersion)
        {
        m_lMinReadVersion = lVersion;
        }

    /**
     * @return the time the session started, in milliseconds
     */
    public long getTimestamp()
        {
        return m_lTimestamp;
        }

    /**
     * @return the milliseconds since the session started
     */
    public long getActiveMillis()
        {
        // Based on wall-clock time, so a clock change during the session shifts the result.
        return System.currentTimeMillis() - m_lTimestamp;
        }

    /**
     * The client data per table.
     */
    private final Map<String, Map<?, ?>> m_mapClientData = new HashMap<String, Map<?, ?>>();

    /**
     * The XidSyntheticKeys per table.
     */
    private final Map<String, Set> m_mapSynKeys = new HashMap<String, Set>();

    /**
     * The pending operations.
     */
    private final Transcript m_transcript = new TranscriptImpl();

    /**
     * The action sending the pending operations.
     */
    private Runnable m_actionFlush;

    /**
     * The commit version.
     */
    private long m_lCommitVersion = -1;

    /**
     * The read version.
     */
    private long m_lReadVersion = -1;

    /**
     * The minimum monotonic read version.
     */
    private long m_lMinReadVersion;

    /**
     * The start time.
     */
    private final long m_lTimestamp = System.currentTimeMillis();
    }
