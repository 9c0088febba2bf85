package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.PartitionIdentity;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.Service;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.aggregator.AbstractAggregator;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The VersionManager is a background process that is started when the local member joins the service.
 * <p/>
 * While the service has ownership enabled members, the member that owns the 'KEY' of the version manager table
 * aggregates the last stable versions and current write versions of all partitions, derives the consistent read
 * version and publishes both to the version manager table. Every member listens to that table to update its
 * {@link LocalMemberState}, and runs session management via the {@link SessionManager}.
 */
public class VersionManager
        implements Runnable, MemberListener
    {
    // ---- public methods ----------------------------------------------------------------------  

    /**
     * {@inheritDoc}
     */
    public void memberJoined(MemberEvent evt)
        {
        // Every event runs the one-time initialization, whichever member it concerns.
        ensureInitialized(evt.getService());

        // we don't care when other member join - we only care when we join
        Member evtMember = evt.getMember();

        // Only the local member's own join starts the loop. Holding the monitor and checking
        // isRunning keep a second join from starting a second thread.
        if (evtMember.equals(m_localMember))
            {
            synchronized (this)
                {
                if (!isRunning())
                    {
                    start();
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void memberLeft(MemberEvent evt)
        {
        Member evtMember = evt.getMember();

        if (evtMember.equals(m_localMember))
            {
            // Clearing m_fRun ends the loop at its next check. Nothing sets it back to true, so
            // once stopped this instance does not run again.
            stop();
            Thread thread = m_thread;
            if (thread != null)
                {
                thread.interrupt();
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void memberLeaving(MemberEvent evt)
        {
        // no-op
        }

    /**
     * {@inheritDoc}
     * <p/>
     * This method aggregates the consistent read version, but only when it has ownership of the 'KEY'
     * as defined in the {@link #isVersionSenior()}, and dispatches session management to the
     * {@link SessionManager}.
     * <p/>
     */
    public void run()
        {
        CacheFactory.log("Started version manager", CacheFactory.LOG_INFO);
        m_thread = Thread.currentThread();

        SessionManager sessionManager = m_serviceContext.getSessionManager();

        // a point at which the cr version has been obtained
        long lCRVersion = -1;

        // lCRVersion starts at -1, which means not yet read from the version table.
        while (shouldThreadContinue())
            {
            try
                {
                // Nothing is aggregated or managed while no member of the service owns partitions.
                if (hasOwnershipEnabledMembers())
                    {
                    // Every member registers a listener, but only the owner of "KEY" publishes
                    // versions. This keeps a single writer to the version table.
                    ensureListenerRegistered();

                    // if we aren't the service leader don't manage the dependencies
                    if (isVersionSenior())
                        {
                        // lCRVersion is carried across iterations. A member that becomes the owner
                        // later starts from the published value.
                        lCRVersion = aggregateConsistentReadVersion(lCRVersion);
                        }

                    sessionManager.doSessionManagement();
                    }
                }
            catch (Exception e)
                {
                // A failure ends only the current iteration. The loop sleeps and tries again.
                CacheFactory.log("Transaction Version Manager caught exception: " + e, CacheFactory.LOG_WARN);

                Base.log(e);
                }

            // The loop runs about every 500 ms. When it exits, m_fStarted is cleared so isRunning
            // reports false.
            sleep();
            }

        // the thread is about to exit
        m_thread   = null;
        m_fStarted = false;
        }

    /**
     * Verifies that this member is the senior version in the cluster and thus will do the management of versions.
     * @return true if this is the senior most version.
     */
    private boolean isVersionSenior()
        {
        // The key owner of "KEY" in the partitioned service decides which single member aggregates
        // versions.
        return m_localMember.equals(m_service.getKeyOwner("KEY"));
        }

    /**
     * Verifies if the thread should continue processing.
     *
     * @return true if the thread should continue.
     */
    private boolean shouldThreadContinue()
        {
        // The loop ends when stopped, when this thread is interrupted, or when the cluster is no
        // longer running.
        return m_fRun && !Thread.currentThread().isInterrupted() && CacheFactory.getCluster().isRunning();
        }

    /**
     * Registers the {@link VersionListener} on the version manager table if not registered yet.
     */
    private void ensureListenerRegistered()
        {
        if (!m_fListenerRegistered)
            {
            VersionListener versionListener = new VersionListener(m_serviceContext.getServiceName());

            // The listener is filtered to "KEY" and is not lite, so events carry the new value
            // that VersionListener reads.
            m_schema.getVersionManagerTable().addMapListener(versionListener, "KEY", false);
            m_fListenerRegistered = true;
            }
        }

    /**
     * Starts the scheduler thread.
     */
    private void start()
        {
        // The flag is set before the task is handed to the pool, so a concurrent memberJoined that
        // checks isRunning does not start a second one.
        m_fStarted = true;
        m_serviceContext.getThreadPool().execute(this);
        }

    /**
     * Stops the scheduler thread.
     */
    private void stop()
        {
        m_fRun                = false;
        // Clearing the flag makes ensureListenerRegistered register again if the loop is started
        // again.
        m_fListenerRegistered = false;
        }

    /**
     * Aggregates the stable and latest versions and publishes them to the version manager table.
     *
     * @param lCRVersion                the current consistent read version
     * @return the updated consistent read version
     */
    private long aggregateConsistentReadVersion(long lCRVersion)
        {
        // Update our meta map
        NamedCache versionCache = m_schema.getVersionManagerTable();

        // The aggregate is the minimum last stable version and the maximum current write version
        // over all partitions. The published consistent read version only moves forward.
        lCRVersion = ensureVersionInitialized(lCRVersion, versionCache);

        // Aggregate by service transaction versions
        long[] laVersion = (long[]) versionCache.aggregate(getVersionAggregationKeys(),
                new VersionAggregator(m_serviceContext.getServiceName()));

        // update the calc with the latest consistent read version
        if (lCRVersion < laVersion[0])
            {
            // The latest version has updated so the calc needs to as well
            lCRVersion = laVersion[0];
            }
        else
            {
            // The consistent version hasn't been changed so this calc needs to contribute to the aggregation
            laVersion[0] = lCRVersion;
            }

        // update the cache with the latest values
        versionCache.put("KEY", laVersion);

        // For example, with lCRVersion 40 and an aggregate of [35, 60], [40, 60] is published and
        // 40 is kept. With an aggregate of [52, 70], 52 is adopted and [52, 70] is published.
        return lCRVersion;
        }

    /**
     * Returns the keys for all partitions on this service for version aggregation
     *
     * @return the keys for all partitions on this service for versionaggregation.
     */
    private Set<FixedPartitionKey> getVersionAggregationKeys()
        {
        // The partition keys are fetched once and then reused for every aggregation.
        if (m_setPartitions == null)
            {
            m_setPartitions = m_schema.getPartitionSetKeys();
            }

        return m_setPartitions;
        }

    /**
     * Ensures that the provided lCRVersion is initialized from the provided version cache.
     *
     * @param lCRVersion    the current consistent read version.
     * @param versionCache  the cache that contains versions
     *
     * @return a consistent read version
     */
    private long ensureVersionInitialized(long lCRVersion, NamedCache versionCache)
        {
        if (lCRVersion == -1)
            {
            Object oVersions = versionCache.get("KEY");

            // If nothing has been published yet, the consistent read version starts at 0.
            lCRVersion = oVersions == null ? 0 : ((long[]) oVersions)[0];
            }

        return lCRVersion;
        }

    /**
     * @return true if the service has any ownership enabled members
     */
    private boolean hasOwnershipEnabledMembers()
        {
        Set ownershipEnabledMembers = m_service.getOwnershipEnabledMembers();

        // A null or empty member set both mean there are no owners.
        return ownershipEnabledMembers != null && ownershipEnabledMembers.size() > 0;
        }

    /**
     * @return true if the VersionManager is running
     */
    public boolean isRunning()
        {
        return m_fStarted;
        }

    /**
     * Puts the running thread to sleep for a predetermined time
     */
    private void sleep()
        {
        try
            {
            // Thread.sleep clears the interrupt flag when it throws. An interrupt during this
            // sleep is logged and does not end the loop.
            Thread.sleep(500);
            }
        catch (InterruptedException e)
            {
            CacheFactory.log("VersionManager sleep interrupted", CacheFactory.LOG_INFO);
            }
        }

    /**
     * Ensures that the {@link VersionManager} is initialized to the given {@link Service} running within a
     * given {@link ServiceContext}.
     *
     * @param service  a partition service that has an attached VersionManager
     */
    private void ensureInitialized(Service service)
        {
        // This is double-checked on the volatile m_localMember. If the service context is not yet
        // available, m_localMember stays null and a later event retries.
        if (m_localMember == null)
            {
            synchronized (this)
                {
                if (m_localMember == null)
                    {
                    m_service = (PartitionedService) service;
                    m_serviceContext = ServiceContext.getContext(m_service.getInfo().getServiceName());

                    if (m_serviceContext != null)
                        {
                        m_schema      = m_serviceContext.getSchema();
                        m_localMember = m_schema.getLocalMember();
                        }
                    }
                }
            }
        }

    // ----- Inner Class: VersionAggregator ==================================================================--

    /**
     * The VersionAggregator aggregates, over the given partition keys, the minimum last stable version of the
     * partitions' dependency managers and the maximum current write version of the local member state.
     */
    public static class VersionAggregator
            extends AbstractAggregator
            implements ExternalizableLite, PortableObject
        {
        // ---- constructors ----------------------------------------------------------------------

        /**
         * Construct a VersionAggregator instance.
         */
        public VersionAggregator()
            {
            }

        /**
         * Constructs a VersionAggregator for the given service.
         *
         * @param sService  the service name
         */
        public VersionAggregator(String sService)
            {
            // Extracting the key itself means process receives each entry's key, which is a
            // partition key.
            super(new KeyExtractor(IdentityExtractor.INSTANCE));
            m_sService = sService;
            }

        // ----- AbstractAggregator methods ---------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        protected void init(boolean fFinal)
            {
            // do nothing
            }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void process(Object oKey, boolean fFinal)
            {
            // Each aggregated key must be a PartitionIdentity.
            PartitionIdentity key        = (PartitionIdentity) oKey;
            int               iPartition = key.getPartition();

            // compare stable and latest versions
            LocalMemberState lms = LocalMemberState.getMemberState(m_sService);

            // The partition state is created if this member has none for the partition yet.
            LocalPartitionState               lps              = lms.ensureLocalPartitionState(iPartition);
            VersionDependencyManager versionDependencyManager = lps.getDependencyManager();

            // The current write version is member-wide, so every partition on a member contributes
            // the same value.
            compareVersions(m_laVersions, versionDependencyManager.getLastStableVersion(), lms.getCurrentWriteVersion());
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object aggregateResults(Collection collResults)
            {
            init(true);

            // The starting values are the identity for min and max. With no results the pair is
            // returned unchanged. For example, [10, 25] and [7, 30] reduce to [7, 30].
            long[] laAggregatedVersions = new long[] {Long.MAX_VALUE, -1};

            // aggregate the aggregators
            for (Object oResult : collResults)
                {
                long[] laVersions = (long[]) oResult;

                compareVersions(laAggregatedVersions, laVersions[0], laVersions[1]);
                }

            return laAggregatedVersions;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object finalizeResult(boolean fFinal)
            {
            // This is a member's partial result. It is accumulated across all process calls and
            // merged in aggregateResults.
            return m_laVersions;
            }

        /**
         * Keep the lower stable version and the higher current version in the specified versions.
         *
         * @param la           the versions to update
         * @param lStableVer   the next aggregate LastStableVersion
         * @param lCurrentVer  the next aggregate CurrentWriteVersion
         */
        private void compareVersions(long[] la, long lStableVer, long lCurrentVer)
            {
            // A lower stable version and a higher write version always win. For example, [10, 25]
            // compared with 7 and 20 becomes [7, 25].
            if (lStableVer < la[0])
                {
                la[0] = lStableVer;
                }

            if (lCurrentVer > la[1])
                {
                la[1] = lCurrentVer;
                }
            }

        // ---- ExternalizableLite methods --------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        public void readExternal(DataInput in)
                throws IOException
            {
            super.readExternal(in);
            m_sService = (String) ExternalizableHelper.readObject(in);
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            super.writeExternal(out);
            ExternalizableHelper.writeObject(out, m_sService);
            }

        // ---- PortableObject methods ------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        public void readExternal(PofReader in)
                throws IOException
            {
            super.readExternal(in);
            // POF index 10 must match writeExternal.
            m_sService = in.readString(10);
            }

        /**
         * {@inheritDoc}
         */
        public void writeExternal(PofWriter out)
                throws IOException
            {
            super.writeExternal(out);
            out.writeString(10, m_sService);
            }

        // ---- data members ----------------------------------------------------------------------

        /**
         * The service name.
         */
        private String m_sService;

        /**
         * The transaction versions.
         * <p/>
         * [0] = stable version
         * [1] = latest version
         */
        private long[] m_laVersions = new long[]{Long.MAX_VALUE, -1L};
        }

    /**
     * Every member applies the published pair to its own local member state.
     */
    private static class VersionListener
            implements MapListener
        {
        // ----- constructors -----------------------------------------------------------------------------------

        /**
         * Construct a VersionListener that handles the latest version numbers calculated by the VersionManager.
         * @param sService the name of the service this listener is listening for on the local node.
         */
        public VersionListener(String sService)
            {
            m_lms = LocalMemberState.getMemberState(sService);
            }

        // ----- MapListener methods ----------------------------------------------------------------------------

        public void entryDeleted(MapEvent evt)
            {
            // NoOp
            }

        public void entryInserted(MapEvent evt)
            {
            updateLocalMemberState(evt);
            }

        public void entryUpdated(MapEvent evt)
            {
            updateLocalMemberState(evt);
            }

        // ---- helper methods --------------------------------------------------------------------------------

        /**
         * Updates local member state versions
         * @param evt map event containing the latest write version
         */
        private void updateLocalMemberState(MapEvent evt)
            {
            // The published value is a pair: [0] is the consistent read version and [1] is the
            // current write version.
            long[] laVersions = (long[]) evt.getNewValue();

            m_lms.setConsistentReadVersion(laVersions[0]);
            m_lms.setCurrentWriteVersion(laVersions[1]);
            }

        // ---- data members ----------------------------------------------------------------------------------

        /**
         * The local member state.
         */
        private LocalMemberState m_lms;
        }

    // ----- data members ---------------------------------------------------------------------------------

    /**
     * A flag indicating if the VersionManager is started.
     */
    private volatile boolean m_fStarted = false;

    /**
     * The thread running the VersionManager loop.
     */
    private volatile Thread m_thread;

    /**
     * A flag indicating if the VersionManager should keep running.
     */
    private volatile boolean m_fRun = true;

    /**
     * The transaction fixed partition set keys
     */
    private volatile Set<FixedPartitionKey> m_setPartitions = null;

    /**
     * The {@link ServiceContext} representing this version manager's service context.
     */
    private ServiceContext m_serviceContext;

    /**
     * The transaction {@link Schema} of the service.
     */
    private Schema m_schema;

    /**
     * A flag indicating if the {@link MapListener} is registered.
     */
    private volatile boolean m_fListenerRegistered;

    /**
     * The local {@link Member}.
     */
    private volatile Member m_localMember;

    /**
     * The {@link PartitionedService} that the VersionManager resides.
     */
    private volatile PartitionedService m_service;
    }
