/*
 * Counts, per partition, the table entries a transaction can see, and sums the per-partition
 * counts on the client through aggregateResults. The keys it carries are the transaction's own
 * versioned keys of the table, exposed through getCurrentXidSynKeys. They are serialized after the
 * inherited fields in both wire formats. The operation targets the values table and is never
 * deferred.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
* An {@link Operation} counting the entries of a table visible to a
* transaction, per partition of its {@link #getPartitionSet() partition set}
* (all partitions when none is set). Its keys are the transaction's own
* versioned keys of the table.
*
*/
public class SizeOperation
        extends AbstractOperation
        implements ParallelAggregatorOperation
    {
    /**
    * Default constructor for serialization
    */
    public SizeOperation()
        {
        }

    /**
    * Constructs a SizeOperation.
    *
    * @param sService  the name of the service
    */
    public SizeOperation(String sService)
        {
        super(sService);
        }

    /**
    * Obtain the transaction's own versioned keys of the table.
    *
    * @return the keys
    */
    public Set getCurrentXidSynKeys()
        {
        // Returns the same set as getKeys; no copy is made here.
        return getKeys();
        }

    @Override
    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName());
        }

    @Override
    public boolean isDeferrable()
        {
        return false;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    // ----- ParallelAggregatorOperation interface --------------------------

    public Object aggregateResults(Collection results)
        {
        int cSize = 0;
        for (Object o : results)
            {
            // Each partial must be an Integer; partials 3, 0 and 5 give 8, and an empty collection
            // gives 0.
            cSize += (Integer) o;
            }
        return cSize;
        }

    public ParallelAggregatorOperation getParallelAggregator()
        {
        // Returning itself means the per-partition counts can always be combined, by
        // aggregateResults.
        return this;
        }

    // ----- ExternalizableLite interface -----------------------------------

    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // Keys are read into the set that getKeys returns, after the inherited fields, in the same
        // order writeExternal writes them.
        ExternalizableHelper.readCollection(input, getKeys(), null);
        }

    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeCollection(output, getKeys());
        }

    // ----- PortableObject interface ---------------------------------------

    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF index 10 holds the keys here and in writeExternal; both must keep the same index.
        input.readCollection(10, getKeys());
        }

    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeCollection(10, getKeys());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to a {@link SizeOperation}.
     */
    public static final int ID = 42;
    }
