package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;
import com.tangosol.util.ValueExtractor;

/**
 * An {@link Operation} for removing an index from a {@link NamedCache}
 *
 */
public class RemoveIndexOperation
        extends AbstractOperation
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
    public NamedCache getTable()
        {
        // indexes are kept on the values table
        return getSchema().getValuesTableByName(getTableName());
        }

    @Override
    public boolean isDeferrable()
        {
        return false;
        }

    public void setValueExtractor(ValueExtractor valueExtractor)
        {
        m_valueExtractor = valueExtractor;
        }

    public ValueExtractor getValueExtractor()
        {
        return m_valueExtractor;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    /**
     * The identifier assigned to a {@link RemoveIndexOperation}.
     */
    public static final int ID = 52;

    /**
    * The {@link ValueExtractor} of the index.
    */
    private ValueExtractor m_valueExtractor;
    }
