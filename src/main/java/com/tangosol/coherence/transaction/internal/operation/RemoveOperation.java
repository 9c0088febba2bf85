/*
 * Mutating operation that removes a value; apart from its id, 2, and its deferrable flag, which is
 * fixed at false, everything comes from AbstractMutatingOperation.
 */
package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for the removal of a value; it returns the
* previous value.
*
*/
public class RemoveOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public RemoveOperation()
        {
        }

    /**
    * Construct a RemoveOperation.
    *
    * @param service the name of the service
    */
    public RemoveOperation(String service)
        {
        // The service name is passed unchanged to AbstractMutatingOperation; the no-argument
        // constructor leaves it for deserialization to fill.
        super(service);
        }

    @Override
    public boolean isDeferrable()
        {
        // the previous value is returned, so a remove is never deferred (as a put)
        return false;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    /**
     * The identifier assigned to a {@link RemoveOperation}.
     */
    public static final int ID = 2;
    }
