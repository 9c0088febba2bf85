/*
 * Fills a StorageQuery's results with each matching natural key and its value, which is what an
 * entry-set query returns.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Results;

/**
* The {@link StorageQuery} of an entry set: the results map each natural key to its value.
*
*/
public class StorageEntrySetQuery
        extends StorageQuery
    {
    /**
    * {@inheritDoc}
    */
    public void addEntry(Results results, Object oNaturalKey, Object oVal)
        {
        results.put(oNaturalKey, oVal);
        }
    }
