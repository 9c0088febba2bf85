package com.tangosol.coherence.transaction.internal;

/**
* A receiver of {@link Message}s, obtained from the {@link CompositionManager}.
*
*/
public interface Endpoint
    {
    /**
    * Process the message.
    *
    * @param msg  the message; its context is the transaction
    *
    * @return the message holding the results
    */
    Message dispatch(Message msg);
    }
