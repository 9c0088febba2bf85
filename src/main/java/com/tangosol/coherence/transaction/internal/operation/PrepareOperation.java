package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* An {@link Operation} for preparing a transaction; it applies to no table.
*
*/
public class PrepareOperation
        extends AbstractOperation
    {
    public NamedCache getTable()
        {
        // There is no table here, so callers of getTable must handle null. getId is inherited and
        // returns Operation.ID.
        return null;
        }

    @Override
    public boolean isDeferrable()
        {
        return false;
        }
    }
