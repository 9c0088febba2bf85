/*
 * Implements Storage directly on the backing map of each table's values cache on this member. Keys
 * and values are converted between object and internal form through the service's
 * BackingMapManagerContext. write attaches the write version as a value decoration before storing,
 * while read and contains look up by the converted key. The context and the backing map are looked
 * up again on every call.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.BackingMapManagerContext;

import java.util.Map;

/**
 * StorageImpl keeps the values in the backing map of the table's values cache on this member.
 */
public class StorageImpl
        implements Storage
    {
    /**
     * {@inheritDoc}
     */
    public Object read(TableInfo tableInfo, Object key)
        {
        BackingMapManagerContext ctx = getContext(tableInfo);
        // The backing map is keyed by internal form, so the key must be converted before the
        // lookup.
        Object                   bin = getValues(ctx, tableInfo).get(ctx.getKeyToInternalConverter().convert(key));

        // A missing entry yields null, while a stored NIL comes back as a Nil object, not null.
        return bin == null ? null : ctx.getValueFromInternalConverter().convert(bin);
        }

    /**
     * {@inheritDoc}
     */
    public boolean contains(TableInfo tableInfo, Object key)
        {
        BackingMapManagerContext ctx = getContext(tableInfo);

        return getValues(ctx, tableInfo).containsKey(ctx.getKeyToInternalConverter().convert(key));
        }

    /**
     * {@inheritDoc}
     */
    public void write(TableInfo tableInfo, XidSyntheticKey key, Object oValue, long lVersion)
        {
        BackingMapManagerContext ctx    = getContext(tableInfo);
        // the write version travels with the value, so that a backup can restore the lock and dependency
        Object                   binVal = ctx.addInternalValueDecoration(
                ctx.getValueToInternalConverter().convert(oValue), DECO_VERSION, lVersion);

        // A put replaces any earlier value and decoration stored under the same XidSyntheticKey.
        getValues(ctx, tableInfo).put(ctx.getKeyToInternalConverter().convert(key), binVal);
        }

    /**
     * Return the backing map manager context of the table's service.
     */
    private static BackingMapManagerContext getContext(TableInfo tableInfo)
        {
        return ServiceContext.getContext(tableInfo.getServiceName()).getService()
                .getBackingMapManager().getContext();
        }

    /**
     * Return the backing map of the table's values cache.
     */
    private static Map getValues(BackingMapManagerContext ctx, TableInfo tableInfo)
        {
        // The backing map is named by the physical values cache, for example "tx-values-orders"
        // for table orders.
        return ctx.getBackingMap(Schema.getPhysicalValuesTableName(tableInfo.getTableName()));
        }

    /**
     * The value decoration holding the write version (read by ValueBackingMap).
     */
    static final int DECO_VERSION = 7;
    }
