package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

/**
* OperationInitializer performs an initialization routine for the supplied
* {@link Message}'s {@link com.tangosol.coherence.transaction.internal.operation.Operation}
*
*/
public class OperationInitializer
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        // The operation gets the whole message, and the same message instance is passed on to the
        // next component.
        msg.getOperation().initialize(msg);
        return msg;
        }
    }
