/*
 * Turns each Operation into a three-stage plan of Components and runs it. Client components run
 * before, storage components run in the cluster through a StorageProcessor on the operation's
 * table, and client components run after on the combined Results. getPlan chooses the stages by
 * operation type. storage sends the message out by keys, by predicate or by partition keys and
 * merges the Results of each partition. LocalDirector ties these together: it queues the
 * deferrable writes of lazy transactions and sends them, in order, before any other operation of
 * the same transaction.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.component.Component;
import com.tangosol.coherence.transaction.internal.component.MemberVersionWrite;
import com.tangosol.coherence.transaction.internal.component.OperationInitializer;
import com.tangosol.coherence.transaction.internal.component.ReadVersionFetch;
import com.tangosol.coherence.transaction.internal.component.RemoveIndex;
import com.tangosol.coherence.transaction.internal.component.SessionFetch;
import com.tangosol.coherence.transaction.internal.component.SessionReconciler;
import com.tangosol.coherence.transaction.internal.component.SessionWrite;
import com.tangosol.coherence.transaction.internal.component.StorageAggregate;
import com.tangosol.coherence.transaction.internal.component.StorageAutoCommit;
import com.tangosol.coherence.transaction.internal.component.StorageCommit;
import com.tangosol.coherence.transaction.internal.component.StorageEntrySetQuery;
import com.tangosol.coherence.transaction.internal.component.StorageFetch;
import com.tangosol.coherence.transaction.internal.component.StorageInvokeFilter;
import com.tangosol.coherence.transaction.internal.component.StorageInvokeKey;
import com.tangosol.coherence.transaction.internal.component.StorageKeySetQuery;
import com.tangosol.coherence.transaction.internal.component.StorageLock;
import com.tangosol.coherence.transaction.internal.component.StorageRollback;
import com.tangosol.coherence.transaction.internal.component.StorageSize;
import com.tangosol.coherence.transaction.internal.component.StorageUnlock;
import com.tangosol.coherence.transaction.internal.component.StorageWrite;
import com.tangosol.coherence.transaction.internal.component.SyncSyntheticKeys;
import com.tangosol.coherence.transaction.internal.component.UpdateVersionDependencies;
import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.CommitOperation;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeKeyOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeOperation;
import com.tangosol.coherence.transaction.internal.operation.KeySetOperation;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.ParallelAggregatorOperation;
import com.tangosol.coherence.transaction.internal.operation.PutOperation;
import com.tangosol.coherence.transaction.internal.operation.QueryOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveOperation;
import com.tangosol.coherence.transaction.internal.operation.RollbackOperation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateCommitVersionOperation;
import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* The CompositionManager of a service gives out the "local-director"
* {@link Endpoint}, which runs the plan of each {@link Operation}: the client
* {@link Component}s before, then the storage components against the entries
* of {@link Operation#getTable()} for the operation's keys (or predicate), one
* partition at a time with the message context set to that partition's
* entries, then the client components after on the combined {@link Results}.
* An exception held in the results is thrown to the caller.
*
*/
public class CompositionManager
    {
    /**
    * Obtain an endpoint; the only one is the local director.
    *
    * @param sName  the endpoint name ("local-director")
    *
    * @return the endpoint
    */
    public Endpoint getEndpoint(String sName)
        {
        // The director is created with this manager, so every call returns the same instance.
        return m_director;
        }

    /**
    * Run the storage components of the message's operation against the
    * message context (the entries of one partition). A RuntimeException is
    * held in the results; StorageUnlock follows a write whose lock must not
    * outlive the call (auto-commit or failure).
    *
    * @param msg  the message
    *
    * @return the message holding the results
    */
    public static Message runStoragePlan(Message msg)
        {
        // The operation is taken before the loop because each component may return a different
        // message object.
        Operation op = msg.getOperation();
        try
            {
            // Stage 1 is the storage stage. getPlan builds fresh components on every call, so
            // nothing carries over from one partition's run to the next.
            for (Component component : getPlan(op)[1])
                {
                msg = component.invoke(msg);
                }
            }
        catch (RuntimeException e)
            {
            // The exception is held in the Results instead of thrown, so the partition's Results
            // still reach the caller, where LocalDirector.execute throws it.
            msg.getResults().setException(e);
            }

        // For example, a successful put in an explicit transaction keeps its lock until commit or
        // rollback. The same put with auto-commit, or one that failed, is unlocked here before the
        // call returns.
        if (op instanceof MutatingOperation && (op.isAutoCommit() || msg.getResults().hasError()))
            {
            msg = new StorageUnlock().invoke(msg);
            }
        return msg;
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Obtain the plan of an operation.
    *
    * @param op  the operation
    *
    * @return the client components before, the storage components and the
    *         client components after
    */
    protected static Component[][] getPlan(Operation op)
        {
        // A read first binds its read version and initializes the operation, then fetches from
        // storage, then SessionFetch works on the fetched results on the client.
        if (op instanceof FetchOperation)
            {
            return new Component[][] {{new ReadVersionFetch(), new OperationInitializer()},
                                      {new StorageFetch()},
                                      {new SessionFetch()}};
            }
        if (op instanceof MutatingOperation)
            {
            // the old value is read only for the operations that return it
            return new Component[][] {{WRITE_VERSION, new OperationInitializer()},
                                      {new StorageLock(),
                                       op instanceof PutOperation || op instanceof RemoveOperation ? new StorageFetch() : NONE,
                                       new StorageWrite(),
                                       op.isAutoCommit() ? new StorageAutoCommit() : NONE},
                                      {new SessionReconciler(), new SessionWrite()}};
            }
        // An invocation binds a write version like a write, but has no lock or unlock step in its
        // plan and ends with SessionReconciler only.
        if (op instanceof InvokeOperation)
            {
            return new Component[][] {{WRITE_VERSION, new OperationInitializer()},
                                      {op instanceof InvokeKeyOperation ? new StorageInvokeKey() : new StorageInvokeFilter()},
                                      {new SessionReconciler()}};
            }
        // A query or aggregation runs one storage component chosen by subtype and has nothing to
        // do after storage.
        if (op instanceof QueryOperation || op instanceof AggregateOperation)
            {
            return new Component[][] {{new ReadVersionFetch(), new OperationInitializer()},
                                      {op instanceof KeySetOperation ? new StorageKeySetQuery()
                                       : op instanceof EntrySetOperation ? new StorageEntrySetQuery() : new StorageAggregate()},
                                      {}};
            }
        // A size first syncs the synthetic keys, then counts in storage once per selected
        // partition key (see storage).
        if (op instanceof SizeOperation)
            {
            return new Component[][] {{new ReadVersionFetch(), new SyncSyntheticKeys()}, {new StorageSize()}, {}};
            }
        // This operation is created only by COMMIT_VERSION, so its plan has nothing to run on the
        // client.
        if (op instanceof UpdateCommitVersionOperation)
            {
            return new Component[][] {{}, {new UpdateVersionDependencies()}, {}};
            }
        // The client stage runs SyncSyntheticKeys before COMMIT_VERSION. COMMIT_VERSION raises the
        // dependencies in storage before StorageCommit runs, and MemberVersionWrite runs after the
        // commit.
        if (op instanceof CommitOperation)
            {
            return new Component[][] {{new SyncSyntheticKeys(), COMMIT_VERSION},
                                      {new StorageCommit()},
                                      {new MemberVersionWrite()}};
            }
        if (op instanceof RollbackOperation)
            {
            return new Component[][] {{new SyncSyntheticKeys()}, {new StorageRollback()}, {}};
            }
        // An index operation has an empty storage stage, so execute skips the per-partition call
        // and acts only on the client.
        if (op instanceof RemoveIndexOperation)
            {
            return new Component[][] {{new RemoveIndex()}, {}, {}};
            }
        if (op instanceof AddIndexOperation)
            {
            return new Component[][] {{ADD_INDEX}, {}, {}};
            }
        // An operation of any other type has an empty plan, so execute returns the message with
        // its results unchanged.
        return new Component[][] {{}, {}, {}};
        }

    /**
    * Run the storage components of the message's operation on the members
    * and combine the results of the partitions.
    *
    * @param msg  the message
    *
    * @return the combined results
    */
    protected static Results storage(Message msg)
        {
        Operation        op         = msg.getOperation();
        NamedCache       cache      = op.getTable();
        PartitionSet     parts      = op.getPartitionSet();
        // The processor carries the whole message; on each member it builds a fresh message per
        // partition with that partition's entries.
        StorageProcessor processor  = new StorageProcessor(msg);
        Results          results    = msg.getResults();
        List             listAgg    = new ArrayList();
        Map              mapResults;

        // These operations are routed by predicate instead of by key.
        if (op instanceof QueryOperation || op instanceof AggregateOperation || op instanceof InvokeFilterOperation)
            {
            // an aggregator that is not parallel-aware runs once over all entries
            mapResults = op instanceof AggregateOperation && ((AggregateOperation) op).getParallelAggregator() == null
                    ? Collections.singletonMap(null, cache.aggregate(op.getPredicate(), processor))
                    : cache.invokeAll(op.getPredicate(), processor);
            }
        else if (op instanceof SizeOperation)
            {
            // Only the schema's partition keys whose partition is in the operation's set are kept,
            // and a null set keeps them all. The invocation therefore runs once per selected
            // partition key.
            Set setKeys = new HashSet();
            for (FixedPartitionKey key : op.getSchema().getPartitionSetKeys())
                {
                if (parts == null || parts.contains(key.getPartition()))
                    {
                    setKeys.add(key);
                    }
                }
            mapResults = cache.invokeAll(setKeys, processor);
            }
        else
            {
            // All other operations go to exactly the entries of their keys.
            mapResults = cache.invokeAll(op.getKeys(), processor);
            }

        // Every value is one partition's Results, coming from processAll or process.
        for (Object o : mapResults.values())
            {
            Results resultsPart = (Results) o;
            // Each partition's partial aggregate is collected before the merge, so the parallel
            // aggregator below can reduce all of them at once.
            listAgg.add(resultsPart.get(AggregateOperation.AGGREGATE_KEY));
            results.combine(resultsPart);
            }

        ParallelAggregatorOperation opAgg = op instanceof ParallelAggregatorOperation
                ? ((ParallelAggregatorOperation) op).getParallelAggregator() : null;
        if (opAgg != null)
            {
            // The reduced value replaces whatever the combine calls left under AGGREGATE_KEY.
            results.put(AggregateOperation.AGGREGATE_KEY, opAgg.aggregateResults(listAgg));
            }
        if (op instanceof QueryOperation && parts != null)
            {
            // For example, with only partition 3 requested, a key in partition 5 that matched the
            // predicate is dropped from the results.
            results.keySet().removeIf(oKey -> !parts.contains(op.getSchema().getPartition(oKey)));
            }
        if (op instanceof EntrySetOperation && ((EntrySetOperation) op).getComparator() != null)
            {
            // The combined results are copied into SortedResults, so iterating the entries follows
            // the comparator applied to the values.
            results = new SortedResults(((EntrySetOperation) op).getComparator()).combine(results);
            }
        return results;
        }

    // ----- inner class: LocalDirector -------------------------------------

    /**
    * The "local-director" endpoint.
    */
    protected static class LocalDirector
            implements Endpoint
        {
        /**
        * {@inheritDoc}
        */
        public Message dispatch(Message msg)
            {
            // The context of a dispatched message must be a Transaction.
            Operation   op = msg.getOperation();
            Transaction tx = (Transaction) msg.getContext();

            // a deferrable operation of a lazy transaction waits in the session's
            // pending transcript; only the session's client data takes it now
            if (op.isDeferrable() && !op.isAutoCommit() && !tx.isEager())
                {
                Session session = tx.getSession();
                // the entries given at the call are sent, whatever the caller does later with its map
                ((MutatingOperation) op).setValues(new HashMap(((MutatingOperation) op).getValues()));
                session.getPendingTranscript().addOperation(op);
                // The stored callback sends this transaction's queue; each deferred operation
                // replaces it with an equivalent one.
                session.setFlushAction(() -> flush(tx));
                // SessionWrite records the values in the session's client data, so the
                // transaction's own reads see them while nothing has gone to storage.
                return new SessionWrite().invoke(msg);
                }

            // Queued operations are sent first, so storage sees this transaction's writes in the
            // order they were made.
            flush(tx);
            try
                {
                return execute(msg);
                }
            finally
                {
                // an auto-commit operation ends its transaction
                if (op.isAutoCommit())
                    {
                    // This runs in finally, so an auto-commit transaction is marked committed even
                    // when execute throws.
                    tx.setCommitted();
                    }
                }
            }

        /**
        * Send the pending operations of the transaction, oldest first.
        *
        * @param tx  the transaction
        */
        protected void flush(Transaction tx)
            {
            List listOps = tx.getSession().getPendingTranscript().getOperations();
            while (!listOps.isEmpty())
                {
                // Each operation is removed before it runs, so after a failure only the operations
                // queued after it remain.
                Operation op  = (Operation) listOps.remove(0);
                Message   msg = new Message(op);
                // Components read the context as a Transaction, for example COMMIT_VERSION, so the
                // flushed message needs it as well.
                msg.setContext(tx);
                try
                    {
                    execute(msg);
                    }
                catch (RuntimeException e)
                    {
                    // a refused operation's values leave the client data, so its keys
                    // read as in eager mode; the operations queued after it write theirs again
                    tx.getSession().getClientData().get(op.getTableName()).keySet().removeAll(op.getKeys());
                    for (Object oNext : listOps)
                        {
                        Message msgNext = new Message((Operation) oNext);
                        msgNext.setContext(tx);
                        new SessionWrite().invoke(msgNext);
                        }
                    throw e;
                    }
                }
            }

        /**
        * Run the plan of the message's operation.
        *
        * @param msg  the message
        *
        * @return the message holding the results
        */
        protected Message execute(Message msg)
            {
            // The plan is rebuilt on every call from the operation's type.
            Component[][] aaPlan = getPlan(msg.getOperation());

            for (Component component : aaPlan[0])
                {
                msg = component.invoke(msg);
                }
            // An empty storage stage means no call goes to the cluster.
            if (aaPlan[1].length > 0)
                {
                // storage merges the partitions' Results into the message's own Results, so
                // anything the client stage put there first (for example COMMIT_VERSION's combine)
                // is kept.
                msg.setResults(storage(msg));
                }
            for (Component component : aaPlan[2])
                {
                msg = component.invoke(msg);
                }

            // A failure from any partition or component is thrown only after the after-stage has
            // run.
            RuntimeException e = msg.getResults().getException();
            if (e != null)
                {
                throw e;
                }
            return msg;
            }
        }

    // ----- inner class: SortedResults -------------------------------------

    /**
    * Results whose entries iterate in the order of a comparator of the values.
    */
    protected static class SortedResults
            extends Results
        {
        /**
        * Construct empty SortedResults.
        *
        * @param comparator  the comparator of the values
        */
        public SortedResults(Comparator comparator)
            {
            m_comparator = comparator;
            }

        /**
        * {@inheritDoc}
        */
        public Set entrySet()
            {
            // The entries are sorted on every call to entrySet. List.sort is stable, so values the
            // comparator ties keep their combined order; for example, values 3, 1, 2 iterate as 1,
            // 2, 3.
            List<Map.Entry> list = new ArrayList<Map.Entry>(super.entrySet());
            list.sort((e1, e2) -> m_comparator.compare(e1.getValue(), e2.getValue()));
            return new LinkedHashSet(list);
            }

        /**
        * The comparator of the values.
        */
        private final Comparator m_comparator;
        }

    // ----- inner class: StorageProcessor ----------------------------------

    /**
    * The processor (or, for an aggregator that is not parallel-aware, the
    * aggregator) that carries a message to storage and runs the storage
    * components there with each partition's entries; the result is the
    * partition's {@link Results}.
    */
    public static class StorageProcessor
            implements InvocableMap.EntryProcessor, InvocableMap.EntryAggregator, ExternalizableLite
        {
        /**
        * Default constructor (necessary for the ExternalizableLite interface).
        */
        public StorageProcessor()
            {
            }

        /**
        * Construct a StorageProcessor.
        *
        * @param msg  the message
        */
        public StorageProcessor(Message msg)
            {
            m_msg = msg;
            }

        /**
        * {@inheritDoc}
        */
        public Object process(InvocableMap.Entry entry)
            {
            // A single entry goes through the same path as one partition's set.
            return aggregate(Collections.singleton(entry));
            }

        /**
        * Process the entries of one partition.
        *
        * @return the first entry's key mapped to the partition's Results
        */
        public Map processAll(Set setEntries)
            {
            // An empty partition adds nothing. Otherwise the map holds one entry, keyed by the
            // first entry's key, so storage sees one Results per partition.
            return setEntries.isEmpty() ? Collections.emptyMap()
                    : Collections.singletonMap(((Map.Entry) setEntries.iterator().next()).getKey(), aggregate(setEntries));
            }

        /**
        * {@inheritDoc}
        */
        public Object aggregate(Set setEntries)
            {
            // A fresh message per call keeps the context and Results of each partition apart. The
            // bindings made by the client stage, such as write-version, are carried over.
            Message msg = new Message(m_msg.getOperation());
            msg.addBindings(m_msg.getBindings());
            msg.setContext(setEntries);
            return runStoragePlan(msg).getResults();
            }

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in)
                throws IOException
            {
            // The message, with its operation and bindings, is read back as it was written below,
            // so storage components on another member see the same operation.
            m_msg = (Message) ExternalizableHelper.readExternalizableLite(in);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeExternalizableLite(out, m_msg);
            }

        /**
        * The message: the operation and the bindings.
        */
        private Message m_msg;
        }

    // ----- constants and data members -------------------------------------

    /**
    * A component that does nothing.
    */
    private static final Component NONE = msg -> msg;

    /**
    * Binds "write-version" to the member's current write version.
    */
    private static final Component WRITE_VERSION = msg ->
        {
        // The version is read once on the client, from the member state of the operation's
        // service, and bound before storage runs.
        msg.bind("write-version",
                 LocalMemberState.getMemberState(msg.getOperation().getServiceName()).getCurrentWriteVersion());
        return msg;
        };

    /**
    * Binds "partition-commit-version" to the session's commit version, then
    * raises the dependencies of every partition of the commit to the version
    * below it before any partition commits.
    */
    private static final Component COMMIT_VERSION = msg ->
        {
        // The commit message's context must be a Transaction whose session holds the commit
        // version.
        long lVersion = ((Transaction) msg.getContext()).getSession().getCommitVersion();

        msg.bind("partition-commit-version", lVersion);
        // For example, a commit version of 42 raises the dependencies to 41 across the commit's
        // partitions. Those Results are combined into the commit's own, so a failure there
        // surfaces when the commit returns.
        msg.getResults().combine(storage(new Message(new UpdateCommitVersionOperation(msg.getOperation(), lVersion - 1))));
        return msg;
        };

    /**
    * Adds the index of an AddIndexOperation to the values table.
    */
    private static final Component ADD_INDEX = msg ->
        {
        AddIndexOperation op = (AddIndexOperation) msg.getOperation();
        // The index is added directly on the table, with no message sent per partition.
        op.getTable().addIndex(op.getValueExtractor(), op.isOrdered(), op.getComparator());
        return msg;
        };

    /**
    * The local director.
    */
    private final Endpoint m_director = new LocalDirector();
    }
