/*
 * Unchecked exception reporting a read that stopped waiting for the version it needed.
 */
package com.tangosol.coherence.transaction.exception;

/**
 * Thrown when a read waited too long for the version it needs.
 */
public class ReadTimedOutException
        extends RuntimeException
    {
    /**
     * @param lBlockedMillis     how long the read waited
     * @param lRequiredVersion   the version the read needs
     * @param lActualVersion     the version reached
     */
    public ReadTimedOutException(long lBlockedMillis, long lRequiredVersion, long lActualVersion)
        {
        // For example, 500, 12 and 10 give "Read timed out after 500 ms waiting for version 12 (at
        // 10)".
        super("Read timed out after " + lBlockedMillis + " ms waiting for version " + lRequiredVersion
              + " (at " + lActualVersion + ")");
        }
    }
