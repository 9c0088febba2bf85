package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.NullFilter;
import com.tangosol.util.filter.NotFilter;

import java.util.Set;

/**
* A unit of work that can be asynchronously <em>applied</em> to a {@link DataStore}.
*
*/
public interface Operation extends ExternalizableLite
    {
    /**
     * Initialize this Operation.
     *
     * @param message the {@link Message} containing this {@link Operation}
     */
    void initialize(Message message);

    /**
    * Add a key to which this (keyset) {@link Operation} applies.
    *
    * @param key     the key to add
    */
    void addKey(Object key);

    /**
    * Add all keys to which this (keyset) {@link Operation} applies.
    *
    * @param keys    the keys to add
    */
    void addKeys(Set keys);

    /**
    * Obtain the keys to which this (keyset) {@link Operation} applies as a {@link Set} of keys.
    *
    * @return the keys to which this (keyset) {@link Operation} applies
    */
    Set getKeys();

    /**
    * Determine if this {@link Operation} applies to a single key.
    *
    * @return whether this {@link Operation} applies to a single key
    */
    boolean isSingleKey();

    /**
    * Obtain the {@link Schema} on which this {@link Operation} applies to.
    *
    * @return the {@link Schema}
    */
    Schema getSchema();

    /**
    * Obtain the name of the {@link DistributedCacheService} to which this {@link Operation} applies.
    *
    * @return the name of the {@link DistributedCacheService} to which this {@link Operation} applies
    */
    String getServiceName();

    /**
    * Set the name of the table to which this {@link Operation} applies.
    *
    * @param name    the table name to which this {@link Operation} applies.
    */
    void setTableName(String name);

    /**
    * Obtain the name of the table to which this {@link Operation} applies.
    *
    * @return the table name to which this {@link Operation} applies.
    */
    String getTableName();

    /**
     * Obtain the {@link NamedCache table} to which this {@link Operation} applies.
     *
     * @return the table to which this {@link Operation} applies.
     */
    NamedCache getTable();

    /**
     * Set the predicate to be evaluated prior to applying this {@link Operation}.
    *
    * @param predicate     the predicate
    */
    void setPredicate(Filter predicate);

    /**
     * Obtain the predicate to be evaluated prior to applying this {@link Operation}.
     *
     * @return  the predicate to be evaluated prior to applying this {@link Operation}
     */
    Filter getPredicate();

    /**
    * Set the {@link com.tangosol.net.partition.PartitionSet partition set} that this {@link Operation} applies to.
    *
    * @param partitionSet  the {@link com.tangosol.net.partition.PartitionSet partition set} that this {@link Operation} applies to.
    */
    void setPartitionSet(PartitionSet partitionSet);

    /**
    * Obtain the {@link com.tangosol.net.partition.PartitionSet partition set} that this {@link Operation} applies to.
    *
    * @return the {@link com.tangosol.net.partition.PartitionSet partition set} that this {@link Operation} applies to.
    */
    PartitionSet getPartitionSet();

    /**
    * Determine whether this is a deferrable {@link Operation}.
    *
     * @return  whether this is a deferrable {@link Operation}
    */
    boolean isDeferrable();

    /**
     * Determine whether this Operation is mutating
     *
     * @return true if mutating
     */
    boolean isMutating();

    /**
     * Determine whether this Operation is terminal
     *
     * @return true if terminal
     */
    boolean isTerminal();

    /**
     * Set the auto commit flag.
     * <p>
     * Determines whether this {@link Operation} is part of a
     * <em>"auto-committable Transaction"</em>.
     *
     * @param flag the auto commit flag
     */
    void setAutoCommit(boolean flag);

    /**
     * Determine whether this Operation is part of auto-commit
     * {@link Message}.
     *
     * @return true if the Operation is part of an auto-commit.
     */
    boolean isAutoCommit();

    /**
     * Set the xid.
     *
     * @param xid the xid
     */
    void setXid(TransactionId xid);

    /**
    * Obtain the {@link TransactionId} of the transaction this {@link Operation} is associated with.
    *
    * @return the {@link TransactionId} of the
    *          {@link com.tangosol.coherence.transaction.internal.Transaction Transaction} of which
    *          the this {@link Operation} is a member
    */
    TransactionId getXid();

    /**
     * Get the ID of this Operation
     *
     * @return the Operation's ID
     */
    int getId();

    /**
     * Determine whether this is a Operation of a given type
     *
     * @param id the Operation type
     *
     * @return true if this an Operation of the given type
     */
    boolean isA(int id);

    /**
     * The {@link Operation} identifier
     */
    static int ID = -1;

    /**
     * A {@link Filter} that can be used as the predicate of an insert.
     */
    static final Filter INSERT_PREDICATE = new NotFilter(new NullFilter());

    }
