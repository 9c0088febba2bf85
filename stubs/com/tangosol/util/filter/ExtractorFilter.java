// Plain single-process stand-in for the host API.
package com.tangosol.util.filter;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A filter that tests a value extracted from the target or entry; with an index on its
 * extractor it selects keys from the index contents.
 */
public abstract class ExtractorFilter
        extends ExternalizableHelper
        implements IndexAwareFilter, ExternalizableLite, PortableObject
    {
    /**
     * Default constructor (for deserialization).
     */
    public ExtractorFilter()
        {
        }

    /**
     * Construct on the extractor.
     */
    public ExtractorFilter(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    /**
     * Test the extracted value.
     */
    protected abstract boolean evaluateExtracted(Object oExtracted);

    /**
     * {@inheritDoc}
     */
    public boolean evaluate(Object o)
        {
        return evaluateExtracted(m_extractor.extract(o));
        }

    /**
     * {@inheritDoc}
     */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return evaluateExtracted(InvocableMapHelper.extractFromEntry(m_extractor, entry));
        }

    /**
     * {@inheritDoc}
     */
    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // Without an index the cost here is the bare key count; Coherence's ExtractorFilter
        // multiplies it by EVAL_COST, so costs compare differently.
        return mapIndexes.get(m_extractor) == null ? setKeys.size() : 1;
        }

    /**
     * {@inheritDoc}
     */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        MapIndex index = (MapIndex) mapIndexes.get(m_extractor);
        if (index == null || index.isPartial())
            {
            return this;
            }
        Set setMatch = new HashSet();
        for (Iterator iter = index.getIndexContents().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            if (evaluateExtracted(entry.getKey()))
                {
                setMatch.addAll((Set) entry.getValue());
                }
            }
        setKeys.retainAll(setMatch);
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_extractor = (ValueExtractor) readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeObject(out, m_extractor);
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        m_extractor = (ValueExtractor) in.readObject(0);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_extractor);
        }

    /**
     * The extractor.
     */
    protected ValueExtractor m_extractor;
    }
