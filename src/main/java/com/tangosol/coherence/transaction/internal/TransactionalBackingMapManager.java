/*
 * Chooses each cache's backing map from the prefix of the cache name, checked in order: values,
 * then versions, then anything else. The backing map manager context is handed to the maps that
 * take one. ServiceConnection installs this manager when it first ensures the service.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.ValueBackingMap;
import com.tangosol.coherence.transaction.internal.storage.VersionBackingMapListener;
import com.tangosol.net.AbstractBackingMapManager;
import com.tangosol.net.cache.LocalCache;

import java.util.Map;

/**
 * Makes the backing maps of a transactional service: a {@link ValueBackingMap} for a values cache
 * (high units from the system property "transaction.storage.highunits", default 100MB), a map
 * feeding the version index for a versions cache, and a plain map for any other cache.
 */
public class TransactionalBackingMapManager
        extends AbstractBackingMapManager
    {
    public Map instantiateBackingMap(String sName)
        {
        // The values prefix is checked first, so a name that starts with both prefixes gets a
        // ValueBackingMap.
        if (sName.startsWith(Schema.PREFIX_VALUES))
            {
            return new ValueBackingMap(sName, getContext(),
                    System.getProperty("transaction.storage.highunits", "100MB"));
            }

        LocalCache map = new LocalCache();
        if (sName.startsWith(Schema.PREFIX_VERSIONS))
            {
            // The listener sits on the LocalCache itself, so every change to a versions cache on
            // this member reaches VersionBackingMapListener.
            map.addMapListener(new VersionBackingMapListener(sName, getContext()));
            }
        return map;
        }
    }
