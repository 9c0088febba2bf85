/*
 * Operation that removes an index. In the code here it differs from AddIndexOperation only by the
 * id it reports, so its fields and their serialization come from AddIndexOperation.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * An {@link Operation} for removing an index from a {@link NamedCache}; it names the index as
 * {@link AddIndexOperation} does.
 *
 */
public class RemoveIndexOperation
        extends AddIndexOperation
    {
    /**
     * Default constructor for serialization
     */
    public RemoveIndexOperation()
        {
        }

    /**
     * Constructs a RemoveIndexOperation.
     *
     * @param sService the name of the service
     */
    public RemoveIndexOperation(String sService)
        {
        super(sService);
        }

    @Override
    public int getId()
        {
        // Overrides the inherited id with this class's own ID, 52.
        return ID;
        }

    /**
     * The identifier assigned to a {@link RemoveIndexOperation}.
     */
    public static final int ID = 52;
    }
