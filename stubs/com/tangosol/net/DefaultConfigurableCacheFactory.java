// Plain single-process stand-in for the host API.
package com.tangosol.net;

/**
 * Configuration helpers.
 */
public class DefaultConfigurableCacheFactory
    {
    /**
     * Parse a memory size such as "100", "64k", "10MB" or "1.5G" (K, M, G, T by powers of 1024,
     * optional B) into bytes.
     */
    public static long parseMemorySize(String s)
        {
        s = s.trim().toUpperCase();
        if (s.endsWith("B"))
            {
            s = s.substring(0, s.length() - 1);
            }
        int nPow = "KMGT".indexOf(s.charAt(s.length() - 1)) + 1;
        if (nPow > 0)
            {
            s = s.substring(0, s.length() - 1);
            }
        return (long) (Double.parseDouble(s) * (1L << 10 * nPow));
        }
    }
