/*
 * Abstract base for query operations; it adds only two constructors, a no-argument one for
 * deserialization and one that passes the service name to AbstractOperation.
 */
package com.tangosol.coherence.transaction.internal.operation;

/**
* An abstract base class for {@link Operation}s that select the entries of a
* table by their predicate.
*
*/
public abstract class QueryOperation
        extends AbstractOperation
    {
    /**
    * Default constructor for serialization
    */
    protected QueryOperation()
        {
        }

    /**
    * Constructs a QueryOperation.
    *
    * @param sService  the name of the service
    */
    protected QueryOperation(String sService)
        {
        super(sService);
        }
    }
