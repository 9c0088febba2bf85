// Plain single-process stand-in for the host API.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes and reads its own state; it needs a public no-arg constructor.
 */
public interface ExternalizableLite
    {
    /**
     * Restore the state written by writeExternal.
     */
    public void readExternal(DataInput in)
            throws IOException;

    /**
     * Write the state.
     */
    public void writeExternal(DataOutput out)
            throws IOException;
    }
