/*
 * Wraps a query filter so that a search over a transactional table's storage, whose keys are XID
 * synthetic keys, matches only entries visible to the current transaction, and evaluates the
 * wrapped filter against natural keys instead of synthetic ones. evaluateEntry drops NIL values,
 * resolves the synthetic key, asks XidManager whether the key is visible, and only then runs the
 * wrapped filter. applyIndex lets the wrapped filter use indexes first, then prunes the candidate
 * key set to visible keys and rewraps any remaining filter with its KeyFilter keys converted to
 * natural keys. Visibility depends on the version, current xid and that xid's synthetic keys,
 * which are set through the full constructor or the setters and are carried by both serialization
 * forms.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.filter.ArrayFilter;
import com.tangosol.util.filter.IndexAwareFilter;
import com.tangosol.util.filter.KeyFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FilterWrapper implements IndexAwareFilter, ExternalizableLite, PortableObject {

    public FilterWrapper() {
    }

    public FilterWrapper(Filter filter, ServiceContext context, String sTable) {
        m_filter = filter;
        m_context = context;
        m_sTable = sTable;
    }

    public FilterWrapper(Filter filter, ServiceContext context, String sTable, long lVersion, TransactionId currentXid, Set currentXidSynKeys) {
        m_filter = filter;
        m_context = context;
        m_sTable = sTable;
        m_lVersion = lVersion;
        m_currentXid = currentXid;
        m_currentXidSynKeys = currentXidSynKeys;
    }

    /**
     * Passes the raw object straight to the wrapped filter, with no NIL or visibility check.
     */
    public boolean evaluate(Object o) {
        return m_filter.evaluate(o);
    }

    public boolean evaluateEntry(Map.Entry entry) {
        Object oValue = entry.getValue();
        // NIL values never match. A visible entry is handed to the wrapped filter as a
        // SimpleMapEntry keyed by its natural key, so user filters never see the synthetic key.
        if (!Storage.NIL.equals(oValue)) {
            XidSyntheticKey xidSynKey = XidManager.getXidSynKeyFromEntry((BinaryEntry) entry, m_sTable);
            TableInfoImpl info = new TableInfoImpl(m_sTable, m_context.getServiceName());
            if (includeInResults(xidSynKey, info)) {
                Object oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                return InvocableMapHelper.evaluateEntry(m_filter, new SimpleMapEntry(oNaturalKey, oValue));
            }
        }
        return false;
    }

    /**
     * Effectiveness comes entirely from the wrapped filter; a filter that is not index-aware
     * reports a fixed cost of 1.
     */
    public int calculateEffectiveness(Map map, Set set) {
        if (m_filter instanceof IndexAwareFilter) {
            return ((IndexAwareFilter) m_filter).calculateEffectiveness(map, set);
        }
        return 1;
    }

    public Filter applyIndex(Map map, Set set) {
        if (m_filter instanceof IndexAwareFilter) {
            // The wrapped filter may already have shrunk the candidate set; a null result means
            // the index fully resolved it.
            Filter filter = ((IndexAwareFilter) m_filter).applyIndex(map, set);
            Set<Binary> setKeep = new HashSet<Binary>();
            // The synthetic-key index is registered under a ValuesKeyExtractor for this table;
            // when it is absent, getXidSyntheticKey falls back to deserializing each key.
            MapIndex index = (MapIndex) map.get(new ValuesKeyExtractor(m_sTable));
            TableInfoImpl info = new TableInfoImpl(m_sTable, m_context.getServiceName());
            for (Object oKey : set) {
                Binary binKey = (Binary) oKey;
                XidSyntheticKey xidSynKey = getXidSyntheticKey(binKey, index);
                if (includeInResults(xidSynKey, info)) {
                    setKeep.add(binKey);
                }
            }
            // The caller's set is the result, so it is cleared and refilled in place rather than
            // replaced.
            set.clear();
            set.addAll(setKeep);
            // The remaining filter is rewrapped with the same transaction state, so any later
            // per-entry evaluation still applies visibility and natural-key conversion.
            return filter == null ? null : new FilterWrapper(convertFilterKeys(filter, index, info), m_context, m_sTable, m_lVersion, m_currentXid, m_currentXidSynKeys);
        } else {
            // Without index support the whole wrapper, with its visibility check, stays in force
            // for per-entry evaluation.
            return this;
        }
    }

    /**
     * Fields must be read in the same order writeExternal writes them.
     */
    public void readExternal(DataInput in) throws IOException {
        m_filter = (Filter) ExternalizableHelper.readObject(in);
        m_context = (ServiceContext) ExternalizableHelper.readExternalizableLite(in);
        m_sTable = (String) ExternalizableHelper.readObject(in);
        m_lVersion = in.readLong();
        m_currentXid = (TransactionId) ExternalizableHelper.readObject(in);
        // A new HashSet replaces whatever set was held before.
        ExternalizableHelper.readCollection(in, m_currentXidSynKeys = new HashSet(), null);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, m_filter);
        ExternalizableHelper.writeExternalizableLite(out, m_context);
        ExternalizableHelper.writeObject(out, m_sTable);
        out.writeLong(m_lVersion);
        ExternalizableHelper.writeObject(out, m_currentXid);
        ExternalizableHelper.writeCollection(out, m_currentXidSynKeys);
    }

    public void readExternal(PofReader in) throws IOException {
        m_filter = (Filter) in.readObject(1);
        m_context = (ServiceContext) in.readObject(2);
        m_sTable = in.readString(3);
        m_lVersion = in.readLong(4);
        // Only the numeric id of the xid travels in POF, so it is always rebuilt as a SimpleXid.
        m_currentXid = new SimpleXid(in.readLong(5));
        in.readCollection(6, m_currentXidSynKeys);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(1, m_filter);
        out.writeObject(2, m_context);
        out.writeString(3, m_sTable);
        out.writeLong(4, m_lVersion);
        out.writeLong(5, m_currentXid.getId());
        out.writeCollection(6, m_currentXidSynKeys);
    }

    public void setVersion(long lVersion) {
        m_lVersion = lVersion;
    }

    public void setCurrentXid(TransactionId currentXid) {
        m_currentXid = currentXid;
    }

    public void setCurrentXidSynKeys(Set currentXidSynKeys) {
        // A null set is replaced by an empty one so the visibility check always receives a set.
        if (currentXidSynKeys == null) {
            currentXidSynKeys = new HashSet();
        }
        m_currentXidSynKeys = currentXidSynKeys;
    }

    private boolean includeInResults(XidSyntheticKey xidSynKey, TableInfo tableInfo) {
        return XidManager.isKeyVisibleByTx(xidSynKey, m_currentXid, m_currentXidSynKeys, m_lVersion, tableInfo);
    }

    /**
     * Rewrites binary synthetic keys inside KeyFilters to natural keys, recursing into ArrayFilter
     * members. If any key in a KeyFilter is not a Binary, the original filter is returned
     * unchanged and keys already converted are discarded. Other filter types are returned as they
     * are.
     */
    private Filter convertFilterKeys(Filter filter, MapIndex index, TableInfo info) {
        if (filter instanceof KeyFilter) {
            Set newKeys = new HashSet();
            Set setKeys = ((KeyFilter) filter).getKeys();
            for (Object oKey : setKeys) {
                if (oKey instanceof Binary) {
                    XidSyntheticKey xidSynKey = getXidSyntheticKey((Binary) oKey, index);
                    Object oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                    newKeys.add(oNaturalKey);
                } else {
                    return filter;
                }
            }
            return new KeyFilter(newKeys);
        } else if (filter instanceof ArrayFilter) {
            Filter[] aFilter = ((ArrayFilter) filter).getFilters();
            // Each element of the array returned by getFilters is replaced by its converted form,
            // and the ArrayFilter itself is returned.
            for (int i = 0; i < aFilter.length; i++) {
                aFilter[i] = convertFilterKeys(aFilter[i], index, info);
            }
        }
        return filter;
    }

    /**
     * Looks the key up in the index first and deserializes the binary with the schema's storage
     * serializer only on a miss. With a null index, every key is deserialized.
     */
    private XidSyntheticKey getXidSyntheticKey(Binary binKey, MapIndex index) {
        XidSyntheticKey xidSynKey = null;
        if (index != null) {
            xidSynKey = (XidSyntheticKey) index.get(binKey);
        }
        Serializer serializer = m_context.getSchema().getStorageSerializer();
        return xidSynKey == null ? (XidSyntheticKey) ExternalizableHelper.fromBinary(binKey,serializer) : xidSynKey;
    }

    private Filter m_filter;
    private String m_sTable;
    /**
     * Transient for Java serialization, but both writeExternal methods write it explicitly.
     */
    private transient ServiceContext m_context;
    private long m_lVersion;
    private TransactionId m_currentXid;
    /**
     * Starts empty so that a wrapper built with the three-argument constructor still has a set.
     */
    private Set m_currentXidSynKeys = new HashSet();
    private transient LocalPartitionState m_localPartitionState = null;
}
