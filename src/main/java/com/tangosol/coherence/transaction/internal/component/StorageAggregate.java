package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.LiteSet;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.util.Iterator;
import java.util.Set;

/**
* StorageAggregate {@link Component} performs an
* {@link com.tangosol.util.InvocableMap.EntryAggregator} on the set of entries
* supplied as the {@link Message}'s context.  Each entry is wrapped so that the
* aggregator sees the natural key instead of the synthetic key, and the
* aggregation result is stored in the message's {@link Results}.
*/
public class StorageAggregate
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        Results               results = msg.getResults();
        Set                   setEntries = (Set) msg.getContext();
        // The aggregator gets only wrapped entries, never the raw entries from the context.
        Set                   setWrappedEntries = new LiteSet();
        AggregateOperation operation = (AggregateOperation) msg.getOperation();
        operation.getServiceName();

        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            // skip the NIL marker value
            if (!Storage.NIL.equals(entry.getValue()))
                {
                setWrappedEntries.add(new EntryWrapper(msg, entry));
                }
            }

        InvocableMap.EntryAggregator aggregator = operation.getEntryAggregator();
        // A ParallelAwareAggregator is replaced by its parallel part. The stored result is what
        // that part returns for these entries.
        if (aggregator instanceof InvocableMap.ParallelAwareAggregator)
            {
            aggregator = ((InvocableMap.ParallelAwareAggregator) aggregator).getParallelAggregator();
            }

        // If every entry was NIL, the aggregator runs over an empty set.
        Object oResults = aggregator.aggregate(setWrappedEntries);

        // add the value to the collection
        results.put(AggregateOperation.AGGREGATE_KEY, oResults);

        return msg;
        }

    /**
    * Entry wrapper that returns real keys instead of synthetic key objects to
    * InvocableMap.Entry instances.
    */
    protected class EntryWrapper
            implements InvocableMap.Entry
        {

        EntryWrapper(Message msg, InvocableMap.Entry entry)
            {
            super();
            this.m_message = msg;
            this.m_entry = entry;
            m_oNaturalKey = NOKEY;
            }

        /**
        * {@inheritDoc}
        */
        public Object getKey()
            {
            // NOKEY is used as the marker instead of null, so a natural key of null is also cached
            // and not looked up again.
            if (m_oNaturalKey == NOKEY)
                {
                // resolve and cache the natural key from the entry's versioned synthetic key
                XidSyntheticKey xidSynKey = XidManager.getXidSynKeyFromEntry((BinaryEntry) m_entry,
                                m_message.getOperation().getTableName());
                Operation operation = m_message.getOperation();
                TableInfoImpl info = new TableInfoImpl(operation.getTableName(), operation.getServiceName());
                m_oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                }

            return m_oNaturalKey;
            }

        /**
        * {@inheritDoc}
        */
        public Object getValue()
            {
            return m_entry.getValue();
            }

        /**
        * {@inheritDoc}
        */
        public Object setValue(Object oValue)
            {
            return m_entry.setValue(oValue);
            }

        /**
        * {@inheritDoc}
        */
        public void setValue(Object oValue, boolean synthetic)
            {
            m_entry.setValue(oValue, synthetic);
            }

        /**
        * {@inheritDoc}
        */
        public void update(ValueUpdater updater, Object oValue)
            {
            m_entry.update(updater, oValue);
            }

        /**
        * {@inheritDoc}
        */
        public boolean isPresent()
            {
            return m_entry.isPresent();
            }

        /**
        * {@inheritDoc}
        */
        public void remove(boolean synthetic)
            {
            m_entry.remove(synthetic);
            }

        /**
        * {@inheritDoc}
        */
        public Object extract(ValueExtractor valueExtractor)
            {
            return m_entry.extract(valueExtractor);
            }

        // ----- data members -----------------------------------------

        private Object m_oNaturalKey;

        private InvocableMap.Entry m_entry;

        private Message m_message;
        }

    // ----- constants -----------------------------------------------

    private final static Object NOKEY = new Object();
    }
