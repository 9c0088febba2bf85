// Plain single-process stand-in for the host API.
package com.tangosol.util.extractor;

import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.Map;

/**
 * An extractor that builds and removes its own index.
 */
public interface IndexAwareExtractor
        extends ValueExtractor
    {
    /**
     * Create the index and register it in the cache's index map (extractor to MapIndex).
     */
    public MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex);

    /**
     * Remove the index from the cache's index map; returns it.
     */
    public MapIndex destroyIndex(Map mapIndex);
    }
