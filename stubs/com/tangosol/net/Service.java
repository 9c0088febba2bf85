// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.io.Serializer;

/**
 * A clustered service.
 */
public interface Service
    {
    /**
     * The description of the service.
     */
    public ServiceInfo getInfo();

    /**
     * Receive the member events of the service.
     */
    public void addMemberListener(MemberListener listener);

    /**
     * Start the service on the local member (its join is delivered to the listeners); no-op if running.
     */
    public void start();

    /**
     * True if started and not shut down.
     */
    public boolean isRunning();

    /**
     * The serializer of keys and values.
     */
    public Serializer getSerializer();
    }
