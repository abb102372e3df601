/*
 * Turns sync status codes into alert dialogs in two steps. handleStatusCode maps each known code
 * to a message code and posts it to this Handler. handleMessage later builds the dialog on the
 * Handler's looper thread and hands it to MailDialogManager. The Context is held only weakly, so
 * dialogs stop once it is collected or if it was never given. The login-failure path carries a
 * Bundle through the message to AccountSettingsClickListener2 and ServerLinkClickListener, whose
 * detail request comes back as message 213. The other public methods are callbacks that do nothing
 * or only log when DebugFlags.enabled, which a subclass can override.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.htc.util.debug.DebugFlags;
import com.htc.android.mail.util.MailDialogManager;
import com.htc.lib1.popup.widget.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class MailRequestHandler extends Handler {
    private static final String TAG = "MailRequestHandler";
    public final static int PRIVATE_MESSAGE_ID_BASE = 9800;
    
    /**
     * Keys of the login-failure Bundle, written in handleStatusCode and read in cases 205 and 213.
     * ServerLinkClickListener reads the server message by the literal string, so renaming this key
     * needs the same change there.
     */
    private static final String KEY_LOGIN_FAILED_SERVER_MSG = "login_failed_server_msg";
    private static final String KEY_LOGIN_FAILED_ACCOUNT_ID = "login_failed_account_id";
    private static final String KEY_LOGIN_FAILED_EMAIL = "login_failed_email";
    
    /**
     * Held weakly so a queued message does not keep the Context alive.
     */
    private WeakReference<Context> mWeakContext = null;
    /**
     * May be null. It is still passed to the MailDialogManager static helpers, while cases 212 and
     * 214 check it themselves before calling instance methods.
     */
    protected MailDialogManager mMailDialogManager = null;
    
    /**
     * Translates a sync status code into the message that shows the matching dialog.
     */
    public void handleStatusCode(int code, String originalMsg, long accountId, String email, String msgId) {
        if (MailSettings.verboseLog)
            Logger.log(TAG, "handleStatusCode statusCode=" + code 
                    + " description=" + originalMsg + " accountId=" + accountId 
                    + " email=" + email + " provider=" + msgId);
        
        // Posting instead of showing here means the dialog is built later on this Handler's looper
        // thread, so the method can be called from any thread. Codes map one to one, except that
        // 262 carries a Bundle and 1026 carries the raw message string; any other code is dropped.
        switch (code) {
            // The Bundle carries the server text, account id and email, so case 205 and the detail
            // dialog in case 213 can read them back with the same keys.
            case 262: {
                Message message = obtainMessage(205);
                
                Bundle data = new Bundle();
                data.putString(KEY_LOGIN_FAILED_SERVER_MSG, originalMsg); // this is for the detail message
                data.putLong(KEY_LOGIN_FAILED_ACCOUNT_ID, accountId);
                data.putString(KEY_LOGIN_FAILED_EMAIL, email);
                message.obj = data;
                message.sendToTarget();
                break;
            }
            case 514:
                obtainMessage(200).sendToTarget();
                break;
            case 513:
                obtainMessage(201).sendToTarget();
                break;
            case 512:
                obtainMessage(202).sendToTarget();
                break;
            case 1025:
                obtainMessage(203).sendToTarget();
                break;
            // The base handleMessage has no case for 210, so this message only has an effect in a
            // subclass that handles it.
            case 1026: {
                Message message = obtainMessage(210);
                message.obj = originalMsg;
                message.sendToTarget();
                break;
            }
            case 1027:
                obtainMessage(207).sendToTarget();
                break;
            case 515:
                obtainMessage(215).sendToTarget();
                break;
            case 516:
                obtainMessage(216).sendToTarget();
                break;
            case 256:
                obtainMessage(204).sendToTarget();
                break;
            default:
                break;
        }
    }
    
    /**
     * Handler's default constructor binds to the calling thread's Looper, so this must run on a
     * thread that has one; it throws otherwise.
     */
    public MailRequestHandler(Context context) {
        mWeakContext = new WeakReference<Context>(context);
    }
    
    public MailRequestHandler(Context context, MailDialogManager dialogManager) {
        this(context);
        mMailDialogManager = dialogManager;
    }
 
    /**
     * Leaves mWeakContext null, so the base handleMessage returns at once for every message.
     */
    public MailRequestHandler() {
    }
    
    /**
     * Binds to the given Looper but, like the no-arg form, sets no Context, so the base
     * handleMessage ignores messages.
     */
    public MailRequestHandler(Looper looper) {
        super(looper);
        
    }

    @Override
    public void handleMessage(Message msg) {
        // A handler built without a Context, or whose Context was collected, drops every message
        // here before the switch.
        if(mWeakContext == null)
            return;  
        Context context = mWeakContext.get();
        if(context == null)
            return;
        switch (msg.what) {
            case 204: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage(context.getText(R.string.MailNotInServer))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialog(mMailDialogManager, builder);
                break;
            }
            // 200 and 201 show the same text, but each passes its own code as the key to
            // showDialogUnique.
            case 200:
            case 201: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage(context.getText(R.string.dlg_connection_timeout))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialogUnique(mMailDialogManager, builder,
                                Integer.valueOf(msg.what));
                break;
            }
            case 202: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_title_try_again))
                .setMessage(context.getText(R.string.dlg_net_err))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialogUnique(mMailDialogManager, builder,
                                Integer.valueOf(msg.what));
                break;
            }
            // This is the only dialog here that sets cancelable explicitly.
            case 203: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage(context.getText(R.string.storage_not_enough))
                .setPositiveButton(R.string.ok_button, null)
                .setCancelable(true);
                MailDialogManager.showDialog(mMailDialogManager, builder);
                break;
            }
            case 208: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage(context.getText(R.string.not_enough_memory_warnning))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialog(mMailDialogManager, builder);
                break;
            }
            case 207: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage(context.getText(R.string.not_enough_memory_warnning_mail))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialog(mMailDialogManager, builder);
                break;
            }
            // msg.obj must be the Bundle built for status 262; a missing or different object
            // throws at the cast or at getLong.
            case 205: {
                Context c = context;
                Bundle bundle = (Bundle)msg.obj;
                long accountId = bundle.getLong(KEY_LOGIN_FAILED_ACCOUNT_ID);
                String serverMsg = bundle.getString(KEY_LOGIN_FAILED_SERVER_MSG);
                // A Bundle without an email falls back to an empty string before trim() is called.
                // The isEmpty check below only guards the empty string.
                String email = bundle.getString(KEY_LOGIN_FAILED_EMAIL, "").trim();
                
                if (TextUtils.isEmpty(email))
                    email = "";
                
                if(MailSettings.debugLog) Logger.log(TAG, "dlgLoginFailed: accountId=" + accountId + " serverMsg=" + serverMsg + " email=" + email);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(c)
                    .setTitle(c.getText(R.string.dlg_login_fail))
                    .setMessage(c.getText(R.string.account) + " \"" + email + "\" " + c.getText(R.string.login_failed))
                    .setNegativeButton(R.string.cancel_string, null);

                // Only a positive account id gets the Settings button; its listener opens
                // EcEditAccountIncoming for that id.
                if (accountId > 0) {
                    builder.setPositiveButton(R.string.settings_label, new AccountSettingsClickListener2(this, accountId, c));
                }

                // The View detail button appears only when the account loads as valid and the
                // server sent a non-empty message. This also keeps ServerLinkClickListener from
                // reading a missing message.
                if (MailUtils.isAccountValid(Account.Store.getAccountById(c, accountId)) && !TextUtils.isEmpty(serverMsg))
                    builder.setNeutralButton(R.string.view_detail_button, null);
                
                
                // Uses one tag per account, e.g. 'dialog_login_failed:7' for accountId 7, given to
                // showDialogUnique as its key.
                String dialogTag = "dialog_login_failed:" + accountId;
                AlertDialog.Builder uniqBuilder = builder; // builder for the unique dialog
                
                AlertDialog dlg = MailDialogManager.showDialogUnique(mMailDialogManager, uniqBuilder, dialogTag);
                // The builder gave the neutral button a null listener; the real listener goes on
                // the Button view of the shown dialog. When showDialogUnique returns null, or the
                // button was not added, no listener is set.
                if (dlg != null) {
                    // the neutral button opens the server message instead of dismissing the dialog
                    Button neutralBtn = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (neutralBtn != null) {
                        neutralBtn.setOnClickListener(new ServerLinkClickListener(this, bundle, c));    
                    }
                }
                
                break;
            }
            // Posted by ServerLinkClickListener with the same Bundle when the server message is
            // not a link it could open; the text is shown as is.
            case 213: {
                Context c = context;
                String serverMsg = ((Bundle) msg.obj).getString(KEY_LOGIN_FAILED_SERVER_MSG);
                long accountId = ((Bundle) msg.obj).getLong(KEY_LOGIN_FAILED_ACCOUNT_ID);
                
                
                if(MailSettings.debugLog) Logger.log(TAG, "dlgLoginFailedDetail: serverMsg=" + serverMsg + " accountId=" + accountId);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setTitle(c.getText(R.string.error_message_details))
                .setMessage(serverMsg)
                .setPositiveButton(R.string.ok_button, null);
                
                // Tagged per account like the login-failed dialog, e.g.
                // 'dialog_login_failed_detail:7'.
                String dialogTag = "dialog_login_failed_detail:" + accountId;
                MailDialogManager.showDialogUnique(mMailDialogManager, builder, dialogTag);
                break;
            }
            case 215: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_title_try_again))
                .setMessage(context.getText(R.string.dlg_connection_err))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialogUnique(mMailDialogManager, builder,
                                Integer.valueOf(msg.what));
                break;
            }
            case 216: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.dlg_alert))
                .setMessage( context.getText(R.string.sync_exception_io_error))
                .setPositiveButton(R.string.ok_button, null);
                MailDialogManager.showDialogUnique(mMailDialogManager, builder,
                        Integer.valueOf(msg.what));
                break;
            }
            // msg.obj must be a Long account id. handleStatusCode never posts 212 or 214.
            case 212:
                if (mMailDialogManager != null) {
                    if(MailSettings.debugLog) Logger.log(TAG, "remove none need dialog");

                    mMailDialogManager.dismissNoneNeededDialogs((Long)msg.obj /* accountId */);
                } else {
                    if(MailSettings.debugLog) Logger.log(TAG, "handleMessage: dlgRemoveNoneNeedDialog >> mMailDialogManager is null");
                }
                break;
            case 214:
                if (mMailDialogManager != null) {
                    if(MailSettings.debugLog) Logger.log(TAG, "remove login failed dialog");

                    mMailDialogManager.dismissLoginFailedDialogs((Long)msg.obj /* accountId */);
                } else {
                    if(MailSettings.debugLog) Logger.log(TAG, "handleMessage: dlgRemoveLoginFailedDialog >> mMailDialogManager is null");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Log-only default: prints req.copy when req is non-null and DebugFlags.enabled, and otherwise
     * does nothing.
     */
    public void onShowProgressForRefresh(Account account, Request req) {
        if (req != null && DebugFlags.enabled)
            Logger.log(TAG, "onShowProgress is not implemented for command:"
                    + req.copy);
    }

    /**
     * The base version ignores statusCode and originalMsg; a subclass that wants the error dialogs
     * must pass them to handleStatusCode itself.
     */
    public void onRefreshComplete(Account account, Request req, Message resultBundle, int statusCode, String originalMsg, boolean lackOfBackground) {
        if (req != null && DebugFlags.enabled)
            Logger.log(TAG, "onRefreshComplete is not implemented for command:"
                    + req.copy);
    }

    public void onReloadMailList(Account account, Request req, Message resultBundle) {
        if (req != null && DebugFlags.enabled)
            Logger.log(TAG, "onReloadMailList is not implemented for command:" + req.copy);
    }

    /**
     * Empty by default, like every callback below with an empty body; these hooks only take effect
     * when overridden.
     */
    public void onSetReadStatusComplete(Account account, Request req, ArrayList<MailMessage> msgList, Integer completedMsgCount) {
    }

    public void onMarkStarComplete(Account account, Request req, MailMessage updatedMsg, Integer completedMsgCount) {
    }

    public void onMoveMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
    }

    public void onListComplete(Account account, Request request, Message resultBundle) {
        if (request != null && DebugFlags.enabled)
            Logger.log(TAG, "onListComplete is not implemented for command:" + request.copy);
    }

    /**
     * Logs a fixed text when DebugFlags.enabled; msg itself is never printed.
     */
    public void onUpdateProgressStatus(Account account, String msg) {
        if (DebugFlags.enabled)
            Logger.log(TAG, "onUpdateProgressStatus is not implemented for message");
    }
    
    public void onSendMailComplete(Account account, ArrayList<MailMessage> msgList) {
    }

    /**
     * Guards on msg, not account, before reading msg.what for the log.
     */
    public void onreloadMailbody(Account account, Message msg) {
        if (msg != null && DebugFlags.enabled) {
            Logger.log(TAG, "onreloadMailbody is not implemented for message.what:" + msg.what);
        }
    }

    public void onFetchImapAllComplete(Account account, Request request, Message msg) {
        if (msg != null && DebugFlags.enabled) {
            Logger.log(TAG, "onFetchImapAllComplete is not implemented for message.what:" + msg.what);
        }
    }

    public void onFetchAllComplete(Account account, Request request, Message msg) {
        if (msg != null && DebugFlags.enabled) {
            Logger.log(TAG, "onFetchAllComplete is not implemented for message.what:" + msg.what);
        }
    }

    /**
     * Empty: unlike handleMessage, this base class shows nothing for an id passed here.
     */
    public void showDialog(int id, Bundle bundle) {
    }
    
    public void showToast(int resId, int duration) {
    }

    public void onImportantMailUpdateComplete() {
    }

    public void onGroupMailChanged() {
    }

    public void updateAttachListItemUI(ArrayList<Attachment> list) {
    }

    public void setAttachmentIndicatorIcon(long id, View v) {
    }

    public void startDoComposeView() {
    }
    
    public void startDoChangeFolderByMailboxId(long mailBoxId, long delaySwitchDelay) {
    }
    
    public void startChangeAccount(long newId) {
    }
    
    public void startMailSearch(boolean searchAllFolders) {
    }
    
    public void searchFilterChanged() {
    }
    
    public void onCrumpleAnimationEnd() {
    }
    
    public void onScrollToLastView() {
    }
    
    public void onAttachQueryComplete(ArrayList<Attachment> attachList) {
    }
    
    public void onContactQueryComplete(Map<String, ReceiverList> contacts) {
    }
    
    public void playMedia(Attachment attach, int mediaType) {
    }
    
    public void onContactGroupChanged() {
    }
    
    public void onLoadPrevNextTaskComplete(boolean isLoadingMore) {
    }
    
    public void onMailboxNotFound(long accountId, long mailboxId, String name) {
    }
    
    public void onDownloadAttachStart(Account account, Message msg) {
    }
    
    public void onAddBackgroundDownloadComplete(Account account, Message msg) {
    }
    
    public void onAttachProgressChange(Message msg) {
    }
    
    /**
     * Overloads the method above with an Account. Each has its own empty body, so a subclass must
     * override the one its caller uses.
     */
    public void onAttachProgressChange(Account account, Message msg) {
    }
    
    public void onFetchMessageComplete(long messageId, int progress) {
    }
    
    public void reloadMailbody(long messageId, long accountId) {
    }
    
    public void onBackgroundDownloadForward(long messageId, int progress) {
    }
    
    public void onDownloadAttachComplete(Account account, Message msg) {
    }
    
    public void onRelatedAttachmentDownloadComplete(long messageId, long attached, int complete) {
    }
    
    public void onGetRemainingComplete(long messageId, int complete, String desc) {
    }
    
    public void onDeleteMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
    }
    
    /**
     * Follows the same log-only pattern as onRefreshComplete, guarded on request.
     */
    public void onMoveComplete(Account a, Request request, Message resultBundle) {
        if (request != null && DebugFlags.enabled)
            Logger.log(TAG, "onMoveComplete is not implemented for command:" + request.copy);
    }
    
    public void onDeleteComplete(Account account, Request request, Message msg) {
        if (request != null && DebugFlags.enabled)
            Logger.log(TAG, "onDeleteComplete is not implemented for command:" + request.copy);
    }
    
    public void onMailboxInitComplete(Account account, long mailboxId) {
    }

    public void onSetSortComplete(Account account) { 
    }
    
    public void onSmtpServerStatusChange(int resId) {
    }
    
    public void startDoLaunchAccountList() {
    }
    
    public void onSaveDraftComplete(String requestCopy, long mailId) {
    }
    
    public void onServerSearchComplete(long accountId, int resultCount, int statusCode, int searchType) {
    }
    
    public void onManageFolderComplete(long accountId, int result, long messageId, String copy) {
    }
    
    public void onTagChanged(Account account) {                           
    }

    /**
     * Empty; the result is discarded unless a subclass overrides it.
     */
    public void accountSyncResult(boolean result) {                        
    }                     
}
