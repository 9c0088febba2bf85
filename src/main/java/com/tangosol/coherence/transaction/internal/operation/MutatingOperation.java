package com.tangosol.coherence.transaction.internal.operation;

import java.util.Map;

/**
* A mutating {@link Operation}, that is
* <em>writes</em> a value to a {@link DataStore}.
*
*/
public interface MutatingOperation extends Operation
    {
    /**
    * Set the values to be explicitly inserted or overlayed.
    *
    * @param values  key/{@link Entry} mappings
    */
    void setValues(Map values);

    /**
    * Retrieve key/{@link Entry} mappings to be applied to the {@link DataStore} table.
    *
    * @return  key/{@link Entry} mappings to be applied to the {@link DataStore} table
    */
    Map getValues();

    /**
    * Set the value to be explicitly inserted into the {@link DataStore}
    * using the containing {@link MutatingOperation}'s keys.
    *
    * @param oValue  the value
    */
    void setValue(Object oValue);

    /**
    * Obtain the value mapped to the given key.
    *
    * @param oKey    the key
    *
    * @return the value for the key
    */
    Object getValue(Object oKey);

    /**
     * The {@link Operation} identifier
     */
    static int ID = 0;
    }
