// Plain single-process stand-in for the host API.
package com.tangosol.util.aggregator;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A parallel-aware aggregator template: aggregate runs init(false), process(extracted value,
 * false) per entry and finalizeResult(false); aggregateResults runs the same with true over
 * the partial results. The parallel aggregator is this one.
 */
public abstract class AbstractAggregator
        implements InvocableMap.ParallelAwareAggregator, ExternalizableLite, PortableObject
    {
    /**
     * Default constructor (for deserialization).
     */
    public AbstractAggregator()
        {
        }

    /**
     * Construct on the extractor applied to each entry.
     */
    public AbstractAggregator(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    /**
     * Start an aggregation.
     *
     * @param fFinal  true when combining partial results
     */
    protected abstract void init(boolean fFinal);

    /**
     * Take one extracted value (or, when final, one partial result).
     */
    protected abstract void process(Object o, boolean fFinal);

    /**
     * The result of the aggregation.
     */
    protected abstract Object finalizeResult(boolean fFinal);

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Set setEntries)
        {
        init(false);
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            process(InvocableMapHelper.extractFromEntry(m_extractor, (Map.Entry) iter.next()), false);
            }
        return finalizeResult(false);
        }

    /**
     * {@inheritDoc}
     */
    public InvocableMap.EntryAggregator getParallelAggregator()
        {
        return this;
        }

    /**
     * {@inheritDoc}
     */
    public Object aggregateResults(Collection collResults)
        {
        init(true);
        for (Iterator iter = collResults.iterator(); iter.hasNext(); )
            {
            process(iter.next(), true);
            }
        return finalizeResult(true);
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_extractor = (ValueExtractor) ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_extractor);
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
     * The extractor applied to each entry.
     */
    protected ValueExtractor m_extractor;
    }
