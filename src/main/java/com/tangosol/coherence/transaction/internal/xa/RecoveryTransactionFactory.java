/*
 * Rebuilds an XABranch for a transaction id from storage alone. For each logical table in the
 * service's schema, it aggregates the values table over entries whose key carries that id,
 * collecting the keys the transaction holds. It records those keys in a fresh Session, sets a
 * commit version, and wraps the session in a branch.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.RecoveryManager;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;

import java.util.Map;
import java.util.Set;

/**
 * Rebuilds a prepared branch from what storage holds of it, so that a resource other than the
 * one that prepared it can commit or roll it back.
 */
public class RecoveryTransactionFactory
    {
    /**
     * Rebuild a prepared branch, ready to commit or roll back: its session gets the keys the transaction wrote in every table
     * and a commit version above the current write version.
     *
     * @param xid       the transaction id of the branch
     * @param sService  the service name
     *
     * @return the branch
     */
    public static XABranch createTransaction(TransactionId xid, String sService)
        {
        ServiceContext ctx     = ServiceContext.getContext(sService);
        Schema         schema  = ctx.getSchema();
        Session        session = new Session();

        for (String sTable : schema.getLogicalTableNames())
            {
            // The filter matches entries whose key yields this xid id. The aggregator's result
            // maps an xid id to a key set, so the keys are then looked up by the same id.
            Map<Long, Set> mapKeys = (Map) schema.getValuesTableByName(sTable).aggregate(
                    new EqualsFilter(new KeyExtractor(new RecoveryManager.XidExtractor()), xid.getId()),
                    ctx.getXidManager().getLockedXidsAggregator(new TableInfoImpl(sTable, sService)));
            // A null result, or no entry for this id, means the transaction wrote nothing in this
            // table, so the table is skipped.
            Set setKeys = mapKeys == null ? null : mapKeys.get(xid.getId());
            if (setKeys != null)
                {
                session.recordSyntheticKeys(sTable, setKeys);
                }
            }
        // The commit version is one above the member's current write version; for example, 41
        // gives 42, so the commit is stamped after every version already written here.
        session.setCommitVersion(LocalMemberState.getMemberState(sService).getCurrentWriteVersion() + 1);

        // The branch is built eager and not auto-commit.
        return new XABranch(xid, session, true, false, ctx);
        }
    }
