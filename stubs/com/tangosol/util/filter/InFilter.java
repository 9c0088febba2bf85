// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts when the extracted value is in the given set.
 */
public class InFilter
        extends ExtractorFilter
    {
    /**
     * Default constructor (for deserialization).
     */
    public InFilter()
        {
        }

    /**
     * Construct on the extractor and values.
     */
    public InFilter(ValueExtractor extractor, Set setValues)
        {
        super(extractor);
        m_setValues = new HashSet(setValues);
        }

    /**
     * {@inheritDoc}
     */
    protected boolean evaluateExtracted(Object oExtracted)
        {
        return m_setValues.contains(oExtracted);
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        readCollection(in, m_setValues, null);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        writeCollection(out, m_setValues);
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "InFilter(" + m_extractor + ", " + m_setValues + ")";
        }

    /**
     * Only the DataInput pair carries this set; over POF this stub writes just the extractor,
     * while Coherence's InFilter also writes the values.
     */
    private Set m_setValues = new HashSet();
    }
