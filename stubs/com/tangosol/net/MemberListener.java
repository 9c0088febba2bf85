// Plain single-process stand-in for the host API.
package com.tangosol.net;

/**
 * Receives the member events of a service.
 */
public interface MemberListener
    {
    /**
     * A member started the service.
     */
    public void memberJoined(MemberEvent evt);

    /**
     * A member is about to stop the service.
     */
    public void memberLeaving(MemberEvent evt);

    /**
     * A member stopped the service.
     */
    public void memberLeft(MemberEvent evt);
    }
