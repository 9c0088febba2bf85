/*
 * Commits the rows of one auto-commit operation at a commit version it derives itself. For each
 * entry in the message context whose row the results mark as modified, it commits the
 * XidSyntheticKey through the inherited commit and records key to version in the table's versions
 * backing map. The version comes from the dependency manager of the first modified entry's
 * partition, and that manager gets commitVersionDependency after the loop. If no row was modified,
 * nothing is allocated, committed or registered.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.util.Base;
import com.tangosol.util.Converter;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
* StorageAutoCommit commits a set of mutations to the underlying storage.
* Unlike {@link StorageCommit}, this component must generate a new
* commit version itself.
*/
public class StorageAutoCommit
        extends AbstractStorageCommit
    {
    /**
    * {@inheritDoc}
    */
    public Message invoke(Message msg)
        {
        VersionDependencyManager dependencyManager = null;

        Operation   op         = msg.getOperation();
        String      sService   = op.getServiceName();
        Results     results    = msg.getResults();
        Set         entries    = (Set) msg.getContext();
        // A value of -1 means no commit version has been allocated yet. The first modified entry
        // allocates it, and every later entry shares it.
        long        lVersion   = -1;
        ServiceContext serviceCtx = ServiceContext.getContext(sService);
        LocalMemberState lms  = LocalMemberState.getMemberState(op.getServiceName());

        for (Object oEntry : entries)
            {
            Map.Entry entry = (Map.Entry) oEntry;
            TransactionId xid       = op.getXid();
            String      sTable      = op.getTableName();
            SyntheticKey    synKey  = (SyntheticKey) entry.getValue();

            // don't operate on entries that were not modified
            if (!results.wasRowModified(sTable, entry.getKey()))
                {
                continue;
                }

            if (lVersion == -1)
                {
                // register the dependency with the partition's dependency manager and
                // increment the returned version for this new commit
                dependencyManager = lms.ensureLocalPartitionState(synKey.getPartition())
                        .getDependencyManager();
                // The commit uses one more than the version addDependency returns. For example, a
                // return of 41 commits all rows at 42 and records 41 as the session's partition
                // version. Only the first modified entry's partition is consulted.
                lVersion = dependencyManager.addDependency(xid) + 1;
                }

            XidSyntheticKey xidKey = new XidSyntheticKey(synKey, xid);
            commit(new TableInfoImpl(sTable, op.getServiceName()), xidKey, lVersion);
            updateVersionsTable(lVersion, serviceCtx, sTable, xidKey);

            // record the partition version preceding this commit
            results.getSessionData().setPartitionVersion(lVersion -1);
            }

        // This is null only when no row was modified, in which case no dependency was added
        // either.
        if (dependencyManager != null)
            {
            // commit version dependency
            dependencyManager.commitVersionDependency(op.getXid(), lVersion);
            }

        return msg;
        }

    // ----- helpers -----------------------------------------------------------------

    /**
     * Updates the versions table for the supplied key and version
     * @param lVersion      version to commit
     * @param ctx           service context
     * @param sTable        table to commit to
     * @param xidKey        key
     */
    private void updateVersionsTable(long lVersion, ServiceContext ctx, String sTable, XidSyntheticKey xidKey)
        {

        // The schema's service is cast to CacheService to reach the backing map manager context,
        // so the versions map can be written directly.
        CacheService service = (CacheService) ctx.getSchema().getService();
        BackingMapManagerContext mgrCtx = service.getBackingMapManager().getContext();

        Map mapVersions = mgrCtx.getBackingMap(Schema.getPhysicalVersionsTableName(sTable));
        // If the versions backing map isn't found, the table, the service and every known cache
        // name are logged. The code then waits one second and looks the map up once more.
        if (null == mapVersions)
            {
            Base.log("Unable to acquire versions backing map for cache: " + sTable +
                    " with service: " + service.getInfo().getServiceName());
            Base.log("Known Caches:");
            for (Enumeration enumCaches =  mgrCtx.getCacheService().getCacheNames(); enumCaches.hasMoreElements(); )
                {
                Base.log("Cache Name: " + enumCaches.nextElement());
                }
            try
                {
                Thread.sleep(1000);
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            mapVersions = mgrCtx.getBackingMap(Schema.getPhysicalVersionsTableName(sTable));
            }


        // The backing map holds internal forms, so the key and the Long version are converted with
        // the context's converters before the put.
        Converter keyConverter  = mgrCtx.getKeyToInternalConverter();
        Converter valConverter  = mgrCtx.getValueToInternalConverter();
        mapVersions.put(keyConverter.convert(xidKey), valConverter.convert(Base.makeLong(lVersion)));
        }
    }
