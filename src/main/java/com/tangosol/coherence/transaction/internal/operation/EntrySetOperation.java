package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

/**
* An {@link QueryOperation} for getting {@link com.tangosol.util.InvocableMap.Entry}s
* of a {@link com.tangosol.net.NamedCache}.
*
*/
public class EntrySetOperation
        extends QueryOperation
    {
    // ----- constructors ------------------------------------------------------
    
    /**
     * Default constructor for serialization
     */
    public EntrySetOperation()
        {
        }

    /**
     * Constructs an EntrySetOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public EntrySetOperation(String sService)
        {
        super(sService);
        }

    // ----- QueryOperation methods --------------------------------------------
    
    @Override
    public NamedCache getTable()
        {
        // Entry sets are read from the values table.
        return getSchema().getValuesTableByName(getTableName());
        }

    @Override
    public boolean isDeferrable()
        {
        // Queries are never deferrable.
        return false;
        }
    
    public void setComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }
    
    @Override
    public int getId()
        {
        return ID;
        }
    
    // ----- ExternalizableLite interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The comparator is read after all superclass fields; the order must mirror writeExternal.
        m_comparator = (Comparator) ExternalizableHelper.readObject(input);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeObject(output, m_comparator);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // The comparator is read at POF index 10, after the superclass has read its fields.
        m_comparator = (Comparator) input.readObject(10);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        // A null comparator is written as is, so readers must allow a null comparator.
        output.writeObject(10, m_comparator);
        }

    // ----- data members ---------------------------------------------------

    /**
    * The {@link Comparator} on which to order the entries from the get.
    */
    private Comparator m_comparator;

    /**
     * The identifier assigned to an {@link EntrySetOperation}.
     */
    public static final int ID = 22;
    }
