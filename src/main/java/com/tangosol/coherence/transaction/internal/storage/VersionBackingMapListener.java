package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
 * VersionBackingMapListener listens for inserts into the versions backing map of keys not owned by this member and records the inserted versions in the version index.
 */
public class VersionBackingMapListener
        implements MapListener
    {
    /**
     * Constructor for the <code>VersionBackingMapListener</code> class.
     *
     * @param sTable  Name of the table for which the listener will operate.
     * @param context The BackingMapManagerContext to use.
     */
    public VersionBackingMapListener(String sTable, BackingMapManagerContext context)
        {
        // The version index is keyed by the logical table name, not by the physical versions table
        // name.
        m_sTable  = Schema.getLogicalTableName(sTable);
        m_context = context;
        }

    /**
     * {@inheritDoc}
     */
    public void entryInserted(MapEvent event)
        {
        // Only inserts of keys this member does not own reach the version index. Updates and
        // deletes are ignored entirely.
        final boolean fOwned = m_context.isKeyOwned(event.getKey());

        // only act on keys that are not owned by this member
        if (fOwned)
            {
            return;
            }

        final Binary binKey   = (Binary) event.getKey();
        final Binary binValue = (Binary) event.getNewValue();
        final XidSyntheticKey  key = (XidSyntheticKey) m_context.getKeyFromInternalConverter().convert(binKey);
        // Values in the versions table are Long versions; any other type throws
        // ClassCastException.
        final long         lVersion = (Long) m_context.getValueFromInternalConverter().convert(binValue);
        final String             sService = m_context.getCacheService().getInfo().getServiceName();
        SyntheticKey             synKey   = new SyntheticKey(key.getKey());
        final LocalMemberState   lms      = LocalMemberState.getMemberState(sService);
        final LocalPartitionState lps     = lms.getLocalPartitionState(synKey.getPartition());

        // The version is added to the index before the member's current write version is set to
        // it.
        lps.ensureVersionIndex(m_sTable).addVersion(synKey, key.getXid(), lVersion);
        lms.setCurrentWriteVersion(lVersion);
        }

    /**
     * {@inheritDoc}
     */
    public void entryUpdated(MapEvent event)
        {
        // ignore
        }

    /**
     * {@inheritDoc}
     */
    public void entryDeleted(MapEvent event)
        {
        // ignore
        }

    /**
     * The BackingMapManagerContext.
     */
    private BackingMapManagerContext m_context;

    /**
     * The logical table name.
     */
    private String m_sTable;
    }
