/*
 * Builds an index over a table's values cache, where entries are keyed by stored keys. createIndex
 * wraps a SimpleMapIndex in an IndexWrapper and files it under the application's own extractor,
 * and destroyIndex removes it under the same key. extract turns an XidSyntheticKey into its
 * natural key before the application's extractor sees it.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.MapIndex;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.util.Comparator;
import java.util.Map;

/**
 * Indexes a table's values cache with an application extractor: the index is registered under the
 * application's extractor, skips deleted (NIL) entries, and a key extractor sees natural keys.
 */
public class ExtractorWrapper
        implements IndexAwareExtractor
    {
    /**
     * @param extractor  the application's extractor
     * @param context    the service context
     * @param sTable     the table
     */
    public ExtractorWrapper(ValueExtractor extractor, ServiceContext context, String sTable)
        {
        m_extractor = extractor;
        m_sService  = context.getServiceName();
        m_sTable    = sTable;
        }

    public MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex)
        {
        // For a KeyExtractor, the index extracts through a KeyExtractor over this wrapper, so the
        // stored key passes through extract and is mapped to its natural key. Any other extractor
        // is applied to the value through this wrapper.
        MapIndex index = new IndexWrapper(new SimpleMapIndex(
                m_extractor instanceof KeyExtractor ? new KeyExtractor(this) : this, fOrdered, comparator));

        // Keyed by the application's extractor rather than this wrapper, so a query with the
        // application's extractor finds this index.
        mapIndex.put(m_extractor, index);
        return index;
        }

    public MapIndex destroyIndex(Map mapIndex)
        {
        return (MapIndex) mapIndex.remove(m_extractor);
        }

    /**
     * Apply the application's extractor; a stored key is replaced by its natural key first.
     */
    public Object extract(Object oTarget)
        {
        // A new TableInfoImpl is built on each call to name the table for getNaturalKey. A target
        // that is not an XidSyntheticKey passes through unchanged.
        return m_extractor.extract(oTarget instanceof XidSyntheticKey
                ? XidManager.getNaturalKey((XidSyntheticKey) oTarget, new TableInfoImpl(m_sTable, m_sService))
                : oTarget);
        }

    private ValueExtractor m_extractor;
    private String         m_sService;
    private String         m_sTable;
    }
