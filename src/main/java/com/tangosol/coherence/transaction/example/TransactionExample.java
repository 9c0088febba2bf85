/*
 * Walks through the transactional cache in steps, printing after each one. Two connections share
 * one service and one cache, so each print shows what one connection sees of the other's
 * uncommitted or committed writes. The eager flag, the current transaction and auto-commit are set
 * on each ServiceConnection and govern every cache call made through it. The order of the
 * setEager, commit, rollback and setAutoCommit calls therefore decides what each line prints.
 */
package com.tangosol.coherence.transaction.example;

import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.extractor.IdentityExtractor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A first use of the transactional cache: two connections to one service, explicit transactions
 * with commit and rollback, a failed insert, a conditional update, a conflict, lazy operations and
 * auto-commit.
 */
public class TransactionExample
    {
    public static void main(String[] asArg)
        {
        // Both connections name the same service, so they hold separate transactions over the same
        // stored entries.
        ServiceConnection        con1   = new ServiceConnection("TransactionalCache");
        ServiceConnection        con2   = new ServiceConnection("TransactionalCache");
        OptimisticNamedCacheImpl cache1 = new OptimisticNamedCacheImpl(con1, "accounts");
        OptimisticNamedCacheImpl cache2 = new OptimisticNamedCacheImpl(con2, "accounts");
        // In eager mode every write is sent to storage during the call itself, so it is locked and
        // written before the call returns.
        con1.setEager(true);
        con2.setEager(true);

        System.out.println("put a -> previous " + cache1.put("a", 100));
        cache1.put("b", 200);
        System.out.println("own read of a, b: " + new HashMap<>(cache1.getAll(Arrays.asList("a", "b"))));
        System.out.println("other connection before commit: a = " + cache2.get("a"));
        con1.getTransaction().commit();
        System.out.println("other connection after commit:  a = " + cache2.get("a"));

        try
            {
            // Key a was committed just above, so this insert is expected to end in
            // PredicateFailedException.
            cache1.insert("a", 1);
            }
        catch (PredicateFailedException e)
            {
            System.out.println("insert of existing key a failed: " + e.getMessage());
            }
        // The filter compares the whole current value with 100; a is 100 after the commit, so a
        // becomes 150 inside con1's open transaction.
        cache1.update("a", 150, new EqualsFilter(IdentityExtractor.INSTANCE, 100));
        System.out.println("update of a where a = 100: a = " + cache1.get("a"));

        try
            {
            // con1 still holds its uncommitted update of a, so this write from con2 is expected to
            // be refused; any RuntimeException is caught and printed.
            cache2.put("a", 999);
            }
        catch (RuntimeException e)
            {
            System.out.println("conflicting write of a: " + e);
            }
        con2.getTransaction().rollback();
        con1.getTransaction().rollback();
        // String concatenation runs left to right, so a is read after both rollbacks but before
        // con2 writes 999 in a fresh transaction.
        System.out.println("after rollback: a = " + cache1.get("a") + ", and now the other write: previous "
                + cache2.put("a", 999));
        con2.getTransaction().commit();

        // Lazy mode: putAll and delete wait in the session's pending transcript, and only con1's
        // own session data sees them until they are sent.
        con1.setEager(false);
        Map<String, Integer> map = new HashMap<>();
        map.put("c", 3);
        map.put("d", 4);
        cache1.putAll(map);
        cache1.delete("b", null);
        System.out.println("lazy putAll and delete, own reads: c = " + cache1.get("c") + ", b = " + cache1.get("b")
                + ", other connection: c = " + cache2.get("c"));
        // The commit makes the queued putAll and delete visible to con2.
        con1.getTransaction().commit();
        System.out.println("after commit, other connection: c = " + cache2.get("c") + ", b = " + cache2.get("b"));

        // With auto-commit each call is its own transaction that storage commits and unlocks at
        // once, so con1 sees the removal without a commit.
        con2.setAutoCommit(true);
        System.out.println("auto-commit remove of c -> previous " + cache2.remove("c"));
        System.out.println("read from the other connection: c = " + cache1.get("c"));

        CacheFactory.shutdown();
        }
    }
