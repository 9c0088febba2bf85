package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.SimpleMapEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry in a list of items used to process InvokeFilterOperation.
 *
 * @see com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation
 */
public class StorageInvokeFilter extends AbstractStorageInvoke
    {
    // ----- AbstractStorageInvoke methods ----------------------------------

    /**
     * {@inheritDoc}
     *
     * @see AbstractStorageInvoke#obtainEntrySet
     */
    @Override
    protected Set obtainEntrySet(Message message)
        {
        // Each backing entry in the context is a BinaryEntry keyed by an XidSyntheticKey. An empty
        // set yields an empty result set.
        InvokeFilterOperation operation = (InvokeFilterOperation) message.getOperation();
        String sTableName               = operation.getTableName();
        String sServiceName             = operation.getServiceName();
        TableInfoImpl info              = new TableInfoImpl(sTableName, sServiceName);
        Set entries                     = (Set) message.getContext();

        // entries is a Set of BinaryEntries each of which contains a
        // XidSyntheticKey; each XidSyntheticKey represents a key and its
        // associated transaction visibility.
        //
        // each entry is transformed into a proxy entry that combines the
        // natural key (mapped to its synthetic key) with the stored value.

        Set<BinaryEntry> setProxyEntries = new HashSet();
        for (Object oEntry : entries)
            {
            BinaryEntry entry      = (BinaryEntry) oEntry;
            // ignore deleted entries
            if (!Storage.NIL.equals(entry.getValue()))
                {
                XidSyntheticKey xidSynKey = XidManager.getXidSynKeyFromEntry(entry, sTableName);
                Object  oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                // The SyntheticKey keeps only the long key, so versions of the same key from
                // different transactions map to equal synthetic keys.
                SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());

                /*
                 * the natural key entry is mapped to the synthetic key.  the
                 * backing entry is only exposed when its version belongs to
                 * the operation's transaction.
                 */
                Map.Entry naturalEntry = new SimpleMapEntry(oNaturalKey, synKey);
                // Entries written by another transaction still pass their value to the proxy
                // through the third argument, but the backing entry itself is withheld.
                InvocableMap.Entry valueEntry = xidSynKey.getXid().equals(operation.getXid()) ? entry : null;

                // The value is passed separately because valueEntry may be null and the proxy
                // still needs the stored value.
                BinaryEntry proxyEntry = createEntryProxy(naturalEntry, valueEntry, entry.getValue(),
                                                        entry.getSerializer(), entry.getContext(), true, message);
                setProxyEntries.add(proxyEntry);
                }
            }

        return setProxyEntries;
        }
    }
