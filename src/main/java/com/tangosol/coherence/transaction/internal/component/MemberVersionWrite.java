package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
* Component for updating local member state with a new write version value.
*
*/
public class MemberVersionWrite
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        // The binding is cast to Long; if it is absent, null is passed on as the member's current
        // write version.
        Long version = (Long) msg.getBinding("partition-commit-version");
        LocalMemberState.getMemberState(msg.getOperation().getServiceName()).setCurrentWriteVersion(version);
        return msg;
        }
    }
