/*
 * Tests entry processors, indexes, map listeners, the index wrapper and the event transformer of
 * the optimistic transactional cache. Each test opens eager connections with con() and wraps a
 * table with cache(). The first transaction's open writes are compared against what a second
 * transaction sees before and after commit. Len counts its extract calls in a static field, so a
 * test resets that field before it checks whether a query used an index. The cache factory is shut
 * down once, after all tests.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.processor.AbstractProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class InvokeIndexListenerTest
    {
    @AfterClass
    public static void shutdown()
        {
        CacheFactory.shutdown();
        }

    @Test
    public void testInvoke()
        {
        // Two connections give two independent transactions on the same table, so t2 shows what
        // other transactions see of t1's work.
        ServiceConnection c1 = con(), c2 = con();
        OptimisticNamedCacheImpl t1 = cache(c1, "inv"), t2 = cache(c2, "inv");
        t1.put("a", 1);
        t1.put("b", 2);
        t1.put("z", 100);
        // Commits a=1, b=2, z=100 as the base both transactions read.
        c1.getTransaction().commit();

        // a holds 1, so Incr writes 2 and returns the old value.
        assertEquals(1, t1.invoke("a", new Incr()));
        // n is absent, so the isPresent branch stores 1 and returns "new".
        assertEquals("new", t1.invoke("n", new Incr()));
        // z is 100, which takes the n >= 100 branch and removes the entry.
        assertEquals("removed", t1.invoke("z", new Incr()));
        // Incr(0) returns before any write; t2's later put on b succeeds, which shows this
        // read-only invoke left b unlocked.
        t1.invoke("b", new Incr(0));
        assertEquals(Arrays.asList(2, 1, null), Arrays.asList(t1.get("a"), t1.get("n"), t1.get("z")));
        assertEquals(Arrays.asList(1, null, 100), Arrays.asList(t2.get("a"), t2.get("n"), t2.get("z")));
        // t1's open transaction wrote n, so t2's write on it fails.
        assertThrows(RuntimeException.class, () -> t2.put("n", 5));
        t2.put("b", 3);
        // Rolling t2 back drops its write to b before t1 commits.
        c2.getTransaction().rollback();
        c1.getTransaction().commit();
        assertEquals(Arrays.asList(2, 1, null), Arrays.asList(t2.get("a"), t2.get("n"), t2.get("z")));

        // Results map each key to the processor's return value: a yields its old 2 and becomes 3,
        // while m is created and yields "new".
        assertEquals(map("a", 2, "m", "new"), new HashMap(t1.invokeAll(Arrays.asList("a", "m"), new Incr())));
        assertEquals(3, t1.get("a"));
        // After rollback, the next read sees only committed state, so a is back to 2 and m is
        // gone.
        c1.getTransaction().rollback();
        assertEquals(map("a", 2, "b", 2, "n", 1), entries(t1));

        // an own version is changed in place, a committed one through a new write
        t1.put("b", 20);
        // Gt(1) picks values above 1: a=2 and t1's own b=20 match, and n=1 does not; the results
        // are the old values.
        assertEquals(map("a", 2, "b", 20), new HashMap(t1.invokeAll(new Gt(1), new Incr())));
        assertEquals(map("a", 3, "b", 21, "n", 1), entries(t1));
        assertEquals(21, t1.get("b"));
        // t2 still sees the committed values until t1 commits.
        assertEquals(map("a", 2, "b", 2, "n", 1), entries(t2));
        c1.getTransaction().commit();
        assertEquals(map("a", 3, "b", 21, "n", 1), entries(t2));

        // clear removes every entry t1 can see, only within t1's transaction, so t2 still counts
        // three.
        t1.clear();
        assertEquals(map(), entries(t1));
        assertEquals(3, entries(t2).size());
        c1.getTransaction().rollback();
        // The rollback dropped the first clear, so the table is cleared again and this time
        // committed.
        t1.clear();
        c1.getTransaction().commit();
        assertEquals(map(), entries(t2));
        }

    @Test
    public void testIndex()
        {
        ServiceConnection c1 = con(), c2 = con();
        OptimisticNamedCacheImpl t1 = cache(c1, "idx"), t2 = cache(c2, "idx");
        t1.put("a", "x");
        t1.put("b", "yy");
        t1.put("c", "zz");
        t1.put("d", "ww");
        c1.getTransaction().commit();
        // These open changes leave t1 with a=x, b=yy, c=zzz, e=vv, while t2 still sees a=x, b=yy,
        // c=zz, d=ww.
        t1.remove("d");
        t1.put("c", "zzz");
        t1.put("e", "vv");
        // Length 2 matches b and e for t1 but b, c and d for t2; the key filter finds d only for
        // t2, since t1 removed it.
        Filter filter = new EqualsFilter(new Len(), 2);
        Filter filterKey = new EqualsFilter(new KeyExtractor(IdentityExtractor.INSTANCE), "d");
        // Results taken with no index, used as the expected values once indexes exist.
        List listNoIndex = Arrays.asList(keys(t1, filter), keys(t2, filter), keys(t1, filterKey), keys(t2, filterKey));

        t1.addIndex(new Len(), true, null);
        t1.addIndex(new KeyExtractor(IdentityExtractor.INSTANCE), false, null);
        // The counter is reset after the indexes are built, so only extract calls made by the
        // queries are counted.
        Len.s_cCalls = 0;
        assertEquals(Arrays.asList(set("b", "e"), set("b", "c", "d"), set(), set("d")), listNoIndex);
        assertEquals(listNoIndex, Arrays.asList(keys(t1, filter), keys(t2, filter), keys(t1, filterKey), keys(t2, filterKey)));
        // Zero extract calls shows that both transactions' filters were answered from index
        // contents, own writes included.
        assertEquals(0, Len.s_cCalls);
        c1.getTransaction().commit();
        t2.put("f", "uu");
        c2.getTransaction().commit();
        // After both commits, f joins b and e, while c (now zzz) and d (removed) stay out.
        assertEquals(set("b", "e", "f"), keys(t1, filter));

        // Any new Len equals the indexed one, so it names the index to remove.
        t1.removeIndex(new Len());
        Len.s_cCalls = 0;
        assertEquals(set("b", "e", "f"), keys(t1, filter));
        // Without the index, evaluating the filter calls Len again.
        assertTrue(Len.s_cCalls > 0);
        assertThrows(UnsupportedOperationException.class, () -> t1.addIndex(new ExtractorWrapper(new Len(), t1.getServiceContext(), "idx"), false, null));

        // the operation sent to another member carries its index
        AddIndexOperation op = new AddIndexOperation("svc");
        op.setValueExtractor(new Len());
        op.setOrdered(true);
        // A serialization round trip must keep the extractor and the ordered flag; any two Len
        // compare equal, so the check covers type and flag.
        op = (AddIndexOperation) ExternalizableHelper.fromBinary(ExternalizableHelper.toBinary(op));
        assertEquals(Arrays.asList(new Len(), true), Arrays.asList(op.getValueExtractor(), op.isOrdered()));
        }

    @Test
    public void testListeners()
        {
        ServiceConnection c1 = con();
        OptimisticNamedCacheImpl t1 = cache(c1, "lsn");
        List<String> list = new ArrayList<>();
        // Every listener appends "name id key old new" to one shared list, so the order of firing
        // can be checked.
        MapListener lAll = listener("all", list), lKey = listener("key", list), lFilter = listener("filter", list);
        // NewValue reads the event itself, so this filter matches events whose new value is 2.
        Filter filter = new EqualsFilter(new NewValue(), 2);
        t1.addMapListener(lAll);
        t1.addMapListener(lKey, "a", false);
        t1.addMapListener(lFilter, filter, false);
        t1.put("a", 1);
        t1.put("b", 2);
        // No listener fires for uncommitted writes.
        assertEquals(0, list.size());
        c1.getTransaction().commit();
        t1.put("a", 5);
        c1.getTransaction().rollback();
        // The rolled-back put of a=5 fires nothing; the commit fires inserts (id 1): all and key
        // for a, all and filter for b, since b's new value is 2.
        assertEquals(Arrays.asList("all 1 a null 1", "key 1 a null 1", "all 1 b null 2", "filter 1 b null 2"), list);

        list.clear();
        t1.put("a", 2);
        t1.remove("b");
        c1.getTransaction().commit();
        // The update of a from 1 to 2 (id 2) reaches all three listeners; the delete of b (id 3)
        // reaches only "all", because its new value is null and it is not key a.
        assertEquals(Arrays.asList("all 2 a 1 2", "key 2 a 1 2", "filter 2 a 1 2", "all 3 b 2 null"), list);

        list.clear();
        t1.removeMapListener(lAll);
        t1.removeMapListener(lKey, "a");
        t1.removeMapListener(lFilter, filter);
        t1.put("a", 3);
        c1.getTransaction().commit();
        // After all three are removed, a committed update fires nothing.
        assertEquals(0, list.size());
        }

    @Test
    public void testIndexWrapper()
        {
        // Unordered identity index wrapped by IndexWrapper; the checks below show that entries
        // whose value is Storage.NIL never appear in the contents.
        MapIndex index = new IndexWrapper(new SimpleMapIndex(IdentityExtractor.INSTANCE, false, null));
        index.insert(new SimpleMapEntry("k1", Storage.NIL));
        index.insert(new SimpleMapEntry("k2", 5));
        assertEquals(Collections.singletonMap(5, set("k2")), index.getIndexContents());
        // Updating k2 to NIL takes it out of the index, and updating k1 from NIL to 7 puts it in.
        index.update(new SimpleMapEntry("k2", Storage.NIL));
        index.update(new SimpleMapEntry("k1", 7));
        assertEquals(Collections.singletonMap(7, set("k1")), index.getIndexContents());
        index.delete(new SimpleMapEntry("k1", 7));
        assertEquals(map(), index.getIndexContents());
        }

    @Test
    public void testMapEventTransformer()
        {
        ServiceConnection c1 = con();
        OptimisticNamedCacheImpl t1 = cache(c1, "evt");
        // Four commits: insert a=1, update to 2, delete a, and a remove of a key that never
        // existed.
        t1.put("a", 1);
        c1.getTransaction().commit();
        t1.put("a", 2);
        c1.getTransaction().commit();
        t1.remove("a");
        c1.getTransaction().commit();
        t1.remove("never");
        c1.getTransaction().commit();

        Map<Object, Object> mapVersions = new TreeMap<>(Collections.reverseOrder());
        // The versions table maps a row key to its version; inverting it into a reverse-ordered
        // TreeMap walks the rows newest first, assuming distinct versions.
        for (Object o : c1.getSchema().getVersionsTableByName("evt").entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            mapVersions.put(entry.getValue(), entry.getKey());
            }
        List<String> list = new ArrayList<>();
        for (Object oKey : mapVersions.values())
            {
            MapEvent evt = new MapEventTransformerImpl("evt", "InvokeIndexListenerTest").transform(
                    new MapEvent(new HashMap(), MapEvent.ENTRY_INSERTED, oKey, null, null));
            // The three-argument transformer with "b" returns null for every row here.
            assertNull(new MapEventTransformerImpl("evt", "InvokeIndexListenerTest", "b").transform(
                    new MapEvent(new HashMap(), MapEvent.ENTRY_INSERTED, oKey, null, null)));
            list.add(evt == null ? null : ((MapEventValue) evt.getNewValue()).getId() + " " + evt.getKey() + " "
                    + evt.getOldValue() + " " + ((MapEventValue) evt.getNewValue()).getValue());
            }
        // Newest first: the remove of "never" yields null, then the delete (id 3), the update (id
        // 2) and the insert (id 1) of a, each with its old and new values.
        assertEquals(Arrays.asList(null, "3 a 2 null", "2 a 1 2", "1 a null 1"), list);
        }

    // ----- helpers --------------------------------------------------------

    private static ServiceConnection con()
        {
        ServiceConnection con = new ServiceConnection("InvokeIndexListenerTest");
        // Eager mode on every connection in this class.
        con.setEager(true);
        return con;
        }

    private static OptimisticNamedCacheImpl cache(ServiceConnection con, String sTable)
        {
        return new OptimisticNamedCacheImpl(con, sTable);
        }

    private static Map entries(OptimisticNamedCacheImpl cache)
        {
        Map map = new HashMap();
        for (Object o : cache.entrySet(AlwaysFilter.INSTANCE))
            {
            map.put(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
            }
        return map;
        }

    private static TreeSet keys(OptimisticNamedCacheImpl cache, Filter filter)
        {
        // Copying into a TreeSet makes equality depend only on the keys, whatever set type the
        // cache returns.
        return new TreeSet(cache.keySet(filter));
        }

    private static Map map(Object... ao)
        {
        Map map = new HashMap();
        // Reads arguments as key, value pairs; an odd count would index past the end.
        for (int i = 0; i < ao.length; i += 2)
            {
            map.put(ao[i], ao[i + 1]);
            }
        return map;
        }

    private static TreeSet set(Object... ao)
        {
        return new TreeSet(Arrays.asList(ao));
        }

    private static MapListener listener(String sName, List<String> list)
        {
        return new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                add(evt);
                }

            public void entryUpdated(MapEvent evt)
                {
                add(evt);
                }

            public void entryDeleted(MapEvent evt)
                {
                add(evt);
                }

            void add(MapEvent evt)
                {
                list.add(sName + " " + evt.getId() + " " + evt.getKey() + " " + evt.getOldValue() + " " + evt.getNewValue());
                }
            };
        }

    /**
     * Adds one to an Integer value (sets 1 when absent) and returns the old value; removes a value
     * of 100 or more. Incr(0) only reads.
     */
    public static class Incr
            extends AbstractProcessor
        {
        public Incr()
            {
            this(1);
            }

        public Incr(int nAdd)
            {
            m_nAdd = nAdd;
            }

        public Object process(InvocableMap.Entry entry)
            {
            Integer n = (Integer) entry.getValue();
            // The read-only case returns before isPresent, so Incr(0) never writes, even for an
            // absent key.
            if (m_nAdd == 0)
                {
                return n;
                }
            // Tested before n >= 100 because n is null for an absent entry and unboxing it would
            // throw.
            if (!entry.isPresent())
                {
                entry.setValue(1);
                return "new";
                }
            if (n >= 100)
                {
                entry.remove(false);
                return "removed";
                }
            // The entry is rewritten with the old value plus m_nAdd; returning n gives the caller
            // the value before the change.
            entry.setValue(n + m_nAdd);
            return n;
            }

        private int m_nAdd;
        }

    public static class Gt
            implements Filter
        {
        public Gt(int n)
            {
            m_n = n;
            }

        public boolean evaluate(Object o)
            {
            // Unboxes the value as an Integer; in testInvoke it is passed to invokeAll and tested
            // against cache values.
            return (Integer) o > m_n;
            }

        private int m_n;
        }

    /**
     * The length of a value's String form; counts its calls.
     */
    public static class Len
            implements ValueExtractor
        {
        public Object extract(Object o)
            {
            // Static and never reset here, so callers zero it before counting.
            s_cCalls++;
            return o.toString().length();
            }

        public boolean equals(Object o)
            {
            // All Len instances are equal and share one hash code, so a new Len() names the same
            // index as an earlier one.
            return o instanceof Len;
            }

        public int hashCode()
            {
            return 1;
            }

        static int s_cCalls;
        }

    public static class NewValue
            implements ValueExtractor
        {
        public Object extract(Object o)
            {
            // Takes the event itself as its input, so it only works in filters given to
            // addMapListener.
            return ((MapEvent) o).getNewValue();
            }
        }
    }
