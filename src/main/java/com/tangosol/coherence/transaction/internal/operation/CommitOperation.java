package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;

/**
* An {@link Operation} for committing a {@link TransactionId}.
*
*/
public class CommitOperation
        extends AbstractTerminalOperation
        implements ExternalizableLite
    {
    // ----- constructors -------------------------------------------

    /**
     * Default constructor for serialization
     */
    public CommitOperation()
        {
        }

    /**
     * Constructs a CommitOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public CommitOperation(String sService)
        {
        super(sService);
        }

    // ----- AbstractTerminalOperation methods ------------------------------

    @Override
    public NamedCache getTable()
        {
        // Commit works on the versions table, not the values table or the natural-keys table.
        return getSchema().getVersionsTableByName(getTableName());
        }
    
    @Override
    public int getId()
        {
        // Id 61. As a terminal operation it is never deferrable and never auto-commit.
        return ID;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a {@link CommitOperation}.
     */
    public static final int ID = 61;
    }
