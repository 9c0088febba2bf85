/*
 * Compares two values with the wrapped comparator, or with o1's own compareTo when none was given.
 */
package com.tangosol.coherence.transaction.internal;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A serializable Comparator that applies the wrapped one, or else the natural order (values that are
 * not Comparable compare equal).
 */
public class ComparatorWrapper
        implements Comparator, Serializable
    {
    /**
     * @param comparator  the comparator, or null for the natural order
     */
    public ComparatorWrapper(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public int compare(Object o1, Object o2)
        {
        // With no comparator, only o1 is checked: a Comparable o1 is compared with o2 whatever
        // o2's type, and a non-Comparable o1 ties with everything (0).
        return m_comparator != null ? m_comparator.compare(o1, o2)
             : o1 instanceof Comparable ? ((Comparable) o1).compareTo(o2) : 0;
        }

    private Comparator m_comparator;
    }
