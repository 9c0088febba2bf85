package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * Implements an {@link Operation} whose utility is performed by
 * invocation of an {@link com.tangosol.util.InvocableMap.EntryAggregator}.
 *
 */
public class AggregateOperation
        extends AbstractOperation
        implements ParallelAggregatorOperation
    {
    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public AggregateOperation()
        {
        }

    /**
     * Construct an AggregateOperation.
     *
     * @param service  the name of the {@link DistributedCacheService} to
     *                 which this {@link Operation} applies
     */
    public AggregateOperation(String service)
        {
        super(service);
        }

    // ----- AbstractOperation methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean isDeferrable()
        {
        // Aggregation is never deferrable.
        return false;
        }

    public NamedCache getTable()
        {
        // Aggregation runs over the values table.
        return getSchema().getValuesTableByName(getTableName());
        }

    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public InvocableMap.EntryAggregator getEntryAggregator()
        {
        return m_entryAggregator;
        }

    /**
     * {@inheritDoc}
     */
    public int getId()
        {
        return ID;
        }

    // ----- ParallelOperation interface ------------------------------------

    public void setEntryAggregator(InvocableMap.EntryAggregator entryAggregator)
        {
        m_entryAggregator = entryAggregator;
        }

    public Object aggregateResults(Collection results)
        {
        // Throws ClassCastException unless the aggregator is a ParallelAwareAggregator. Call this
        // only after getParallelAggregator has returned non-null.
        return ((InvocableMap.ParallelAwareAggregator) m_entryAggregator).aggregateResults(results);
        }

    public ParallelAggregatorOperation getParallelAggregator()
        {
        // Returns this only for a parallel-aware aggregator and null otherwise, including when no
        // aggregator has been set.
        if(m_entryAggregator instanceof InvocableMap.ParallelAwareAggregator)
            {
            return this;
            }
        else
            {
            return null;
            }
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The aggregator is read after the base fields, in the same order writeExternal writes
        // them.
        m_entryAggregator = (InvocableMap.EntryAggregator) ExternalizableHelper.readObject(input);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeObject(output, m_entryAggregator);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF index 10 follows the base class indices 1 to 6.
        m_entryAggregator = (InvocableMap.EntryAggregator) input.readObject(10);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeObject(10, m_entryAggregator);
        }

    // ----- data members ---------------------------------------------------

    /**
    * The {@link com.tangosol.util.InvocableMap.EntryAggregator} performed by this {@link Operation}.
    */
    private InvocableMap.EntryAggregator m_entryAggregator;

    /**
    * The key used to represent an aggregation.
    */
    public static final Object AGGREGATE_KEY = "AGGREGATE_KEY";

    /**
    * The identifier assigned to a {@link AggregateOperation}.
    */
    public static final int ID = 41;
    }
