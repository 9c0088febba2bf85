// Plain single-process stand-in for the host API.
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * An object with a POF form (the stand-in has no POF serializer).
 */
public interface PortableObject
    {
    /**
     * Restore the state from POF properties.
     */
    public void readExternal(PofReader in)
            throws IOException;

    /**
     * Write the state as POF properties.
     */
    public void writeExternal(PofWriter out)
            throws IOException;
    }
