// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A read-only Set over a copy of a slice of an array (the elements are taken as distinct).
 */
public class ImmutableArrayList
        extends AbstractSet
        implements Serializable
    {
    /**
     * Construct over ao[iStart .. iStart + c).
     */
    public ImmutableArrayList(Object[] ao, int iStart, int c)
        {
        m_ao = Arrays.copyOfRange(ao, iStart, iStart + c);
        }

    /**
     * {@inheritDoc}
     */
    public Iterator iterator()
        {
        // This is only a Set here. Coherence's ImmutableArrayList is also a List with indexed
        // access.
        return Arrays.asList(m_ao).iterator();
        }

    /**
     * {@inheritDoc}
     */
    public int size()
        {
        return m_ao.length;
        }

    private Object[] m_ao;
    }
