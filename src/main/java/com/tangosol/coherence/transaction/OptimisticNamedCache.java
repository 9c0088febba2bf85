package com.tangosol.coherence.transaction;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

/**
 * A transactional NamedCache with optimistic locking.
 */
public interface OptimisticNamedCache
        extends NamedCache
    {
    /**
     * Update an existing entry.
     *
     * @param key        the key
     * @param value      the new value
     * @param validator  a filter the current value must pass, or null
     */
    void update(Object key, Object value, Filter validator);

    /**
     * Delete an existing entry.
     *
     * @param key        the key
     * @param validator  a filter the current value must pass, or null
     */
    void delete(Object key, Filter validator);

    /**
     * Insert an entry that must not exist yet.
     *
     * @param key    the key
     * @param value  the value
     */
    void insert(Object key, Object value);
    }
