package com.htc.android.mail.eassvc.core;

import android.content.Context;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;

/**
 * Base of the sources that SyncSourceList groups; it adds nothing to SyncSource.
 */
public abstract class BaseSyncSource extends SyncSource {
    /**
     * Passes every argument unchanged to SyncSource.
     */
    public BaseSyncSource(Context ctx, ExchangeAccount account, int type, String authority, EASAppSvc.DelayMsgQueue queue) {
        super(ctx, account, type, authority, queue);
    }
}
