// Plain single-process stand-in for the host API.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Turns objects into a stream and back.
 */
public interface Serializer
    {
    /**
     * Write the object.
     */
    public void serialize(DataOutput out, Object o)
            throws IOException;

    /**
     * Read an object.
     */
    public Object deserialize(DataInput in)
            throws IOException;
    }
