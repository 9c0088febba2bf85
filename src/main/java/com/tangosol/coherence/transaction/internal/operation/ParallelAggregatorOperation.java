package com.tangosol.coherence.transaction.internal.operation;

import java.util.Collection;

/**
* An {@link Operation} whose partial results, one per partition, are combined
* on the client.
*
*/
public interface ParallelAggregatorOperation
    {
    /**
    * Combine the partial results.
    *
    * @param results  the partial results
    *
    * @return the combined result
    */
    Object aggregateResults(Collection results);

    /**
    * Obtain the operation that combines the partial results.
    *
    * @return this operation, or null if the partial results cannot be combined
    */
    ParallelAggregatorOperation getParallelAggregator();
    }
