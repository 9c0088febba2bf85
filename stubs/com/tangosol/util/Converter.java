// Plain single-process stand-in for the host API.
package com.tangosol.util;

/**
 * Converts an object to another form.
 */
public interface Converter
    {
    /**
     * Convert the object.
     */
    public Object convert(Object o);
    }
