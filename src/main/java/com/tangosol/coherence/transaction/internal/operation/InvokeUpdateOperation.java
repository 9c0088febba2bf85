package com.tangosol.coherence.transaction.internal.operation;

/**
 * Only the id differs from UpdateOperation; everything else, including serialization, is
 * inherited.
 */
public class InvokeUpdateOperation extends UpdateOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public InvokeUpdateOperation()
        {
        }


    /**
    * Construct a InvokeUpdateOperation.
    *
    * @param service the schema name of the service
    */
    public InvokeUpdateOperation(String service)
        {
        super(service);
        }

    @Override
    public int getId()
        {
        // Id 7, which keeps it distinguishable from its parent type.
        return ID;
        }
    
    
    // ----- data members ---------------------------------------------------

    public static int ID = 7;
    }
