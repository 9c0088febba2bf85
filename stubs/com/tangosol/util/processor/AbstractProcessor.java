// Plain single-process stand-in for the host API.
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

/**
 * Base of entry processors.
 */
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor
    {
    }
