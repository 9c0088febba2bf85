/*
 * Serializable pair of logical table name and service name, written as two UTF strings and read
 * back in the same order. Equality and hashing use both names, so it can serve inside hashed keys
 * such as the lock keys built by LockManager.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * TableInfoImpl is the serializable TableInfo, equal to any TableInfoImpl with the same table and service.
 */
public class TableInfoImpl
        implements TableInfo, ExternalizableLite
    {
    /**
     * Default constructor.
     */
    public TableInfoImpl()
        {
        }

    /**
     * Construct a TableInfoImpl.
     *
     * @param sTable    the logical table name
     * @param sService  the service name
     */
    public TableInfoImpl(String sTable, String sService)
        {
        m_sTable   = sTable;
        m_sService = sService;
        }

    /**
     * {@inheritDoc}
     */
    public String getTableName()
        {
        return m_sTable;
        }

    /**
     * {@inheritDoc}
     */
    public String getServiceName()
        {
        return m_sService;
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Must read in the order writeExternal writes: table first, then service.
        m_sTable   = in.readUTF();
        m_sService = in.readUTF();
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeUTF(m_sTable);
        out.writeUTF(m_sService);
        }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        // Only another TableInfoImpl can be equal; a different TableInfo with the same names is
        // not.
        return o instanceof TableInfoImpl && m_sTable.equals(((TableInfoImpl) o).m_sTable)
               && m_sService.equals(((TableInfoImpl) o).m_sService);
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // Combines both hashes, so equal instances hash alike.
        return m_sTable.hashCode() * 31 + m_sService.hashCode();
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return m_sService + "/" + m_sTable;
        }

    /**
     * The logical table name.
     */
    private String m_sTable;

    /**
     * The service name.
     */
    private String m_sService;
    }
