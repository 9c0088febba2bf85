/*
 * Runs an invoke operation's entry processor for a transaction on the storage side. invoke walks
 * the proxies from obtainEntrySet and puts each processor result in the message's Results under
 * the natural key. A change to a key whose backing entry already holds this transaction's version
 * is written into that entry at once. Changes to other keys are gathered and sent through the
 * storage plan as one InvokeUpdateOperation with the same xid, table and auto-commit flag.
 * EntryProxy holds the working value and the present and modified flags, so nothing reaches
 * storage until the processor returns.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.CompositionManager;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.InvokeOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeUpdateOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* Base of the components that run the entry processor of an
* {@link InvokeOperation} against the entries that {@link #obtainEntrySet}
* exposes: proxies keyed by natural key that hold the value the transaction
* sees. The results map each natural key to the processor's result; the
* changed values are the transaction's new versions of those keys.
*/
public abstract class AbstractStorageInvoke
        implements Component
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        InvokeOperation op       = (InvokeOperation) msg.getOperation();
        Results         results  = msg.getResults();
        // mapWrite maps each natural key to its new value, or to NIL for a removal. setWrite holds
        // the matching entries of natural key to synthetic key and becomes the write message's
        // context.
        Map             mapWrite = new HashMap();
        Set             setWrite = new HashSet();

        for (Object o : obtainEntrySet(msg))
            {
            EntryProxy entry = (EntryProxy) o;
            Object     oKey  = entry.getKey();

            // Every entry gets a result, whether the processor changed it or not.
            results.put(oKey, op.getEntryProcessor().process(entry));
            if (entry.m_fModified)
                {
                // A removal is passed on as Storage.NIL, the value that stands for a deleted
                // entry.
                Object oValue = entry.m_fPresent ? entry.m_oValue : Storage.NIL;

                // the session's client data shows a removal as null
                results.addInvokeData(oKey, Storage.NIL.equals(oValue) ? null : oValue);
                // A null m_entryValue means the transaction has no version of this key in storage
                // yet, so the key must go through the lock and write steps.
                if (entry.m_entryValue == null)
                    {
                    // the lock and write steps need an InvocableMap.Entry of the
                    // natural key holding its synthetic key
                    Map.Entry entryNatural = entry.m_entryNatural;
                    mapWrite.put(oKey, oValue);
                    // A natural entry that is a plain Map.Entry is wrapped in an EntryProxy with
                    // no serializer or context. Its key is the natural key and its value is the
                    // synthetic key.
                    setWrite.add(entryNatural instanceof InvocableMap.Entry ? entryNatural
                            : new EntryProxy(entryNatural, null, entryNatural.getValue(), null, null, true));
                    }
                else
                    {
                    // the backing entry already holds this transaction's version
                    entry.m_entryValue.setValue(oValue);
                    }
                }
            }

        // Nothing is dispatched when no key needing a new version changed, including when every
        // change went into an existing version.
        if (!mapWrite.isEmpty())
            {
            // new versions are written as an update: lock, write, auto-commit
            UpdateOperation opWrite = new InvokeUpdateOperation(op.getServiceName());
            opWrite.setTableName(op.getTableName());
            opWrite.setXid(op.getXid());
            opWrite.setAutoCommit(op.isAutoCommit());
            opWrite.setValues(mapWrite);

            Message msgWrite = new Message(opWrite);
            // The original bindings and the same Results object are reused, so the write step sees
            // the same bindings and records into the Results that invoke returns.
            msgWrite.addBindings(msg.getBindings());
            msgWrite.setContext(setWrite);
            msgWrite.setResults(results);
            CompositionManager.runStoragePlan(msgWrite);
            }

        // The original message is returned; its Results now hold every processor result and the
        // invoke data of each changed key.
        return msg;
        }

    /**
    * Obtain the entries (made by {@link #createEntryProxy}) to run the
    * processor against.
    *
    * @param message  the message; its context is the Set of storage entries
    *
    * @return the Set of entry proxies
    */
    protected abstract Set obtainEntrySet(Message message);

    /**
    * Create the entry that the processor sees.
    *
    * @param naturalEntry  the natural key mapped to its synthetic key (null for a new key)
    * @param valueEntry    the backing entry holding the transaction's own version, or null
    * @param value         the value the transaction sees
    * @param serializer    the serializer of the cache
    * @param ctx           the backing map context
    * @param fPresent      true if the entry exists
    * @param message       the message
    *
    * @return the entry proxy
    */
    protected BinaryEntry createEntryProxy(Map.Entry naturalEntry, InvocableMap.Entry valueEntry, Object value,
            Serializer serializer, BackingMapManagerContext ctx, boolean fPresent, Message message)
        {
        // invoke casts every element of obtainEntrySet to EntryProxy, so an override used there
        // must still return an EntryProxy.
        return new EntryProxy(naturalEntry, valueEntry, value, serializer, ctx, fPresent);
        }

    // ----- inner class: EntryProxy ----------------------------------------

    /**
    * The entry a processor works on: the natural key and the value the
    * transaction sees; changes are kept until the processor returns.
    */
    protected static class EntryProxy
            implements BinaryEntry
        {
        EntryProxy(Map.Entry entryNatural, InvocableMap.Entry entryValue, Object oValue,
                Serializer serializer, BackingMapManagerContext ctx, boolean fPresent)
            {
            m_entryNatural = entryNatural;
            m_entryValue   = entryValue;
            m_oValue       = oValue;
            m_serializer   = serializer;
            m_ctx          = ctx;
            m_fPresent     = fPresent;
            }

        public Object getKey()
            {
            return m_entryNatural.getKey();
            }

        public Object getValue()
            {
            return m_oValue;
            }

        public Object setValue(Object oValue)
            {
            Object oOld = m_oValue;
            // Returns the value held before the call. Any set marks the entry present and
            // modified, even when the value is the same.
            setValue(oValue, false);
            return oOld;
            }

        /**
         * Synthetic and ordinary sets are treated alike.
         */
        public void setValue(Object oValue, boolean fSynthetic)
            {
            m_oValue    = oValue;
            m_fPresent  = true;
            m_fModified = true;
            }

        public void update(ValueUpdater updater, Object oValue)
            {
            // The updater changes the held value object in place; setValue then marks the entry
            // present and modified, so the change is written.
            updater.update(m_oValue, oValue);
            setValue(m_oValue, false);
            }

        public boolean isPresent()
            {
            return m_fPresent;
            }

        public void remove(boolean fSynthetic)
            {
            // The value is cleared and the entry marked absent; invoke turns this into a NIL
            // write.
            m_oValue    = null;
            m_fPresent  = false;
            m_fModified = true;
            }

        public Object extract(ValueExtractor extractor)
            {
            // Extraction runs against this proxy, so an extractor sees the natural key and the
            // value the transaction sees, not the stored entry.
            return InvocableMapHelper.extractFromEntry(extractor, this);
            }

        public Binary getBinaryKey()
            {
            // Made on each call by serializing the natural key with m_serializer, not read from
            // storage.
            return ExternalizableHelper.toBinary(getKey(), m_serializer);
            }

        public Serializer getSerializer()
            {
            return m_serializer;
            }

        public BackingMapManagerContext getContext()
            {
            return m_ctx;
            }

        // ----- data members -----------------------------------------------

        private final Map.Entry                m_entryNatural;
        /**
         * Null when the transaction has no version of this key in storage yet.
         */
        private final InvocableMap.Entry       m_entryValue;
        private final Serializer               m_serializer;
        private final BackingMapManagerContext m_ctx;
        /**
         * The processor's working state; invoke reads m_fModified to decide whether anything must
         * be written.
         */
        private Object                         m_oValue;
        private boolean                        m_fPresent;
        private boolean                        m_fModified;
        }
    }
