/*
 * Mutating operation that updates an existing value; everything but its id, 6, comes from
 * AbstractMutatingOperation.
 */
package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for the update of an existing value.
*
*/
public class UpdateOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public UpdateOperation()
        {
        }

    /**
    * Construct an UpdateOperation.
    *
    * @param service the name of the service
    */
    public UpdateOperation(String service)
        {
        // The service name goes straight to the superclass; the no-argument constructor leaves it
        // to deserialization.
        super(service);
        }

    @Override
    public int getId()
        {
        return ID;
        }

    /**
     * The identifier assigned to an {@link UpdateOperation}.
     */
    public static final int ID = 6;
    }
