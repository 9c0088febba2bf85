package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * Component that sets the member's current write version.
 */
public class WriteCurrentVersion implements Component
    {
    /**
     * Process a message, setting the current write version of the local
     * member from the "write-version" binding.
     *
     * @param msg Message instance returned by a previous Component
     *
     * @return Message updated message
     */
    public Message invoke(Message msg)
        {
        Operation op = msg.getOperation();
        LocalMemberState lms = LocalMemberState.getMemberState(op.getServiceName());
        // A missing binding is passed on as null, and a non-Long value throws ClassCastException.
        // StorageWrite performs this same step before writing.
        lms.setCurrentWriteVersion((Long) msg.getBinding("write-version"));
        return msg;
        }
    }
