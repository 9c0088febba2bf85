// Plain single-process stand-in for the host API.
package com.tangosol.net;

import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The cluster: a local member, simulated remote members and the services; running until shut down.
 */
public class Cluster
    {
    Cluster()
        {
        m_setMembers.add(m_memberLocal);
        }

    /**
     * True until shut down.
     */
    public boolean isRunning()
        {
        return m_fRunning;
        }

    /**
     * The local member.
     */
    public Member getLocalMember()
        {
        return m_memberLocal;
        }

    /**
     * The members (local first).
     */
    public Set getMemberSet()
        {
        return m_setMembers;
        }

    /**
     * Simulate a remote member joining: every running service's listeners get memberJoined.
     * The member owns no partition.
     */
    public Member joinRemoteMember()
        {
        Member member = new Member();
        m_setMembers.add(member);
        fire(member, MemberEvent.MEMBER_JOINED);
        return member;
        }

    /**
     * Simulate a remote member leaving: every running service's listeners get memberLeaving, then memberLeft.
     */
    public void leaveRemoteMember(Member member)
        {
        m_setMembers.remove(member);
        fire(member, MemberEvent.MEMBER_LEAVING);
        fire(member, MemberEvent.MEMBER_LEFT);
        }

    PartitionedCacheService ensureService(String sName, BackingMapManager mgr, KeyPartitioningStrategy strategy)
        {
        return m_mapServices.computeIfAbsent(sName, s -> new PartitionedCacheService(s, this, mgr, strategy));
        }

    void shutdown()
        {
        m_fRunning = false;
        for (PartitionedCacheService service : m_mapServices.values())
            {
            service.shutdown();
            }
        }

    private void fire(Member member, int nId)
        {
        for (PartitionedCacheService service : m_mapServices.values())
            {
            if (service.isRunning())
                {
                service.fireMemberEvent(nId, member);
                }
            }
        }

    private final Member                               m_memberLocal = new Member();
    private final Set<Member>                          m_setMembers  = new CopyOnWriteArraySet<Member>();
    private final Map<String, PartitionedCacheService> m_mapServices = new ConcurrentHashMap<String, PartitionedCacheService>();
    private volatile boolean                           m_fRunning    = true;
    }
