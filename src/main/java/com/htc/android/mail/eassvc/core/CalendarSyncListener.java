/*
 * Sync listener whose start and end callbacks do nothing; only in mode 3 does it record each added
 * or changed item id in DebugFlags.settingsStore, saving that store after every single record.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.DebugFlags;

public class CalendarSyncListener implements SyncListener {

    private Context context;
    private ExchangeAccount account;
    
    private int mode;
    
    public CalendarSyncListener(Context context, ExchangeAccount account) {
        this.context = context;
        this.account = account;
    }
    
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void startSync() {
    }

    @Override
    public void endSync(int status) {
    }

    @Override
    public void onItemAdded(long id) {
        // The calendar source in this package sets mode 2, so its added and changed events are not
        // recorded here.
        if(3 == mode) {
            DebugFlags.settingsStore.recordAdded(id);
            DebugFlags.settingsStore.save(context);
        }
    }

    @Override
    public void onItemChanged(long id, int flag) {
        if(mode == 3) {
            DebugFlags.settingsStore.recordChanged(id);
            DebugFlags.settingsStore.save(context);
        }
    }
    
}
