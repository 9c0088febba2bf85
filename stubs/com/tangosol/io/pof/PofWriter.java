// Plain single-process stand-in for the host API.
package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes indexed POF properties.
 */
public interface PofWriter
    {
    /**
     * Write property iProp as an object.
     */
    public void writeObject(int iProp, Object o)
            throws IOException;

    /**
     * Write property iProp as a string.
     */
    public void writeString(int iProp, String s)
            throws IOException;

    /**
     * Write property iProp as a long.
     */
    public void writeLong(int iProp, long l)
            throws IOException;

    /**
     * Write property iProp as an int.
     */
    public void writeInt(int iProp, int n)
            throws IOException;

    /**
     * Write property iProp as a boolean.
     */
    public void writeBoolean(int iProp, boolean f)
            throws IOException;

    /**
     * Write property iProp as a byte array.
     */
    public void writeByteArray(int iProp, byte[] ab)
            throws IOException;

    /**
     * Write property iProp as a collection.
     */
    public void writeCollection(int iProp, Collection coll)
            throws IOException;

    /**
     * Write property iProp as a map.
     */
    public void writeMap(int iProp, Map map)
            throws IOException;
    }
