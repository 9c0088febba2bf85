// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.io.Serializer;
import com.tangosol.net.cache.MapListenerSupport;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.filter.IndexAwareFilter;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A NamedCache over a backing map of Binary keys and values. What a caller sends to storage
 * (processors, aggregators, filters, extractors) and what comes back is serialized and
 * deserialized, as between members. Every change of an observable backing map, also one made
 * on it directly, updates the indexes and reaches the listeners.
 */
class PartitionedCache
        extends AbstractMap
        implements NamedCache, MapListener
    {
    PartitionedCache(PartitionedCacheService service, String sName, Map mapBacking)
        {
        m_service    = service;
        m_sName      = sName;
        m_mapBacking = mapBacking;
        if (mapBacking instanceof ObservableMap)
            {
            ((ObservableMap) mapBacking).addMapListener(this);
            }
        }

    // ----- Map ------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object get(Object oKey)
        {
        synchronized (m_service)
            {
            return fromBinary(m_mapBacking.get(toBinary(oKey)));
            }
        }

    /**
     * {@inheritDoc}
     */
    public Object put(Object oKey, Object oValue)
        {
        synchronized (m_service)
            {
            return fromBinary(store(toBinary(oKey), toBinary(oValue)));
            }
        }

    /**
     * {@inheritDoc}
     */
    public Object remove(Object oKey)
        {
        synchronized (m_service)
            {
            return fromBinary(store(toBinary(oKey), null));
            }
        }

    /**
     * A snapshot of the entries.
     */
    public Set entrySet()
        {
        return entrySet((Filter) null);
        }

    // ----- NamedCache -----------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getCacheName()
        {
        return m_sName;
        }

    /**
     * Drop the listeners registered through this cache.
     */
    public void release()
        {
        synchronized (m_service)
            {
            // Only the listeners are dropped, and the cache stays usable afterwards; in Coherence
            // a released NamedCache reference can no longer be used.
            m_listeners.clear();
            }
        }

    /**
     * {@inheritDoc}
     */
    public Set keySet(Filter filter)
        {
        Set set = new HashSet();
        synchronized (m_service)
            {
            for (Object binKey : query(filter))
                {
                set.add(fromBinary(binKey));
                }
            }
        return set;
        }

    /**
     * {@inheritDoc}
     */
    public Set entrySet(Filter filter)
        {
        Map map = new HashMap();
        synchronized (m_service)
            {
            for (Object binKey : query(filter))
                {
                map.put(fromBinary(binKey), fromBinary(m_mapBacking.get(binKey)));
                }
            }
        return map.entrySet();
        }

    /**
     * {@inheritDoc}
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        synchronized (m_service)
            {
            extractor = (ValueExtractor) copy(extractor);
            if (m_mapIndex.containsKey(extractor))
                {
                return;
                }
            MapIndex index;
            if (extractor instanceof IndexAwareExtractor)
                {
                index = ((IndexAwareExtractor) extractor).createIndex(fOrdered, comparator, m_mapIndex);
                }
            else
                {
                m_mapIndex.put(extractor, index = new SimpleMapIndex(extractor, fOrdered, comparator));
                }
            for (Object oEntry : m_mapBacking.entrySet())
                {
                Map.Entry entry = (Map.Entry) oEntry;
                index.insert(new Entry((Binary) entry.getKey(), (Binary) entry.getValue()));
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void removeIndex(ValueExtractor extractor)
        {
        synchronized (m_service)
            {
            extractor = (ValueExtractor) copy(extractor);
            if (extractor instanceof IndexAwareExtractor)
                {
                ((IndexAwareExtractor) extractor).destroyIndex(m_mapIndex);
                }
            else
                {
                m_mapIndex.remove(extractor);
                }
            }
        }

    // ----- InvocableMap ---------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object invoke(Object oKey, EntryProcessor processor)
        {
        Map map = invokeAll(Collections.singleton(oKey), processor);
        return map.isEmpty() ? null : map.values().iterator().next();
        }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Collection colKeys, EntryProcessor processor)
        {
        synchronized (m_service)
            {
            return process(toBinaries(colKeys), processor);
            }
        }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Filter filter, EntryProcessor processor)
        {
        synchronized (m_service)
            {
            return process(query(filter), processor);
            }
        }

    /**
     * Aggregate the entries of the keys, present or not.
     */
    public Object aggregate(Collection colKeys, EntryAggregator aggregator)
        {
        synchronized (m_service)
            {
            return run(entries(toBinaries(colKeys)), aggregator);
            }
        }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Filter filter, EntryAggregator aggregator)
        {
        synchronized (m_service)
            {
            return run(entries(query(filter)), aggregator);
            }
        }

    // ----- ObservableMap --------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener)
        {
        addMapListener(listener, (Filter) null, false);
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener)
        {
        removeMapListener(listener, (Filter) null);
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        synchronized (m_service)
            {
            // The fLite flag is ignored, so events always carry the old and new values; in
            // Coherence a lite registration lets events leave those values out.
            m_listeners.addListener(listener, oKey, oKey, true);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Object oKey)
        {
        synchronized (m_service)
            {
            m_listeners.removeListener(listener, oKey, true);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        synchronized (m_service)
            {
            // fLite is ignored here too, unlike Coherence, where lite filter events may omit the
            // old and new values.
            m_listeners.addListener(listener, filter, copy(filter), false);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener listener, Filter filter)
        {
        synchronized (m_service)
            {
            m_listeners.removeListener(listener, filter, false);
            }
        }

    // ----- MapListener on the backing map ---------------------------------

    /**
     * {@inheritDoc}
     */
    public void entryInserted(MapEvent evt)
        {
        onChange(evt);
        }

    /**
     * {@inheritDoc}
     */
    public void entryUpdated(MapEvent evt)
        {
        onChange(evt);
        }

    /**
     * {@inheritDoc}
     */
    public void entryDeleted(MapEvent evt)
        {
        onChange(evt);
        }

    // ----- internal -------------------------------------------------------

    /**
     * Detach from the backing map (the cache was destroyed).
     */
    void close()
        {
        release();
        if (m_mapBacking instanceof ObservableMap)
            {
            ((ObservableMap) m_mapBacking).removeMapListener(this);
            }
        }

    /**
     * Update the indexes and tell the listeners (with deserialized key and values) of a backing map change.
     */
    private void onChange(MapEvent evt)
        {
        int nId = evt.getId();
        if (!m_mapIndex.isEmpty())
            {
            Entry entry = new Entry((Binary) evt.getKey(),
                    (Binary) (nId == MapEvent.ENTRY_DELETED ? evt.getOldValue() : evt.getNewValue()));
            for (Object oIndex : m_mapIndex.values())
                {
                MapIndex index = (MapIndex) oIndex;
                if (nId == MapEvent.ENTRY_INSERTED)
                    {
                    index.insert(entry);
                    }
                else if (nId == MapEvent.ENTRY_UPDATED)
                    {
                    index.update(entry);
                    }
                else
                    {
                    index.delete(entry);
                    }
                }
            }
        if (!m_listeners.isEmpty())
            {
            m_listeners.fireEvent(new MapEvent(this, nId, fromBinary(evt.getKey()),
                    fromBinary(evt.getOldValue()), fromBinary(evt.getNewValue())));
            }
        }

    /**
     * Write (or with a null value remove) the backing map entry; a backing map that raises no
     * events gets its change handled here. Returns the old value.
     */
    private Object store(Binary binKey, Binary binValue)
        {
        boolean fExists = m_mapBacking.containsKey(binKey);
        Object  binOld  = binValue == null ? m_mapBacking.remove(binKey) : m_mapBacking.put(binKey, binValue);
        if (!(m_mapBacking instanceof ObservableMap) && (fExists || binValue != null))
            {
            onChange(new MapEvent(m_mapBacking, binValue == null ? MapEvent.ENTRY_DELETED
                    : fExists ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED, binKey, binOld, binValue));
            }
        return binOld;
        }

    /**
     * The Binary keys of the entries the filter, as sent to storage, accepts: an IndexAwareFilter
     * first applies the indexes, and what it leaves is evaluated per entry.
     */
    private Set query(Filter filter)
        {
        Set    setKeys    = new HashSet(m_mapBacking.keySet());
        Filter filterSent = (Filter) copy(filter);
        Filter filterRest = filterSent instanceof IndexAwareFilter
                ? ((IndexAwareFilter) filterSent).applyIndex(m_mapIndex, setKeys) : filterSent;
        if (filterRest != null)
            {
            setKeys.removeIf(o -> !InvocableMapHelper.evaluateEntry(filterRest,
                    new Entry((Binary) o, (Binary) m_mapBacking.get(o))));
            }
        return setKeys;
        }

    /**
     * Run the processor, as sent to storage, on the entries of the keys one partition at a time and
     * write back what it changed; returns the results as they come back.
     */
    private Map process(Set setBinKeys, EntryProcessor processor)
        {
        EntryProcessor processorSent = (EntryProcessor) copy(processor);
        Map            mapPart       = new TreeMap();
        for (Object oEntry : entries(setBinKeys))
            {
            Entry entry = (Entry) oEntry;
            ((Set) mapPart.computeIfAbsent(m_service.getKeyPartition(entry.getKey(), entry.getBinaryKey()), n -> new LinkedHashSet())).add(entry);
            }
        Map mapResult = new HashMap();
        for (Object oSet : mapPart.values())
            {
            Set setEntries = (Set) oSet;
            Map map        = processorSent.processAll(setEntries);
            for (Object oEntry : setEntries)
                {
                ((Entry) oEntry).commit();
                }
            for (Object oResult : map.entrySet())
                {
                Map.Entry entry = (Map.Entry) oResult;
                mapResult.put(copy(entry.getKey()), copy(entry.getValue()));
                }
            }
        return mapResult;
        }

    /**
     * Aggregate the entries: a ParallelAwareAggregator's parallel part runs on the (one storage
     * member's) entries and its result is combined by aggregateResults; any other aggregator runs
     * over all entries.
     */
    private Object run(Set setEntries, EntryAggregator aggregator)
        {
        if (aggregator instanceof ParallelAwareAggregator)
            {
            ParallelAwareAggregator aggregatorPA   = (ParallelAwareAggregator) aggregator;
            EntryAggregator         aggregatorSent = (EntryAggregator) copy(aggregatorPA.getParallelAggregator());
            return aggregatorPA.aggregateResults(Collections.singletonList(copy(aggregatorSent.aggregate(setEntries))));
            }
        return copy(((EntryAggregator) copy(aggregator)).aggregate(setEntries));
        }

    private Set toBinaries(Collection colKeys)
        {
        Set set = new LinkedHashSet();
        for (Object oKey : colKeys)
            {
            set.add(toBinary(oKey));
            }
        return set;
        }

    private Set entries(Set setBinKeys)
        {
        Set set = new LinkedHashSet();
        for (Object binKey : setBinKeys)
            {
            set.add(new Entry((Binary) binKey, (Binary) m_mapBacking.get(binKey)));
            }
        return set;
        }

    private static Binary toBinary(Object o)
        {
        return ExternalizableHelper.toBinary(o);
        }

    private static Object fromBinary(Object o)
        {
        return o == null ? null : ExternalizableHelper.fromBinary((Binary) o);
        }

    /**
     * The object as another member receives it.
     */
    private static Object copy(Object o)
        {
        return fromBinary(toBinary(o));
        }

    // ----- inner class: Entry ---------------------------------------------

    /**
     * A storage entry; changes are written to the backing map by commit.
     */
    class Entry
            implements BinaryEntry
        {
        Entry(Binary binKey, Binary binValue)
            {
            m_binKey   = binKey;
            m_oKey     = fromBinary(binKey);
            m_oValue   = fromBinary(binValue);
            m_fPresent = binValue != null;
            }

        /**
         * {@inheritDoc}
         */
        public Object getKey()
            {
            return m_oKey;
            }

        /**
         * {@inheritDoc}
         */
        public Object getValue()
            {
            return m_oValue;
            }

        /**
         * {@inheritDoc}
         */
        public Object setValue(Object oValue)
            {
            Object oOld = m_oValue;
            setValue(oValue, false);
            return oOld;
            }

        /**
         * {@inheritDoc}
         */
        public void setValue(Object oValue, boolean fSynthetic)
            {
            m_oValue   = oValue;
            m_fPresent = m_fChanged = true;
            }

        /**
         * {@inheritDoc}
         */
        public void update(ValueUpdater updater, Object oValue)
            {
            updater.update(m_oValue, oValue);
            setValue(m_oValue, false);
            }

        /**
         * {@inheritDoc}
         */
        public boolean isPresent()
            {
            return m_fPresent;
            }

        /**
         * {@inheritDoc}
         */
        public void remove(boolean fSynthetic)
            {
            m_oValue   = null;
            m_fPresent = false;
            m_fChanged = true;
            }

        /**
         * {@inheritDoc}
         */
        public Object extract(ValueExtractor extractor)
            {
            return InvocableMapHelper.extractFromEntry(extractor, this);
            }

        /**
         * {@inheritDoc}
         */
        public Binary getBinaryKey()
            {
            return m_binKey;
            }

        /**
         * {@inheritDoc}
         */
        public Serializer getSerializer()
            {
            return m_service.getSerializer();
            }

        /**
         * {@inheritDoc}
         */
        public BackingMapManagerContext getContext()
            {
            return m_service;
            }

        void commit()
            {
            if (m_fChanged)
                {
                store(m_binKey, m_fPresent ? toBinary(m_oValue) : null);
                }
            }

        private final Binary m_binKey;
        private final Object m_oKey;
        private Object       m_oValue;
        private boolean      m_fPresent;
        private boolean      m_fChanged;
        }

    private final PartitionedCacheService m_service;
    private final String                  m_sName;
    final Map                             m_mapBacking;
    private final Map                     m_mapIndex  = new HashMap();
    private final MapListenerSupport      m_listeners = new MapListenerSupport();
    }
