/*
 * Carries back what a storage-side invocation produced: client data, which the Map methods expose;
 * updated cache data; session data holding a partition version and per-table maps from natural to
 * synthetic keys; and an optional RuntimeException. Partial results are merged with combine.
 * applyToSession then records the synthetic keys, tagged with the transaction's id, in the
 * transaction's session, and sets its commit version to the partition version plus one. Both
 * serialization forms write the same five items in the same order. The POF form packs the
 * exception with Java serialization.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Results is a transport object that provides the mechanism
* by which results are returned for both invocations and the
* construction of a {@link Session}.
*
*/
public class Results
        implements Map, ExternalizableLite, PortableObject
    {
    // ----- Results methods ------------------------------------------------

    /**
    * Return the client data as map.
    * @return the client data as map.
    */
    public Map getClientData()
        {
        // A stored exception is rethrown here, so a failed invocation surfaces to the caller
        // instead of returning partial client data.
        RuntimeException ex = getException();
        if (ex == null)
            {
            return m_mapClientData;
            }
        throw ex;
        }

    /**
    * Determine if the specified row was modified.
    * @param sTable the table name
    * @param oNatKey the natural key (unwrapped)
    * @return if the row was modified.
    */
    public boolean wasRowModified(String sTable, Object oNatKey)
        {
        // A row counts as modified when a synthetic key was recorded for its natural key in that
        // table, through addSyntheticKey or combine.
        return getSessionData().containsKey(sTable, oNatKey);
        }

    /**
    * Add client specific data to the results.
    *
    * As this data will be marshaled, it must
    * be serializable.
    *
    * @param oKey the key for the data
    * @param oVal the data
    */
    public void addClientData(Object oKey, Object oVal)
        {
        // Goes through put, so client data lands in the same map that get, size and the other Map
        // methods read.
        put(oKey, oVal);
        }

    /**
    * Add a map of client specific data to the results.
    *
    * As this data is marshaled, it must be
    * serializable.
    *
    * @param mapVals the Map of data values
    */
    public void addClientData(Map mapVals)
        {
        // Entries already present with the same keys are replaced by the values in mapVals.
        putAll(mapVals);
        }

    /**
    * Set the partition version.
    *
    * @param lVersion the partition version
    */
    public void setPartitionVersion(long lVersion)
        {
        // The value replaces the current version outright; only combine keeps the higher of two
        // versions.
        m_sessionData.setPartitionVersion(lVersion);
        }

    /**
    * Add a synthetic key.
    *
    * @param sTable the table name
    * @param natKey the natural key
    * @param synKey the synthetic Key
    */
    public void addSyntheticKey(String sTable, Object natKey, Object synKey)
        {
        m_sessionData.addSyntheticKey(sTable, natKey, synKey);
        }

    /**
    * Return the Invoke data.
    *
    * @return a map of the invoked data
    */
    public Map getInvokeData()
        {
        return m_mapUpdatedCacheData;
        }

    /**
    * Add an entry to the data updated in the invocation call.
    *
    * As this data is marshaled, it must be serializable.
    *
    * @param oKey the key for the data
    * @param oVal the data
    */
    public void addInvokeData(Object oKey, Object oVal)
        {
        // Invoke data lives in its own map, which the Map methods and getClientData never return.
        m_mapUpdatedCacheData.put(oKey, oVal);
        }

    /**
    * Apply the {@link SessionData} to the given transaction.
    *
    * @param tx the transaction
    */
    public void applyToSession(Transaction tx)
        {
        m_sessionData.applyToSession(tx);
        }

    /**
    * Get the {@link SessionData} from the {@link Results}.
    *
    * @return the {@link SessionData}
    */
    public SessionData getSessionData()
        {
        return m_sessionData;
        }

    /**
    * Set the exception that occurred during invocation.
    *
    * @param e the exception instance
    */
    public void setException(RuntimeException e)
        {
        m_exception = e;
        }

    /**
    * Return the exception from the invocation, or null if no exception occurred.
    *
    * @return the exception from the invocation, or null
    */
    public RuntimeException getException()
        {
        return m_exception;
        }

    /**
    * Return if this Object contains an error.
    *
    * @return if this Object contains an error
    */
    public boolean hasError()
        {
        // An error is recorded only through setException, readExternal or combine; the maps may
        // still hold data alongside it.
        return m_exception != null;
        }

    // ----- Map methods ----------------------------------------------------
    /**
    * {@inheritDoc}
    */
    public int size()
        {
        // The Map view covers client data only, so invoke data, session data and the exception are
        // neither counted here nor reachable through get.
        return m_mapClientData.size();
        }

    /**
    * {@inheritDoc}
    */
    public boolean isEmpty()
        {
        return m_mapClientData.isEmpty();
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        return m_mapClientData.containsKey(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsValue(Object oVal)
        {
        return m_mapClientData.containsValue(oVal);
        }

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        return m_mapClientData.get(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oVal)
        {
        return m_mapClientData.put(oKey, oVal);
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return m_mapClientData.remove(oKey);
        }

    /**
    * {@inheritDoc}
    */
    public void putAll(Map map)
        {
        m_mapClientData.putAll(map);
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        m_mapClientData.clear();
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet()
        {
        return m_mapClientData.keySet();
        }

    /**
    * {@inheritDoc}
    */
    public Collection values()
        {
        return m_mapClientData.values();
        }

    /**
    * {@inheritDoc}
    */
    public Set entrySet()
        {
        return m_mapClientData.entrySet();
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Maps are read into the existing instances in the order writeExternal wrote them; the
        // partition version and synthetic-key map are written straight into the session data's
        // private fields, which the outer class can reach.
        ExternalizableHelper.readMap(in, m_mapClientData, null);
        ExternalizableHelper.readMap(in, m_mapUpdatedCacheData, null);
        m_sessionData.m_lPartitionVersion = ExternalizableHelper.readLong(in);
        ExternalizableHelper.readMap(in, m_sessionData.m_mapSynKeys, null);
        m_exception = (RuntimeException) ExternalizableHelper.readObject(in);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeMap(out, m_mapClientData);
        ExternalizableHelper.writeMap(out, m_mapUpdatedCacheData);
        ExternalizableHelper.writeLong(out, m_sessionData.m_lPartitionVersion);
        ExternalizableHelper.writeMap(out, m_sessionData.m_mapSynKeys);
        ExternalizableHelper.writeObject(out, m_exception);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(PofReader in)
            throws IOException
        {
        in.readMap(1, m_mapClientData);
        in.readMap(2, m_mapUpdatedCacheData);
        m_sessionData.m_lPartitionVersion = in.readLong(3);
        in.readMap(4, m_sessionData.m_mapSynKeys);
        // Index 5 holds the exception as Java-serialized bytes, or null when none was written, in
        // which case m_exception keeps its current value.
        byte []bytes = in.readByteArray(5);
        if (bytes != null)
            {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInput          ois  = ExternalizableHelper.getObjectInput(
                    new DataInputStream(bais), ExternalizableHelper.getContextClassLoader());
            try
                {
                m_exception = (RuntimeException) ois.readObject();
                }
            catch (ClassNotFoundException e)
                {
                // A missing exception class becomes an IOException, so deserialization fails
                // instead of dropping the error.
                throw new IOException("Unable to de-serialize Exception: "+e);
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeMap(1, m_mapClientData);
        out.writeMap(2, m_mapUpdatedCacheData);
        out.writeLong(3, m_sessionData.m_lPartitionVersion);
        out.writeMap(4, m_sessionData.m_mapSynKeys);
        if (m_exception == null)
            {
            // Writing null keeps index 5 present in the stream even when no exception occurred.
            out.writeByteArray(5, null);
            }
        else
            {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The exception goes through ObjectOutputStream rather than POF, so it must be
            // Java-serializable; closing flushes the stream before its bytes are taken.
            ObjectOutputStream    oas  = new ObjectOutputStream(baos);
            oas.writeObject(m_exception);
            oas.close();
            out.writeByteArray(5, baos.toByteArray());
            }
        }

    /**
     * Merges other into this object and returns this; a null other changes nothing. Keys in other
     * replace equal keys here, other's exception, if any, replaces this one's, and the higher
     * partition version is kept, so 5 and 7 give 7 and the initial -1 merged with 3 gives 3.
     */
    public Results combine(Results other)
        {
        if (other == null)
            {
            return this;
            }

        if (other.m_mapClientData != null)
            {
            m_mapClientData.putAll(other.m_mapClientData);
            }

        if (other.m_mapUpdatedCacheData != null)
            {
            m_mapUpdatedCacheData.putAll(other.m_mapUpdatedCacheData);
            }

        // Tables are merged through addSyntheticKeys, so a table new to this object takes other's
        // inner map object itself rather than a copy.
        Iterator iter = other.getSessionData().m_mapSynKeys.entrySet().iterator();

        while (iter.hasNext())
            {
            Map.Entry entry = (Map.Entry)iter.next();
            String sTable = (String)entry.getKey();
            Map map = (Map)entry.getValue();
            m_sessionData.addSyntheticKeys(sTable, map);
            }

        // keep the highest partition version of both results
        m_sessionData.setPartitionVersion(Math.max(getSessionData().getPartitionVersion(),
                                                   other.getSessionData().getPartitionVersion()));

        if (other.hasError())
            {
            m_exception = other.getException();
            }

        return this;
        }

    // ----- inner class: SessionData ---------------------------------------

    /**
    * SessionData represents data created during the processing done by a CompositionManager.StorageProcessor.
    */
    public class SessionData
        {

        // ----- SessionData methods ----------------------------------------
        public void addSyntheticKey(String sTable, Object oNatKey, Object oSynKey)
            {
            // Locking m_mapSynKeys makes the get-then-put one step, so two callers adding the
            // first key of a table cannot each create a map and lose one.
            synchronized (m_mapSynKeys)
                {
                Map map = (Map)m_mapSynKeys.get(sTable);

                if (map == null)
                    {
                    map = new HashMap();
                    m_mapSynKeys.put(sTable, map);
                    }
                // A second synthetic key for the same natural key in one table replaces the first.
                map.put(oNatKey, oSynKey);
                }
            }

        public void addSyntheticKeys(String sTable, Map mapKeys)
            {
            synchronized (m_mapSynKeys)
                {
                Map map = (Map)m_mapSynKeys.get(sTable);

                if (map == null)
                    {
                    // The given map is stored as is, so later additions to this table go into the
                    // caller's map object.
                    m_mapSynKeys.put(sTable, mapKeys);
                    }
                else
                    {
                    map.putAll(mapKeys);
                    }
                }
            }

        public void setPartitionVersion(long lVersion)
            {
            m_lPartitionVersion = lVersion;
            }

        public long getPartitionVersion()
            {
            return m_lPartitionVersion;
            }

        public void applyToSession(Transaction tx)
            {
            // With the initial partition version of -1 the commit version is 0; a partition
            // version of 7 gives 8.
            tx.setCommitVersion(getPartitionVersion() + 1);
            Iterator iter = m_mapSynKeys.entrySet().iterator();

            while (iter.hasNext())
                {
                Map.Entry entry = (Map.Entry)iter.next();
                String sTable  = (String)entry.getKey();
				Map mapNatSynKeys = (Map)entry.getValue();
                Collection synKeys = mapNatSynKeys.values();
                Set xidSynKeys = new HashSet(synKeys.size());
                Iterator synKeyIterator = synKeys.iterator();
                while (synKeyIterator.hasNext())
                    {
                    // Only the synthetic keys are used, each wrapped with the transaction's id;
                    // the natural keys are not carried into the session.
                    xidSynKeys.add(new XidSyntheticKey((SyntheticKey)synKeyIterator.next(), tx.getXid()));
                    }
                tx.getSession().recordSyntheticKeys(sTable, xidSynKeys);
                }
            }

        // ----- helpers ----------------------------------------------------
        private boolean containsKey(String sTable, Object oNatKey)
            {
            // A table with no recorded keys gives false rather than failing on the missing inner
            // map.
            Map map = (Map)m_mapSynKeys.get(sTable);

            return map != null && map.containsKey(oNatKey);
            }

        // ----- data members -----------------------------------------------

        /**
        * The partition version.
        * @see #setPartitionVersion(long)
        */
        private long m_lPartitionVersion = -1;

        /**
        * The Map of synthetic key data, keyed by cache name.
        * @see #addSyntheticKey(String, Object, Object)
        */
        private Map m_mapSynKeys = new HashMap();
        }

    // ----- data members ---------------------------------------------------
    /**
    * The generic data to be stored in the Map part of the {@link Results}.
    */
    private Map m_mapClientData = new HashMap();

    /**
    * The map of invocation updated data to be stored in the {@link Results}.
    */
    private Map m_mapUpdatedCacheData = new HashMap();

    /**
    * The Session data to be stored in the {@link Results}.
    */
    private SessionData m_sessionData = new SessionData();

    /**
    * The exception (if any) that occurred during the invocation.
    */
    private RuntimeException m_exception;
    }
