/*
 * Grants per-key write locks by mapping the pair of table and synthetic key to the holding
 * transaction, in the lock map shared by all users of the table's service on this member.
 * acquireLock uses putIfAbsent, so the first caller wins: a repeat call by the same transaction
 * reports the lock as already held, and any other transaction gets an exception. unlock just drops
 * the entry.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

/**
 * LockManager takes the write locks of this member: one transaction per synthetic key of a table. The locks live in
 * the service's LocalMemberState, so all instances share them.
 */
public class LockManager
    {
    /**
     * Lock a key for a transaction.
     *
     * @param xid        the transaction
     * @param tableInfo  the table
     * @param key        the synthetic key
     *
     * @return true if the lock was newly taken, false if the transaction already held it
     *
     * @throws ConcurrentModificationException if another transaction holds the lock
     */
    public boolean acquireLock(TransactionId xid, TableInfo tableInfo, SyntheticKey key)
        {
        // The map key is a List of the two objects, so it matches by element equality: an equal
        // TableInfoImpl and an equal SyntheticKey reach the same lock. putIfAbsent returns the
        // current holder, or null when this call installed xid.
        TransactionId xidHolder = getLocks(tableInfo).putIfAbsent(List.of(tableInfo, key), xid);
        if (xidHolder == null)
            {
            return true;
            }
        if (xidHolder.equals(xid))
            {
            return false;
            }
        throw new ConcurrentModificationException("Key " + key + " of table " + tableInfo
                + " is locked by transaction " + xidHolder.getId());
        }

    /**
     * Release the lock of a key, whoever holds it.
     *
     * @param tableInfo  the table
     * @param key        the synthetic key
     */
    public void unlock(TableInfo tableInfo, SyntheticKey key)
        {
        // The holder is not checked, and removing a key that nobody holds changes nothing.
        getLocks(tableInfo).remove(List.of(tableInfo, key));
        }

    /**
     * Return the locks of the table's service on this member.
     */
    private static Map<List<Object>, TransactionId> getLocks(TableInfo tableInfo)
        {
        return LocalMemberState.getMemberState(tableInfo.getServiceName()).m_mapLocks;
        }
    }
