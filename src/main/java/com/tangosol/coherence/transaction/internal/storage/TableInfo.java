package com.tangosol.coherence.transaction.internal.storage;

/**
 * TableInfo names a logical table and the service it lives on.
 */
public interface TableInfo
    {
    /**
     * @return the logical table name
     */
    String getTableName();

    /**
     * @return the service name
     */
    String getServiceName();
    }
