/*
 * Recovers transactions left open by a cluster member that has departed. A member-left event is
 * handed to a RecoveryHandler on the service context's thread pool. The handler waits, then claims
 * the failed member in the recovery table with a conditional put, so that only one surviving
 * member goes on. It then gathers that member plus any members the failed member was itself
 * recovering. For each of these, the XidManager's block ids feed a RecoveryFilter that is
 * aggregated against every table's values cache to find keys still locked by those transactions.
 * Each transaction is committed if the versions table holds a row it wrote, and rolled back
 * otherwise.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.ExtractorFilter;
import com.tangosol.util.filter.NotFilter;
import com.tangosol.util.filter.PresentFilter;
import com.tangosol.util.processor.ConditionalPut;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* The RecoveryManager is responsible for initiating transaction
* recovery after a member has left the cluster.
*/
public class RecoveryManager
    {
    // ----- RecoveryManager methods ----------------------------------------

    /**
    * Recover transactions associated with the member that left.
    *
    * @param event the MemberEvent that caused this recovery
    */
    public void initiateRecovery(MemberEvent event)
        {
        // Events about this member itself are skipped, as is any event once the local cluster has
        // stopped running, since the recovery work below needs live caches.
        if (!event.isLocal() && CacheFactory.getCluster().isRunning())
            {
            ServiceContext ctx = ServiceContext.getContext(event.getService().getInfo().getServiceName());
            // A null context means the event's service has no transaction context registered, so
            // there is nothing to recover for it.
            if (ctx != null)
                {
                CacheFactory.log(String.format("%s %s", RECOVERY_LOG_MSG, event.getMember().toString()), CacheFactory.LOG_INFO);

                // The handler runs on the context's thread pool, so the delay and the cache calls
                // below happen off the thread delivering the event.
                ctx.getThreadPool().execute(new RecoveryHandler(event, ctx));
                }
            }
        }

    // ----- inner class: RecoveryHandler -----------------------------------
    private class RecoveryHandler
            implements Runnable
        {
        private RecoveryHandler(MemberEvent event, ServiceContext ctx)
            {
            super();

            // m_context is not a handler field but the enclosing RecoveryManager's, so every
            // handler this manager creates writes and reads that one shared field.
            m_event   = event;
            m_context = ctx;
            }

        public void run()
            {
            try
                {
                // Waits RECOVERY_DELAY, two seconds, before acting on the departure.
                Thread.sleep(RECOVERY_DELAY);

                // Only the member whose conditional put succeeds does the recovery; every other
                // member returns here with nothing done.
                if (attemptToTakeOwnership())
                    {
                    CacheFactory.log(String.format("%s %s",
                                     "Took recovery ownership of member:", m_event.getMember().toString()), CacheFactory.LOG_INFO);

                    Member           failedMember = m_event.getMember();
                    XidManager       xidManager   = m_context.getXidManager();
                    // Besides the failed member, this includes the members whose recovery it had
                    // claimed but not finished, so their open transactions are still completed.
                    Set<Member>      setMembers   = getMembersToRecover(failedMember);

                    for (Member member : setMembers)
                        {
                        Set setBlocks = xidManager.getBlockIds(member);
                        // A member with no block ids in the XidManager has nothing to recover and
                        // is skipped.
                        if (setBlocks != null)
                            {
                            recoverMember(member, setBlocks);
                            }
                        }
                    }
                }
            catch (Exception e)
                {
                // Any failure ends recovery for this event and is only logged; the handler does
                // not retry.
                CacheFactory.log("An exception occurred during recovery: " + e, CacheFactory.LOG_WARN);
                Base.log(e);
                }
            }

        private boolean attemptToTakeOwnership()
            {
            try
                {
                Schema schema       = m_context.getSchema();
                Member failedMember = m_event.getMember();

                // The put stores the local member under the failed member's key only when no entry
                // is present yet; the true flag asks for the existing value back when the put is
                // refused.
                ConditionalPut ownershipProcessor = new ConditionalPut(new NotFilter(PresentFilter.INSTANCE),
                                                                       schema.getLocalMember(), true);

                // A null result means the put took place, so this member now owns recovery of the
                // failed member; a non-null result is the member that claimed it first.
                return (schema.getRecoveryTable().invoke(failedMember, ownershipProcessor) == null);
                }
            catch (Exception e)
                {
                CacheFactory.log(String.format("%s %s : %s",
                        "An exception occurred attempting to take recovery ownership of",
                        m_event.getMember().toString(), e.toString()), CacheFactory.LOG_WARN);
                }
            // An exception counts as not having ownership, so this member does no recovery for the
            // event.
            return false;
            }

        private void recoverMember(Member member, Set setBlocks)
            {
            CacheFactory.log(String.format("%s %s", "Recovering member:", member.toString()), CacheFactory.LOG_DEBUG);
            Map<String, Map<Long, Set<XidSyntheticKey>>> mapLockedKeys = getXidsNeedingRecovery(setBlocks);
            completeTransactions(mapLockedKeys);
            // The recovery-table entry is removed only after every transaction of the member has
            // been committed or rolled back, so if this member leaves midway, the next owner still
            // finds the entry through getMembersToRecover.
            m_context.getSchema().getRecoveryTable().remove(member);
            }

        /**
         * Example: if A had claimed recovery of B and A then leaves, the table maps B to A, so the
         * set for A becomes {A, B}, and members claimed by B are added by the same recursion.
         */
        private Set<Member> getMembersToRecover(Member member)
            {
            Set<Member> set = new HashSet<Member>();

            set.add(member);

            Set<Member> setMembers = getRecoveryOwnership(member);

            for (Member m : setMembers)
                {
                set.addAll(getMembersToRecover(m));
                }

            return set;
            }

        private Set<Member> getRecoveryOwnership(Member member)
            {
            // Recovery-table values are owning members, so matching each value against the given
            // member returns the keys, which are the members it had claimed.
            return (Set<Member>) m_context.getSchema().getRecoveryTable()
                                          .keySet(new EqualsFilter(IdentityExtractor.INSTANCE, member));
            }

        /**
         * Returns, per logical table name, a map from transaction id to the synthetic keys still
         * locked by transactions from the given blocks. Tables where the aggregation finds nothing
         * are left out, so an empty map means there is nothing to complete.
         */
        private Map<String, Map<Long, Set<XidSyntheticKey>>> getXidsNeedingRecovery(Set setBlocks)
            {
            Service                             service   = m_event.getService();
            String                              sService  = service.getInfo().getServiceName();
            XidManager                          xidManager= m_context.getXidManager();
            Schema                              schema    = m_context.getSchema();
            Set<String>                         setTables = schema.getLogicalTableNames();
            Map<String, Map<Long, Set<XidSyntheticKey>>> mapLockedKeys = new HashMap<String, Map<Long, Set<XidSyntheticKey>>>();

            for (String sTable : setTables)
                {
                TableInfo                     tableInfo = new TableInfoImpl(sTable, sService);
                InvocableMap.EntryAggregator  aggregator= xidManager.getLockedXidsAggregator(tableInfo);
                NamedCache                    cache     = schema.getValuesTableByName(sTable);
                // A new filter is built for each table, but each one carries the same service name
                // and block ids.
                Filter                        filter    = new RecoveryFilter(sService, setBlocks);
                Map<Long, Set<XidSyntheticKey>> mapKeys = (Map) cache.aggregate(filter, aggregator);

                if (mapKeys != null && !mapKeys.isEmpty())
                    {
                    mapLockedKeys.put(sTable, mapKeys);
                    }
                }
            return mapLockedKeys;
            }

        private void completeTransactions(Map<String, Map<Long, Set<XidSyntheticKey>>> mapTableKeys)
            {
            Service service  = m_event.getService();
            String  sService = service.getInfo().getServiceName();

            for (Map.Entry<String, Map<Long,Set<XidSyntheticKey>>> entry : mapTableKeys.entrySet())
                {
                Map<Long, Set<XidSyntheticKey>> mapKeys = entry.getValue();
                String sTable      = entry.getKey();

                for (Map.Entry<Long, Set<XidSyntheticKey>> keysEntry : mapKeys.entrySet())
                    {
                    // Each transaction is completed once for every table it appears in, each time
                    // with only that table's keys.
                    completeTransaction(sService, sTable, keysEntry);
                    }
                }
            }

        private void completeTransaction(String sService, String sTable, Map.Entry<Long, Set<XidSyntheticKey>> entry)
                {
                long                             lXid     = entry.getKey();
                Set<XidSyntheticKey>             setKeys  = entry.getValue();
                SimpleXid                        xid      = new SimpleXid(lXid);
                Set<Map.Entry<XidSyntheticKey,Long>> setResults = determineEndState(sService, sTable, lXid);
                Session                          session  = new Session();

                // The session holds only the locked keys found in this table, and these are the
                // keys the commit or rollback below acts on.
                session.recordSyntheticKeys(sTable, setKeys);

                Transaction tx = new TransactionImpl(xid, session, true, true, m_context);
                // A version row written by this transaction means it had reached commit, so
                // recovery finishes the commit with that row's version; with no such row the
                // transaction is rolled back.
                if (setResults != null && !setResults.isEmpty())
                    {
                    // Only the first matching entry's version is used, since the transaction takes
                    // a single commit version.
                    Map.Entry<XidSyntheticKey,Long> resultEntry = setResults.iterator().next();
                    tx.setCommitVersion(resultEntry.getValue());
                    tx.commit();
                    }
                else
                    {
                    tx.rollback();
                    }
                // The recovered count goes up for a rollback as well as for a commit.
                LocalMemberState.getMemberState(sService).getJmxStats().incrementRecoveredCount();
                }

        private Set<Map.Entry<XidSyntheticKey,Long>> determineEndState(String sService, String sTable, long xid)
            {
            // committed versions written by the transaction
            Schema        schema     = ServiceContext.getContext(sService).getSchema();
            NamedCache    versionTable = schema.getVersionsTableByName(sTable);

            // KeyExtractor applies XidExtractor to each entry's key, which yields a Long id, and
            // the long xid is boxed to a Long, so EqualsFilter compares values of the same type.
            return versionTable.entrySet(new EqualsFilter(new KeyExtractor(new XidExtractor()), xid));
            }

        private volatile MemberEvent m_event;
        }

    // ----- inner static class: XidExtractor -------------------------------
    public static class XidExtractor
            implements ValueExtractor, ExternalizableLite, PortableObject
        {
        /**
         * Returns the transaction id of an XidSyntheticKey as a Long. Any other key, or one
         * without a transaction id, gives null, so such entries never equal a given id.
         */
        public Object extract(Object oKey)
            {
            TransactionId xid = null;
            if (oKey instanceof XidSyntheticKey)
                {
                xid = ((XidSyntheticKey)oKey).getXid();
                }
            return xid == null ? null : Long.valueOf(xid.getId());
            }

        /**
         * The extractor has no fields, so its four serialization methods write and read nothing.
         */
        public void readExternal(DataInput in) throws IOException
            {
            }

        public void writeExternal(DataOutput out) throws IOException
            {
            }

        public void readExternal(PofReader in) throws IOException
            {
            }

        public void writeExternal(PofWriter out) throws IOException
            {
            }
        }

    // ----- inner static class: RecoveryFilter -----------------------------
    public static class RecoveryFilter
            extends ExtractorFilter
        {
        // ----- constructors -----------------------------------------------
        public RecoveryFilter()
            {
            // Deserialization uses this constructor: it creates the block set that readExternal
            // fills, and leaves the extractor and service name to be read from the stream.
            m_setBlocks = new HashSet();
            }

        public RecoveryFilter(String sService, Set setBlocks)
            {
            // KeyExtractor over IdentityExtractor passes each entry's key itself to
            // evaluateExtracted.
            super(new KeyExtractor(IdentityExtractor.INSTANCE));
            m_sService = sService;
            // The blocks are copied into a HashSet, so contains is a hash lookup and later changes
            // to the caller's set do not change the filter.
            m_setBlocks = new HashSet(setBlocks);
            }

        public boolean evaluateExtracted(Object oKey)
            {
            // The casts assume every key in the filtered cache is an XidSyntheticKey whose
            // transaction id is a SimpleXid; any other key throws ClassCastException.
            XidSyntheticKey key   = (XidSyntheticKey)oKey;
            SimpleXid       xid   = (SimpleXid)key.getXid();

            if (!m_setBlocks.contains(xid.getBlockId()))   // not our block, so not for us
                {
                return false;
                }

            SyntheticKey synKey = new SyntheticKey(key.getKey());
            // An entry passes only when the partition holding its key, in this member's local
            // state, still has a dependency on the transaction, so keys whose transaction has
            // already finished there are excluded.
            return LocalMemberState.getMemberState(m_sService).getLocalPartitionState(synKey.getPartition())
                                   .getDependencyManager().containsDependency(xid);
            }

        // ----- ExternalizableLite and PortableObject interfaces -----------
        @Override
        public void writeExternal(DataOutput out) throws IOException
            {
            // Fields are written after the base extractor state, service name first and then
            // blocks, the order that readExternal reads them back.
            super.writeExternal(out);
            writeObject(out, m_sService);
            writeCollection(out, m_setBlocks);
            }

        @Override
        public void readExternal(DataInput in) throws IOException
            {
            super.readExternal(in);
            m_sService = (String) readObject(in);
            // Blocks are read into the set the constructor created instead of replacing it.
            readCollection(in, m_setBlocks, null);
            }

        @Override
        public void writeExternal(PofWriter out) throws IOException
            {
            super.writeExternal(out);
            // POF index 1 holds the service name and index 2 the blocks; the superclass writes its
            // own state first.
            out.writeString(1, m_sService);
            out.writeCollection(2, m_setBlocks);
            }

        @Override
        public void readExternal(PofReader in) throws IOException
            {
            super.readExternal(in);
            m_sService = in.readString(1);
            in.readCollection(2, m_setBlocks);
            }

        // ----- data members -----------------------------------------------
        private String         m_sService;
        private Collection m_setBlocks;
        }

    // ----- data members ---------------------------------------------------
    private volatile ServiceContext m_context;

    // ----- string constants -----------------------------------------------
    private static final String RECOVERY_LOG_MSG = "RecoveryManager - Member Left:";

    // ----- constants ------------------------------------------------------
    private static final long RECOVERY_DELAY = 2000l;
    }
