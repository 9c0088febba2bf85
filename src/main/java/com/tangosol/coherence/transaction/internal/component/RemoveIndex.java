package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.RemoveIndexOperation;

/**
    * The RemoveIndex {@link Component}.
    *
    */
public class RemoveIndex
        implements Component
    {
    /**
     * {@inheritDoc}
     */
    public Message invoke(Message message)
        {
        RemoveIndexOperation operation = (RemoveIndexOperation) message.getOperation();
        operation.getTable().removeIndex(operation.getValueExtractor());

        // the same message is returned to the sender
        return message;
        }
    }
