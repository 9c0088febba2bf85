package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* An {@link QueryOperation} for getting the keys of a {@link com.tangosol.net.NamedCache}.
*
*/
public class KeySetOperation
        extends QueryOperation
    {
    /**
     * Default constructor for serialization
     */
    public KeySetOperation()
        {
        }

    /**
     * Constructs an KeySetOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public KeySetOperation(String sService)
        {
        super(sService);
        }

    // ----- QueryOperation methods --------------------------------------------
    
    @Override
    public NamedCache getTable()
        {
        // Key sets are read from the values table.
        return getSchema().getValuesTableByName(getTableName());
        }
    
    @Override
    public boolean isDeferrable()
        {
        // Queries are never deferrable.
        return false;
        }

    @Override
    public int getId()
        {
        // Id 21; EntrySetOperation uses 22.
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a {@link KeySetOperation}.
     */
    public static final int ID = 21;
    }
