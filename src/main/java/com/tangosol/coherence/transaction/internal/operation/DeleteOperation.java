package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for deletion of a value from a table of a {@link DistributedSchema}.
*
*/
public class DeleteOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public DeleteOperation()
        {
        }

    /**
    * Construct a DeleteOperation.
    *
    * @param service the name of the {@link DistributedCacheService} to which this {@link Operation} applies
    */
    public DeleteOperation(String service)
        {
        super(service);
        }
    
    @Override
    public int getId()
        {
        // Id 3. Deferrability, values and keys come unchanged from AbstractMutatingOperation.
        return ID;
        }
    
    /**
     * The identifier assigned to a {@link DeleteOperation}.
     */
    public static int ID = 3;
    }
