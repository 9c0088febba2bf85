// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that runs processors and aggregators against its entries.
 */
public interface InvocableMap
        extends Map
    {
    /**
     * Run the processor against the entry of the key.
     */
    public Object invoke(Object oKey, EntryProcessor processor);

    /**
     * Run the processor against the entries of the keys; returns key to result.
     */
    public Map invokeAll(Collection collKeys, EntryProcessor processor);

    /**
     * Run the processor against the entries the filter accepts; returns key to result.
     */
    public Map invokeAll(Filter filter, EntryProcessor processor);

    /**
     * Aggregate the entries of the keys.
     */
    public Object aggregate(Collection collKeys, EntryAggregator aggregator);

    /**
     * Aggregate the entries the filter accepts.
     */
    public Object aggregate(Filter filter, EntryAggregator aggregator);

    /**
     * An entry that a processor or aggregator works on.
     */
    public interface Entry
            extends Map.Entry
        {
        /**
         * Set the value; a synthetic change is not a client change.
         */
        public void setValue(Object oValue, boolean fSynthetic);

        /**
         * Update a part of the value.
         */
        public void update(ValueUpdater updater, Object oValue);

        /**
         * True if the entry exists.
         */
        public boolean isPresent();

        /**
         * Remove the entry.
         */
        public void remove(boolean fSynthetic);

        /**
         * Extract from the entry (a KeyExtractor extracts from the key).
         */
        public Object extract(ValueExtractor extractor);
        }

    /**
     * Works on one entry.
     */
    public interface EntryProcessor
            extends Serializable
        {
        /**
         * Process the entry.
         *
         * @return the result for the entry
         */
        public Object process(Entry entry);

        /**
         * Process each InvocableMap.Entry of the set.
         *
         * @return key to result
         */
        public default Map processAll(Set setEntries)
            {
            Map mapResults = new LinkedHashMap();
            for (Object oEntry : setEntries)
                {
                Entry entry = (Entry) oEntry;
                mapResults.put(entry.getKey(), process(entry));
                }
            return mapResults;
            }
        }

    /**
     * Computes a result over a set of entries.
     */
    public interface EntryAggregator
            extends Serializable
        {
        /**
         * Aggregate the InvocableMap.Entry objects of the set.
         */
        public Object aggregate(Set setEntries);
        }

    /**
     * An aggregator whose parallel part runs on each member and whose partial results are
     * then combined.
     */
    public interface ParallelAwareAggregator
            extends EntryAggregator
        {
        /**
         * The aggregator run on each member's entries.
         */
        public EntryAggregator getParallelAggregator();

        /**
         * Combine the partial results.
         */
        public Object aggregateResults(Collection collResults);
        }
    }
