package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for insertion of a value into a {@link DistributedSchema} table.
*
*/
public class InsertOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public InsertOperation()
        {
        }


    /**
    * Construct a InsertOperation.
    *
    * @param service the name of the {@link DistributedCacheService} to which this {@link Operation} applies
    */
    public InsertOperation(String service)
        {
        super(service);
        }


    // ----- Operation interface --------------------------------------------
    
    @Override
    public int getId()
        {
        // Id 1. Values, keys and deferrability come unchanged from AbstractMutatingOperation.
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a {@link InsertOperation}.
     */
    public static int ID = 1;
    }
