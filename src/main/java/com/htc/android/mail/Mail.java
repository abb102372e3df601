/*
 * Routes a launch of the mail app to the right screen and holds static settings, intent names and
 * helpers shared across the app. onCreate keeps the launching intent and its data URI, then either
 * shows the account-not-exist dialog (when the "showGoDefaultAccountDialog" extra is set) or
 * applies the debug property, caches the charset and asks MailService to reschedule. onStart runs
 * the routing in onStart1 only while mGoToStart is still true. onStart1 opens provider selection
 * when no accounts are counted, otherwise checks the URI's account and opens
 * MultipleActivitiesMain or the dialog. The static setServicesEnabled pair counts non-deleted
 * polling accounts, toggles BootReceiver to match and reschedules MailService.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.Window;

import com.htc.android.mail.mailservice.BootReceiver;
import com.htc.android.mail.mailservice.MailService;
import com.htc.widget.HtcAlertDialog;

public class Mail extends Activity {
    private static final String TAG = "Mail";

    // if some debug is enable
    public static boolean MAIL_DEBUG = false;
    public static boolean EAS_DEBUG = true;
    public static boolean EAS_DEBUG_CONTACT = false;

    public static int curTheme = 0;
    public static boolean Hero_Project = true;

    /**
     * Copied from MAIL_DEBUG once, when the class loads, so later changes to MAIL_DEBUG do not
     * reach it; that is why onCreate clears both flags together.
     */
    public static boolean debug = MAIL_DEBUG;

    public static final int MAIL_MESSAGE_SUPPORT_DOWNLOAD_SIZE = 5120;
    public static final int MAIL_FILE_SUPPORT_DOWNLOAD_SIZE = 5120;

    public static boolean AccountRoot = false;
    public static boolean sEnableGroupMail = false;

    public static final boolean BROADCAST_MAIL_EVENT = true;
    /**
     * A single broadcaster instance created at class load and shared through the static field by
     * every caller.
     */
    public static MailEventBroadcaster mMailEvent = new MailEventBroadcaster();

    public static final boolean SUPPORT_TRANSLATE_TO_TEXT_WHEN_DOWNLOADING = false;
    /**
     * send out notification event
     */
    public static final String ACTION_HTC_MAIL_CHANGE = "com.htc.android.mail.intent.change";
    public static final String EXTRA_HTC_MAIL_ACCOUNTID = "accountId";
    public static final String EXTRA_HTC_MAIL_MESSAGE_CHANGE = "messageChange";
    public static final String EXTRA_HTC_MAIL_MESSAGE_UNREAD = "messageUnread";
    public static final String EXTRA_HTC_MAIL_MESSAGE_READ = "messageRead";
    public static final String EXTRA_HTC_MAIL_STAR_MARK = "starMark";
    public static final String EXTRA_HTC_MAIL_STAR_UNMARK = "starUnmark";
    public static final String EXTRA_HTC_MAIL_FLAG_CHANGE = "flagChange";
    public static final String EXTRA_HTC_MAIL_MESSAGE_RELOAD = "messageReload";
    public static final String EXTRA_HTC_MAIL_MESSAGE_DELETE = "messageDelete";
    public static final String EXTRA_HTC_MAIL_ACCOUNT_CHANGE = "accountChange";

    public static final String EXTRA_HTC_MAIL_SYNC_START = "syncStart";
    public static final String EXTRA_HTC_MAIL_SYNC_FINISH = "syncFinish";
    public static final String EXTRA_HTC_MAIL_SETTING_CHANGE = "settingChange";

    /**
     * POP send response code
     */
    static public final String MAIL_SERVER_CONNECTED = "connected";
    static public final String MAIL_SERVER_LOGON = "logon";
    static public final String MAIL_SERVER_AUTH = "authaccount";

    static public final String MAIL_SERVER_LIST = "list";
    static public final String MAIL_UIDL_DONE = "uidldone";
    static public final String MAIL_RETR_DONE = "retrdone";

    static public final String MAIL_SERVER_ALERT = "alert";
    static public final String MAIL_SERVER_SELECT = "select";

    static public final String MAIL_LISTFETCH_DONE = "listfetchdone";
    static public final String MAIL_FETCHINFONOTIFY_DONE = "fetchinfonotify";
    static public final String MAIL_FETCHINFO_DONE = "fetchinfodone";
    static public final String MAIL_FETCHPART_DONE = "fetchpartdone";
    static public final String MAIL_FETCHPART_INFO = "fetchpartinfo";

    static public final String MAIL_POP_UIDL = "popuidl";

    static public final String MAIL_RESPONSE_MAILBOXMENU = "mailboxnemu";
    static public final String MAIL_RESPONSE_MAILNUM = "mailnum";

    public static final String IMAP_LOGON_ACTION = "android.mail.imap.LOGON";
    public static final String IMAP_LOGOUT_ACTION = "android.mail.imap.LOGOUT";
    public static final String IMAP_CONNECTED_ACTION = "android.mail.imap.CONNECTED";
    public static final String IMAP_LIST_ACTION = "android.mail.imap.LIST";
    public static final String IMAP_GOTATTACH_ACTION = "android.mail.imap.GOTATTACH";
    public static final String IMAP_GOTBODY_ACTION = "android.mail.imap.GETBODY";

    public static final String IMAP_ALERT_ACTION = "android.mail.imap.ALERT";
    public static final String IMAP_SELECT_ACTION = "android.mail.imap.SELECT";

    public static final String IMAP_FETCHINFONOTIFY_ACTION = "android.mail.imap.FETCHINFONOTIFY";
    public static final String IMAP_FETCHINFODONE_ACTION = "android.mail.imap.FETCHINFODONE";
    public static final String IMAP_FETCHPART_ACTION = "android.mail.imap.FETCHPART";
    public static final String IMAP_AUTH_ACTION = "android.mail.imap.AUTHACCOUNT";
    public static final String IMAP_CHANGEBOX_ACTION = "android.mail.imap.CHANGEBOX";

    public static final String IMAP_RECVBOX_ACTION = "android.mail.imap.RECVBOX";
    public static final String POP_LISTFETCHDONE_ACTION = "android.mail.pop.LISTFETCHDONE";
    public static final String POP_UIDLDONE_ACTION = "android.mail.pop.UIDLDONE";
    public static final String POP_RETRDONE_ACTION = "android.mail.pop.RETRDONE";
    public static final String POP_AUTH_ACTION = "android.mail.pop.AUTHACCOUNT";
    public static final String NOTIFY_NEW_MAIL_ACTION = "android.mail.notification.NotifyNewMail";

    public static final int THREAD_VIEW_ITEM_LIMIT = 100;

    private long currentAccountId;

    /** Defines a standard default Character encoding */
    public static final String defaultCharset = "utf-8";
    /**
     * Null until setDefaultCharset reads it from resources; getDefaultCharset falls back to the
     * "utf-8" constant while it is still null.
     */
    private static String sDefaultCharset;

    static final int ADD_COUNT = 0;

    /** Temporary folder name for view html message. */
    public static final String MAIL_TEMP_FOLDER_NAME = ".Mail";
    /**
     * Resolves to "/sdcard/.Mail".
     */
    public static final String MAIL_SDCARD_ATTACHMENET_HOME = "/sdcard/" + MAIL_TEMP_FOLDER_NAME;
    public static final boolean AutoRotate = false;

    public static final boolean enableLedLight = false;
    public static final boolean enableJogBallLight = true;
    /**
     * The launching intent is kept so that okToDefaultAccount can rewrite and resend it, which
     * carries its original extras on to MultipleActivitiesMain.
     */
    private Intent mIntent;

    /**
     * Gates the routing in onStart. It is cleared on the dialog path and before the provider list
     * is launched, so that onStart, which runs again when this activity becomes visible again,
     * does not repeat the routing.
     */
    private boolean mGoToStart = true;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mIntent = getIntent();
        mUri = mIntent.getData();
        // On this path routing is left entirely to the dialog's buttons, and the debug, charset
        // and reschedule steps below are skipped.
        if (mIntent.getBooleanExtra("showGoDefaultAccountDialog", false)) {
            mGoToStart = false;
            showDialog(DIALOG_ACCOUNT_NOT_EXIST);
        } else {
            if (debug) {
                Logger.d(TAG,"Hero_Project?> "+Hero_Project);
            }
            // The property defaults to "1", so the debug flags are cleared only when it is set
            // explicitly to "0"; this check can never turn debugging on.
            if (SystemProperties.get("mail.debug", "1").equals("0")) {
                Mail.MAIL_DEBUG = false;
                debug = false;
            }
            // Window features must be requested before any content is attached to the window, so
            // this runs early in onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE); 
            // Caches the resource charset so that later getDefaultCharset calls do not fall back
            // to "utf-8".
            Mail.setDefaultCharset(this);
            MailService.actionRescheduleIfNeed(this);
            mUri = this.getIntent().getData();
            if (debug) {
                Logger.d(TAG,"onCreate mUri >" + mUri);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoToStart) {
            onStart1();
        }
    }

    private static final int DIALOG_ACCOUNT_NOT_EXIST = 200;
    Uri mUri = null;

    /**
     * Cancel simply ends this activity without opening any mail screen.
     */
    private android.content.DialogInterface.OnClickListener cancelToFinish = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    private android.content.DialogInterface.OnClickListener okToDefaultAccount = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Reads the missing account's id from the last path segment of mUri; a URI ending in
            // "/7" gives 7.
            long oldAccountId = ContentUris.parseId(mUri);
            // Go to default account.
            long newAccountId = MailProvider.getDefaultAccountId();
            // Builds the accounts URI for the default account, so that a default id of 3 gives
            // sAccountsURI followed by "/3".
            mUri = Uri.withAppendedPath(MailProvider.sAccountsURI, "" + newAccountId);
            // Shortcuts that still point at the old account id are moved to the default account's
            // id, so they stop leading back to this dialog.
            MailShortcut.updateMailShortcutNewId(getApplicationContext(), oldAccountId, newAccountId);
            mIntent.setClass(Mail.this, MultipleActivitiesMain.class);
            mIntent.setData(mUri);
            // CLEAR_TOP drops any activities above an existing MultipleActivitiesMain so the list opens fresh
            // on the new account.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        if (debug) {
            Logger.d(TAG,"onCreateDialog>");
        }
        Dialog d;

        switch (id) {
            case DIALOG_ACCOUNT_NOT_EXIST:
                d = new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.dlg_title_account_no_exist)
                        .setMessage(R.string.dlg_body_account_no_exist)
                        .setNegativeButton(R.string.cancel, cancelToFinish)
                        .setPositiveButton(R.string.ok, okToDefaultAccount)
                        .setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            // Back finishes the activity as well as closing the dialog; returning
                            // false lets the dialog still handle the key itself, and it is
                            // cancelable.
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    finish();
                                }
                                return false;
                            }
                        }).create();
                break;
            default:
                if (debug) {
                    Logger.d(TAG,"onCreateDialog never go here");
                }
                d = null;
        }
        return d;
    }

    /**
     * Opens the mail list for mUri and finishes, so this routing activity is not left on the back
     * stack. When mUri is null, the new intent carries no data.
     */
    void enterMailWheel() {
        if (debug) {
            Logger.d(TAG,"enterMailWheel>");
        }

        Intent intent = new Intent();
        intent.setData(mUri);
        intent.setClass(this, MultipleActivitiesMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * Used after a new account has been set up: it sends no data URI and sets the "refresh" extra
     * to true instead, then finishes like enterMailWheel.
     */
    void enterMailWheelwithRefresh() {
        if (debug) {
            Logger.d(TAG,"enterMailWheel>");
        }

        Intent intent = new Intent();
        intent.putExtra("refresh",true);
        intent.setClass(this, MultipleActivitiesMain.class);
        startActivity(intent);
        finish();
    }

    protected void onStart1() {
        // The account count comes from shared preferences, not from the provider; zero sends the
        // user to provider selection.
        int count = com.htc.android.mail.util.SharedPreferencesUtil.getAccountCount(this.getApplicationContext());

        if (debug) {
            Logger.d(TAG,"onCreate>" + count);
        }

        if (count == 0) {
            chooseProvider();
        } else {
            if (debug) {
                Logger.d(TAG,"mUri >" + mUri);
            }
            // check account is existed or not
            if (mUri != null) {
                currentAccountId = ContentUris.parseId(mUri);
                // For account 7 this gives "_id = 7 And _del = -1", which matches only an account
                // row that is not marked deleted.
                String selection = "_id = "
                        + String.valueOf(ContentUris.parseId(mUri))
                        + " And _del = -1";
                if (MailProvider.IsAccountExisted(selection)) {
                    enterMailWheel();
                } else {
                    showDialog(DIALOG_ACCOUNT_NOT_EXIST);
                }
            } else {
                enterMailWheel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug) {
            Logger.d(TAG,"onActivityResult");
        }

        // 93: new account request, 107: account set up
        if (requestCode == 93) {
            if (resultCode == 107) {
                enterMailWheelwithRefresh();
            } else {
                finish();
            }
        }
    }

    private final void chooseProvider() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, ProviderListScreen.class);
        // The same code, 93, is also passed as an extra so that the provider list can tell which
        // caller started it.
        intent.putExtra("CallingActivity", 93);
        // Cleared before launching so that onStart does not run the routing again when this
        // activity is shown again; onActivityResult takes over instead.
        mGoToStart = false;
        startActivityForResult(intent, 93);
    }

    // protocol 2 is IMAP4
    public static final boolean isIMAP4(int Protocol) {
        // Only protocol value 2 counts as IMAP4; every other value gives false.
        return (Protocol == 2) ? true : false;
    }

    public static void setDefaultCharset(Context context) {
        sDefaultCharset = context.getString(R.string.default_charset);
    }

    public static String getDefaultCharset() {
        // Lazy fallback, so callers always receive a charset name even if setDefaultCharset never
        // ran.
        if (sDefaultCharset == null) {
            sDefaultCharset = defaultCharset;
        }
        if (MAIL_DEBUG) {
            Logger.d("Mail", "sDefaultCharset: " + sDefaultCharset);
        }
        return sDefaultCharset;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Enable/Disable the services depending on whether any existing account
     * polls for mail.
     * 
     * @param context
     *            Inter-process communication to get app's information.
     */
    public static void setServicesEnabled(Context context) {
        if (debug) {
            Logger.d(TAG, "Enter set Services Enabled");
        }
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = MailProvider.instance().query(MailProvider.sAccountsURI,
                        new String[] { "count(_id) as _total" },
                        "_del = -1" // account not deleted
                        + " AND _poll_frequency_number" //
                        + " != 0", //
                        null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (debug) {
                        Logger.d(TAG, "count is " + cursor.getCount());
                    }
                    if (cursor.moveToNext()) {
                        int value = cursor
                                .getInt(cursor.getColumnIndexOrThrow("_total"));
                        if (debug) {
                            Logger.d(TAG, "value is " + value);
                        }
                        // Two polling accounts give _total 2 and enable the receiver; if every
                        // account has a poll frequency of 0, the total is 0 and the receiver is
                        // disabled.
                        setServicesEnabled(context, value > 0);
                    }
                    // Runs whenever the cursor has rows, even if moveToNext returned false.
                    MailService.actionReschedulePeak(context);
                }
            } catch (RemoteException e) {
                Logger.d(TAG, "check Accounts Exist fail");
            } catch (Exception e) {
                Logger.d(TAG, "setServicesEnabled exception: " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Enable or disable the boot receiver and reschedule the mail service.
     * 
     * @param context
     *            Inter-process communication to get app's information.
     */
    public static void setServicesEnabled(final Context context, final boolean enabled) {
        // The work runs on a new background thread, so this method returns before the component
        // state changes or the reschedule happens; a null context does nothing.
        if (context != null) {
            if (debug) {
                Logger.d(TAG, "Enter set Services Enabled:" + enabled);
            }
            new Thread(new Runnable() {
                public void run() {

                    PackageManager pm = context.getPackageManager();

                    // DONT_KILL_APP changes the receiver's enabled state without stopping the
                    // app's running process.
                    pm.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                            enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    if (debug) {
                        Logger.d(TAG, " try reschedule !");
                    }

                    // Rescheduling follows the component change on the same thread, so it always
                    // runs after the new enabled state has been set.
                    MailService.actionReschedule(context);

                    if (debug) {
                        Logger.d(TAG, "Leave set Services Enabled");
                    }
                }
            }).start();
        }
    }
}
