/*
 * Rewrites storage-level map events for a transactional table, keyed by XidSyntheticKey, into
 * events keyed by natural key that carry the table's logical old and new values. transform
 * resolves the natural key from the partition's KeyIndex, reads the new value under the event's
 * key and the old value under the previous xid from the version index, and maps NIL presence on
 * either side to insert, update or delete. The event can be restricted to a single natural key or
 * to a filter. The emitted event keeps the original id and puts the logical id in a MapEventValue,
 * which MapListenerWrapper unpacks on the receiving side.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.NullImplementation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Custom map event transformer implementation.
 *
 */
public class MapEventTransformerImpl implements MapEventTransformer, ExternalizableLite, PortableObject {
    public MapEventTransformerImpl() {
    }

    MapEventTransformerImpl(String sTable, String sService) {
        m_sTable = sTable;
        m_sService = sService;
    }

    /**
     * Only this constructor (or deserialization) turns on key filtering.
     */
    MapEventTransformerImpl(String sTable, String sService, Object oKey) {
        m_sTable = sTable;
        m_sService = sService;
        m_oKey = oKey;
        m_fFilterOnKey = true;
    }

    MapEventTransformerImpl(String sTable, String sService, Filter filter) {
        m_sTable = sTable;
        m_sService = sService;
        m_filter = filter;
    }

    /**
     * Returns null to suppress an event. For example, old NIL and new NIL gives null; old NIL and
     * new value gives ENTRY_INSERTED with a null old value; old value and new NIL gives
     * ENTRY_DELETED with a null new value; otherwise ENTRY_UPDATED.
     */
    public MapEvent transform(MapEvent event) {
        Object naturalKey = getNaturalKey(event);
        MapEvent newEvent = null;
        // When the natural key cannot be resolved it is null, so a key-filtered transformer passes
        // that event only if its own key is also null.
        if (!m_fFilterOnKey || Base.equals(m_oKey, naturalKey)) {
            Storage storage = getStorage();
            TableInfo info = new TableInfoImpl(m_sTable, m_sService);
            Object oVal = getValue(event, storage, info);
            Object oOldVal = getOldValue(event, storage, info);
            int nId = MapEvent.ENTRY_UPDATED;
            if (Storage.NIL.equals(oVal)) {
                if (Storage.NIL.equals(oOldVal)) {
                    return null;
                }
                nId = MapEvent.ENTRY_DELETED;
                oVal = null;
            } else if (Storage.NIL.equals(oOldVal)) {
                nId = MapEvent.ENTRY_INSERTED;
                oOldVal = null;
            }
            // The filter sees a stand-alone MapEvent on a null observable map carrying the logical
            // id, the natural key and the logical values.
            if (m_filter == null || m_filter.evaluate(new MapEvent(NullImplementation.getObservableMap(), nId, naturalKey, oOldVal, oVal))) {
                newEvent = getNewEvent(event, nId, naturalKey, oOldVal, oVal);
            }
        }
        return newEvent;
    }

    public void readExternal(DataInput in) throws IOException {
        m_sTable = (String) ExternalizableHelper.readObject(in);
        m_sService = (String) ExternalizableHelper.readObject(in);
        m_fFilterOnKey = in.readBoolean();
        m_oKey = ExternalizableHelper.readObject(in);
        m_filter = (Filter) ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeObject(out, m_sService);
        out.writeBoolean(m_fFilterOnKey);
        ExternalizableHelper.writeObject(out, m_oKey);
        ExternalizableHelper.writeObject(out, m_filter);
    }

    public void readExternal(PofReader in) throws IOException {
        m_sTable = in.readString(1);
        m_sService = in.readString(2);
        m_fFilterOnKey = in.readBoolean(3);
        m_oKey = in.readObject(4);
        m_filter = (Filter) in.readObject(5);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeString(1, m_sTable);
        out.writeString(2, m_sService);
        out.writeBoolean(3, m_fFilterOnKey);
        out.writeObject(4, m_oKey);
        out.writeObject(5, m_filter);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapEventTransformerImpl)) {
            return false;
        }
        MapEventTransformerImpl that = (MapEventTransformerImpl) o;
        // Compares all configured state; hashCode uses only the table name, which equal objects
        // always share.
        return m_sTable.equals(that.m_sTable) && m_sService.equals(that.m_sService) && m_fFilterOnKey == that.m_fFilterOnKey
                && Base.equals(m_oKey, that.m_oKey) && Base.equals(m_filter, that.m_filter);
    }

    @Override
    public int hashCode() {
        return m_sTable.hashCode();
    }

    protected LocalPartitionState getLocalPartitionState(int iPartition) {
        // Creates the partition state on demand, through the member state for this service.
        return LocalMemberState.getMemberState(m_sService).ensureLocalPartitionState(iPartition);
    }

    protected synchronized Storage getStorage() {
        // always create a new storage instance
        return new StorageImpl();
    }

    private MapEvent getNewEvent(MapEvent event, int nId, Object newKey, Object oOldVal, Object oVal) {
        // Keeps the source map and the original event id; the computed id travels inside the
        // MapEventValue.
        return new MapEvent(event.getMap(), event.getId(), newKey, oOldVal, new MapEventValue(oVal, nId));
    }

    /**
     * The synthetic long key encodes both a partition and an index, which SyntheticKey extracts;
     * the index is then resolved in that partition's KeyIndex for the table. A missing mapping
     * logs a warning and yields null.
     */
    private Object getNaturalKey(MapEvent event) {
        XidSyntheticKey xidKey = (XidSyntheticKey) event.getKey();
        long lKey = xidKey.getKey();
        int iPartition = SyntheticKey.getPartition(lKey);
        long index = SyntheticKey.getIndex(lKey);
        LocalPartitionState lps = getLocalPartitionState(iPartition);
        KeyIndex keyIndex = lps.getKeyIndex(m_sTable);
        if (keyIndex.containsNaturalKey(index)) {
            return keyIndex.getNaturalKey(index);
        } else {
            CacheFactory.log(String.format("%s %s", "Can't find natural key for event transformation. Event:",
                    event.toString()), CacheFactory.LOG_WARN);
            return null;
        }
    }

    private Object getValue(MapEvent event, Storage storage, TableInfo info) {
        return storage.read(info, event.getKey());
    }

    /**
     * The old value is whatever is stored under the previous xid for the same synthetic key,
     * according to the table's version index. When there is no previous xid, the result stays NIL,
     * which transform treats as an insert.
     */
    private Object getOldValue(MapEvent event, Storage storage, TableInfo info) {
        XidSyntheticKey xidKey = (XidSyntheticKey) event.getKey();
        int iPartition = SyntheticKey.getPartition(xidKey.getKey());
        SyntheticKey synKey = new SyntheticKey(xidKey.getKey());
        TransactionId xidOld = getLocalPartitionState(iPartition).ensureVersionIndex(m_sTable).getPreviousXid(synKey, xidKey.getXid());
        Object oOldVal = Storage.NIL;
        if (xidOld != null) {
            XidSyntheticKey xidKeyOld = new XidSyntheticKey(synKey, xidOld);
            oOldVal = storage.read(info, xidKeyOld);
        }
        return oOldVal;
    }

    private boolean m_fFilterOnKey = false;
    private Object m_oKey;
    private Filter m_filter;
    private String m_sTable;
    private String m_sService;

}
