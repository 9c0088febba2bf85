package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.util.Map;
import java.util.Set;

/**
 * Entry in a list of items used to process MutatingOperation.
 *
 * @see com.tangosol.coherence.transaction.internal.operation.MutatingOperation
 */
public class StorageWrite implements Component
    {
    // ----- Component interface --------------------------------------------

    /**
     * Process a mutating operation.
     *
     * @param msg the message to process
     *
     * @return the message with the result of the operation
     */
    public Message invoke(Message msg)
        {
        MutatingOperation op = (MutatingOperation) msg.getOperation();
        Set        entries = (Set) msg.getContext();
        Results results = msg.getResults();
        // The "write-version" binding must be a Long or absent. When it is absent, null is passed
        // on.
        Long version = (Long) msg.getBinding("write-version");
        // This is set once for the whole batch, before any entry is written.
        LocalMemberState.getMemberState(op.getServiceName()).setCurrentWriteVersion(version);
        // Loop over all provided entries
        for (Object oEntry : entries)
            {
            Map.Entry entry = (InvocableMap.Entry) oEntry;
            // Failures are recorded in results instead of being thrown, so the loop continues past
            // an entry whose write or predicate failed.
            results = write(op, entry, results);
            }
        return msg;
        }

    // ---- helper methods --------------------------------------------------

    private Results write(MutatingOperation op, Map.Entry entry, Results results)
        {
        String sService   = op.getServiceName();
        String sTable      = op.getTableName();
        TransactionId xid            = op.getXid();

        TableInfo tableInfo = new TableInfoImpl(sTable, sService);
        Object key = entry.getKey();
        // The entry value must already hold the SyntheticKey, as set by StorageLock.
        SyntheticKey  syntheticKey = (SyntheticKey) entry.getValue();

        Filter validator       = op.getPredicate();
        // Pairing the key with this transaction's id gives each transaction its own version of the
        // key.
        XidSyntheticKey xidSyntheticKey = new XidSyntheticKey(syntheticKey, xid);

        LocalPartitionState lps = LocalMemberState.getMemberState(sService)
                                      .getLocalPartitionState(syntheticKey.getPartition());

        // Validate the value if a predicate is provided
        if (validatePreviousValue(tableInfo, syntheticKey, xid, validator) == false)
            {
            setPredicateFailedException(results, key, validator);
            return results;
            }
        try
            {
            // Update the version dependency manager with our current Xid
            long lVersion = addWriteDependency(lps.getDependencyManager(), xid, results);

            //Store the entry
            m_storage.write(tableInfo, xidSyntheticKey, op.getValue(key), lVersion);

            // Add the key to the results
            results.addSyntheticKey(sTable, key, syntheticKey);
            return results;
            }
        catch (RuntimeException e)
            {
            // the storage could choose to reject the write
            results.setException(e);
            return results;
            }
        }

    /**
     * Validate the current value against the given filter.
     *
     * @param tableInfo       the table info for the operation
     * @param syntheticKey    the synthetic key to validate
     * @param xid            the transactionId update
     * @param validator       the aggregation of the filters
     *
     * @return <code>true</code> if the current value passes the validator
     */
    private boolean validatePreviousValue(TableInfo       tableInfo,
                                          SyntheticKey syntheticKey,
                                          TransactionId xid,
                                          Filter          validator)
        {
        // With no predicate, every write is accepted without reading the current value.
        if (validator == null)
            {
            return true;
            }

        Object o = getCurrentValue(tableInfo, xid, syntheticKey);
        // NIL is mapped to null, so the predicate sees a missing or deleted entry as null.
        return validator.evaluate(Storage.NIL.equals(o) ? null : o);
        }

    /**
     * Return the current value for the key.
     *
     * @param tableInfo   the table metadata of the key.
     * @param xid        TransactionId for which to read the key.
     * @param syntheticKey the key being accessed.
     *
     * @return the current value for the key
     */
    private Object getCurrentValue(TableInfo tableInfo,
                                   TransactionId xid,
                                   SyntheticKey syntheticKey)
        {
        Object versionedKey = new XidSyntheticKey(syntheticKey, xid);
        // This transaction's own version is tried first, so its uncommitted writes are validated
        // against.
        Object value = m_storage.read(tableInfo, versionedKey);

        // A null value may be a stored null, so check whether the key exists.
        if (value == null && m_storage.contains(tableInfo, versionedKey) == false)
            {
            // Default to NIL in case the key does not exist at all.
            value = Storage.NIL;
            // Otherwise this falls back to the newest version recorded in the partition's version
            // index.
            XidSyntheticKey currentXidSyntheticKey = getCurrentVersionKey(tableInfo, syntheticKey);
            if (currentXidSyntheticKey != null)
                {
                // Reading the current version
                value = m_storage.read(tableInfo, currentXidSyntheticKey);
                }
            }
        return value;
        }

    /**
     * Add a write dependency to the VersionDependencyManager and return the
     * partition version the write was assigned.
     *
     * @param dependencyManager {@link com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager} to add a dependency
     * @param xid                the TransactionId the dependency is for
     * @param results            the results to record the partition version in
     *
     * @return the partition version the write was assigned
     */
    private long addWriteDependency(VersionDependencyManager dependencyManager,
                                    TransactionId xid, Results results)
        {
        long lVersion = dependencyManager.addDependency(xid);
        results.setPartitionVersion(lVersion);
        return lVersion;
        }

    /**
     * Return the current versioned key in the table
     *
     * @param tableInfo    the table metadata of the key.
     * @param syntheticKey the key being provided.
     *
     * @return the current versioned key in Partition
     */
    private XidSyntheticKey getCurrentVersionKey(TableInfo tableInfo, SyntheticKey syntheticKey)
        {
        int iPartition = syntheticKey.getPartition();
        LocalPartitionState lps = LocalMemberState.getMemberState(tableInfo.getServiceName())
                                     .getLocalPartitionState(iPartition);
        // For the current version, ask for the max possible. We don't want a dependent read
        TransactionId  currentXid = lps.ensureVersionIndex(tableInfo.getTableName())
                                       .getXid(syntheticKey, Long.MAX_VALUE);
        // This is null when the index has no version for the key, and the caller then keeps NIL.
        return  currentXid == null ? null: new XidSyntheticKey(syntheticKey, currentXid);
        }

    private void setPredicateFailedException(Results r, Object oKey, Filter validator)
        {
        StringBuilder sb = new StringBuilder();
        sb.append("Predicate Failed. Key: ");
        sb.append(oKey);
        sb.append(" Predicate: ");
        sb.append(validator);
        // The exception is stored in results, not thrown.
        r.setException(new PredicateFailedException(sb.toString()));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The Storage for the Messaging plan.
     */
    private Storage m_storage = new StorageImpl();
    }
