package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * VersionDependencyManager tracks the versions that running transactions depend on, so that the last stable version can be determined.
 */
public class VersionDependencyManager
    {
    /**
     * Constructor for the <code>VersionDependencyManager</code> class.
     *
     * @param lms  The LocalMemberState instance to use.
     */
    public VersionDependencyManager(LocalMemberState lms)
        {
        m_memberState = lms;
        }

    /**
     * Add the specified Xid to the index and associate it with the current write version.
     *
     * @param xid  The Xid to add.
     * @return  The version number associated with the newly added dependency.
     */
    public long addDependency(TransactionId xid)
        {
        long lCurrent;
        // The current write version is read and registered under the same lock, so it cannot
        // change in between. Any earlier dependency of this transaction is dropped first.
        synchronized (m_memberState.VERSION_LOCK)
            {
            removeExistingDependency(xid);
            lCurrent = m_memberState.getCurrentWriteVersion();
            addDependency(xid, lCurrent);
            }
        return lCurrent;
        }

    /**
     * Add the specified Xid to the index and associate it with the specified version.
     *
     * @param xid  The Xid to add.
     * @param lVersion  The version to associate with this Xid.
     */
    public void addDependency(TransactionId xid, long lVersion)
        {
        // This overload does not remove an earlier dependency of the same transaction. The caller
        // must make sure there is none, or the old version keeps the transaction in m_versions
        // while the reverse index points to the new version.
        synchronized (m_memberState.VERSION_LOCK)
            {
            Set<TransactionId> setXids = (Set<TransactionId>) m_versions.get(lVersion);
            if (setXids == null)
                {
                setXids = new HashSet<TransactionId>();
                m_versions.set(lVersion, setXids);
                }
            setXids.add(xid);
            m_mapReverseIndex.put(xid, Base.makeLong(lVersion));
            }
        }

    /**
     * Update the version dependency of this Xid to the new version.
     *
     * @param xid  The Xid to add.
     * @param lVersion  The version to be associated with this Xid.
     */
    public void updateDependency(TransactionId xid, long lVersion)
        {
        synchronized (m_memberState.VERSION_LOCK)
            {
            final Long currentVersion = m_mapReverseIndex.get(xid);
            if (currentVersion == null)
                {
                CacheFactory.log("Attempted to update dependency for Xid: " + xid + " but no dependency exists.", CacheFactory.LOG_WARN);
                }
            else if (currentVersion != lVersion)
                {
                // The Long is unboxed for this comparison, so the same version value leaves the
                // dependency unchanged.
                removeExistingDependency(xid);
                addDependency(xid, lVersion);
                }
            }
        }

    /**
     * Erase all information about dependent versions associated with this transaction.
     *
     * @param xid  The Xid to erase.
     * @param lVersion  The version to set the current write version to.
     */
    public void commitVersionDependency(TransactionId xid, long lVersion)
        {
        synchronized (m_memberState.VERSION_LOCK)
            {
            // The dependency is released and the write version is set under one lock hold, so no
            // reader sees only one of the two changes.
            releaseVersionDependency(xid);
            m_memberState.setCurrentWriteVersion(lVersion);
            }
        }

    /**
     * Erase all information about dependent versions associated with this transaction without setting the current write version.
     *
     * @param xid  The Xid to erase.
     */
    public void releaseVersionDependency(TransactionId xid)
        {
        synchronized (m_memberState.VERSION_LOCK)
            {
            removeExistingDependency(xid);
            }
        }

    /**
     * Return the last stable version. If no dependencies are recorded, this will return the current write version.
     *
     * @return  The last stable version available.
     */
    public long getLastStableVersion()
        {
        synchronized (m_memberState.VERSION_LOCK)
            {
            // The SparseArray's first index is the lowest version any recorded transaction depends
            // on. For example, dependencies at 5 and 9 give 5.
            return m_versions.isEmpty() ? m_memberState.getCurrentWriteVersion() : m_versions.getFirstIndex();
            }
        }

    /**
     * Determine if a given Xid is recorded.
     *
     * @param xid  The Xid in question.
     *
     * @return <code>true</code> if a dependency exists, otherwise <code>false</code>.
     */
    public boolean containsDependency(TransactionId xid)
        {
        synchronized (m_memberState.VERSION_LOCK)
            {
            return m_mapReverseIndex.containsKey(xid);
            }
        }

    /**
     * Remove an existing dependency from this manager, if it exists. The caller is expected to hold the version lock.
     *
     * @param xid  The Xid of the dependency to remove.
     */
    private void removeExistingDependency(TransactionId xid)
        {
        final Long version = m_mapReverseIndex.get(xid);
        if (version != null)
            {
            Set setXids = (Set) m_versions.get(version);
            
            if (setXids == null)
                {
                return;
                }

            // When the last transaction for a version goes, the whole slot is removed. An empty
            // set left behind would keep that version as the last stable one.
            if (setXids.size() == 1)
                {
                m_versions.remove(version);
                }
            else
                {
                setXids.remove(xid);
                }
            m_mapReverseIndex.remove(xid);
            }
        }

    /**
     * The map of version to the set of dependent Xids.
     */
    private SparseArray m_versions = new SparseArray();

    /**
     * The map of Xid to Version for reverse-lookup.
     */
    private Map<TransactionId, Long> m_mapReverseIndex = new HashMap<TransactionId, Long>();

    /**
     * The LocalMemberState to use.
     */
    private final LocalMemberState m_memberState;
    }
