package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;

import java.util.Map;
import java.util.Set;

/**
 * Component that releases a lock acquired by StorageLock.
 */
public class StorageUnlock implements Component
    {
    /**
     * Unlocks a lock only if the "newly-locked" binding has not been set (or
     * has been set to true) by the StorageLock component.
     *
     * @param msg message to process
     *
     * @return message with payload prepared to process by next Plan component
     */
    public Message invoke(Message msg)
        {
        // determine if this was locked or not from the binding.
        // only unlock it if required.
        Object o = msg.removeBinding("newly-locked");

        // A missing binding means unlock. Only an explicit false from StorageLock keeps the lock.
        // removeBinding stops the flag from reaching later components.
        if (o == null || ((Boolean) o).booleanValue())
            {
            Operation op     = msg.getOperation();
            Set       entries = (Set) msg.getContext();
            // Only the first entry's key is unlocked. An empty set throws NoSuchElementException.
            Map.Entry entry = (Map.Entry) entries.iterator().next();
            // The value is the SyntheticKey that StorageLock stored in the entry.
            SyntheticKey key    = (SyntheticKey) entry.getValue();
            LockManager  locker  = ServiceContext.getContext(op.getServiceName()).getLockManager();

            locker.unlock(new TableInfoImpl(op.getTableName(),
                                            op.getServiceName()), key);
            }
        return msg;
        }
    }
