package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.net.cache.OldCache;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ValuesEvictionPolicy is an EvictionPolicy implementation which, when an eviction is requested, determines a version ceiling for the locally owned partitions and invokes a processor on each of them to prune the stored versions up to that ceiling.
 */
public class ValuesEvictionPolicy
        implements OldCache.EvictionPolicy, Runnable
    {
    /**
     * This is the fraction of the distance from the lowest unpruned version to the current write
     * version that one prune covers. For example, lowest 100 and current 500 give round(100 + 400
     * * 0.25 + 0.5) = 201.
     */
    private final static double GC_THRESHOLD = 0.25;
    /**
     * Constructor for the <code>ValuesEvictionPolicy</code> class.
     *
     * @param tableInfo  The table info associated with this eviction policy.
     */
    public ValuesEvictionPolicy(TableInfo tableInfo)
        {
        m_tableInfo = tableInfo;
        m_sTable    = tableInfo.getTableName();
        m_context   = ServiceContext.getContext(tableInfo.getServiceName());
        m_memberState = m_context.getMemberState();
        // Every field is assigned before this line, so the pool thread that runs this policy sees
        // them set. That thread then blocks until the first eviction request.
        m_context.getThreadPool().execute(this);
        }

    /**
     * {@inheritDoc}
     */
    public void requestEviction(int cMaximum)
        {
        // cMaximum is not used, and no entries are evicted here; the request only wakes the
        // pruning thread. A notify that arrives while a prune is running finds no waiter and has
        // no effect.
        synchronized (this)
            {
            // wake the pruning thread
            notify();
            }
        }

    /**
     * {@inheritDoc}
     */
    public void entryTouched(ConfigurableCacheMap.Entry entry)
        {
        }

    /**
     * {@inheritDoc}
     */
    public String getName()
        {
        return getClass().getName();
        }

    /**
     * {@inheritDoc}
     */
    public void run()
        {
        try
            {
            // The loop ends when the thread is interrupted. An interrupt during the wait leaves
            // through the InterruptedException handler.
            while (!Thread.interrupted())
                {
                 waitToBeNotified();

                CacheFactory.log("Starting Transactional Storage Prune.", CacheFactory.LOG_DEBUG);
                try
                    {
                    Collection<LocalPartitionState> collPartitions = m_memberState.getAllPartitions();
                    // One ceiling is computed for all local partitions, and the same value is sent
                    // to each of them.
                    long lCeiling = determineCeiling(collPartitions);
                    for (LocalPartitionState lps : collPartitions)
                        {
                        sendGcRequest(lps.getPartition(), lCeiling);
                        }
                    }
                catch(Exception e)
                    {
                    // A failure ends the current round, so the remaining partitions are not
                    // pruned. The loop then goes back to waiting for the next request.
                    e.printStackTrace();
                    CacheFactory.log("An exception was caught by the Storage Reaper: " + e, CacheFactory.LOG_WARN);
                    }

                CacheFactory.log("Completed Transactional Storage Prune.", CacheFactory.LOG_DEBUG);
                }
            }
        catch (InterruptedException e)
            {
            // terminate thread
            }
        }

    /**
     * Send the storage reaper to be executed on the specified partition.
     *
     * @param iPartition  The partition we are sending the GC request to.
     * @param lCeiling  The version ceiling to prune.
     */
    private void sendGcRequest(int iPartition, long lCeiling)
        {
        NamedCache values = m_context.getSchema().getValuesTableByName(m_sTable);
        // The key carries the partition number; the processor reads it back through
        // PartitionIdentity to find the partition to prune.
        values.invoke(new FixedPartitionKey(iPartition, 0),
                  new StorageReaperProcessor(lCeiling, m_tableInfo));
        }

    /**
     * Suspend the execution of this thread until an eviction is requested.
     *
     * @throws InterruptedException
     */
    private void waitToBeNotified()
            throws InterruptedException
        {
        synchronized (this)
            {
            // Any return from wait, including a spurious wake-up, starts a prune.
            wait();
            }
        }

    /**
     * Based on the current write-version and the versions already pruned, determine a ceiling to prune to for all locally-owned partitions. The new ceiling lies GC_THRESHOLD of the way from the lowest unpruned version to the current write-version.
     *
     * @param collPartitions  The locally-owned partitions.
     *
     * @return  The version ceiling that this member will prune to.
     */
    private long determineCeiling(Collection<LocalPartitionState> collPartitions)
        {
        long lMin = Long.MAX_VALUE;
        long lMax = -1;
        for(LocalPartitionState lps : collPartitions)
            {
            lMax = m_memberState.getCurrentWriteVersion();
            long lLastGcCeiling = lps.getLastGcCeiling();
            // A last ceiling of -1 means this partition has not been pruned yet.
            if (lLastGcCeiling != -1)
                {
                // The first unpruned version of a partition is one above its last ceiling. The
                // lowest of these across partitions is kept.
                lMin = Math.min(lMin, lLastGcCeiling + 1); 
                }
            else
                {
                for (VersionIndex index : lps.getExistingVersionIndexes().values())
                    {
                    lMin = Math.min(lMin, index.getOldestHistoricalVersion());
                    }
                }
            }
        // Adding 0.5 before Math.round pushes the result up by one whenever the product is a whole
        // number. For example, 200 becomes 201.
        // The ceiling never passes the consistent-read version: its readers need the versions below it.
        return Math.min(Math.round((lMax - lMin) * GC_THRESHOLD + lMin + 0.5),
                m_memberState.getConsistentReadVersion());
        }

    /**
     * EntryProcessor that prunes the stored versions of a partition up to a version ceiling.
     */
    public static class StorageReaperProcessor
            extends AbstractProcessor
            implements PortableObject
        {
        /**
         * Default constructor.
         */
        public StorageReaperProcessor()
            {
            }

        /**
         * Constructor for the <code>StorageReaperProcessor</code> class.
         *
         * @param lCeiling  The version ceiling to prune to.
         * @param tableInfo  The table information.
         */
        public StorageReaperProcessor(long lCeiling, TableInfo tableInfo)
            {
            m_lCeiling   = lCeiling;
            m_tableInfo = tableInfo;
            }

        /**
         * Prune any versions up to the specified version ceiling.
         *
         * @param entry  The entry to run prune against.
         * @return  null, but just runs the prune.
         */
        public Object process(InvocableMap.Entry entry)
            {
            // A processor made by the default constructor, or rebuilt through POF (which restores
            // no fields), has no table info and prunes nothing.
            if (m_tableInfo == null)
                {
                return null;
                }
            deleteFromStorage(((PartitionIdentity) entry.getKey()).getPartition(), m_lCeiling);
            return null;
            }

        /**
         * Prune the version indexes of the specified partition up to the specified ceiling and delete the pruned keys from the versions and values tables.
         *
         * @param iPartition  The partition to prune.
         * @param lCeiling    The version ceiling to prune to.
         */
        private void deleteFromStorage(int iPartition, long lCeiling)
            {
            String             sService    = m_tableInfo.getServiceName();
            ServiceContext     ctx         = ServiceContext.getContext(sService);
            LocalMemberState   lms         = ctx.getMemberState();
            CacheService       service     = ctx.getService();
            LocalPartitionState lps        = lms.getLocalPartitionState(iPartition);
            Collection<VersionIndex> collIndexes = lps.getExistingVersionIndexes().values();
            // The ceiling is recorded before any deletion, so the next determineCeiling starts
            // above it even if a deletion below throws.
            lps.setLastGcCeiling(lCeiling);
            for (VersionIndex index : collIndexes)
                {
                // The keys pruned from the index decide which rows are removed from both the
                // versions table and the values table.
                Set<XidSyntheticKey> setKeys = index.pruneVersions(lCeiling);
                String            sTable      = index.getTable();
                BackingMapManagerContext context = service.getBackingMapManager().getContext();

                deleteFromVersions(context, sTable, setKeys, index);
                deleteFromValues(context, sTable, setKeys);
                }
            }

        /**
         * Delete the specified Synthetic Keys from the versions table. Initial keys are kept with their version negated.
         *
         * @param context  The backing map context to use.
         * @param sTable   The table name to delete from.
         * @param setKeys  The keys to delete.
         * @param index    The version index we are deleting for.
         */
        private void deleteFromVersions(BackingMapManagerContext context, String sTable, Set<XidSyntheticKey> setKeys, VersionIndex index)
            {
            sTable = Schema.getPhysicalVersionsTableName(sTable);
            final Map map = context.getBackingMap(sTable);
            for (XidSyntheticKey key : setKeys)
                {
                final Object binKey = context.getKeyToInternalConverter().convert(key);
                // An initial key keeps its row, with the version negated. For example, 42 is
                // stored as -42. Every other pruned key is removed.
                if (index.isInitialKey(key))
                    {
                    long lVersion = (Long) context.getValueFromInternalConverter().convert(map.get(binKey));
                    map.put(binKey, context.getValueToInternalConverter().convert(lVersion * -1));
                    }
                else
                    {
                    map.remove(binKey);
                    }
                }
            }

        /**
         * Delete the specified Synthetic Keys from the values table.
         *
         * @param context  The backing map context to use.
         * @param sTable   The table name to delete from.
         * @param setKeys  The keys to delete.
         */
        private void deleteFromValues(BackingMapManagerContext context, String sTable, Set<XidSyntheticKey> setKeys)
            {
            sTable = Schema.getPhysicalValuesTableName(sTable);
            final Map map = context.getBackingMap(sTable);
            for (Iterator iter = setKeys.iterator(); iter.hasNext();)
                {
                    map.remove(context.getKeyToInternalConverter().convert(iter.next()));
                }
            }

        /**
         * @param in  PofReader to use.
         * @throws IOException
         */
        public void readExternal(PofReader in)
                throws IOException
            {
            }

        /**
         * @param out  PofWriter to use.
         * @throws IOException
         */
        public void writeExternal(PofWriter out)
                throws IOException
            {
            }

        /**
         * The version ceiling to prune to.
         */
        private long m_lCeiling;

        /**
         * The table information for which storage will be pruned.
         */
        private TableInfo m_tableInfo;
        }

    /**
     * The ServiceContext associated with this EvictionPolicy.
     */
    private final ServiceContext m_context;
    
    /**
     * The LocalMemberState of the service.
     */
    private final LocalMemberState m_memberState;

    /**
     * The table-info associated with this eviction policy.
     */
    private final TableInfo m_tableInfo;

    /**
     * The table that this eviction policy services.
     */
    private final String m_sTable;
    }
