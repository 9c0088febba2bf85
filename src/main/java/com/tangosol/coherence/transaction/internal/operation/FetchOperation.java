package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* A Fetchable {@link Operation}.
*
*/
public class FetchOperation
        extends AbstractOperation
    {
    // ----- constructors -------------------------------------------

    /**
     * Default constructor for serialization
     */
    public FetchOperation()
        {
        }

    /**
     * Constructs an FetchOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public FetchOperation(String sService)
        {
        super(sService);
        }

    // ----- AbstractOperation methods ------------------------------------------

    @Override
    public boolean isDeferrable()
        {
        // Fetches are never deferrable.
        return false;
        }

    public NamedCache getTable()
        {
        // Fetches read the natural-keys table, as the mutating operations do, not the values
        // table.
        return getSchema().getNaturalKeysTableByName(getTableName());
        }
    
    @Override
    public int getId()
        {
        return ID;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a FetchOperation.
     */
    public static final int ID = 11;
    }
