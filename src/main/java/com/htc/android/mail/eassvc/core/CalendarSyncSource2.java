package com.htc.android.mail.eassvc.core;

import android.content.Context;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;

/**
 * The mail source under the name the account's sources use (ExchangeSyncSources.calendarSource).
 */
public class CalendarSyncSource2 extends MailSyncSource {
    /**
     * Forwards its arguments to MailSyncSource, so it behaves exactly as the mail source.
     */
    public CalendarSyncSource2(Context ctx, ExchangeAccount account, ExchangeSyncSources sources, EASAppSvc.DelayMsgQueue queue) {
        super(ctx, account, sources, queue);
    }
}
