/*
 * Relays cluster membership changes to transaction bookkeeping. A join goes to the VersionManager;
 * a departure goes to the VersionManager and then starts recovery through the RecoveryManager; a
 * leaving notice is ignored. Each monitor creates its own pair of managers.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;

/**
 * Coherence MemberListener that detects members joining and leaving the cluster. Used for detecting service failover
 * situations.
 *
 */
public class MembershipMonitor implements MemberListener {
    /**
     * This event indicates that a service on a new member has started.
     *
     * @param evt  - member joined event
     */
    public void memberJoined(MemberEvent evt) {
        m_versionManager.memberJoined(evt);
    }

    /**
     * This event indicates that a service on a leaving member is about to be stopped.
     *
     * @param evt  - ignored
     */
    public void memberLeaving(MemberEvent evt) {
    }

    /**
     * This event indicates that a service on a former member has stopped.
     *
     * @param evt  - member left event
     */
    public void memberLeft(MemberEvent evt) {
        m_versionManager.memberLeft(evt);
        // Recovery starts only after the version manager has processed the departure.
        m_recoveryManager.initiateRecovery(evt);
    }

    RecoveryManager m_recoveryManager = new RecoveryManager();
    VersionManager m_versionManager =  new VersionManager();

}
