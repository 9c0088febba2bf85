// Plain single-process stand-in for the host API.
package com.tangosol.io;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Serializer using the ExternalizableHelper format.
 */
public class DefaultSerializer
        implements Serializer
    {
    /**
     * {@inheritDoc}
     */
    public void serialize(DataOutput out, Object o)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, o);
        }

    /**
     * {@inheritDoc}
     */
    public Object deserialize(DataInput in)
            throws IOException
        {
        return ExternalizableHelper.readObject(in);
        }
    }
