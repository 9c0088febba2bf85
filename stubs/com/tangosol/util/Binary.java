// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.Arrays;

/**
 * An immutable byte sequence with value equality.
 */
public final class Binary
    {
    /**
     * Construct a Binary holding a copy of the bytes.
     */
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }

    /**
     * The number of bytes.
     */
    public int length()
        {
        return m_ab.length;
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o == this || o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        // Shows only the length, whereas Coherence's Binary also prints the bytes in hex.
        return "Binary(length=" + m_ab.length + ")";
        }

    /**
     * The bytes; never changed after construction.
     */
    final byte[] m_ab;
    }
