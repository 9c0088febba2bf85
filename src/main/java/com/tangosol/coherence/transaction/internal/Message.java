/*
 * Carries a transactional operation, a map of named bindings and a results object between clients
 * and managers. The operation, bindings and results are serialized in the same order in both the
 * Java and POF forms, while the context stays local to the process.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for messages sent between the transaction clients and the
 * transactional managers.
 *
 */
public  class Message implements ExternalizableLite, PortableObject {

    public Message() {
    }

    public Message(Operation op) {
        m_operation = op;
    }

    public void setOperation(Operation operation) {
        m_operation = operation;
    }

    public Operation getOperation() {
        return m_operation;
    }

    public void setContext(Object oCtx) {
        m_ctx = oCtx;
    }

    public Object getContext() {
        return m_ctx;
    }

    public void setResults(Results r) {
        m_results = r;
    }

    public Results getResults() {
        return m_results;
    }

    public void bind(String sName, Object oValue) {
        // Binding the same name again replaces its earlier value.
        m_mapBindings.put(sName, oValue);
    }

    public Object getBinding(String sName) {
        return m_mapBindings.get(sName);
    }

    public Object removeBinding(String sName) {
        return m_mapBindings.remove(sName);
    }

    public void addBindings(Map<String, ?> mapBindings) {
        m_mapBindings.putAll(mapBindings);
    }

    /**
     * Returns the live map, so changes made by callers go into the message and are serialized with
     * it.
     */
    public Map<String, Object> getBindings() {
        return m_mapBindings;
    }

    /**
     * Must read in the same order writeExternal writes: operation, bindings, results.
     */
    public void readExternal(DataInput in) throws IOException {
        m_operation = (Operation) ExternalizableHelper.readExternalizableLite(in);
        // Read bindings are added to the existing map rather than replacing it.
        ExternalizableHelper.readMap(in, m_mapBindings, null);
        m_results  = (Results) ExternalizableHelper.readExternalizableLite(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeExternalizableLite(out, getOperation());
        ExternalizableHelper.writeMap(out, m_mapBindings);
        ExternalizableHelper.writeExternalizableLite(out, getResults());
    }

    public void readExternal(PofReader in) throws IOException {
        m_operation = (Operation) in.readObject(1);
        in.readMap(2, m_mapBindings);
        m_results  = (Results) in.readObject(3);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(1, getOperation());
        out.writeMap(2, m_mapBindings);
        out.writeObject(3, getResults());
    }

    private Operation m_operation;
    private Map<String, Object> m_mapBindings = new HashMap<String, Object>();
    /**
     * Transient and absent from both writeExternal forms, so a received message always has a null
     * context.
     */
    private transient Object m_ctx;
    /**
     * Starts as an empty Results, but readExternal replaces it with whatever was serialized.
     */
    private Results m_results = new Results();
}
