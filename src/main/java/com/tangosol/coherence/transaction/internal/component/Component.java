package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

/**
* A step of the plan that the local director runs for an operation, either on
* the client (the message context is the transaction) or on storage (the
* context is the Set of entries of one partition).
*
*/
public interface Component
    {
    /**
    * Process the message.
    *
    * @param msg  the message
    *
    * @return the message for the next step
    */
    Message invoke(Message msg);
    }
