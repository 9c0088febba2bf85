package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* A mutating {@link Operation} implemented by
* {@link InvokeOperation#getEntryProcessor() invocation} of an {@link InvocableMap.EntryProcessor}.
*
*/
public abstract class InvokeOperation
        extends AbstractOperation
    {
    /**
    * Default constructor for serialization
    */
    protected InvokeOperation()
        {
        }


    /**
     * Constructs an InvokeOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    protected InvokeOperation(String sService)
        {
        super(sService);
        }

    // ----- AbstractOperation methods --------------------------------------

    @Override
    public boolean isDeferrable()
        {
        // Invocations are never deferrable.
        return false;
        }

    // ----- Operation interface --------------------------------------------

    @Override
    public boolean isMutating()
        {
        // Reports itself as mutating but is not a MutatingOperation, so isA(MutatingOperation.ID)
        // is false for every invoke type.
        return true;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    @Override
    public boolean isA(int id)
        {
        // Lets InvokeKeyOperation (31) and InvokeFilterOperation (32) still match
        // InvokeOperation.ID (30).
        return super.isA(id) || id == InvokeOperation.ID;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The processor is read after the base fields, in the same order writeExternal writes
        // them.
        m_entryProcessor = (InvocableMap.EntryProcessor) ExternalizableHelper.readObject(input);
        }

    @Override
    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeObject(output, m_entryProcessor);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF index 10 follows the base class indices 1 to 6.
        m_entryProcessor = (InvocableMap.EntryProcessor) input.readObject(10);
        }

    @Override
    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeObject(10, m_entryProcessor);
        }


    // ----- accessors ------------------------------------------------------

    public InvocableMap.EntryProcessor getEntryProcessor() {
        return m_entryProcessor;
    }

    public void setEntryProcessor(InvocableMap.EntryProcessor entryProcessor) {
        this.m_entryProcessor = entryProcessor;
    }

    // ----- data members ---------------------------------------------------
    /**
     * The {@link InvocableMap.EntryProcessor} to be invoked.
     */
    private InvocableMap.EntryProcessor m_entryProcessor;

    /**
     * The identifier assigned to an {@link InvokeOperation}.
     */
    public static final int ID = 30;
    }
