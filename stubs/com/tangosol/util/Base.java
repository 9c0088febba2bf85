// Plain single-process stand-in for the host API.
package com.tangosol.util;

/**
 * Static helpers.
 */
public class Base
    {
    /**
     * Fail with an AssertionError unless the condition holds.
     */
    public static void azzert(boolean f)
        {
        azzert(f, "Assertion failed");
        }

    /**
     * Fail with an AssertionError carrying the message unless the condition holds.
     */
    public static void azzert(boolean f, String sMsg)
        {
        if (!f)
            {
            throw new AssertionError(sMsg);
            }
        }

    /**
     * Null-safe equality.
     */
    public static boolean equals(Object o1, Object o2)
        {
        return o1 == null ? o2 == null : o1.equals(o2);
        }

    /**
     * Log a message to the standard error stream.
     */
    public static void log(String sMsg)
        {
        // Prints straight to standard error, whereas Coherence sends Base.log through its
        // configured logging.
        System.err.println(sMsg);
        }

    /**
     * Log an exception with its stack trace.
     */
    public static void log(Throwable e)
        {
        e.printStackTrace();
        }

    /**
     * Box a long.
     */
    public static Long makeLong(long l)
        {
        return Long.valueOf(l);
        }

    /**
     * The thread's context class loader, or this class's loader.
     */
    public static ClassLoader getContextClassLoader()
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Base.class.getClassLoader() : loader;
        }

    /**
     * The exception itself if unchecked, else wrapped in a RuntimeException.
     */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
