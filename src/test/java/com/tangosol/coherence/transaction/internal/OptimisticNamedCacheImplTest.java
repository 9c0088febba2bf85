/*
 * Tests the transactional cache as an application uses it, on service "TxCoreTest": visibility of
 * own writes, conditional writes, commit and rollback, autocommit, write conflicts, lazy against
 * eager mode and refused calls. Each cache() call opens its own connection, so two caches in one
 * test are two competing transactions. Each test uses its own table names so data never crosses
 * between tests. commit and rollback act on the transaction the cache currently uses; after
 * either, the next call starts a new one.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.exception.ConnectionClosedException;
import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Filter;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.EqualsFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The jobs of the transactional cache, as an application runs them.
 */
public class OptimisticNamedCacheImplTest
    {
    @AfterClass
    public static void shutdown()
        {
        CacheFactory.shutdown();
        }

    @Test
    public void testOwnWritesAndVisibility()
        {
        OptimisticNamedCacheImpl cache = cache(true, "job1"), cache2 = cache(true, "job1");
        assertNull(cache.put("a", 1));
        // put returns the previous value as this transaction sees it, own uncommitted writes
        // included.
        assertEquals(1, cache.put("a", 2));
        cache.put("b", 3);
        assertEquals(2, cache.get("a"));
        // getAll leaves out keys with no visible value, such as c.
        assertEquals(map("a", 2, "b", 3), getAll(cache, "a", "b", "c"));
        assertEquals(map(), getAll(cache2, "a", "b"));
        commit(cache);
        assertEquals(map("a", 2, "b", 3), getAll(cache2, "a", "b", "c"));
        // After the commit, the new transaction reads the committed a=2.
        assertEquals(2, cache.put("a", 4));
        }

    @Test
    public void testConditionalWrites()
        {
        OptimisticNamedCacheImpl cache = cache(true, "job2"), cache2 = cache(true, "job2");
        cache.putAll(map("a", 1, "b", 2, "c", 3, "d", 4));
        commit(cache);
        // insert fails on a key that already has a value and leaves it unchanged.
        assertThrows(PredicateFailedException.class, () -> cache.insert("a", 9));
        assertEquals(1, cache.get("a"));
        // cache2 can write a, so the failed insert and the read left no lock on it.
        cache2.put("a", 5);
        rollback(cache2);
        cache.insert("e", 5);
        Filter filter = new EqualsFilter(IdentityExtractor.INSTANCE, 2);
        // update writes only when the filter matches the current value: b is 2, so it becomes 20.
        cache.update("b", 20, filter);
        // c is 3, so both the conditional update and the conditional delete fail.
        assertThrows(PredicateFailedException.class, () -> cache.update("c", 30, filter));
        assertThrows(PredicateFailedException.class, () -> cache.delete("c", filter));
        cache.delete("d", new EqualsFilter(IdentityExtractor.INSTANCE, 4));
        assertEquals(1, cache.remove("a"));
        // a and d are gone, b and e hold new values, and c is unchanged.
        assertEquals(map("b", 20, "c", 3, "e", 5), getAll(cache, "a", "b", "c", "d", "e"));
        }

    @Test
    public void testCommitAndRollback()
        {
        OptimisticNamedCacheImpl cache = cache(true, "job3"), cache2 = cache(true, "job3");
        cache.put("a", 1);
        cache.put("b", 2);
        rollback(cache);
        assertEquals(map(), getAll(cache, "a", "b"));
        cache2.put("a", 3);
        cache2.put("b", 4);
        Transaction tx = cache2.getTransaction();
        tx.commit();
        // A finished transaction cannot be committed a second time.
        assertThrows(IllegalStateException.class, tx::commit);
        assertEquals(map("a", 3, "b", 4), getAll(cache, "a", "b"));

        cache.put("a", 5);
        cache.getTransaction().setRollbackOnly("no funds");
        // Commit fails with the rollback-only reason at the end of its message, and cache2 still
        // reads the committed 3.
        assertTrue(assertThrows(RollbackException.class, () -> commit(cache)).getMessage().endsWith("no funds"));
        assertEquals(3, cache2.get("a"));
        }

    @Test
    public void testAutoCommit()
        {
        ServiceConnection        con   = connect(false);
        OptimisticNamedCacheImpl cache = new OptimisticNamedCacheImpl(con, "job4"), cache2 = cache(true, "job4");
        // Autocommit ends a transaction after each call, so the xid read before and after each of
        // the two writes differs three times.
        con.setAutoCommit(true);
        Set<Object> setXids = new HashSet<Object>();
        setXids.add(cache.getTransaction().getXid());
        cache.put("a", 1);
        setXids.add(cache.getTransaction().getXid());
        cache.putAll(map("b", 2, "c", 3));
        setXids.add(cache.getTransaction().getXid());
        assertEquals(3, setXids.size());
        // Autocommitted writes are visible to the other transaction at once.
        assertEquals(map("a", 1, "b", 2, "c", 3), getAll(cache2, "a", "b", "c"));
        assertEquals(1, cache.remove("a"));
        assertNull(cache2.get("a"));
        assertEquals(2, cache.get("b"));
        }

    @Test
    public void testWriteConflict()
        {
        OptimisticNamedCacheImpl cache = cache(true, "job5"), cache2 = cache(true, "job5");
        cache.put("a", 1);
        cache.put("b", 2);
        // Writes and removes on keys another open transaction wrote fail at once.
        assertThrows(ConcurrentModificationException.class, () -> cache2.put("a", 3));
        assertThrows(ConcurrentModificationException.class, () -> cache2.remove("b"));
        commit(cache);
        assertEquals(1, cache2.put("a", 3));
        // cache2 now holds a, so cache's new transaction conflicts until cache2 rolls back.
        assertThrows(ConcurrentModificationException.class, () -> cache.put("a", 4));
        rollback(cache2);
        assertEquals(1, cache.put("a", 4));

        // a putAll that fails on a locked key keeps no lock on the others
        Schema       schema   = cache.getServiceContext().getSchema();
        List<String> listKeys = new ArrayList<String>();
        // Scans k0, k1, … and keeps the first three keys in k0's partition, k0 included, so the
        // putAll below touches a single partition.
        for (int i = 0; listKeys.size() < 3; i++)
            {
            if (schema.getPartition("k" + i) == schema.getPartition("k0"))
                {
                listKeys.add("k" + i);
                }
            }
        cache.put(listKeys.get(1), 0);
        // The write to the middle key hits cache's lock, so the whole putAll fails.
        assertThrows(ConcurrentModificationException.class, () -> cache2.putAll(map(listKeys.get(0), 1,
                listKeys.get(1), 1, listKeys.get(2), 1)));
        rollback(cache2);
        rollback(cache);
        // After both rollbacks, cache writes all three keys, showing cache2's failed putAll kept
        // nothing locked.
        cache.putAll(map(listKeys.get(0), 2, listKeys.get(1), 2, listKeys.get(2), 2));
        }

    @Test
    public void testLazyMatchesEager()
        {
        // Eager and lazy connections must end with the same committed table.
        assertEquals(runMixed(true, "job6e"), runMixed(false, "job6l"));

        // a pending operation that fails at rollback does not stop it
        OptimisticNamedCacheImpl cache = cache(false, "job6l"), cache2 = cache(true, "job6l");
        cache.put("g", 7);
        // a exists in job6l since runMixed, so this lazy insert fails when it runs; the rollback
        // still ends and frees g for cache2.
        cache.insert("a", 0);
        rollback(cache);
        cache2.put("g", 8);
        }

    @Test
    public void testRefusedCalls()
        {
        ServiceConnection        con      = connect(true);
        OptimisticNamedCacheImpl cache    = new OptimisticNamedCacheImpl(con, "job7");
        OptimisticNamedCacheImpl released = new OptimisticNamedCacheImpl(con, "job7");
        released.release();
        // A released cache refuses reads and writes.
        assertThrows(IllegalStateException.class, () -> released.get("a"));
        assertThrows(IllegalStateException.class, () -> released.put("a", 1));
        // Puts with expiry and explicit locks are not supported by this cache.
        assertThrows(UnsupportedOperationException.class, () -> cache.put("a", 1, 1000L));
        assertThrows(UnsupportedOperationException.class, () -> cache.lock("a"));
        assertThrows(UnsupportedOperationException.class, () -> cache.lock("a", 10L));
        assertThrows(UnsupportedOperationException.class, () -> cache.unlock("a"));
        cache.put("a", 1);
        commit(cache);
        cache.destroy();
        // destroy takes the table out of the service's cache names.
        assertFalse(Collections.list(con.getService().getCacheNames()).toString().contains("job7"));

        ServiceConnection        con2   = connect(true);
        OptimisticNamedCacheImpl closed = new OptimisticNamedCacheImpl(con2, "job7b");
        closed.put("a", 1);
        con2.close();
        assertThrows(ConnectionClosedException.class, () -> closed.get("a"));
        assertThrows(ConnectionClosedException.class, () -> closed.put("a", 2));
        // Closing con2 ended its transaction: another connection writes a without conflict.
        cache(true, "job7b").put("a", 3);
        }

    // ----- helpers --------------------------------------------------------

    private static Map<Object, Object> runMixed(boolean fEager, String sTable)
        {
        OptimisticNamedCacheImpl cache = cache(fEager, sTable), cache2 = cache(true, sTable);
        cache.put("a", 1);
        cache.put("b", 2);
        commit(cache);
        // An eager cache throws at insert; a lazy one queues it and throws at the next call that
        // runs pending operations, here get("b").
        assertThrows(PredicateFailedException.class, () -> { cache.insert("a", 0); cache.get("b"); });
        assertEquals(1, cache.get("a"));
        cache.insert("c", 3);
        Map<Object, Object> mapBatch = map("d", 4);
        cache.putAll(mapBatch);
        // The map passed to putAll is cleared and refilled afterwards; the final view still holds
        // d=4, so the queued operation kept its own entries.
        mapBatch.clear();
        mapBatch.put("e", 5);
        cache.putAll(mapBatch);
        cache.update("a", 10, new EqualsFilter(IdentityExtractor.INSTANCE, 1));
        cache.delete("b", null);
        List listPending = cache.getTransaction().getSession().getPendingTranscript().getOperations();
        // Lazy mode queues the insert, two putAlls, update and delete; eager runs each at once.
        assertEquals(fEager ? 0 : 5, listPending.size());
        assertEquals(map("a", 10, "c", 3, "d", 4, "e", 5), getAll(cache, "a", "b", "c", "d", "e"));
        // The read ran the queued operations and emptied the same list.
        assertTrue(listPending.isEmpty());
        // Once run, the insert of c holds its lock against cache2.
        assertThrows(ConcurrentModificationException.class, () -> cache2.put("c", 0));
        cache.insert("f", 6);
        commit(cache);
        // The committed result, as a separate transaction reads it.
        return getAll(cache2, "a", "b", "c", "d", "e", "f");
        }

    private static ServiceConnection connect(boolean fEager)
        {
        ServiceConnection con = new ServiceConnection("TxCoreTest");
        con.setEager(fEager);
        return con;
        }

    private static OptimisticNamedCacheImpl cache(boolean fEager, String sTable)
        {
        return new OptimisticNamedCacheImpl(connect(fEager), sTable);
        }

    private static void commit(OptimisticNamedCacheImpl cache)
        {
        cache.getTransaction().commit();
        }

    private static void rollback(OptimisticNamedCacheImpl cache)
        {
        cache.getTransaction().rollback();
        }

    private static Map<Object, Object> getAll(OptimisticNamedCacheImpl cache, Object... aoKey)
        {
        return new HashMap<Object, Object>(cache.getAll(Arrays.asList(aoKey)));
        }

    private static Map<Object, Object> map(Object... ao)
        {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (int i = 0; i < ao.length; i += 2)
            {
            map.put(ao[i], ao[i + 1]);
            }
        return map;
        }
    }
