/*
 * Fills a StorageQuery's results with each matching natural key mapped to null, so only the keys
 * are returned and the value passed in is not kept.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Results;

/**
* The {@link StorageQuery} of a key set: the results map each natural key to null.
*
*/
public class StorageKeySetQuery
        extends StorageQuery
    {
    /**
    * {@inheritDoc}
    */
    public void addEntry(Results results, Object oNaturalKey, Object oVal)
        {
        results.put(oNaturalKey, null);
        }
    }
