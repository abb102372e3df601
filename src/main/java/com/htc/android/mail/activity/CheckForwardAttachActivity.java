/*
 * Asks the user, through a yes/no dialog, whether to go on forwarding a mail whose attachment is
 * still downloading, and can hand the message to a background service that drops the undownloaded
 * attachment and sends the mail. onCreate reads the message and account ids, registers a receiver
 * for the permission-guarded completion broadcast, then shows the dialog. The receiver and the two
 * dialog listeners are separate objects built with this activity, and onDestroy unregisters the
 * receiver that onCreate registered. The activity finishes whenever it stops, so it never waits in
 * the background.
 */
package com.htc.android.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

import java.util.Locale;

/**
 * Show dialog during forward attachment.
 */
public class CheckForwardAttachActivity extends MailActivity {
    
    /**
     * Both ids are -1 when the launching intent lacks the extra, and they are passed on to the
     * service unchanged.
     */
    private long accountId;
    long messageId;
    private Context appContext;

 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "onCreate()");
        }

            // Window features must be requested before any content is attached to the window, so
            // this has to come before the dialog is shown.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Used to start the service, so the request does not go through this activity, which
            // finishes on stop.
            appContext = getApplicationContext();
            
            Intent intent = getIntent();
            messageId = intent.getLongExtra("messageId", -1);
            accountId = intent.getLongExtra("accountID", -1);
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.htc.android.mail.FORWARD_ATTACH_COMPLETE_ACTION");
            // Only senders holding this permission can deliver the completion broadcast; the
            // registration is undone in onDestroy.
            registerReceiver(forwardReceiver, filter,
                    "com.htc.android.mail.FORWARD_ATTACH_COMPLETE_PERMISSION", null);

            String attachName = intent.getStringExtra("attachName");
            CharSequence title = getString(R.string.downloadingAttachment);
            // Locale.US pins the formatting rules, and the attachment name fills the placeholder
            // in the localized text.
            CharSequence message = String.format(Locale.US,
                    getString(R.string.forwardAttachmentCheck), attachName);
            CharSequence positiveButtonText = getString(R.string.yes);
            CharSequence negativeButtonText = getString(R.string.no);
            Bundle bundle = new Bundle();
            // The casts hold because getString and String.format both return String.
            bundle.putString("title", (String)title);
            bundle.putString("message", (String)message);
            bundle.putString("POSITIVE_BUTTON_TEXT", (String)positiveButtonText);
            bundle.putString("NEGATIVE_BUTTON_TEXT", (String)negativeButtonText);
            DialogUtil.showDialogFragment(getFragmentManager(),2026,bundle,null,clickListener,null,null,dismissListener);  
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "onResume()");
        }        
    }
    
    @Override
    protected void onPause () {
        super.onPause();
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "onPause()");
        }        
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "onStop()");
        }       
        // Leaving the screen ends the check instead of keeping a stale dialog to come back to.
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "onDestroy()");
        }
        unregisterReceiver(forwardReceiver);
    }
    
    /**
     * Field initializers run before onCreate, so the receiver and both listeners exist by the time
     * they are registered and handed to the dialog.
     */
    private BroadcastReceiver forwardReceiver = new ForwardAttachCompleteReceiver(this);
    
    private DialogInterface.OnClickListener clickListener = new CheckForwardStopDownloadListener(this);
    private DialogInterface.OnDismissListener dismissListener = new CheckForwardDismissListener(this);
    
    /**
     * Package visibility lets the listener and receiver helpers created with this activity call
     * it.
     */
    final void deleteAttachAndSendMail() {
        if (DebugFlags.debugLog) {
            Logger.info("CheckForwardAttachActivity", "deleteAttachforwardMail>");
        }
        Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.DELETE_UNDOWNLOAD_ATTACH_AND_SEND_MAIL");
        // An explicit component makes the service the only target of this action.
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
        intent.putExtra("accountID", accountId);
        intent.putExtra("messageId", messageId);
        appContext.startService(intent);
    }
}
