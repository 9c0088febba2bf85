package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* An abstract base class for {@link MutatingOperation} types.
*
*/
public abstract class AbstractMutatingOperation
        extends AbstractOperation
        implements MutatingOperation,
                   ExternalizableLite,
                   PortableObject
    {
    /**
    * Default constructor for serialization
    */
    protected AbstractMutatingOperation()
        {
        }

    /**
    * Constructs an MutatingOperation.
    *
    * @param sService  the name of the service
    */
    public AbstractMutatingOperation(String sService)
        {
        super(sService);
        }

    // ----- MutatingOperation interface ------------------------------------

    /**
    * {@inheritDoc}
    */
    public void setValues(Map map)
        {
        // The map is stored as given, not copied, so later changes by the caller show through here
        // and in serialization.
        m_mapValues = map;
        }

    /**
    * {@inheritDoc}
    */
    public Map getValues()
        {
        return m_mapValues;
        }

    /**
    * {@inheritDoc}
    */
    public Set getKeys()
        {
        return m_mapValues.keySet();
        }

    /**
    * Obtain the keys of the values if this operation applies to the given table.
    *
    * @param sTable  the table name
    *
    * @return the keys, or null if the table is not the one of this operation
    */
    public Set getKeys(String sTable)
        {
        // Returns null rather than an empty set when the table name differs, so callers must check
        // for null before iterating.
        return getTableName().equals(sTable) ? m_mapValues.keySet() : null;
        }

    /**
    * {@inheritDoc}
    */
    public void setValue(Object oValue)
        {
        // The value is stored under getKey(), which asserts there is exactly one key, so exactly
        // one key must have been added first.
        m_mapValues.put(getKey(), oValue);
        }

    /**
    * {@inheritDoc}
    */
    public Object getValue(Object oKey)
        {
        return m_mapValues.get(oKey);
        }


    // ----- Operation interface --------------------------------------------

    @Override
    public boolean isMutating()
        {
        return true;
        }

    public NamedCache getTable()
        {
        // Mutations address the natural-keys table of the schema; the query operations use the
        // values table instead.
        return getSchema().getNaturalKeysTableByName(getTableName());
        }

    @Override
    public boolean isDeferrable()
        {
        return true;
        }

    public boolean isA(int id)
        {
        // Matches its own id, the base Operation id, and MutatingOperation.ID, so callers can test
        // for the mutating category without knowing the concrete type.
        return super.isA(id) || id == MutatingOperation.ID;
        }
    
    // ----- ExternalizableLite interface -----------------------------

    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The map is filled in place after the base fields are read; the order must mirror
        // writeExternal.
        ExternalizableHelper.readMap(input, m_mapValues, null);
        }

    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        ExternalizableHelper.writeMap(output, m_mapValues);
        }

    // ----- PortableObject interface ---------------------------------------

    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF index 10 follows the base class indices 1 to 6.
        input.readMap(10, m_mapValues);
        }

    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeMap(10, m_mapValues);
        }

    // ----- data members ---------------------------------------------------

    /**
    * The values to be applied to the DataStore table.
    */
    private Map m_mapValues = new HashMap();
    }
