package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* An {@link InvokeOperation} applied to a set of entries identified by a {@link Filter}.
*
*/
public class InvokeFilterOperation
        extends InvokeOperation
    {
    // ----- constructors -------------------------------------------

    /**
     * Default constructor for serialization.
     */
    public InvokeFilterOperation()
        {
        super();
        }


    /**
     * Constructs an InvokeFilterOperation.
     *
     * @param service the schema name of the service
     */
    public InvokeFilterOperation(String service)
        {
        super(service);
        }

    // ----- InvokeOperation methods ----------------------------------

    @Override
    public NamedCache getTable()
        {
        // Filter-based invocation works on the values table, while InvokeKeyOperation uses the
        // natural-keys table.
        return getSchema().getValuesTableByName(getTableName());
        }
    
    @Override
    public int getId()
        {
        // Id 32; isA also matches InvokeOperation.ID through the superclass.
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to an {@link InvokeFilterOperation}.
     */
    public static final int ID = 32;
    }
