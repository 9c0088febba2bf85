/*
 * Wraps an Xid so it can serve as a map key and travel through both ExternalizableLite and POF
 * serialization. Equality and hashing delegate to the wrapped Xid. The ExternalizableLite path
 * writes the Xid through ExternalizableHelper, while the POF path stores Java-serialized bytes of
 * the Xid in property index 1, so the Xid must be Serializable for POF.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;

import javax.transaction.xa.Xid;

/**
 * An ExternalizableLite and PortableObject wrapper that
 * holds an XID. This holder class simply caches the
 * xid set/read.
 */
public class XidWrapper
        implements ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite and PortableObject)
     */
    public XidWrapper()
        {
        }


    /**
     * Standard constructor
     *
     * @param xid Xid
     */
    public XidWrapper(Xid xid)
        {
        m_xid = xid;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Returns  the Xid
     *
     * @return Xid
     */
    public Xid getXid()
        {
        return m_xid;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // The stream must hold an Xid, or the cast throws ClassCastException.
        m_xid = (Xid)ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_xid);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        // Reads back the bytes that writeExternal(PofWriter) stored at property index 1 and
        // deserializes them with the context class loader, so the Xid's class must be visible to
        // that loader.
        byte[] bytes = in.readByteArray(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInput ois = ExternalizableHelper.getObjectInput(
                new DataInputStream(bais), Base.getContextClassLoader());
        try
            {
            m_xid = (Xid) ois.readObject();
            }
        catch (ClassNotFoundException e)
            {
            // ClassNotFoundException is wrapped to fit the method's IOException signature, and
            // only its text is kept.
            throw new IOException("Unable to de-serialize Xid: " + e);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oas = new ObjectOutputStream(baos);

        // writeObject serializes the object into a byte array
        oas.writeObject(m_xid);
        // Closing flushes the object stream's buffered data before the bytes are taken; reading
        // baos before this could miss the tail.
        oas.close();
        out.writeByteArray(1, baos.toByteArray());
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }

        if (o instanceof XidWrapper)
            {
            XidWrapper that = (XidWrapper) o;
            // Base.equals handles nulls, so two wrappers whose Xids are both null compare equal.
            return Base.equals(m_xid, that.m_xid);
            }
        else
            {
            return false;
            }
        }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
        {
        // Delegates to the Xid, so equal wrappers hash alike, which the prepared-XID map lookups
        // rely on.
        return m_xid.hashCode();
        }

    // ----- data members ---------------------------------------------------

    /**
     * Cache of this object's underlying XID
     */
    private Xid m_xid;
    }
