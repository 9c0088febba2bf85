// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.util.Converter;

import java.util.Map;

/**
 * What a cache service gives its BackingMapManager.
 */
public interface BackingMapManagerContext
    {
    /**
     * The backing map of the cache, or null.
     */
    public Map getBackingMap(String sName);

    /**
     * Object key to internal (Binary) form.
     */
    public Converter getKeyToInternalConverter();

    /**
     * Internal key to object.
     */
    public Converter getKeyFromInternalConverter();

    /**
     * Object value to internal (Binary) form.
     */
    public Converter getValueToInternalConverter();

    /**
     * Internal value to object.
     */
    public Converter getValueFromInternalConverter();

    /**
     * The service.
     */
    public CacheService getCacheService();

    /**
     * True if this member owns the partition of the internal key.
     */
    public boolean isKeyOwned(Object oKey);

    /**
     * The decoration nId of the internal value, deserialized, or null.
     */
    public Object getInternalValueDecoration(Object oValue, int nId);

    /**
     * The internal value with the decoration nId set to the (serialized) object.
     */
    public Object addInternalValueDecoration(Object oValue, int nId, Object oDeco);
    }
