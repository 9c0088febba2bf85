/*
 * Tests queries, counts and aggregates on a table where two open transactions have changed one
 * committed base in different ways. caches() builds that state, and OWN and OTHER are the views
 * the first and second transaction must see. Filters are checked with and without an index, plus a
 * filter that uses no index. A size operation limited to a set of partitions is run through each
 * cache.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.NotFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Queries, counts and aggregates: each sees the transaction's own writes and deletes and none of
 * another transaction's.
 */
public class QueryTest
    {
    @AfterClass
    public static void shutdown()
        {
        CacheFactory.shutdown();
        }

    @Test
    public void testQueries()
        {
        OptimisticNamedCacheImpl[] aCache = caches("query");
        OptimisticNamedCacheImpl   cache  = aCache[0];

        // The first transaction's keys, b removed and g added; the second sees c removed and h
        // added.
        assertEquals(OWN.keySet(), cache.keySet(AlwaysFilter.INSTANCE));
        assertEquals(OTHER.keySet(), aCache[1].keySet(AlwaysFilter.INSTANCE));
        Map map = new HashMap(OWN);
        map.keySet().removeAll(set("d", "e"));
        // The NotFilter drops d and e, the entries with value 5.
        assertEquals(map, toMap(cache.entrySet(new NotFilter(new EqualsFilter(IdentityExtractor.INSTANCE, 5)))));
        // The comparator orders entries by value, high to low, and toMap's LinkedHashMap keeps
        // that order.
        assertEquals(Arrays.asList(10, 7, 6, 5, 5, 3), new ArrayList(toMap(
                cache.entrySet(AlwaysFilter.INSTANCE, Collections.reverseOrder())).values()));

        // The unfiltered views are copied, so they are read by iterating.
        assertEquals(OWN.keySet(), new HashSet(new ArrayList(cache.keySet())));
        assertEquals(OWN, toMap(new ArrayList(cache.entrySet())));
        List list = new ArrayList(cache.values());
        Collections.sort(list);
        assertEquals(Arrays.asList(3, 5, 5, 6, 7, 10), list);
        assertEquals(6, cache.keySet().size());
        assertEquals(6, cache.entrySet().size());
        assertEquals(6, cache.values().size());
        assertEquals(OTHER.keySet(), new HashSet(new ArrayList(aCache[1].keySet())));
        }

    @Test
    public void testCountsAndAggregates()
        {
        OptimisticNamedCacheImpl[] aCache = caches("count");
        OptimisticNamedCacheImpl   cache  = aCache[0];
        // Collects every entry it is given into a key-ordered map, so the aggregated entries can
        // be compared whole.
        InvocableMap.EntryAggregator plain = set ->
            {
            Map map = new TreeMap();
            for (Object o : set)
                {
                map.put(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
                }
            return map;
            };
        List listKeys = Arrays.asList("a", "b", "g", "h", "z");

        // size counts the own view: base six, b removed, g added.
        assertEquals(6, cache.size());
        assertFalse(cache.isEmpty());
        assertTrue(cache.containsKey("g"));
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsValue(10));
        // a now reads 10 and b is removed, so neither 1 nor 2 is found.
        assertFalse(cache.containsValue(1));
        assertFalse(cache.containsValue(2));
        assertEquals(6, cache.aggregate(AlwaysFilter.INSTANCE, new Count()));
        assertEquals(OWN, cache.aggregate(AlwaysFilter.INSTANCE, plain));
        // Of a, b, g, h and z, the first transaction sees only a and g.
        assertEquals(2, cache.aggregate(listKeys, new Count()));
        assertEquals(map("a", 10, "g", 7), cache.aggregate(listKeys, plain));

        assertEquals(6, aCache[1].size());
        assertFalse(aCache[1].containsKey("g"));
        // The second transaction sees a, b and h among these keys.
        assertEquals(3, aCache[1].aggregate(listKeys, new Count()));
        assertTrue(new OptimisticNamedCacheImpl(new ServiceConnection(SERVICE), "empty").isEmpty());
        }

    @Test
    public void testFilterVisibilityWithAndWithoutIndex()
        {
        OptimisticNamedCacheImpl[] aCache = caches("index");
        Function<Integer, Filter>  equals = n -> new EqualsFilter(IdentityExtractor.INSTANCE, n);
        assertVisibility(aCache, equals);
        // Repeated with a filter that uses no index, then with an identity index in place.
        assertVisibility(aCache, ValueIs::new);
        aCache[0].addIndex(IdentityExtractor.INSTANCE, false, null);
        assertVisibility(aCache, equals);
        }

    @Test
    public void testPartialSizes()
        {
        OptimisticNamedCacheImpl[] aCache = caches("size");
        ServiceContext ctx   = aCache[0].getServiceContext();
        // The set is sized to the service's partition count and holds the partitions of a, b and
        // g.
        PartitionSet   parts = new PartitionSet(((DistributedCacheService) ctx.getService()).getPartitionCount());
        for (String s : new String[] {"a", "b", "g"})
            {
            parts.add(ctx.getSchema().getPartition(s));
            }
        for (int i = 0; i < 2; i++)
            {
            SizeOperation op = new SizeOperation(SERVICE);
            op.setPartitionSet(parts);
            // Both expect 2: among a, b and g the first transaction sees a and g, the second a and
            // b; the count sits under AGGREGATE_KEY in the results.
            assertEquals(2, aCache[i].invoke(op).getResults().get(AggregateOperation.AGGREGATE_KEY));
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Two caches on a table holding a=1 .. f=6: the first one's transaction has since set a to 10,
     * removed b and put g=7, the second one's has removed c and put h=8.
     */
    static OptimisticNamedCacheImpl[] caches(String sTable)
        {
        OptimisticNamedCacheImpl[] aCache = new OptimisticNamedCacheImpl[2];
        for (int i = 0; i < 2; i++)
            {
            aCache[i] = new OptimisticNamedCacheImpl(new ServiceConnection(SERVICE), sTable);
            }
        // Base table, committed before the two transactions make their open changes.
        aCache[0].putAll(map("a", 1, "b", 2, "c", 3, "d", 5, "e", 5, "f", 6));
        aCache[0].getTransaction().commit();
        aCache[0].putAll(map("a", 10, "g", 7));
        aCache[0].remove("b");
        aCache[1].remove("c");
        aCache[1].put("h", 8);
        return aCache;
        }

    static void assertVisibility(OptimisticNamedCacheImpl[] aCache, Function<Integer, Filter> filter)
        {
        // In the first transaction, 5 matches d and e, 7 matches g, and 1 and 2 match nothing,
        // since a is 10 and b is removed.
        assertEquals(set("d", "e"), aCache[0].keySet(filter.apply(5)));
        assertEquals(set("g"), aCache[0].keySet(filter.apply(7)));
        assertEquals(set(), aCache[0].keySet(filter.apply(1)));
        assertEquals(set(), aCache[0].keySet(filter.apply(2)));
        // The second transaction still sees a=1 and never the first one's g.
        assertEquals(set("a"), aCache[1].keySet(filter.apply(1)));
        assertEquals(set(), aCache[1].keySet(filter.apply(7)));
        }

    static Map toMap(Iterable entries)
        {
        Map map = new LinkedHashMap();
        for (Object o : entries)
            {
            map.put(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
            }
        return map;
        }

    static Map map(Object... ao)
        {
        Map map = new HashMap();
        for (int i = 0; i < ao.length; i += 2)
            {
            map.put(ao[i], ao[i + 1]);
            }
        return map;
        }

    static Set set(Object... ao)
        {
        return new HashSet(Arrays.asList(ao));
        }

    /**
     * A filter that uses no index.
     */
    static class ValueIs
            implements Filter, Serializable
        {
        ValueIs(Object o)
            {
            m_o = o;
            }

        public boolean evaluate(Object o)
            {
            // Only compares values, so no index can answer it; Serializable so it can be sent to
            // storage.
            return m_o.equals(o);
            }

        private Object m_o;
        }

    static final String SERVICE = "QueryTest";
    /**
     * OWN and OTHER are the full views of the first and second transaction after caches().
     */
    static final Map    OWN     = map("a", 10, "c", 3, "d", 5, "e", 5, "f", 6, "g", 7);
    static final Map    OTHER   = map("a", 1, "b", 2, "d", 5, "e", 5, "f", 6, "h", 8);
    }
