/*
 * Sends the stored intent as a broadcast through the owning ContactManager's context whenever this
 * runnable is run.
 */
package com.htc.android.mail.eassvc.contact;

import android.content.Intent;

class IntentBroadcaster implements Runnable {
    final ContactManager   owner;
    final Intent        intent;
    IntentBroadcaster(ContactManager owner, Intent intent) {
        this.owner=owner;
        this.intent=intent;
    }
    @Override
    public void run() {
        owner.context.sendBroadcast(intent);
    }
}
