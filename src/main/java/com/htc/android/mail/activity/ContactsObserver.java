/*
 * Reacts to changes in contact data by flagging the read-thread screen as needing a refresh and
 * invalidating the pager adapter's contacts. It also reloads the visible page at once when the
 * screen state allows it.
 */
package com.htc.android.mail.activity;

import android.database.ContentObserver;
import android.os.Handler;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class ContactsObserver extends ContentObserver {
    final ReadThreadActivity.ReadScreenCallback holder;

    /**
     * The handler goes to ContentObserver, which uses it to choose the thread that onChange runs
     * on.
     */
    ContactsObserver(ReadThreadActivity.ReadScreenCallback readscreencallback, Handler handler) {
        super(handler);
        holder = readscreencallback;
    }

    @Override
    public void onChange(boolean selfChange) {
        if(DebugFlags.debugLog)
            Logger.info("ReadThreadActivity", "contacts changed");
        holder.activity.needRefresh = true;
        holder.activity.pagerAdapter.invalidateContacts();
        // The page reloads right away only when resumed3 is set and no detail load is pending;
        // otherwise the change is recorded only by needRefresh.
        if(holder.activity.resumed3 && !holder.activity.pendingDetailLoad)
            holder.activity.reloadPage(holder.activity.pagerAdapter.getCurrentItem());
    }
}
