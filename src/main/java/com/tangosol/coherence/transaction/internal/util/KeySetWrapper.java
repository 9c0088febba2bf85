/*
 * Wraps the natural keys of a query result as a Set over an OptimisticNamedCacheImpl. size and
 * contains answer from the result set alone, with no cache call. Removing through the iterator
 * deletes the key from both the result set and the cache.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The keys of a query result; removing a key removes it from the cache.
 */
public class KeySetWrapper
        extends AbstractSet
    {
    /**
     * @param setKeys  the result's natural keys
     * @param cache    the cache
     */
    public KeySetWrapper(Set setKeys, OptimisticNamedCacheImpl cache)
        {
        m_set   = setKeys;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        Iterator iter = m_set.iterator();
        return new Iterator()
            {
            public boolean hasNext()
                {
                return iter.hasNext();
                }

            public Object next()
                {
                // The key is remembered so that remove can delete it from the cache.
                return m_oKey = iter.next();
                }

            public void remove()
                {
                // The key is taken out of the result set first, then removed from the cache using
                // the key that next returned last.
                iter.remove();
                m_cache.remove(m_oKey);
                }

            private Object m_oKey;
            };
        }

    public int size()
        {
        return m_set.size();
        }

    public boolean contains(Object o)
        {
        return m_set.contains(o);
        }

    private final Set                      m_set;
    private final OptimisticNamedCacheImpl m_cache;
    }
