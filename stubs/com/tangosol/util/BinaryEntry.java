// Plain single-process stand-in for the host API.
package com.tangosol.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManagerContext;

/**
 * A storage-side entry whose key and value are held in serialized form; getKey/getValue
 * return the deserialized forms.
 */
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
     * The serialized key.
     */
    public Binary getBinaryKey();

    /**
     * The serializer of the cache.
     */
    public Serializer getSerializer();

    /**
     * The context of the backing map.
     */
    public BackingMapManagerContext getContext();
    }
