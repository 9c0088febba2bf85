/*
 * First step of a commit: a CommitOperation built from another commit's service, table,
 * transaction and keys, plus a version to which the keys' version dependencies are raised. The
 * version travels after the inherited fields in both the ExternalizableLite and POF forms, and the
 * operation reports id 63.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* The first step of a commit: raises the version dependencies of the
* transaction's keys to a version below the commit version.
*
*/
public class UpdateCommitVersionOperation
        extends CommitOperation
    {
    /**
     * Default constructor for serialization
     */
    public UpdateCommitVersionOperation()
        {
        }

    /**
     * Constructs an UpdateCommitVersionOperation for the keys of a commit.
     *
     * @param opCommit  the commit
     * @param lVersion  the version of the dependencies
     */
    public UpdateCommitVersionOperation(Operation opCommit, long lVersion)
        {
        // Service, table, transaction id and keys are all taken from opCommit, so this operation
        // addresses the same entries as the commit it precedes; opCommit must not be null.
        super(opCommit.getServiceName());
        setTableName(opCommit.getTableName());
        setXid(opCommit.getXid());
        addKeys(opCommit.getKeys());
        m_lVersion = lVersion;
        }

    /**
     * Obtain the version of the dependencies.
     *
     * @return the version
     */
    public long getVersion()
        {
        return m_lVersion;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    // ----- ExternalizableLite interface -----------------------------------

    public void readExternal(DataInput input) throws IOException
        {
        super.readExternal(input);
        // The long must be read after the inherited fields, in the order writeExternal writes
        // them.
        m_lVersion = input.readLong();
        }

    public void writeExternal(DataOutput output) throws IOException
        {
        super.writeExternal(output);
        output.writeLong(m_lVersion);
        }

    // ----- PortableObject interface ---------------------------------------

    public void readExternal(PofReader input) throws IOException
        {
        super.readExternal(input);
        // POF index 10 carries the version; readExternal and writeExternal must use the same
        // index.
        m_lVersion = input.readLong(10);
        }

    public void writeExternal(PofWriter output) throws IOException
        {
        super.writeExternal(output);
        output.writeLong(10, m_lVersion);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier assigned to an {@link UpdateCommitVersionOperation}.
     */
    public static final int ID = 63;

    /**
     * The version of the dependencies.
     */
    private long m_lVersion;
    }
