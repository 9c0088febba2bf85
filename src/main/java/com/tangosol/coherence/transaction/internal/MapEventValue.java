/*
 * Holds an event's logical new value together with its MapEvent id, so both can travel inside a
 * single event value, and serializes them in the same order in both the Java and POF forms.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A wrapper class that wraps the new value and the id of the event.
 *
 * It is used for the map event transformer to pass both the value and the event id from the back to the front.
 *
 */
public class MapEventValue implements ExternalizableLite, PortableObject {

    public MapEventValue() {
    }

    /**
     * The id is expected to be one of the MapEvent ENTRY_ constants, because MapListenerWrapper
     * throws on anything else.
     */
    public MapEventValue(Object value, int nId) {
        m_value = value;
        m_nId = nId;
    }

    public Object getValue() {
        return m_value;
    }

    public int getId() {
        return m_nId;
    }

    /**
     * Fields are read in the same order writeExternal writes them.
     */
    public void readExternal(DataInput in) throws IOException {
        m_value = ExternalizableHelper.readObject(in);
        m_nId = ExternalizableHelper.readInt(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out,m_value);
        ExternalizableHelper.writeInt(out,m_nId);
    }

    public void readExternal(PofReader in) throws IOException {
        m_value = in.readObject(1);
        m_nId = in.readInt(2);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(1,m_value);
        out.writeInt(2,m_nId);
    }

    private Object m_value;
    private int m_nId;
}
