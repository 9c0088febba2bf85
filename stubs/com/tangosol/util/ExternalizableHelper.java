// Plain single-process stand-in for the host API.
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serialization helpers. A value is a type byte then its data: null, String, Integer, Long,
 * Boolean and Binary natively; an ExternalizableLite as its class name then writeExternal;
 * anything else by Java serialization, inside which ExternalizableLite objects are written
 * the same way. A decorated Binary carries numbered Binary decorations before its value.
 */
public class ExternalizableHelper
        extends Base
    {
    // ----- Binary form ----------------------------------------------------

    /**
     * Serialize the object.
     */
    public static Binary toBinary(Object o)
        {
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeObject(new DataOutputStream(stream), o);
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * Serialize the object with the serializer.
     */
    public static Binary toBinary(Object o, Serializer serializer)
        {
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            serializer.serialize(new DataOutputStream(stream), o);
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * Deserialize the (possibly decorated) Binary.
     */
    public static Object fromBinary(Binary bin)
        {
        try
            {
            return readObject(getInput(getUndecorated(bin)));
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * Deserialize the (possibly decorated) Binary with the serializer.
     */
    public static Object fromBinary(Binary bin, Serializer serializer)
        {
        try
            {
            return serializer.deserialize(getInput(getUndecorated(bin)));
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    // ----- decorations ----------------------------------------------------

    /**
     * True if the Binary carries decorations.
     */
    public static boolean isDecorated(Binary bin)
        {
        // The type bytes, the decoration layout and the int encoding here are this stub's own.
        // Bytes it writes are not readable by Coherence's ExternalizableHelper, nor the other way
        // round.
        return bin.m_ab.length > 0 && bin.m_ab[0] == T_DECORATED;
        }

    /**
     * The decoration of the id, or null.
     */
    public static Binary getDecoration(Binary bin, int nId)
        {
        Map<Integer, Binary> map = new TreeMap<Integer, Binary>();
        split(bin, map);
        return map.get(nId);
        }

    /**
     * The Binary with the decoration of the id set (or removed if binDeco is null).
     */
    public static Binary decorate(Binary bin, int nId, Binary binDeco)
        {
        // Any int is accepted as a decoration id, while Coherence rejects ids outside its fixed
        // decoration range.
        Map<Integer, Binary> map   = new TreeMap<Integer, Binary>();
        Binary               binValue = split(bin, map);
        if (binDeco == null)
            {
            map.remove(nId);
            }
        else
            {
            map.put(nId, binDeco);
            }
        if (map.isEmpty())
            {
            return binValue;
            }
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream      out    = new DataOutputStream(stream);
            out.writeByte(T_DECORATED);
            out.writeInt(map.size());
            for (Map.Entry<Integer, Binary> entry : map.entrySet())
                {
                out.writeInt(entry.getKey());
                writeBytes(out, entry.getValue().m_ab);
                }
            out.write(binValue.m_ab);
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * The Binary without any decoration.
     */
    public static Binary getUndecorated(Binary bin)
        {
        return split(bin, new TreeMap<Integer, Binary>());
        }

    // ----- stream helpers -------------------------------------------------

    /**
     * Read an object written by writeObject.
     */
    public static Object readObject(DataInput in)
            throws IOException
        {
        int nType = in.readByte();
        switch (nType)
            {
            case T_NULL:
                return null;
            case T_STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case T_INT:
                return in.readInt();
            case T_LONG:
                return in.readLong();
            case T_BOOLEAN:
                return in.readBoolean();
            case T_BINARY:
                return new Binary(readBytes(in));
            case T_LITE:
                return readExternalizableLite(in);
            case T_SERIAL:
                try
                    {
                    return getObjectInput(new ByteArrayInputStream(readBytes(in)), getContextClassLoader()).readObject();
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new IOException(e);
                    }
            default:
                throw new IOException("Unknown type " + nType);
            }
        }

    /**
     * Write an object in the form readObject reads.
     */
    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (o instanceof String)
            {
            out.writeByte(T_STRING);
            writeBytes(out, ((String) o).getBytes(StandardCharsets.UTF_8));
            }
        else if (o instanceof Integer)
            {
            out.writeByte(T_INT);
            out.writeInt((Integer) o);
            }
        else if (o instanceof Long)
            {
            out.writeByte(T_LONG);
            out.writeLong((Long) o);
            }
        else if (o instanceof Boolean)
            {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) o);
            }
        else if (o instanceof Binary)
            {
            out.writeByte(T_BINARY);
            writeBytes(out, ((Binary) o).m_ab);
            }
        else if (o instanceof ExternalizableLite)
            {
            out.writeByte(T_LITE);
            writeExternalizableLite(out, (ExternalizableLite) o);
            }
        else
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream    outObj = new LiteObjectOutput(stream);
            outObj.writeObject(o);
            outObj.close();
            out.writeByte(T_SERIAL);
            writeBytes(out, stream.toByteArray());
            }
        }

    /**
     * Read an ExternalizableLite (or null) written by writeExternalizableLite: create it
     * with its no-arg constructor and call readExternal.
     */
    public static ExternalizableLite readExternalizableLite(DataInput in)
            throws IOException
        {
        String sClass = in.readUTF();
        if (sClass.isEmpty())
            {
            return null;
            }
        try
            {
            Constructor constructor = Class.forName(sClass, true, getContextClassLoader()).getDeclaredConstructor();
            // Making the constructor accessible lets non-public no-arg constructors work here.
            // Coherence's contract requires a public one.
            constructor.setAccessible(true);
            ExternalizableLite o = (ExternalizableLite) constructor.newInstance();
            o.readExternal(in);
            return o;
            }
        catch (ReflectiveOperationException e)
            {
            throw new IOException("Cannot create " + sClass, e);
            }
        }

    /**
     * Write the class name (empty for null) and call writeExternal.
     */
    public static void writeExternalizableLite(DataOutput out, ExternalizableLite o)
            throws IOException
        {
        out.writeUTF(o == null ? "" : o.getClass().getName());
        if (o != null)
            {
            o.writeExternal(out);
            }
        }

    /**
     * Read the elements written by writeCollection into the collection.
     */
    public static void readCollection(DataInput in, Collection coll, ClassLoader loader)
            throws IOException
        {
        // The loader argument is ignored; elements resolve through the context class loader inside
        // readObject. Coherence uses the given loader.
        for (int i = in.readInt(); i > 0; i--)
            {
            coll.add(readObject(in));
            }
        }

    /**
     * Write the size and the elements.
     */
    public static void writeCollection(DataOutput out, Collection coll)
            throws IOException
        {
        out.writeInt(coll.size());
        for (Object o : coll)
            {
            writeObject(out, o);
            }
        }

    /**
     * Read the entries written by writeMap into the map.
     */
    public static void readMap(DataInput in, Map map, ClassLoader loader)
            throws IOException
        {
        // As in readCollection, the loader argument is ignored here. Keys and values resolve
        // through the context class loader.
        for (int i = in.readInt(); i > 0; i--)
            {
            Object oKey = readObject(in);
            map.put(oKey, readObject(in));
            }
        }

    /**
     * Write the size and the keys and values.
     */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        out.writeInt(map.size());
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            writeObject(out, entry.getKey());
            writeObject(out, entry.getValue());
            }
        }

    /**
     * Read an int.
     */
    public static int readInt(DataInput in)
            throws IOException
        {
        // A plain four-byte int, whereas Coherence's readInt and writeInt use a packed,
        // variable-length form.
        return in.readInt();
        }

    /**
     * Write an int.
     */
    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        out.writeInt(n);
        }

    /**
     * Read a long.
     */
    public static long readLong(DataInput in)
            throws IOException
        {
        // A plain eight-byte long, whereas Coherence's readLong and writeLong use a packed,
        // variable-length form.
        return in.readLong();
        }

    /**
     * Write a long.
     */
    public static void writeLong(DataOutput out, long l)
            throws IOException
        {
        out.writeLong(l);
        }

    /**
     * A Java-serialization input over the stream resolving classes with the loader; it also
     * reads ExternalizableLite objects nested in the serialized graph.
     */
    public static ObjectInput getObjectInput(InputStream in, final ClassLoader loader)
            throws IOException
        {
        return new ObjectInputStream(in)
            {
            {
            enableResolveObject(true);
            }

            protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                try
                    {
                    return Class.forName(desc.getName(), false, loader);
                    }
                catch (ClassNotFoundException e)
                    {
                    return super.resolveClass(desc);
                    }
                }

            protected Object resolveObject(Object o)
                {
                return o instanceof LiteHolder ? fromBinary(new Binary(((LiteHolder) o).m_ab)) : o;
                }
            };
        }

    // ----- internal -------------------------------------------------------

    private static DataInput getInput(Binary bin)
        {
        return new DataInputStream(new ByteArrayInputStream(bin.m_ab));
        }

    private static byte[] readBytes(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return ab;
        }

    private static void writeBytes(DataOutput out, byte[] ab)
            throws IOException
        {
        out.writeInt(ab.length);
        out.write(ab);
        }

    /**
     * Put the decorations of the Binary into the map and return its undecorated value.
     */
    private static Binary split(Binary bin, Map<Integer, Binary> map)
        {
        if (!isDecorated(bin))
            {
            return bin;
            }
        try
            {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin.m_ab));
            in.readByte();
            for (int i = in.readInt(); i > 0; i--)
                {
                int nId = in.readInt();
                map.put(nId, new Binary(readBytes(in)));
                }
            return new Binary(in.readAllBytes());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * The Java-serialization output; it writes ExternalizableLite objects in their own form.
     */
    private static class LiteObjectOutput
            extends ObjectOutputStream
        {
        LiteObjectOutput(OutputStream out)
                throws IOException
            {
            super(out);
            enableReplaceObject(true);
            }

        protected Object replaceObject(Object o)
            {
            return o instanceof ExternalizableLite ? new LiteHolder(toBinary(o).m_ab) : o;
            }
        }

    /**
     * The serialized form of an ExternalizableLite inside a Java-serialized graph.
     */
    private static class LiteHolder
            implements Serializable
        {
        LiteHolder(byte[] ab)
            {
            m_ab = ab;
            }

        private byte[] m_ab;
        }

    private static final int T_NULL      = 0;
    private static final int T_STRING    = 1;
    private static final int T_INT       = 2;
    private static final int T_LONG      = 3;
    private static final int T_BOOLEAN   = 4;
    private static final int T_BINARY    = 5;
    private static final int T_LITE      = 6;
    private static final int T_SERIAL    = 7;
    private static final int T_DECORATED = 0x7F;
    }
