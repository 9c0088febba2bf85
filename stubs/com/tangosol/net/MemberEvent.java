// Plain single-process stand-in for the host API.
package com.tangosol.net;

import java.util.EventObject;

/**
 * A member joined, is leaving or left a service.
 */
public class MemberEvent
        extends EventObject
    {
    /**
     * Construct an event of the service.
     */
    public MemberEvent(Service service, int nId, Member member, boolean fLocal)
        {
        super(service);
        m_nId    = nId;
        m_member = member;
        m_fLocal = fLocal;
        }

    /**
     * The service.
     */
    public Service getService()
        {
        return (Service) getSource();
        }

    /**
     * The member.
     */
    public Member getMember()
        {
        return m_member;
        }

    /**
     * True if the member is the local one.
     */
    public boolean isLocal()
        {
        return m_fLocal;
        }

    /**
     * Call the listener's method for this event's id.
     */
    public void dispatch(MemberListener listener)
        {
        switch (m_nId)
            {
            case MEMBER_JOINED:
                listener.memberJoined(this);
                break;
            case MEMBER_LEAVING:
                listener.memberLeaving(this);
                break;
            default:
                listener.memberLeft(this);
            }
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "MemberEvent{id=" + m_nId + ", " + m_member + (m_fLocal ? " local}" : "}");
        }

    /**
     * A member joined.
     */
    public static final int MEMBER_JOINED  = 1;

    /**
     * A member is leaving.
     */
    public static final int MEMBER_LEAVING = 2;

    /**
     * A member left.
     */
    public static final int MEMBER_LEFT    = 3;

    private final int     m_nId;
    private final Member  m_member;
    private final boolean m_fLocal;
    }
