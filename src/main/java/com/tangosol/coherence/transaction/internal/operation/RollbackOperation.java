/*
 * Terminal operation that rolls back a transaction's writes on one table. It overrides getTable so
 * the rollback targets the values table for the operation's table name, and it reports id 62.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
* An {@link Operation} for rolling back the writes of a transaction to a table.
*
*/
public class RollbackOperation
        extends AbstractTerminalOperation
    {
    /**
     * Default constructor for serialization
     */
    public RollbackOperation()
        {
        }

    /**
     * Constructs a RollbackOperation.
     *
     * @param sService the name of the service
     */
    public RollbackOperation(String sService)
        {
        // Only the service name is set here; getTable depends on the table name being set before
        // it is called.
        super(sService);
        }

    @Override
    public NamedCache getTable()
        {
        // the transaction's own values are removed from the values table
        return getSchema().getValuesTableByName(getTableName());
        }

    @Override
    public int getId()
        {
        return ID;
        }

    /**
     * The identifier assigned to a {@link RollbackOperation}.
     */
    public static final int ID = 62;
    }
