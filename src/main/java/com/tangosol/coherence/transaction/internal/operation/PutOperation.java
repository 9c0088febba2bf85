package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for performing a put on a {@link com.tangosol.net.NamedCache}.
*
*/
public class PutOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public PutOperation()
        {
        }

    /**
    * Construct a PutOperation.
    *
    * @param service the schema name of the service
    */
    public PutOperation(String service)
        {
        super(service);
        }

    @Override
    public boolean isDeferrable()
        {
        // A single put returns the previous value, so, like a remove, it is never deferrable.
        return false;
        }

    @Override
    public int getId()
        {
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    public static int ID = 4;
    }
