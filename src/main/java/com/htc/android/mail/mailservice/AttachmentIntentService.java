/*
 * Runs attachment notification and attachment-open requests on a background worker. Each Intent's
 * action string selects one branch of onHandleIntent, which reads that action's extras and calls
 * AttachmentNotification, Attachment, MailMessage or AttachmentDownloadService. onStartCommand
 * runs on the main thread before the intent is queued, and for the four notification-showing
 * actions it refreshes the theme background color that onHandleIntent later passes on.
 * ToastHandler is built in onCreate and bound to the main thread, so toast requests and attachment
 * callbacks from the worker run back on the UI thread.
 */
package com.htc.android.mail.mailservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.AttachmentNotification;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.util.ThemeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AttachmentIntentService extends IntentService {
    private Context context;
    private ToastHandler toastHandler;
    /**
     * Color passed to the notification calls. It stays 0 until one of the four display actions
     * arrives, and later intents of any action keep the last value set.
     */
    private int backgroundColor = 0;
    
    /**
     * Implements AttachmentListener so attachment-open code can report errors or ask for playback.
     * Because it is a Handler created on the main thread, its messages run there, which lets the
     * worker thread show toasts.
     */
    public static class ToastHandler extends Handler implements Attachment.AttachmentListener {
        private Context context; 
        ToastHandler(Context context) {
            this.context = context;
            
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(DebugFlags.debugLog)
                Logger.log("AttachmentIntentService", "handleMessage>" + msg.what);
            
            switch(msg.what) {
            // toast request posted by postToast
            case 101:
                // arg1 carries a string resource id and arg2 a Toast duration, as packed by
                // postToast.
                Toast.makeText(context, msg.arg1, msg.arg2).show();
                break;
            }
        }

        /**
         * Can be called from the worker thread: the message is queued to the looper this handler
         * was created on, and handleMessage shows the toast there.
         */
        public void postToast(int resId, int duration) {
            Message msg = obtainMessage(101);
            msg.arg1 = resId;
            msg.arg2 = duration;
            msg.sendToTarget();            
        }


        @Override
        public void setAttachmentIndicatorIcon(long id, View icon) {
        }

        @Override
        public void showError(int resId, Bundle err) {
            // Ignores the given resource id and bundle and always shows the generic unableToOpen
            // message.
            postToast(R.string.unableToOpen, Toast.LENGTH_SHORT);
        }

        @Override
        public void playMedia(Attachment attachment, int accountId) {
            MailUtils.openMedia(attachment, context, accountId, this, true);
        }

        @Override
        public void openAttachment(Attachment attachment, int accountId) {
            // Playback is attempted only when saveToExternal returns true; on false nothing
            // further happens here.
            if (Attachment.saveToExternal(context, attachment, new WeakReference<Handler>(this), true)) {
                playMedia(attachment, accountId);
            }
        }
    }

    public AttachmentIntentService() {
        super("AttachmentIntentService");        
    }

    @Override
    public void onCreate() {
        // IntentService stops itself once its queue is empty, so the application context is kept
        // because it outlives this service for handler work that finishes later.
        context = this.getApplicationContext();
        // Created here because onCreate runs on the main thread, so the handler attaches to the
        // main looper rather than to the worker's.
        toastHandler = new ToastHandler(context);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so the theme step is skipped and the intent is still
        // handed to super.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if ("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_START_DOWNLOAD_NOTIFICATION".equals(action)
                || "com.htc.android.mail.mailservice.AttachmentIntentService.UPDATE_NOTIFICATION_PROGRESS".equals(action)
                || "com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_DOWNLOAD_COMPLETE_NOTIFICATION".equals(action) 
                || "com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_ALL_COMPLETE_NOTIFICATION".equals(action)) {
            // Runs before super.onStartCommand queues the intent, so the color is already set when
            // onHandleIntent reads it for this same intent on the worker.
            ThemeUtil.initTheme(this);
            backgroundColor = ThemeUtil.getDefaultBackgroundColor(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order. Intents
        // with no action are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(DebugFlags.debugLog) Logger.log("AttachmentIntentService", "onHandleIntent action = " + action);
                
                if ("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_START_DOWNLOAD_NOTIFICATION".equals(action)) {
                    // Missing id extras default to -1 and missing booleans to false; these values
                    // are passed on without checks.
                    long accountID = intent.getLongExtra("accountID", -1);
                    long messageId = intent.getLongExtra("messageId", -1);
                    long attachId = intent.getLongExtra("attachId", -1);
                    String attachName = intent.getStringExtra("attachName");
                    boolean globalMail = intent.getBooleanExtra("globalMail", false);
                    boolean isForwardMail = intent.getBooleanExtra("isForwardMail", false);
                    AttachmentNotification.showStartDownloadNotification(context, accountID, messageId,
                            attachId, attachName, globalMail, isForwardMail, 
                            0, backgroundColor);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.UPDATE_NOTIFICATION_PROGRESS".equals(action)) {
                    long accountID = intent.getLongExtra("accountID", -1);
                    long attachId = intent.getLongExtra("attachId", -1);
                    // A missing progress extra counts as 0.
                    int progress = intent.getIntExtra("attachProgress", 0);
                    AttachmentNotification.updateNotificationProgress(context, accountID, attachId, 
                            progress, backgroundColor);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_DOWNLOAD_COMPLETE_NOTIFICATION".equals(action)) {
                    long accountID = intent.getLongExtra("accountID", -1);
                    long messageId = intent.getLongExtra("messageId", -1);
                    long attachId = intent.getLongExtra("attachId", -1);
                    String attachPath = intent.getStringExtra("attachPath");
                    String attachName = intent.getStringExtra("attachName");
                    boolean globalMail = intent.getBooleanExtra("globalMail", false); 
                    boolean isForwardMail = intent.getBooleanExtra("isForwardMail", false);
                    // statusCode defaults to -1 when the sender did not include it.
                    int statusCode = intent.getIntExtra("statusCode", -1);
                    AttachmentNotification.showDownloadCompleteNotification(context, accountID,
                            messageId, attachId, attachPath, attachName, globalMail, 
                            isForwardMail, statusCode, backgroundColor);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.CLEAR_SINGLE_NOTIFICATION".equals(action)) {
                    long attachId = intent.getLongExtra("attachId", -1);
                    int attachNotificationType = intent.getIntExtra("attachNotificationType", -1);
                    // An attachNotificationType of -1 is passed through as-is when the extra is
                    // absent.
                    AttachmentNotification.clearNotificationWithType(context, attachId, attachNotificationType);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.CLEAR_ALL_PROGRESS_NOTIFICATION".equals(action)) {
                    AttachmentNotification.clearAllProgress(context);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.OPEN_ATTACHMENT".equals(action)) {
                    long attachId = intent.getLongExtra("attachId", -1);
                    boolean isGlobalMail = intent.getBooleanExtra("globalMail", false);
                    if(DebugFlags.debugLog)
                        Logger.log("AttachmentIntentService", "prepareOpenAttachment> attachId = " + 
                                attachId + ", isGlobalMail = " + isGlobalMail);
                    // The globalMail flag is passed to the lookup together with the id. A null
                    // result means no attachment matched.
                    Attachment attach = Attachment.getAttachmentById(context, attachId, isGlobalMail);
                    if(attach == null) {
                        if(DebugFlags.debugLog)
                            Logger.log("AttachmentIntentService", "can't find attachment");
                        // The toast goes through the handler because this code runs on the worker
                        // thread.
                        toastHandler.postToast(R.string.unableToOpen, Toast.LENGTH_SHORT);
                    } else {
                        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                        attachments.add(attach);
                        // The single attachment is wrapped in a list because
                        // openAttachmentInternal takes a list. The handler is held weakly and lets
                        // that call report back through ToastHandler.
                        Attachment.openAttachmentInternal(context, 0, attachments, -1, new WeakReference<Handler>(toastHandler), true);
                    }
                    // Runs whether or not the lookup succeeded, so the type 5 notification is
                    // cleared in both cases.
                    AttachmentNotification.clearNotificationWithType(context, attachId, 5);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.LAUNCH_ATTACH_LIST".equals(action)) {
                    long accountID = intent.getLongExtra("accountID", -1);
                    long messageId = intent.getLongExtra("messageId", -1);
                    long attachId = intent.getLongExtra("attachId", -1);
                    boolean isGlobalMail = intent.getBooleanExtra("globalMail", false);
                    // attachId is not used to launch the list, only to clear the type 6
                    // notification afterwards.
                    AttachmentNotification.launchAttachList(context, accountID, messageId, isGlobalMail,
                            toastHandler);
                    AttachmentNotification.clearNotificationWithType(context, attachId, 6);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.SHOW_ALL_COMPLETE_NOTIFICATION".equals(intent.getAction())) {
                    AttachmentNotification.showAllCompleteNotifications(context, backgroundColor);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.CLEAR_ACCOUNT_NOTIFICATION".equals(intent.getAction())) {
                    long accountID = intent.getLongExtra("accountID", -1);
                    AttachmentNotification.clearAccountNotifications(context, accountID);
                } else if("com.htc.android.mail.mailservice.AttachmentIntentService.ACTION_CLEAR_MESSAGE_NOTIFICATION".equals(intent.getAction())) {
                    // The array is null if the extra is missing, and it is passed on as-is.
                    long[] downloadList = intent.getLongArrayExtra("partIdList");
                    AttachmentNotification.clearNotificationsByAttachIds(context, downloadList);
                } else if ("com.htc.android.mail.mailservice.AttachmentIntentService.DELETE_UNDOWNLOAD_ATTACH_AND_SEND_MAIL".equals(action)) {
                    long accountID = intent.getLongExtra("accountID", -1);
                    long messageId = intent.getLongExtra("messageId", -1);
                    // Queued downloads for the message are cancelled before its undownloaded
                    // attachments are deleted, so no queued download is left for a part that is
                    // being removed.
                    AttachmentDownloadService.cancelMessageQueuedAttachment(context, messageId);
                    MailMessage.deleteUndownloadAttachments(context, messageId);
                    // send mail
                    Account account = AccountPool.AccountLookup.getAccountById(context, accountID);
                    if(account != null) {
                        // notifyMailboxNotFound is called only when the account exists and its
                        // delete flag equals -1. Otherwise nothing more happens after the
                        // deletion.
                        if(account.getDeleteFlag() == -1) {
                            RequestController.getInstance(context).notifyMailboxNotFound(
                                    accountID, messageId, MailUtils.getDefaultSender(context));
                        }
                    }
                } else if ("com.htc.android.mail.mailservice.AttachmentIntentService.ACTION_STOP_BACKGROUND_DOWNLOAD_ATTACHMENTS".equals(action)) {
                    long[] downloadList = intent.getLongArrayExtra("messageIdList");
                    // Download flags are reset first, then queued downloads for the same message
                    // ids are cancelled.
                    Attachment.resetDownloadFlagsByMessageIds(context, downloadList);
                    AttachmentDownloadService.cancelMessageQueuedAttachments(context, downloadList);
                }
            }
        }
    }
}
