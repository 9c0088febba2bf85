/*
 * Issues transaction ids from per-member blocks and holds the static helpers that storage code
 * uses on values-table entries. nextXid takes ids from the current block, and when the block runs
 * out it asks the xid table for a new one through BlockAllocator, which works on the single BLOCKS
 * entry mapping member to Set of block ids. The helpers find a stored key's natural key through
 * the partition's key index, and use the partition's version index to decide which stored version
 * a transaction may see. m_lNext is the only mutable state and is guarded by nextXid's lock.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.Member;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out transaction ids in blocks per member (the blocks of each member are kept in the
 * service's xid table, so that recovery can find a failed member's transactions), and holds the
 * rules that map stored entries back to natural keys and decide their visibility.
 */
public class XidManager
    {
    /**
     * @param context  the service context
     */
    public XidManager(ServiceContext context)
        {
        m_context = context;
        }

    /**
     * @return a new transaction id, unique in the cluster
     */
    public synchronized TransactionId nextXid()
        {
        // The low bits are zero before the first call (m_lNext starts at 0) and again after the
        // last id of a block. Example: in block 2, ids run from (2<<24)+1 = 33554433 to
        // 33554432+16777215 = 50331647. The next increment gives 50331648, whose low bits are
        // zero, so a new block is fetched.
        if ((m_lNext & BLOCK_MASK) == 0)
            {
            // Starting at +1 keeps the zero-low-bits value as the marker for fetching a block, so
            // no id handed out has zero low bits.
            m_lNext = (allocateBlock(m_context.getSchema().getLocalMember()) << BLOCK_BITS) + 1;
            }
        return new SimpleXid(m_lNext++);
        }

    /**
     * Hand a new block of ids to a member.
     *
     * @param member  the member
     *
     * @return the block id; the block's ids are the block id shifted left by {@link #BLOCK_BITS} plus
     *         1 to 2^BLOCK_BITS - 1
     */
    public long allocateBlock(Member member)
        {
        // Runs as an entry processor on the single BLOCKS entry, so requests from different
        // members are applied to that entry one at a time.
        return (Long) m_context.getSchema().getXidTable().invoke(BLOCKS_KEY, new BlockAllocator(member));
        }

    /**
     * @param member  a member
     *
     * @return the ids of the blocks handed to the member, or null
     */
    public Set getBlockIds(Member member)
        {
        Map map = (Map) m_context.getSchema().getXidTable().get(BLOCKS_KEY);
        // Null both before any block has been allocated and for a member that holds none.
        return map == null ? null : (Set) map.get(member);
        }

    /**
     * @param info  the table
     *
     * @return an aggregator over values-table entries giving xid -> Set of its XidSyntheticKeys
     */
    public InvocableMap.EntryAggregator getLockedXidsAggregator(TableInfo info)
        {
        return new LockedXidsAggregator();
        }

    /**
     * @param entry   an entry of the table's values cache
     * @param sTable  the table
     *
     * @return the entry's key, from the table's key index where possible
     */
    public static XidSyntheticKey getXidSynKeyFromEntry(BinaryEntry entry, String sTable)
        {
        // Uses the key held in the table's ValuesKeyIndex for the entry's binary key. When there
        // is no index, or it has no mapping for that key, the entry's own key is used.
        ValuesKeyIndex index = ValuesKeyExtractor.getIndex(sTable);
        Object         oKey  = index == null ? null : index.get(entry.getBinaryKey());

        return (XidSyntheticKey) (oKey == null ? entry.getKey() : oKey);
        }

    /**
     * @param key   a stored key
     * @param info  the table
     *
     * @return the natural key the stored key stands for
     */
    public static Object getNaturalKey(XidSyntheticKey key, TableInfo info)
        {
        // The long stored key encodes both the partition and an index into that partition's key
        // index for the table; SyntheticKey decodes each.
        long lKey = key.getKey();

        return LocalMemberState.getMemberState(info.getServiceName())
                .ensureLocalPartitionState(SyntheticKey.getPartition(lKey))
                .getKeyIndex(info.getTableName()).getNaturalKey(SyntheticKey.getIndex(lKey));
        }

    /**
     * A stored key is visible to a transaction if the transaction wrote it, or else if the
     * transaction has not written its synthetic key and it is the version committed last at or
     * below the read version.
     *
     * @param key          the stored key
     * @param xid          the reading transaction
     * @param setTxKeys    the XidSyntheticKeys the transaction wrote in the table, or null
     * @param lVersion     the read version
     * @param info         the table
     *
     * @return true if the key is visible
     */
    public static boolean isKeyVisibleByTx(XidSyntheticKey key, TransactionId xid, Set setTxKeys,
            long lVersion, TableInfo info)
        {
        // A transaction always sees the versions it wrote itself.
        if (key.getXid().equals(xid))
            {
            return true;
            }

        SyntheticKey synKey = new SyntheticKey(key.getKey());
        // Once the transaction has written this synthetic key, any other transaction's version of
        // it is hidden from it. A null xid or a null set skips this check.
        if (xid != null && setTxKeys != null && setTxKeys.contains(new XidSyntheticKey(synKey, xid)))
            {
            return false;
            }

        // Otherwise the partition's version index names the xid whose version is visible at
        // lVersion. Example: with versions committed by A at 5 and by B at 9, a read at 7 sees
        // only A's key.
        return key.getXid().equals(LocalMemberState.getMemberState(info.getServiceName())
                .ensureLocalPartitionState(synKey.getPartition())
                .ensureVersionIndex(info.getTableName()).getXid(synKey, lVersion));
        }

    // ----- inner class: BlockAllocator ------------------------------------

    /**
     * Allocates the next block id to a member in the map member -> Set of block ids.
     */
    private static class BlockAllocator
            extends AbstractProcessor
        {
        BlockAllocator(Member member)
            {
            m_member = member;
            }

        public Object process(InvocableMap.Entry entry)
            {
            // A missing entry starts as an empty map. The whole map is stored back with setValue,
            // so the change is kept.
            Map<Member, Set<Long>> map = entry.isPresent() ? (Map) entry.getValue() : new HashMap<>();

            // The new block id is one more than the number of blocks handed to all members, so
            // block 0 is never issued and ids do not repeat while no block leaves the map.
            // Example: with A holding {1,2} and B holding {3}, the next block is 4.
            long lBlock = 1;
            for (Set<Long> set : map.values())
                {
                lBlock += set.size();
                }
            map.computeIfAbsent(m_member, m -> new HashSet<>()).add(lBlock);
            entry.setValue(map);
            return lBlock;
            }

        private Member m_member;
        }

    // ----- inner class: LockedXidsAggregator ------------------------------

    /**
     * Groups values-table keys by the long id of their xid.
     */
    private static class LockedXidsAggregator
            implements InvocableMap.EntryAggregator
        {
        public Object aggregate(Set setEntries)
            {
            Map<Long, Set<XidSyntheticKey>> map = new HashMap<>();

            for (Object o : setEntries)
                {
                XidSyntheticKey key = (XidSyntheticKey) ((Map.Entry) o).getKey();
                // Grouped by the long id rather than the TransactionId object, so keys whose xids
                // have the same id fall in one group.
                map.computeIfAbsent(key.getXid().getId(), l -> new HashSet<>()).add(key);
                }
            return map;
            }
        }

    // ----- constants and data members -------------------------------------

    /**
     * The number of low bits of an id that count ids within a block.
     */
    public static final int BLOCK_BITS = 24;

    /**
     * Selects the low 24 bits, giving 2^24 - 1 = 16777215 usable ids per block.
     */
    private static final long BLOCK_MASK = (1L << BLOCK_BITS) - 1;

    /**
     * The only key in the xid table; its value is the map of member to block ids.
     */
    private static final String BLOCKS_KEY = "BLOCKS";

    private final ServiceContext m_context;

    /**
     * Starts at 0, so the first nextXid call allocates a block.
     */
    private long m_lNext;
    }
