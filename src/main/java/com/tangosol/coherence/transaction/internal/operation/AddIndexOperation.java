package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

/**
 * An {@link Operation} for adding an index to a {@link NamedCache}
 *
 */
public class AddIndexOperation
        extends      AbstractOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor for serialization
     */
    public AddIndexOperation()
        {
        }

    /**
     * Constructs a AddIndexOperation.
     *
     * @param sService the name of the {@link DistributedCacheService} to which this {@link Operation} applies
     */
    public AddIndexOperation(String sService)
        {
        super(sService);
        }

    // ----- AbstractOperation methods --------------------------------------

    @Override
    public NamedCache getTable()
        {
        // Indexes are added on the values table, not on the natural-keys table used by mutations
        // and fetches.
        return getSchema().getValuesTableByName(getTableName());
        }

    @Override
    public boolean isDeferrable()
        {
        // Adding an index is never deferrable.
        return false;
        }

    public void setValueExtractor(ValueExtractor valueExtractor)
        {
        m_valueExtractor = valueExtractor;
        }

    public void setOrdered(boolean ordered)
        {
        m_ordered = ordered;
        }

    public void setComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public ValueExtractor getValueExtractor()
        {
        return m_valueExtractor;
        }

    public boolean isOrdered()
        {
        return m_ordered;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    @Override
    public int getId()
        {
        // Id 51 must stay distinct from every other operation id, because isA and getId compare
        // types only by these numbers.
        return ID;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The index fields are read after the base fields, in the same order writeExternal writes
        // them.
        m_valueExtractor = (ValueExtractor) ExternalizableHelper.readObject(input);
        m_ordered        = input.readBoolean();
        m_comparator     = (Comparator) ExternalizableHelper.readObject(input);
        }

    @Override
    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeObject(output, m_valueExtractor);
        output.writeBoolean(m_ordered);
        ExternalizableHelper.writeObject(output, m_comparator);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF indices 10 to 12 follow the base class indices 1 to 6.
        m_valueExtractor = (ValueExtractor) input.readObject(10);
        m_ordered        = input.readBoolean(11);
        m_comparator     = (Comparator) input.readObject(12);
        }

    @Override
    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeObject(10, m_valueExtractor);
        output.writeBoolean(11, m_ordered);
        output.writeObject(12, m_comparator);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a {@link AddIndexOperation}.
     */
    public static final int ID = 51;

    /**
    * The {@link ValueExtractor} for the index.
    */
    private ValueExtractor m_valueExtractor;

    /**
    * The ordered flag for fast order-based search and comparison operations
    * for indexed values.
    */
    private boolean m_ordered;

    /**
    * The Comparator object imposes a total ordering of the index values
    */
    private Comparator m_comparator;
    }
