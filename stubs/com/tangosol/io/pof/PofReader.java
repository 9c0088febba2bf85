// Plain single-process stand-in for the host API.
package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads indexed POF properties.
 */
public interface PofReader
    {
    /**
     * Read property iProp as an object.
     */
    public Object readObject(int iProp)
            throws IOException;

    /**
     * Read property iProp as a string.
     */
    public String readString(int iProp)
            throws IOException;

    /**
     * Read property iProp as a long.
     */
    public long readLong(int iProp)
            throws IOException;

    /**
     * Read property iProp as an int.
     */
    public int readInt(int iProp)
            throws IOException;

    /**
     * Read property iProp as a boolean.
     */
    public boolean readBoolean(int iProp)
            throws IOException;

    /**
     * Read property iProp as a byte array.
     */
    public byte[] readByteArray(int iProp)
            throws IOException;

    /**
     * Read a collection into the given one.
     */
    public Collection readCollection(int iProp, Collection coll)
            throws IOException;

    /**
     * Read a map into the given one.
     */
    public Map readMap(int iProp, Map map)
            throws IOException;
    }
