// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Accepts when the extracted value equals the given value.
 */
public class EqualsFilter
        extends ExtractorFilter
    {
    /**
     * Default constructor (for deserialization).
     */
    public EqualsFilter()
        {
        }

    /**
     * Construct on the extractor and value.
     */
    public EqualsFilter(ValueExtractor extractor, Object oValue)
        {
        super(extractor);
        m_oValue = oValue;
        }

    /**
     * {@inheritDoc}
     */
    protected boolean evaluateExtracted(Object oExtracted)
        {
        return Base.equals(oExtracted, m_oValue);
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        m_oValue = readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        writeObject(out, m_oValue);
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "EqualsFilter(" + m_extractor + ", " + m_oValue + ")";
        }

    /**
     * Only the DataInput pair carries this value; over POF this stub writes just the extractor,
     * while Coherence's EqualsFilter also writes the value.
     */
    private Object m_oValue;
    }
