package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * StorageFetch component fetches keyed values from the {@link Storage}.
 */
public class StorageFetch
        implements Component
    {
    /**
     * {@inheritDoc}
     */
    public Message invoke(Message msg)
        {
        Operation     op       = msg.getOperation();
        String        sService = op.getServiceName();
        TransactionId xid      = op.getXid();
        Set           entries  = (Set) msg.getContext();
        Results       results  = msg.getResults();
        Object        version  = msg.getBinding("version");
        TableInfo tableInfo = new TableInfoImpl(op.getTableName(), sService);

        // if no version is bound, use the latest version
        long lVersion = version == null ? DEFAULT_READ_VERSION : (Long) version;

        for (Iterator iter = entries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            // Each entry gives its own Results, and these are merged into the running Results.
            Results    res     = (Results) read(tableInfo, entry, xid, lVersion);
            results = res.combine(results);
            }

        // The merged Results replace the message's original Results object.
        msg.setResults(results);
        return msg;
        }

    /**
     * Fetches the data directly from the cache
     * @param tableInfo   table info
     * @param entry       entry to retrieve
     * @param xid         bounded transaction id
     * @param lVersion    bounded read version
     * @return a Results holding the entry's natural key and the value the transaction sees
     */
    private Object read(TableInfo tableInfo, Map.Entry entry, TransactionId xid, long lVersion)
        {
        SyntheticKey syntheticKey = (SyntheticKey) entry.getValue();
        Results results = new Results();

        // An entry without a synthetic key adds nothing to the results.
        if (syntheticKey != null)
            {
            // get the value from the cache
            Object value = getValue(tableInfo, xid, syntheticKey, lVersion);

            // NIL means the row is deleted at this version, so it is left out of the results.
            if (!Storage.NIL.equals(value))
                {
                results.addClientData(entry.getKey(), value);
                }
            }

        return results;
        }

    /**
     * Gets the value from the cache.
     *
     * @param tableInfo   table info
     * @param xid         bounded transaction id
     * @param syntheticKey key object
     * @param lVersion    bounded read version
     * @return specific transactional representation of the key/value in cache.
     */
    private Object getValue(TableInfo tableInfo, TransactionId xid, SyntheticKey syntheticKey, long lVersion)
        {
        // The key is first read under this transaction's own xid, so its own writes win over
        // committed data.
        Object versionedKey = getVersionedKey(xid, syntheticKey);
        Object value        = m_storage.read(tableInfo, versionedKey);

        // check to see if the value was null, and if there is no entry at this
        // key (not even the NIL representation)
        if (value != null || m_storage.contains(tableInfo, versionedKey))
            {
            return value;
            }
        else
            {
            value = Storage.NIL;
            // The version index gives the xid of the committed row visible at lVersion.
            TransactionId xidCurrent = getXid(tableInfo, syntheticKey, lVersion);
            if (xidCurrent != null)
                {
                versionedKey = getVersionedKey(xidCurrent, syntheticKey);
                value = m_storage.read(tableInfo, versionedKey);
                }

            return value;
            }
        }

    /**
     * Returns the {@link XidSyntheticKey} based on the key and xid.
     *
     * @param xid           bounded transaction id
     * @param syntheticKey  synthetic key
     * @return {@link XidSyntheticKey} versioned key acquired from the supplied
     * synthetic key and transaction id.
     */
    protected XidSyntheticKey getVersionedKey(TransactionId xid, SyntheticKey syntheticKey)
        {
        return new XidSyntheticKey(syntheticKey, xid);
        }

    /**
     * Returns the {@link TransactionId} object based on the cache and key
     * represented by the synthetic key, as found in the table's version
     * index for the supplied read version.
     *
     * @param tableInfo     table info
     * @param syntheticKey  synthetic key
     * @param lVersion      bounded read version
     * @return {@link TransactionId} from the version index based on the key.
     */
    protected TransactionId getXid(TableInfo tableInfo, SyntheticKey syntheticKey, long lVersion)
        {
        // The version index is kept per partition, so the key's partition picks the local
        // partition state.
        int iPartition = syntheticKey.getPartition();
        // get the local state of the partition owning the key
        LocalPartitionState lps = LocalMemberState.getMemberState(tableInfo.getServiceName()).getLocalPartitionState(iPartition);

        // look up the xid in the table's version index
        return lps.ensureVersionIndex(tableInfo.getTableName()).getXid(syntheticKey, lVersion);
        }

    // ----- constants and data members ---------------------------------

    /**
     * The data manipulation interface.
     */
    private Storage m_storage = new StorageImpl();

    /**
     * The default version at which to read.
     */
    private static final long DEFAULT_READ_VERSION = Long.MAX_VALUE;
    }
