package com.tangosol.coherence.transaction.internal.operation;

/**
* An {@link MutatingOperation} for performing a putAll on a {@link com.tangosol.net.NamedCache}.
*
*/
public class PutAllOperation
        extends AbstractMutatingOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public PutAllOperation()
        {
        }

    /**
    * Construct a PutAllOperation.
    *
    * @param service the schema name of the service
    */
    public PutAllOperation(String service)
        {
        super(service);
        }
    
    @Override
    public int getId()
        {
        // Id 5. Unlike PutOperation, a putAll stays deferrable as inherited.
        return ID;
        }
    
    // ----- data members ---------------------------------------------------

    public static int ID = 5;
    }
