/*
 * Implements a transactional named cache by turning each map call into an Operation, stamping it
 * with this cache's table name and the connection's current transaction, and sending it as a
 * Message through the "local-director" endpoint. Results come back as a map keyed by entry key, or
 * under AggregateOperation.AGGREGATE_KEY for aggregations. Counting and membership queries such as
 * size, isEmpty, containsKey and containsValue are built on aggregate with a Count aggregator. The
 * no-argument entrySet, keySet and values do not query here; they hand a whole-partition operation
 * to a wrapper. Listeners are registered on the schema's versions table, and release or destroy
 * clear a validity flag that invoke checks first.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.exception.ConnectionClosedException;
import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.DeleteOperation;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.coherence.transaction.internal.operation.InsertOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeKeyOperation;
import com.tangosol.coherence.transaction.internal.operation.KeySetOperation;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.PutAllOperation;
import com.tangosol.coherence.transaction.internal.operation.PutOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.util.EntrySetWrapper;
import com.tangosol.coherence.transaction.internal.util.KeySetWrapper;
import com.tangosol.coherence.transaction.internal.util.PartitionedEntrySetWrapper;
import com.tangosol.coherence.transaction.internal.util.PartitionedKeySetWrapper;
import com.tangosol.coherence.transaction.internal.util.ValuesWrapper;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.InFilter;
import com.tangosol.util.filter.MapEventTransformerFilter;
import com.tangosol.util.processor.UpdaterProcessor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OptimisticNamedCacheImpl
        implements OptimisticNamedCache
    {
    /**
     * Resolves the shared ServiceContext by service name and the dispatch endpoint once, so every
     * later call reuses them; the table's storage is ensured with the connection's class loader
     * before any operation can reach it, and the cache is registered with the member's JMX
     * statistics.
     */
    public OptimisticNamedCacheImpl(ServiceConnection connection, String sTable)
        {
        m_connection = connection;
        m_sTable     = sTable;

        CacheService service     = m_connection.getService();
        ClassLoader  loader      = m_connection.getClassLoader();
        m_context       = ServiceContext.getContext(service.getInfo().getServiceName());
        m_localDirector = m_context.getCompositionManager().getEndpoint("local-director");

        m_context.getSchema().ensureStorage(sTable, loader);

        LocalMemberState.getMemberState(getServiceName()).getJmxStats().registerCache(sTable, service);
        }

    /**
     * The validator is set as the operation's predicate exactly as given, not wrapped in a
     * FilterWrapper as the query methods do.
     */
    public void update(Object key, Object value, Filter validator)
        {
        MutatingOperation op = new UpdateOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        op.setPredicate(validator);
        invoke(op);
        }

    public void delete(Object key, Filter validator)
        {
        MutatingOperation op = new DeleteOperation(getServiceName());
        op.addKey(key);
        // Storage.NIL is the value written for a deletion; remove and clear write the same marker.
        op.setValue(Storage.NIL);
        op.setPredicate(validator);

        invoke(op);
        }

    public void insert(Object key, Object value)
        {
        MutatingOperation op = new InsertOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        // Insert carries the fixed Operation.INSERT_PREDICATE rather than a caller-supplied
        // filter.
        op.setPredicate(Operation.INSERT_PREDICATE);
        invoke(op);
        }

    public Map getAll(Collection collection)
        {
        Operation op = new FetchOperation(getServiceName());

        // Copying into a HashSet drops duplicate keys, so a collection of [a, a, b] sends only the
        // keys {a, b}.
        Set<Object> set = new HashSet<Object>();
        set.addAll(collection);
        op.addKeys(set);

        return invoke(op).getResults();
        }

    public Set keySet(Filter filter)
        {
        Operation op = new KeySetOperation(getServiceName());
        // The caller's filter is wrapped with the service context and table name before it is
        // sent, as in every other filter-based query here.
        op.setPredicate(new FilterWrapper(filter, m_context, m_sTable));

        Message msg = invoke(op);
        Map     map = msg.getResults();

        // Only the key set of the results map is returned, wrapped together with this cache.
        return new KeySetWrapper(map.keySet(), this);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Set entrySet(Filter filter)
        {
        // A null comparator is passed on, and the two-argument overload still wraps it in a
        // ComparatorWrapper.
        return entrySet(filter, null);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Set entrySet(Filter filter, Comparator comparator)
        {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(new FilterWrapper(filter, m_context, m_sTable));
        op.setComparator(new ComparatorWrapper(comparator));

        Message msg = invoke(op);
        Map     map = msg.getResults();

        return new EntrySetWrapper(map.entrySet(), this);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addIndex(ValueExtractor valueExtractor, boolean ordered,
                         Comparator comparator)
        {
        // Extractors that build their own index are refused before any operation is built or sent.
        if (valueExtractor instanceof IndexAwareExtractor)
            {
            throw new UnsupportedOperationException("Custom indexes are not supported for transactional caches.");
            }

        AddIndexOperation op = new AddIndexOperation(getServiceName());
        // The extractor is wrapped with the context and table name, the same way filters are, and
        // removeIndex wraps its extractor the same way.
        op.setValueExtractor(new ExtractorWrapper(valueExtractor, m_context, m_sTable));
        op.setOrdered(ordered);
        op.setComparator(new ComparatorWrapper(comparator));

        CacheFactory.log(String.format("%s : %s %s %b", "Adding index:", getCacheName(),
                                       valueExtractor.toString(), ordered), CacheFactory.LOG_DEBUG);

        invoke(op);
        }

    @SuppressWarnings("rawtypes")
    public void removeIndex(ValueExtractor valueExtractor)
        {
        RemoveIndexOperation op = new RemoveIndexOperation(getServiceName());
        op.setValueExtractor(new ExtractorWrapper(valueExtractor, m_context, m_sTable));

        invoke(op);
        }

    @SuppressWarnings("unchecked")
    public Object get(Object key)
        {
        Operation op = new FetchOperation(getServiceName());
        // A single-key fetch; getAll is the many-key form and returns the raw results map instead.
        op.addKey(key);

        Message msg = invoke(op);
        // Unlike the other reads, the value is taken through getClientData, which throws the
        // exception the results hold, if any.
        Map     map = msg.getResults().getClientData();

        return map.get(key);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void putAll(Map map)
        {
        MutatingOperation op = new PutAllOperation(getServiceName());

        // The whole map goes in through setValues; no keys are added one by one as in put.
        op.setValues(map);

        invoke(op);
        }

    public Set entrySet()
        {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(
            new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        // The cast requires the service to be a DistributedCacheService, otherwise a
        // ClassCastException is thrown; the PartitionSet covers every partition of the service, so
        // the wrapper can walk the whole table.
        op.setPartitionSet(new PartitionSet(((DistributedCacheService)
            m_context.getService()).getPartitionCount()));

        // The operation is handed to the wrapper, not invoked here, so no message is sent by this
        // method itself.
        return new PartitionedEntrySetWrapper(op, this);
        }

    public Set keySet()
        {
        KeySetOperation op = new KeySetOperation(getServiceName());
        op.setPredicate(
            new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        op.setPartitionSet(new PartitionSet(((DistributedCacheService)
            m_context.getService()).getPartitionCount()));

        // Same whole-partition setup as entrySet(), but yielding keys only.
        return new PartitionedKeySetWrapper(op, this);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object remove(Object oKey)
        {
        MutatingOperation op = new RemoveOperation(getServiceName());
        op.addKey(oKey);
        // Like delete, removal writes the NIL marker, but no predicate is set and the result
        // mapped to the key is returned.
        op.setValue(Storage.NIL);

        Message msg = invoke(op);
        Map     map = msg.getResults();

        return map.get(oKey);
        }

    public int size()
        {
        // Counts every entry with the Count aggregator; the aggregate result is cast to Integer.
        return (Integer) aggregate(AlwaysFilter.INSTANCE, new Count());
        }


    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean isEmpty()
        {
        // Performs a full count, so it costs as much as size.
        return size() == 0;
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean containsKey(Object o)
        {
        // KeyExtractor(IdentityExtractor) compares each entry's key with o, so the count is at
        // most one for a given key, and any count above zero means present.
        return ((Integer)
            aggregate(new EqualsFilter(
                new KeyExtractor(IdentityExtractor.INSTANCE), o),
                new Count())).intValue() > 0;
        }

    public boolean containsValue(Object o)
        {
        // IdentityExtractor compares the entry's value itself, so this counts all entries holding
        // a value equal to o.
        return ((Integer)
            aggregate(new EqualsFilter(
                IdentityExtractor.INSTANCE, o),
                new Count())).intValue() > 0;
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object put(Object key, Object value)
        {
        MutatingOperation op = new PutOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        // A null predicate means the put is applied with no condition, unlike update and insert.
        op.setPredicate(null);

        Message msg = invoke(op);
        Map     map = msg.getResults();

        return map.get(key);
        }

    public void clear()
        {
        InvokeFilterOperation op = new InvokeFilterOperation(getServiceName());
        op.setPredicate(new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        // With a null updater the processor replaces each matching entry's value with Storage.NIL,
        // so clear marks every entry the way delete marks one.
        op.setEntryProcessor(new UpdaterProcessor((ValueUpdater) null,
            Storage.NIL));

        invoke(op);
        }

    public Collection values()
        {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(
            new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        op.setPartitionSet(new PartitionSet(((DistributedCacheService)
            m_context.getService()).getPartitionCount()));

        return new ValuesWrapper(op, this);
        }

    public String getCacheName()
        {
        return m_sTable;
        }

    public CacheService getCacheService()
        {
        // A new ServiceWrapper is built around the shared context on every call.
        return new ServiceWrapper(m_context);
        }

    public boolean isActive()
        {
        return true;
        }

    public void release()
        {
        // Only calls that pass through invoke check this flag; after it is cleared they throw
        // IllegalStateException.
        m_valid = false;
        }

    public void destroy()
        {
        // The flag is cleared before the backing caches are destroyed, so calls made through
        // invoke fail even if one of the destroy calls throws.
        m_valid = false;

        CacheService service = m_connection.getService();
        Schema       schema  = m_connection.getSchema();

        // Each logical cache is stored in three backing caches, the values, versions and
        // natural-keys tables, and all three are destroyed.
        service.destroyCache(schema.getValuesTableByName(m_sTable));
        service.destroyCache(schema.getVersionsTableByName(m_sTable));
        service.destroyCache(schema.getNaturalKeysTableByName(m_sTable));
        }

    public Object put(Object key, Object value, long expiry)
        {
        throw new UnsupportedOperationException("Expiry is currently not available when using a transactional cache");
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addMapListener(MapListener mapListener)
        {
        // Events come from the versions table, and the MapEventTransformerImpl built for this
        // cache and service rewrites them before the wrapped listener sees them.
        Filter transformerFilter =
            new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName()));

        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        // Registration does not go through invoke, so it is neither checked against a closed
        // connection nor bound to the current transaction.
        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .addMapListener(listenerWrapper, transformerFilter, false);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void removeMapListener(MapListener mapListener)
        {
        // Removal builds a new wrapper and transformer filter in the same way the matching add
        // overload does, so both sides must be changed together.
        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .removeMapListener(listenerWrapper, new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName())));
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addMapListener(MapListener mapListener, Object key, boolean fLite)
        {
        Filter transformerFilter =
            new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName(), key));

        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .addMapListener(listenerWrapper, transformerFilter, false);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void removeMapListener(MapListener mapListener, Object key)
        {
        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .removeMapListener(listenerWrapper, new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName(), key)));
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addMapListener(MapListener mapListener, Filter filter, boolean lite)
        {
        Filter transformerFilter =
            new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName(), filter));

        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .addMapListener(listenerWrapper, transformerFilter, false);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void removeMapListener(MapListener mapListener, Filter filter)
        {
        MapListenerWrapper listenerWrapper =
            new MapListenerWrapper(mapListener, this);

        m_connection.getSchema()
            .getVersionsTableByName(getCacheName())
            .removeMapListener(listenerWrapper, new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName(), filter)));
        }

    /**
     * All locking calls throw; transactional caches do not support the ConcurrentMap API.
     */
    public boolean lock(Object key, long time)
        {
        throw new UnsupportedOperationException(
            "The ConcurrentMap API is currently not available when using a transactional cache");
        }

    public boolean lock(Object key)
        {
        throw new UnsupportedOperationException("The ConcurrentMap API is currently not available when using a transactional cache");
        }

    public boolean unlock(Object key)
        {
        throw new UnsupportedOperationException("The ConcurrentMap API is currently not available when using a transactional cache");
        }

    @SuppressWarnings("rawtypes")
    public Object invoke(Object object, InvocableMap.EntryProcessor entryProcessor)
        {
        InvokeKeyOperation op = new InvokeKeyOperation(getServiceName());
        op.addKey(object);
        // The processor runs on the single key, and its result is read back from the results map
        // under that key.
        op.setEntryProcessor(entryProcessor);

        Message msg = invoke(op);
        Map     map = msg.getResults();

        return map.get(object);
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map invokeAll(Collection collection, InvocableMap.EntryProcessor entryProcessor)
        {
        // The keys are copied into an ImmutableArrayList sized to the collection, which serves as
        // the Set handed to the operation.
        Set setKeys = new ImmutableArrayList(collection.toArray(), 0, collection.size());

        InvokeKeyOperation op = new InvokeKeyOperation(getServiceName());
        op.addKeys(setKeys);
        op.setEntryProcessor(entryProcessor);

        return invoke(op).getResults();
        }


    @SuppressWarnings("rawtypes")
    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor entryProcessor)
        {
        InvokeFilterOperation op = new InvokeFilterOperation(getServiceName());
        // The caller's filter is replaced by its wrapped form before being set as the predicate.
        filter = new FilterWrapper(filter, m_context, m_sTable);
        op.setPredicate(filter);
        op.setEntryProcessor(entryProcessor);

        return invoke(op).getResults();
        }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object aggregate(Collection collection, InvocableMap.EntryAggregator entryAggregator)
        {
        Set    setKeys = new ImmutableArrayList(collection.toArray(), 0, collection.size());
        // A key-based aggregation is rewritten as a filter query, an InFilter on the entry key, so
        // it follows the same path as aggregate(Filter).
        Filter filter  = new InFilter(new KeyExtractor(IdentityExtractor.INSTANCE), setKeys);

        return aggregate(filter, entryAggregator);
        }

    @SuppressWarnings("rawtypes")
    public Object aggregate(Filter filter, InvocableMap.EntryAggregator entryAggregator)
        {
        AggregateOperation op = new AggregateOperation(getServiceName());
        filter = new FilterWrapper(filter, m_context, m_sTable);
        op.setPredicate(filter);
        op.setEntryAggregator(entryAggregator);

        // The aggregation's single result is stored in the results map under
        // AggregateOperation.AGGREGATE_KEY.
        return invoke(op).getResults().get(AggregateOperation.AGGREGATE_KEY);
        }

    public Message invoke(Operation op)
        {
        // The open and valid checks come first, so a closed or released cache fails before the
        // operation is changed or sent.
        checkClosed();
        op.setTableName(m_sTable);
        // The auto-commit flag and the transaction id both come from the connection's current
        // transaction at the time of the call, so each operation joins whatever transaction is
        // active then.
        op.setAutoCommit(getTransaction().isAutoCommit());
        op.setXid(getTransaction().getXid());

        Message msg = new Message(op);
        msg.setContext(getTransaction());

        // The dispatched reply replaces msg, and the rest of this method reads results only from
        // the reply.
        msg = m_localDirector.dispatch(msg);

        // A reply with no results is turned into a RuntimeException, so callers can rely on
        // getResults being non-null.
        if (msg.getResults() == null)
            {
            throw new RuntimeException("Unknown error occurred: Invocation did not return a value");
            }

        return msg;
        }

    protected Transaction getTransaction()
        {
        return m_connection.getTransaction();
        }

    protected Session getSession()
        {
        return getTransaction().getSession();
        }

    protected boolean isEager()
        {
        return m_connection.isEager();
        }

    protected void checkClosed()
        {
        // The connection state is checked before the cache's own flag, so a closed connection
        // reports ConnectionClosedException even when the cache was also released.
        if (m_connection.isClosed())
            {
            throw new ConnectionClosedException("ServiceConnection is closed");
            }
        if (!m_valid)
            {
            throw new IllegalStateException("Cache has been released.");
            }
        }

    protected String getServiceName()
        {
        // Read from the connection's service on every call; the constructor used the same name to
        // look up the shared context.
        return m_connection.getService().getInfo().getServiceName();
        }

    public ServiceContext getServiceContext()
        {
        return m_context;
        }

    //~: Instance fields

    private final ServiceConnection m_connection;

    private final String m_sTable;

    /**
     * Starts true; release and destroy clear it, and nothing here sets it back.
     */
    private boolean m_valid = true;

    private ServiceContext m_context;

    /**
     * Package-visible endpoint, resolved once in the constructor, through which invoke sends every
     * message.
     */
    Endpoint m_localDirector;
    }
