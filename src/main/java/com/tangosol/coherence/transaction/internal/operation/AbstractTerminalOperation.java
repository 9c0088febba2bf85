package com.tangosol.coherence.transaction.internal.operation;

/**
* An abstract base class for {@link TerminalOperation} types.
*
*/
public abstract class AbstractTerminalOperation
        extends AbstractOperation
        implements TerminalOperation
    {
    /**
    * Default constructor for serialization
    */
    protected AbstractTerminalOperation()
        {
        }

    /**
     * Constructs an TerminalOperation.
     */
    protected AbstractTerminalOperation(String sService)
        {
        super(sService);
        }


    // ----- Operation and TerminalOperation interfaces ---------------------

    @Override
    public boolean isDeferrable()
        {
        // Terminal operations always report themselves as not deferrable.
        return false;
        }

    @Override
    public boolean isTerminal()
        {
        return true;
        }

    @Override
    public boolean isAutoCommit()
        {
        // Always false, whatever value setAutoCommit stored in the base class.
        return false;
        }

    @Override
    public boolean isA(int id)
        {
        // Adds TerminalOperation.ID to the ids this operation answers to.
        return super.isA(id) || id == TerminalOperation.ID;
        }
    }
