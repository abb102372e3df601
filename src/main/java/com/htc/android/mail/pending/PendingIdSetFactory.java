package com.htc.android.mail.pending;

import com.htc.android.mail.MailServiceBase;

/**
 * Starts a pending-change set of one kind (READ, FLAG or DELETE) from the changes pending now.
 */
public final class PendingIdSetFactory {

    private PendingIdSetFactory() {
    }

    /**
     * Never hands out the stored set itself: it returns that set's copy(), or an empty set when
     * kind has no state.
     */
    public static MailServiceBase.PendingIdSet create(String kind) {
        MailServiceBase.PendingIdSet pending = MailServiceBase.pendingChanges.getState(kind);
        return pending != null ? pending.copy() : new MailServiceBase.PendingIdSet();
    }
}
