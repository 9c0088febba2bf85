package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;
import com.tangosol.util.ValueExtractor;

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
