/*
 * Receives event bundles from the sync engine through the EASEventCallback stub. Code 23001 sends
 * a keep-alive intent to the service. Code 23002 first clears a pending release, broadcasting a
 * wifi idle intent when sync is paused. It then tries to stop the service once the sync queue is
 * empty and no delete-account intent is pending. stopServiceForSyncEnd drops the sync-request
 * intents from pendingIds and asks for the stop only if nothing else remains.
 */
package com.htc.android.mail.eassvc;

import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;
import java.util.List;

class SyncCallback extends EASEventCallback.Stub {
    final EASAppSvc service;
   
    SyncCallback(EASAppSvc service) {
        this.service = service;
    }

    @Override
    public void onEvent(Bundle b) {
        // A null bundle is ignored. A missing key reads as 0, which matches neither code.
        if (b != null) {
            final int what = b.getInt("eas_event_callback_message_what");
            if (EasLog.DEBUG) EasLog.info("EASAppSvc", "SyncCallback: what=" + what);
            if (what == 23001) {
                startServiceAlive();
            } else if (what == 23002) {
                // The wifi idle broadcast goes out only when a release was pending, and the flag
                // is cleared so it is not sent twice.
                if (service.pendingRelease) {
                    if (service.syncPaused) {
                        Intent idle = new Intent("com.htc.intent.action.WIFIIDLE");
                        idle.putExtra("extra.com.htc.eas.wifi_active", true);
                        EASAppSvc.appContext.sendBroadcast(idle);
                    }
                    service.pendingRelease = false;
                }

                // A null sync manager counts as an empty queue.
                boolean syncQueueIsEmpty = (service.syncManager == null) ? true : service.syncManager.isEmpty();
                // Only a pending delete-account intent blocks the stop here. Other pending intents
                // are checked in stopServiceForSyncEnd.
                boolean pendingIdsEmpty = !service.pendingIds.containsAction("com.htc.eas.deleteaccount");
                if (syncQueueIsEmpty && pendingIdsEmpty) {
                    if (EasLog.DEBUG) EasLog.info("EASAppSvc", "SyncCallback: all request empty, stop service");
                    stopServiceForSyncEnd();
                } else {
                    if (EasLog.DEBUG) EasLog.info("EASAppSvc", "SyncCallback: request is not empty");
                }
            }
        }

    }
    private void startServiceAlive() {
        if (EasLog.DEBUG) EasLog.info("EASAppSvc", "startServiceAlive");
        Intent i = new Intent("com.htc.mail.eas.ACTION_EAS_SET_SERVICE");
        i.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");
        service.startService(i);
    }

    /**
     * Filled once, under its own lock, on the first call. The isEmpty check stops later calls from
     * adding duplicates.
     */
    private final List<String> requestFilter = new ArrayList<String>();
    /**
     * The sync request intents are done once the sync ended, so they leave pendingIds; the stop
     * is scheduled only when no other intent is still pending.
     */
    void stopServiceForSyncEnd() {
        if (EasLog.DEBUG) EasLog.info("EASAppSvc", "stopServiceForSyncEnd");
        synchronized(requestFilter) {
            if(requestFilter.isEmpty()) {
                requestFilter.add("com.htc.android.eas.syncContacts");
                requestFilter.add("com.htc.android.eas.syncCalendar");
                requestFilter.add("com.htc.android.eas.syncEMail");
                requestFilter.add("com.htc.task.ACTION_REQUEST_SYNC");
                requestFilter.add("com.htc.android.mail.intent.startSync");
                requestFilter.add("com.htc.android.mail.intent.folderUpdate");
                requestFilter.add("com.htc.eas.scheduled.sync.action");
                requestFilter.add("com.htc.eas.schedule.power_saving.action");
                // The keep-alive action from startServiceAlive is listed too, so its own intent
                // never holds the service alive.
                requestFilter.add("com.htc.mail.eas.ACTION_EAS_SET_SERVICE");
            }
        }
        service.pendingIds.removeByActions(requestFilter);

        // Example: if pendingIds holds only syncEMail and folderUpdate, both are removed and the
        // stop is requested. If any other action remains, the stop is skipped and the leftovers
        // are logged in debug builds.
        if(service.pendingIds.isEmpty()) {
    		service.requestStopService();
    	} else {
        	if(EASAppSvc.DEBUG) service.pendingIds.logRemaining("EASAppSvc", "stopServiceForSyncEnd");
    	}
    }
}
