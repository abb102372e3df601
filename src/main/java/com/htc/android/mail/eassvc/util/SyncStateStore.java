package com.htc.android.mail.eassvc.util;

import android.content.ContentResolver;
import android.content.Context;

import com.htc.android.mail.eassvc.core.SyncOperation;

/**
 * The system sync state of one account's sources.
 */
public class SyncStateStore {
    private final Context context;
    private final long accountId;

    public SyncStateStore(Context context, long accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    /** Whether the system holds a sync of the source that has not run yet. */
    public boolean isSyncPending(SyncOperation source) {
        // Only a SyncSource has an authority to ask about, so anything else, or a source with no
        // account, counts as not pending.
        if (source.getAccount() == null || !(source instanceof com.htc.android.mail.eassvc.core.SyncSource)) {
            return false;
        }
        String authority = ((com.htc.android.mail.eassvc.core.SyncSource) source).getAuthority();
        return ContentResolver.isSyncPending(EasCommonUtil.toAndroidAccount(source.getAccount()), authority);
    }
}
