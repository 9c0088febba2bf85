// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map (no null keys or values).
 */
public class SegmentedHashMap
        extends ConcurrentHashMap
    {
    }
