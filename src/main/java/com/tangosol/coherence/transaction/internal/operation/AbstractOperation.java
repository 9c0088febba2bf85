package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.FilterWrapper;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
* An abstract base class for {@link Operation} types.
*
*/
public abstract class AbstractOperation
        implements Operation,
                   ExternalizableLite,
                   PortableObject
    {
    /**
    * Default constructor for serialization
    */
    protected AbstractOperation()
        {
        }

    /**
    * Constructs an Operation.
    *
    * @param sService  the name of the service
    */
    public AbstractOperation(String sService)
        {
        m_sService = sService;
        }

    // ----- Operation interface --------------------------------------------

    /**
    * {@inheritDoc}
    */
    public void initialize(Message message)
        {
        // The message context must be a Transaction, or the cast throws ClassCastException.
        Transaction tx      = (Transaction) message.getContext();
        Session     session = tx.getSession();
        Filter      filter  = getPredicate();
        // Only a FilterWrapper predicate receives version and transaction data; any other filter,
        // or a null predicate, is left as it is.
        if (filter instanceof FilterWrapper)
            {
            FilterWrapper fw       = (FilterWrapper) filter;
            Object        oVersion = message.getBinding("version");
            // With no "version" binding the requested version becomes Long.MAX_VALUE. A binding
            // that is not a Long fails the cast.
            long          lVerReq  = oVersion == null ? Long.MAX_VALUE : ((Long) oVersion).longValue();
            fw.setVersion(lVerReq);
            fw.setCurrentXid(getXid());
            // This may be null when the session holds no synthetic keys for this table.
            fw.setCurrentXidSynKeys((Set) session.getSyntheticKeyMap().get(getTableName()));
            }
        }
    
    /**
    * {@inheritDoc}
    */
    public void addKey(Object key)
        {
        // A null key is ignored, but the single-key flag is still recomputed.
        if (key != null)
            {
            m_setKeys.add(key);
            }
        // The flag is true only when exactly one distinct key is held. Adding "a" twice leaves the
        // set at size 1, so the flag stays true.
        m_fSingleKey = m_setKeys.size() == 1;
        }
    
    /**
    * {@inheritDoc}
    */
    public void addKeys(Set keys)
        {
        if (keys != null)
            {
            m_setKeys.addAll(keys);
            }
        m_fSingleKey = m_setKeys.size() == 1;
        }
    
    /**
    * Obtain the single key that this {@link Operation} applies to.
    *
    * @return the single key
    */
    protected Object getKey()
        {
        Set setKeys = m_setKeys;
        // Fails unless exactly one key is held, whether there are zero keys or several.
        Base.azzert(setKeys.size() == 1);
        return setKeys.iterator().next();
        }
    
    /**
    * {@inheritDoc}
    */
    public Set getKeys()
        {
        return m_setKeys;
        }
    
    /**
    * {@inheritDoc}
    */
    public boolean isSingleKey()
        {
        return m_fSingleKey;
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
    public Schema getSchema()
        {
        // The schema is looked up from the service context on every call and is not cached here.
        return ServiceContext.getContext(getServiceName()).getSchema();
        }

    /**
    * {@inheritDoc}
    */
    public void setTableName(String tableName)
        {
        m_sTable = tableName;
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
    public void setPredicate(Filter predicate)
        {
        m_predicate = predicate;
        }

    /**
    * {@inheritDoc}
    */
    public Filter getPredicate()
        {
        return m_predicate;
        }

    /**
    * {@inheritDoc}
    */
    public void setPartitionSet(PartitionSet partitionSet)
        {
        m_partitions = partitionSet;
        }

    /**
    * {@inheritDoc}
    */
    public PartitionSet getPartitionSet()
        {
        return m_partitions;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isMutating()
        {
        return false;
        }
    
    /**
    * {@inheritDoc}
    */
    public boolean isTerminal()
        {
        return false;
        }

    /**
    * {@inheritDoc}
    */
    public void setAutoCommit(boolean flag)
        {
        m_fAutoCommit = flag;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    /**
    * {@inheritDoc}
    */
    public void setXid(TransactionId xid)
        {
        m_xid = xid;
        }

    /**
    * {@inheritDoc}
    */
    public TransactionId getXid()
        {
        return m_xid;
        }

    /**
    * {@inheritDoc}
    */
    public int getId()
        {
        return ID;
        }

    public boolean isA(int id)
        {
        // True for this type's own id or for Operation.ID (-1). Subclasses widen this by also
        // accepting the id of each category they belong to.
        return getId() == id ||  id == ID;
        }
    
    // ----- ExternalizableLite interface -----------------------------------

    public void readExternal(DataInput input) throws IOException
        {
        // The field order must match writeExternal exactly. The key set and the partition set are
        // transient, so only the single-key flag is carried.
        m_xid         = (TransactionId) ExternalizableHelper.readExternalizableLite(input);
        m_predicate   = (Filter) ExternalizableHelper.readObject(input);
        m_fAutoCommit = input.readBoolean();
        m_sTable      = (String) ExternalizableHelper.readObject(input);
        m_sService    = (String) ExternalizableHelper.readObject(input);
        m_fSingleKey  = input.readBoolean();
        }

    public void writeExternal(DataOutput output) throws IOException
        {
        // The xid is cast to ExternalizableLite, so the TransactionId implementation in use must
        // implement that interface.
        ExternalizableHelper.writeExternalizableLite(output, (ExternalizableLite) m_xid);
        ExternalizableHelper.writeObject(output, m_predicate);
        output.writeBoolean(m_fAutoCommit);
        ExternalizableHelper.writeObject(output, m_sTable);
        ExternalizableHelper.writeObject(output, m_sService);
        output.writeBoolean(m_fSingleKey);
        }

    // ----- PortableObject interface ---------------------------------------

    public void readExternal(PofReader input) throws IOException
        {
        // POF indices 1 to 6 belong to these fields; subclasses write their own fields at index
        // 10.
        m_xid         = (TransactionId) input.readObject(1);
        m_predicate   = (Filter) input.readObject(2);
        m_fAutoCommit = input.readBoolean(3);
        m_sTable      = input.readString(4);
        m_sService    = input.readString(5);
        m_fSingleKey  = input.readBoolean(6);
        }

    public void writeExternal(PofWriter output) throws IOException
        {
        output.writeObject(1, m_xid);
        output.writeObject(2, m_predicate);
        output.writeBoolean(3, m_fAutoCommit);
        output.writeString(4, m_sTable);
        output.writeString(5, m_sService);
        output.writeBoolean(6, m_fSingleKey);
        }

    // ----- data members ---------------------------------------------------

    /**
    * The keys that this {@link Operation} applies to.
    */
    private transient Set m_setKeys = new HashSet();

    /**
    * Determines whether this {@link Operation} is part of a
    * <em>"auto-committable Transaction"</em>.
    */
    private boolean m_fAutoCommit;
    
    /**
    * The {@link TransactionId} of a {@link Transaction} of which
    * the {@link Operation} is a member.
    */
    private TransactionId m_xid;

    /**
    * The name of a {@link Schema} table to which the {@link Operation} applies.
    *
    */
    private String m_sTable;

    /**
    * The service name on which the {@link Operation} is executed
    *
    */
    private String m_sService;

    /**
    * {@link Filter} that can be used as a <em>predicate</em> or accept or reject an
    * entry when determining whether to proceed with a mutating operation.
    */
    private Filter m_predicate;

    /**
    * The {@link PartitionSet} that this operation applies to.
    */
    private transient PartitionSet m_partitions;

    /**
    * Determines whether this {@link Operation} applies to a single
    * key of the table to which it is applied.
    */
    private boolean m_fSingleKey;
    }
