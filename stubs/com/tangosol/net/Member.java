// Plain single-process stand-in for the host API.
package com.tangosol.net;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cluster member, equal by id.
 */
public class Member
        implements Serializable
    {
    Member()
        {
        m_nId = s_nLastId.incrementAndGet();
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        return o instanceof Member && ((Member) o).m_nId == m_nId;
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        return m_nId;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "Member(Id=" + m_nId + ")";
        }

    private static final AtomicInteger s_nLastId = new AtomicInteger();

    private final int m_nId;
    }
