// Plain single-process stand-in for the host API.
package com.tangosol.net;

/**
 * Describes a service.
 */
public interface ServiceInfo
    {
    /**
     * The service name.
     */
    public String getServiceName();
    }
