package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.extractor.IndexAwareExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ValuesKeyExtractor creates a {@link ValuesKeyIndex} for a table and registers it by the table name.
 *
 */
public class ValuesKeyExtractor
        implements IndexAwareExtractor, ExternalizableLite, PortableObject
    {
    // ----- constructors -------------------------------------------------------------------------

    /**
     * Default constructor (necessary for the ExternalizableLite interface)
     */
    public ValuesKeyExtractor()
        {
        }

    /**
     * Construct a ValuesKeyExtractor on the given table name.
     *
     * @param sTable  the table name
     */
    public ValuesKeyExtractor(String sTable)
        {
        m_sTable = sTable;
        }

    // ----- IndexAwareExtractor API --------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex)
        {
        // The index is registered in two places: the per-cache index map under this extractor, and
        // the static map under the table name.
        ValuesKeyIndex index = new ValuesKeyIndex(this);

        // register the index
        mapIndex.put(this, index);

        // register the index under the table name so it can be looked up via getIndex
        m_mapIndexes.put(m_sTable, index);

        return index;
        }

    /**
     * {@inheritDoc}
     */
    public MapIndex destroyIndex(Map mapIndex)
        {
        // remove the index registered under the table name
        m_mapIndexes.remove(m_sTable);

        // remove the index from the index map
        return (MapIndex) mapIndex.remove(this);
        }

    /**
     * ValuesKeyExtractor may not actually be used as an extractor.
     *
     * @param oTarget  the object to extract from
     *
     * @return nothing
     *
     * @throws UnsupportedOperationException always
     */
    public Object extract(Object oTarget)
        {
        // This class exists only to create and destroy the index, so extraction is refused.
        throw new UnsupportedOperationException("ValuesKeyExtractor may not be used as an extractor.");
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // The table name is the only state. It must be written and read in the same form here and
        // in writeExternal.
        m_sTable = (String) ExternalizableHelper.readObject(in);
        }

    /**
     * Writes the table name.
     *
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_sTable);
        }

    // ----- accessors ----------------------------------------------------------------------------

    /**
     * Get the index for a table.
     *
     * @param sName  the table name
     *
     * @return the table index
     */
    public static ValuesKeyIndex getIndex(String sName)
        {
        // This returns null when no index exists for the table, including after destroyIndex.
        return m_mapIndexes.get(sName);
        }

    // ----- PortableObject interface -------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF index 1 must match writeExternal.
        m_sTable = in.readString(1);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(1, m_sTable);
        }

    // ----- Object methods -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "ValuesKeyExtractor()";
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // Equality and hash depend only on the table name, so any extractor for the same table
        // finds the same entry in the index map.
        return m_sTable.hashCode();
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o == this || o instanceof ValuesKeyExtractor &&
                m_sTable.equals(((ValuesKeyExtractor) o).m_sTable);
        }

    // ----- constants ----------------------------------------------------------------------------

    private static final Map<String, ValuesKeyIndex> m_mapIndexes = new ConcurrentHashMap<String, ValuesKeyIndex>();

    // ----- data members -------------------------------------------------------------------------

    /**
     * The table name.
     */
    private String m_sTable;
    }
