/*
 * Sends the stored intent as a broadcast through the owning ContactManager's context and then
 * empties the given pending list, so the list is cleared only once the broadcast call has
 * returned.
 */
package com.htc.android.mail.eassvc.contact;

import android.content.Intent;

import java.util.ArrayList;

class BroadcastAndClearTask implements Runnable {
    final ContactManager   owner;
    final Intent        intent;
    final ArrayList        pendingList;
    BroadcastAndClearTask(ContactManager owner, Intent intent, ArrayList pendingList) {
        this.owner=owner;
        this.intent=intent;
        this.pendingList=pendingList;
    }
    @Override
    public void run() {
        owner.context.sendBroadcast(intent);
        pendingList.clear();
    }
}
