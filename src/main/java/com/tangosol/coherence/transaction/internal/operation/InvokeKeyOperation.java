package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* An {@link InvokeOperation} applied to a single key.
*
*/
public class InvokeKeyOperation
        extends InvokeOperation
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor for serialization.
     */
    public InvokeKeyOperation()
        {
        super();
        }

    /**
     * Constructs an InvokeKeyOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public InvokeKeyOperation(String sService)
        {
        super(sService);
        }

    @Override
    public NamedCache getTable()
        {
        // Key-based invocation addresses the natural-keys table, unlike InvokeFilterOperation.
        return getSchema().getNaturalKeysTableByName(getTableName());
        }
    
    @Override
    public int getId()
        {
        // Id 31; isA also matches InvokeOperation.ID through the superclass.
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to an {@link InvokeKeyOperation}.
     */
    public static final int ID = 31;
    }
