package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.cache.LocalCache;

/**
 * ValueBackingMap is an implementation of LocalCache, which provides per-table cache eviction and locking on access.
 */
public class ValueBackingMap
        extends LocalCache
    {
    /**
     * Constructor for the <code>ValueBackingMap</code> class.
     *
     * @param sTable  The table the data is associated with.
     * @param context  The backing map manager context.
     * @param sHighUnits  The maximum memory size the backing map is allowed to store.
     */
    public ValueBackingMap(String sTable, BackingMapManagerContext context, String sHighUnits)
        {
        super();
        CacheFactory.log("Transactional Storage High Units: " + sHighUnits, CacheFactory.LOG_DEBUG);
        m_context   = context;
        // The table info uses the logical table name and the service name, while this map itself
        // holds the physical values table.
        m_tableInfo = new TableInfoImpl(Schema.getLogicalTableName(sTable), context.getCacheService().getInfo().getServiceName());
        // The binary unit calculator is set before the high units, so the limit below is measured
        // in the size of the stored binaries.
        setUnitCalculator(INSTANCE_BINARY);
        // The parsed memory size is narrowed to int, so sHighUnits must parse to fewer than 2^31
        // bytes to keep its value.
        setHighUnits((int) DefaultConfigurableCacheFactory.parseMemorySize(sHighUnits));
        // Constructing the eviction policy also starts its pruning task on the service thread
        // pool, so each instance of this map starts one.
        setEvictionPolicy(new ValuesEvictionPolicy(m_tableInfo));
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object put(Object key, Object value)
        {
        // only act on keys that are not owned by this member
        if (!m_context.isKeyOwned(key))
            {
            // get the version decoration of the value
            Object oVersion = m_context.getInternalValueDecoration(value, StorageImpl.DECO_VERSION);
            // A value without this decoration is stored with no lock or version bookkeeping.
            if (oVersion != null)
                { // ensure that the write-lock and version are known for this key
    
                // convert the internal key to the Xid synthetic key
                final XidSyntheticKey xidKey  = (XidSyntheticKey) m_context.getKeyFromInternalConverter().convert(key);
    
                // first, ensure that the lock manager has a lock for this key
                ensureWriteLock(xidKey);
    
                // second, ensure that the dependency manager knows the decorated version
                ensureWriteVersionDependency(oVersion, xidKey);
                }
            }
        // The value is stored in every case, whether or not the key is owned and whether or not it
        // is decorated.
        return super.put(key, value);
        }

    /**
     * Ensure the write-version dependency.
     *
     * @param oVersion  The existing lock/version decoration.
     * @param xidKey  The Xid Synthetic key for which the decoration exists.
     */
    private void ensureWriteVersionDependency(Object oVersion, XidSyntheticKey xidKey)
        {
        // The decoration must be a Long; any other type throws ClassCastException before anything
        // is recorded.
        final long             lVersion             = (Long) oVersion;
        final String           sService             = m_tableInfo.getServiceName();
        final LocalMemberState lms                  = LocalMemberState.getMemberState(sService);
        // The partition comes from the key's long value, and its state is created if it does not
        // exist yet.
        final LocalPartitionState lps               = lms.ensureLocalPartitionState(SyntheticKey.getPartition(xidKey.getKey()));
        final VersionDependencyManager dependencyManager = lps.getDependencyManager();

        // The current write version is set before the dependency is registered for the
        // transaction.
        lms.setCurrentWriteVersion(lVersion);
        dependencyManager.addDependency(xidKey.getXid(), lVersion);
        }

    /**
     * Ensure the write-lock exists.
     *
     * @param xidKey  The Xid Synthetic key for which the decoration exists.
     */
    private void ensureWriteLock(XidSyntheticKey xidKey)
        {
        final SyntheticKey  synKey      = new SyntheticKey(xidKey.getKey());
        final LockManager   lockManager = ServiceContext.getContext(m_tableInfo.getServiceName()).getLockManager();

        lockManager.acquireLock(xidKey.getXid(), m_tableInfo, synKey);
        }

    /**
     * The table information of this cache.
     */
    private TableInfo m_tableInfo;

    /**
     * The BackingMapManagerContext associated with this cache.
     */
    private BackingMapManagerContext m_context;
    }
