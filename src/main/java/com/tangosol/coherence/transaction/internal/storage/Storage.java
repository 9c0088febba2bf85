/*
 * Declares the read, the existence check and the versioned write of table values keyed by
 * XidSyntheticKey, plus the shared NIL marker that stands for a deleted entry. Because NIL is
 * stored as an ordinary value, contains is true for a deleted key while read returns the marker,
 * which tells a deletion apart from a key that was never written.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Storage reads and writes the values of a table, keyed by XidSyntheticKey.
 */
public interface Storage
    {
    /**
     * Read the value stored under a key.
     *
     * @param tableInfo  the table
     * @param key        the XidSyntheticKey
     *
     * @return the value, or null if there is none
     */
    Object read(TableInfo tableInfo, Object key);

    /**
     * Determine whether a value (null included) is stored under a key.
     *
     * @param tableInfo  the table
     * @param key        the XidSyntheticKey
     *
     * @return true if the key is stored
     */
    boolean contains(TableInfo tableInfo, Object key);

    /**
     * Store a value written by a transaction at a write version.
     *
     * @param tableInfo  the table
     * @param key        the key and the writing transaction
     * @param oValue     the value, or NIL for a deletion
     * @param lVersion   the write version the transaction depends on
     */
    void write(TableInfo tableInfo, XidSyntheticKey key, Object oValue, long lVersion);

    /**
     * The value of a deleted entry.
     */
    static final Object NIL = new Nil();

    /**
     * The class of NIL: every instance is equal, also after serialization.
     */
    static class Nil
            implements ExternalizableLite
        {
        /**
         * Nil has no state, so nothing is read or written; deserialization makes a new object that
         * still equals NIL.
         */
        public void readExternal(DataInput in)
            {
            }

        public void writeExternal(DataOutput out)
            {
            }

        public boolean equals(Object o)
            {
            // Equality goes by type only, so compare with NIL.equals rather than ==, because
            // deserialized copies are different instances.
            return o instanceof Nil;
            }

        public int hashCode()
            {
            // A constant hash, matching the rule that every Nil is equal.
            return 0;
            }

        public String toString()
            {
            return "NIL";
            }
        }
    }
