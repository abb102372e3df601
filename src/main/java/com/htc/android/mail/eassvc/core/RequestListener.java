/*
 * Follows the queued Exchange requests of RequestController and reacts when an account's sync
 * begins and ends. notifyRequestQueued records each request. When the controller reports pending
 * requests for the account, it takes locks, broadcasts the start and marks the account busy.
 * onRequestFailed, under the same condition, posts the end event and then either cancels
 * notifications and resumes a paused account, or notifies the failure. It then clears the recorded
 * requests, drops busy state and releases locks. Within this class the requests list is only
 * touched while holding this object's lock.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasNotifications;

import java.util.ArrayList;

class RequestListener implements RequestController.SyncListener {


    final RequestController controller;
    /**
     * Holds every queued request until an end pass clears it, so containsManualSync sees all
     * requests of the run that finished.
     */
    ArrayList<EasRequest> requests;

    RequestListener( RequestController controller ) {
        this.controller = controller;
        requests = new ArrayList<EasRequest>();
    }

    @Override
    public synchronized void onRequestFailed( ExchangeSyncSources src, SyncOperation operation ) {
        // The end steps run only when hasPendingRequests reports true for the account. The
        // pause/resume check runs on every call, and locks are released only after it.
        boolean isEmpty = controller.hasPendingRequests( src );
        if ( EasLog.DEBUG )
            EasLog.info( "EASRequestController", src, "syncEnd: request empty=" + isEmpty );

        if ( isEmpty ) {
            Bundle bundle = new Bundle();
            bundle.putInt( "eas_event_callback_message_what", 23002 );
            bundle.putLong( "accountId", src.account.accountId );
            controller.triggerEventCallback( bundle );

            // hasErr is true when any sync operation of the account reports error code 1.
            // Otherwise the run is logged as having no sync error.
            boolean hasErr = hasActiveRequest( src );
            if ( ! hasErr ) {
                if ( EasLog.DEBUG )
                    EasLog.info( "EASRequestController", src, "syncEnd: no sync error" );
                // A paused account is unpaused and a start-sync intent for it is sent to
                // EASAppSvc. With no context the flag is still cleared, but no sync is started.
                if(src.paused) {
                    src.paused = false;
                    Intent intent = EasCommon.intentForClassName( "com.htc.android.mail.intent.startSync", "com.htc.android.mail.eassvc.EASAppSvc" );
                    intent.putExtra("accountId", src.account.accountId);

                    if (controller.context != null) {
                        controller.context.startService( intent );
                    }
                }
                // Policy and password notifications are cancelled only when every account is
                // provisioned. The error notification for this account is cancelled in any case.
                boolean policyNotification = EasNotifications.allAccountsProvisioned( controller.queueLock );
                if ( policyNotification ) {
                    EasNotifications.cancelPolicyErrorNotification2( controller.context );
                    EasNotifications.cancelPasswdExpiredNotification2( controller.context );
                }
                EasNotifications.cancelErrorNotification2( controller.context, src.account.accountId );
            } else {
                if ( EasLog.DEBUG )
                    EasLog.info( "EASRequestController", src, "syncEnd: sync failed" );
                EASLastSyncInfo syncInfo = ExchangeSyncSources.getLatestSyncInfo( src );
                // With no latest sync info, nothing is notified.
                if ( syncInfo != null ) {
                    if ( EasLog.DEBUG )
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append( "syncEnd: sync failed" );
                        sb.append( ", syncType= " ).append( syncInfo.syncType );
                        sb.append( ", errorCode= " ).append( syncInfo.errorCode );
                        EasLog.info( "EASRequestController", src, sb.toString() );
                    }
                    EasNotifications.notifySyncFail( controller.context, src, syncInfo.errorCode, controller.errorCode );
                    // The policy dialog check runs only if some recorded request set force,
                    // isManualSync or isAuto.
                    if ( containsManualSync() )
                        EasEventBroadcaster.checkShowPolicyDialog( controller.context, src, syncInfo.errorCode );
                }
            }

            // Cleared before busy state is dropped, so the next run's requests start from an empty
            // list.
            requests.clear();

            if ( src.syncNotifier.getMappingSchedule2() == 1 )
                src.syncNotifier.restartDirectpush( operation.isRunning(), operation.getErrorCode() == 1 );

            controller.setAccountBusy( src, false );
            long accountId = src.account.accountId;
            EasEventBroadcaster.broadcastAllSyncState( controller.context, false, src.calendarSource, accountId );
        }

        controller.checkPauseResume( src );

        if ( isEmpty )
            controller.releaseLocks( "syncEnd: request empty" );
    }

    @Override
    public synchronized void notifyRequestQueued( EasRequest request, ExchangeSyncSources src ) {
        if ( EasLog.DEBUG )
            EasLog.info( "EASRequestController", src, "syncStartBefore" );
        // Recorded before the pending check, so containsManualSync can see it later even when no
        // locks are taken.
        requests.add( request );
        // add lock
        if ( controller.hasPendingRequests( src ) ) {
            controller.acquireLocks( src, "syncStartBefore: first request of this account" );
            EasEventBroadcaster.broadcastAllSyncState( controller.context, true, null, src.account.accountId );
            Bundle bundle = new Bundle();
            bundle.putInt( "eas_event_callback_message_what", 23001 );
            bundle.putLong( "accountId", src.account.accountId );
            controller.triggerEventCallback( bundle );
            controller.setAccountBusy( src, true );
        }
    }

    @Override
    public void notifySyncStarted( ExchangeSyncSources src ) {
        if ( EasLog.DEBUG )
            EasLog.info( "EASRequestController", src, "syncStartAfter" );

        controller.checkPauseResume( src );
    }

    private boolean hasActiveRequest( ExchangeSyncSources src ) {
        // Returns true at the first operation with error code 1. An account with no operations
        // gives false.
        for ( SyncOperation op : src.syncSources ) {
            if ( op.getErrorCode() == 1 )
                return true;
        }
        return false;
    }

    private boolean containsManualSync() {
        // Requests without params are skipped. Any one of the three flags is enough.
        for ( EasRequest req : requests ) {
            if ( req.params == null )
                continue;

            if ( req.params.getBoolean( "force" ) || req.params.getBoolean( "isManualSync" ) || req.params.getBoolean( "isAuto" ) ) {
                if ( EasLog.DEBUG )
                    EasLog.info( "EASRequestController", "containManualSync: " + req.params.toString() );
                return true;
            }
        }
        return false;
    }

}
