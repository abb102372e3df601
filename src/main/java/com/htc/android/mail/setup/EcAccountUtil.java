/*
 * Supports mail account setup with input checks that report failures through dialog fragments,
 * splitting an address into local part and domain, looking up a domain's server settings in the
 * provider-settings table, and checking incoming and outgoing servers through an AccountChecker.
 * The check tasks and GetAccountDataTask do their work off the UI thread and post Messages to an
 * AccountHandler. That handler shows or dismisses dialogs only while its weakly held Activity is
 * still alive and not finishing. Each check task shows a progress dialog tagged with
 * authProgressDialogTag in onPreExecute, removes it by that tag when it ends, and stops the
 * checker if that dialog is cancelled. The static securityNames array is shared mutable state that
 * initSecurityLabels must fill before the accept-all helpers give useful answers.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.RequestController.AccountChecker;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.OAuthAuthenticationActivity;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailFailureException;
import com.htc.android.mail.exception.MailGeneralException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.MailRequestException;
import com.htc.android.mail.exception.MailSyncException;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.cc.app.j;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.popup.widget.ac;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class EcAccountUtil {
    private static final String TAG = "EcAccountUtil";

    /**
     * Index order sets the protocol codes used in this file: 0 POP, 1 APOP, 2 IMAP. plainPorts and
     * sslPorts use the same indices, so protocol 2 maps to 143 plain and 993 SSL, and both POP
     * codes map to 110 and 995.
     */
    public static final String[] protocolNames = new String[] {"POP", "APOP", "IMAP"};
    /**
     * Security choices by index: 0 none, 1 SSL, 2 SSL with accept-all, 3 TLS, 4 TLS with
     * accept-all. Only entries 1 and 3 are fixed here. Entries 0, 2 and 4 stay empty until
     * initSecurityLabels fills them from resources. The array is static and non-final, so every
     * caller in the process shares one copy.
     */
    public static String[] securityNames = new String[] {"", "SSL", "", "TLS", ""};
    public static final String[] plainPorts = new String[] {String.valueOf(110), String.valueOf(110), String.valueOf(143) };
    public static final String[] sslPorts = new String[] {String.valueOf(995), String.valueOf(995), String.valueOf(993) };
    /**
     * showProgressDialog shows its dialog under this tag, and the tasks later pass the same tag to
     * removeDialog2 to dismiss exactly that dialog.
     */
    public static String authProgressDialogTag = "AUTH_PRROGRESS_DIALOG_TAG";

    /**
     * Returns false when DeviceUtils reports no network and shows dialog 2001 through the caller's
     * fragment manager. Callers stop the setup step on false. On true nothing is shown.
     */
    public static boolean checkNetworkAvailable(Context context, FragmentManager fragmentManager, DialogHook dialogHook){
        if (!DeviceUtils.isNetworkAvailable(context)) {
            DialogUtil.showDialogFragment(fragmentManager, 2001, null, dialogHook);
            return false;
        }
        return true;
    }

    /**
     * Only checks that the text parses as an int; the value is not range-checked. For example
     * "993" and "99999" pass. "abc", "" and null all throw NumberFormatException, which shows
     * dialog 2024 with the invalid-port message and returns false.
     */
    public static boolean validatePortNumber(Context context, FragmentManager fragmentManager, String port, DialogHook dialogHook) {
        try {
            Integer.valueOf(port);
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("message", context.getString(R.string.account_Invalid_port_number));
            DialogUtil.showDialogFragment(fragmentManager, 2024, bundle, dialogHook);
        }
        return false;
    }

    /**
     * The address comparison runs only when DebugFlags.isFeatureDisabled returns true for this
     * context; otherwise the result is false for every address.
     */
    public static boolean isDemoUnitAccount(Context ctx, String emailAddr) {
        if (!DebugFlags.isFeatureDisabled(ctx)) {
            return false;
        }
        return isDemoUnitAddress(emailAddr);
    }

    /**
     * Exact, case-sensitive match against one fixed marker string, with no '@' parsing.
     */
    public static boolean isDemoUnitAddress(String emailAddr) {
        return "#VerizonDemoUnit#".equals(emailAddr);
    }

    public static boolean validateEmailAddress(Context context, FragmentManager fragmentManager, String emailAddr, DialogHook dialogHook) {
        int indexOfAt = emailAddr.lastIndexOf('@');
        if (emailAddr == null || indexOfAt < 0 || indexOfAt != emailAddr.indexOf('@')) {
            Bundle bundle = new Bundle();
            bundle.putString("message", context.getString(R.string.wrongPassword));
            DialogUtil.showDialogFragment(fragmentManager, 2024, bundle, dialogHook);
            return false;
        }
        return true;
    }

    public static String getEmailDomain(String address){
        String retval = "";

        if (address != null && address.length() > 0) {
            int pos = address.indexOf('@');
            if (pos >= 0) {
                retval = address.substring(pos+1);
            } else {
                retval = "";
            }
        } else {
            retval = "";
        }

        return retval;

    }

    public static String getEmailUsername(String address){
        String retval = "";

        if (address != null && address.length() > 0) {
            int pos = address.indexOf('@');
            if (pos >= 0) {
                retval = address.substring(0, pos);
            } else {
                retval = "";
            }
        } else {
            retval = "";
        }

        return retval;
    }

    /**
     * Removes the entry with id -1 from the shared AccountPool. Every verify method calls this
     * before contacting a server, and the retry paths call it again before their second attempt.
     */
    public static void resetAccountPool(Context context){
        AccountPool lookup = AccountPool.AccountLookup.get(context);
        lookup.removeAccount(-1L);
    }

    public static boolean verifyIncomingWithRetry(Context mContext, Account account, AccountChecker mAccountChecker, boolean bSafeMode)
            throws AuthorizationException, MailFailureException, MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {

        boolean ok;
        // Always reset accountPool before verfifyIncoming
        resetAccountPool(mContext);
        try{
            ok = mAccountChecker.checkIncomingAccountWithRetry(account, bSafeMode);
        } catch (AuthorizationException e) {
            resetAccountPool(mContext);
            // Retry with the local part of the address as user name
            account.setUserName(EcAccountUtil.getEmailUsername(account.getEmailAddress()));
            ok = mAccountChecker.checkIncomingAccount(account);
        }

        return ok;
    }

    /**
     * Same as verifyIncomingWithRetry minus the fallback, so an AuthorizationException from the
     * first check goes straight to the caller. CheckIncomingAccountTask uses this with the user
     * name the user entered.
     */
    public static boolean verifyIncoming(Context mContext, Account account, AccountChecker mAccountChecker, boolean bSafeMode)
            throws AuthorizationException, MailFailureException, MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {

        // Always reset accountPool before verfifyIncoming
        resetAccountPool(mContext);
        return mAccountChecker.checkIncomingAccountWithRetry(account, bSafeMode);
    }

    /**
     * Same pattern as verifyIncomingWithRetry: one fallback attempt after AuthorizationException.
     * Here the local part is stored as the outgoing user name before checkOutgoingAccount runs.
     */
    public static boolean verifyOutgoingWithRetry(Context mContext, Account account, AccountChecker mAccountChecker, boolean bSafeMode)
            throws AuthorizationException, MailFailureException, MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {

        boolean ok;
        // Always reset accountPool before verfifyOutgoing
        resetAccountPool(mContext);

        try {
            ok = mAccountChecker.checkOutgoingAccountWithRetry(account, bSafeMode);
        } catch (AuthorizationException e) {
            resetAccountPool(mContext);
            // Retry with the local part of the address
            account.setOutUserName(EcAccountUtil.getEmailUsername(account.getEmailAddress()));
            // If this second attempt also throws AuthorizationException, the exception propagates,
            // and the changed outgoing user name remains on the account.
            ok = mAccountChecker.checkOutgoingAccount(account);
        }

        return ok;
    }

    /**
     * Outgoing check without the local-part fallback; CheckOutgoingAccountTask relies on it so any
     * authorization failure reaches its AuthorizationException handler.
     */
    static boolean verifyOutgoing(Context mContext, Account account, AccountChecker mAccountChecker, boolean bSafeMode)
            throws AuthorizationException, MailFailureException, MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {

        resetAccountPool(mContext);
        return mAccountChecker.checkOutgoingAccountWithRetry(account, bSafeMode);
    }

    /**
     * Builds a dialog for one of two ids. Id 13 gets the wait text and is not cancelable, and id 1
     * gets a warning with the same-account message and an OK button. Any other id returns null, so
     * callers must handle a null dialog.
     */
    static Dialog createCheckDialog(Context context, int id) {
        Dialog dlg = null;
        switch (id) {
            case 13:
                j dialog = new j(context);
                dialog.a(context.getString(R.string.wait_progressing));
                dialog.b(true);
                dialog.setCancelable(false);
                dlg = dialog;
                break;
            case 1:
                dlg = new ac.a_2(context).a(context.getText(R.string.common_st_warning))
                        .b(context.getString(R.string.account_detail_same_account_warning)).a(R.string.ok_button, null).a(false).b();
                break;
            default:
                break;
        }
        return dlg;
    }

    /**
     * Null-safe: a missing checker is simply skipped, so cancel paths can call this before a
     * checker exists.
     */
    public static void cancelCheck(AccountChecker checker){
        if (checker != null)
            checker.stopCheck();
    }

    /**
     * Links cancelling the progress dialog to stopping the running server check. It is passed with
     * message 104 so the dialog fragment can call it.
     */
    private static class DialogCancelListener implements DialogInterface.OnCancelListener{

        private AccountChecker checkCallback;

        public DialogCancelListener(AccountChecker checker){
            checkCallback = checker;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.d(TAG, "cancelCheck is true");
            cancelCheck(checkCallback);
        }
    }

    public static boolean hasDuplicateAccount(Context context, String fromAddress){
        if(fromAddress == null)
            return false;

        AccountPool lookup = AccountPool.AccountLookup.get(context);
        if(lookup == null)
            return false;

        Account[] accounts = lookup.getAccounts(context);
        if(accounts == null)
            return false;

        for (Account account : accounts) {
            if(account.isSpecialType())
                continue;

            if(fromAddress.equalsIgnoreCase(account.getEmailAddress())){
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan using value.equals, so value must be non-null; a null entry in strings is
     * tolerated. Returns the first matching index, or -1 when nothing matches, for example when
     * looking up "IMAP" in protocolNames gives 2.
     */
    public static int indexOfString(String[] strings, String value){
        for(int i = 0; i < strings.length; i++)
            if(value.equals(strings[i]))
                return i;
        return -1;
    }

    /**
     * Protocol codes follow protocolNames: 0 and 1 (POP, APOP) share the POP server label and 2
     * gets the IMAP label. Any other value leaves the label unchanged.
     */
    public static void setLabelForProtocol(Context context, HtcListItemLabeledLayout label, int protocol){
        switch (protocol) {
        case 0:
        case 1:
            label.setLabelText(context.getString(R.string.ec_income_pop_server));
            break;
        case 2:
            label.setLabelText(context.getString(R.string.ec_income_imap_server));
            break;
        }
    }

    /**
     * Adds one when toAddFlag is set and returns whether the total exceeds 1. For example a stored
     * count of 1 gives false without the flag and true with it, and a count of 0 with the flag
     * gives false.
     */
    public static boolean canAddAccount(Context context, boolean toAddFlag){
        int count = SharedPreferencesUtil.getAccountCount(context);
        if(toAddFlag){
            count++;
        }
        return count > 1;
    }

    /**
     * Fills the resource-based entries from the fixed ones. If the accept-all text were "X", entry
     * 2 becomes "SSL X" and entry 4 becomes "TLS X". Entries 1 and 3 are never changed, so calling
     * this again with the same resources gives the same array.
     */
    public static void initSecurityLabels(Context context) {
        String allowAll = context.getText(R.string.accept_all_certificates).toString();
        securityNames[0] = context.getText(R.string.none_security).toString();
        securityNames[2] = securityNames[1] + " " + allowAll;
        securityNames[4] = securityNames[3] + " " + allowAll;
    }

    /**
     * Matches only the two accept-all labels. Until initSecurityLabels runs, both are "", so only
     * an empty string would match.
     */
    public static boolean isAcceptAllSecurity(String s) {
        return securityNames[2].equals(s) || securityNames[4].equals(s);
    }

    /**
     * Finds the widget's current label and replaces it with the next entry. For example "SSL" (1)
     * becomes the SSL accept-all label (2), and the none label (0) becomes "SSL". From the last
     * entry (4), i + 1 is out of bounds. That exception is caught and logged only, and the text
     * stays unchanged. Text matching no entry also leaves the widget unchanged.
     */
    public static void toggleAcceptAll(HtcRimButton widget) {
        String str = widget.getText().toString();
        for (int i = 0; i < securityNames.length; i++) {
            if (securityNames[i].equals(str)) {
                try {
                    widget.setText(securityNames[i + 1]);
                } catch (Exception e) {
                    if (DebugFlags.debugLog)
                        Logger.d(TAG, "selectAcceptAll Exception: " + e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Reduces any label to a base choice by prefix: 0 none, 1 SSL, 2 TLS. Both the plain and
     * accept-all forms map to the same value, so "SSL X" gives 1. Any other text, including the
     * none label, gives 0. A null s throws.
     */
    public static int getSecurityIndex(String s) {
        int currentIndex = 0;
        if (s.startsWith("SSL")) {
            currentIndex = 1;
        } else if (s.startsWith("TLS")) {
            currentIndex = 2;
        }
        return currentIndex;
    }

    /**
     * Turns a base choice from getSecurityIndex plus the accept-all flag back into a securityNames
     * index. 0 stays 0 either way. 1 becomes 1, or 2 when checked. 2 becomes 3, or 4 when checked.
     * For example TLS with accept-all gives 2 * 2 = 4.
     */
    public static int adjustProtocolIndex(int index, boolean isChecked) {
        int result = index;
        if (index == 1 && isChecked) {
            result = index * 2;
        }
        if (index == 2) {
            if (isChecked) {
               result = result * 2;
            } else {
               result++;
            }
        }
        return result;
    }

    /**
     * Records the accept-all choice per server. The incoming side uses the holder's _protocol, and
     * the outgoing side always uses protocol value 3. The holder must contain _protocol, _inport
     * and _outport, because unboxing a missing Integer throws NullPointerException.
     */
    public static void saveServerSettings(Context context, ContentValues holder, AccountSetupIntent data) {
        String hostName = holder.getAsString("_inserver");
        int protocol = holder.getAsInteger("_protocol");
        int port = holder.getAsInteger("_inport");
        boolean acceptAll = data.isInSecurityAllowAll();

        SharedPreferencesUtil.setCertified(context, hostName, protocol, port, acceptAll);

        hostName = holder.getAsString("_outserver");
        port = holder.getAsInteger("_outport");
        acceptAll = data.isOutSecurityAllowAll();

        SharedPreferencesUtil.setCertified(context, hostName, 3, port, acceptAll);
    }

    /**
     * Looks up server settings for the address's domain in the provider-settings table on a
     * background thread, and returns them to an AccountHandler as a Bundle (message 107) or as a
     * no-result message (108).
     */
    public static class GetAccountDataTask extends AsyncTask<String, Integer, Bundle> {

        private Context mContext;
        private AccountHandler mHandler;
        private boolean mIsOauthAccount;
        private String mProviderName;
        private String mEmail;
        private String mPassword;
        private String mAccessToken;
        private String mRefreshToken;
        private long mExpiresDate;
        private String mTokenType;

        /**
         * Leaves the provider name and token fields null and the expiry at 0. Those values then go
         * into a result Bundle unchanged, except the provider name, which a matching row
         * overwrites.
         */
        public GetAccountDataTask(Context context, AccountHandler handler, boolean isOauthAccount, String mail, String password) {
            mContext = context;
            mHandler = handler;
            mIsOauthAccount = isOauthAccount;
            mEmail = mail;
            mPassword = password;
        }

        public GetAccountDataTask(Context context, AccountHandler handler, boolean isOauthAccount, String provider, String mail, String password,
                String accessToken, String refreshToken, long expiresDate, String tokenType) {
            mContext = context;
            mHandler = handler;
            mIsOauthAccount = isOauthAccount;
            mProviderName = provider;
            mEmail = mail;
            mPassword = password;
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mExpiresDate = expiresDate;
            mTokenType = tokenType;
        }

        /**
         * The params are not read. When a row matches, its values are combined with the caller's
         * address, password and OAuth tokens into one Bundle. No match or any exception gives
         * null.
         */
        @Override
        protected Bundle doInBackground(String... params) {

            if (DebugFlags.debugLog)
                Logger.d(TAG, "GetAccountDataTask> doInBackground");

            // Cancellation is checked only here. Once the query starts, the task runs to
            // completion, and AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            Cursor cursor = null;
            String inServer = "";
            int inPort = 0;
            String outServer = "";
            int outPort = 0;
            int useSSLin = 0;
            int useSSLout = 0;
            long providerId = 0;
            int smtpauth = 0;
            int protocolType = 0;
            Bundle result = null;

            String domain = "";
            String user = "";

            try {
                domain = getEmailDomain(mEmail).toLowerCase().trim();
                user = getEmailUsername(mEmail);
                // For an OAuth account only rows whose incoming protocol is 2 (IMAP in
                // protocolNames) are considered.
                String qs = mIsOauthAccount ? "_domain like ? and _inprotocol = 2" : "_domain like ?";
                cursor = mContext.getContentResolver().query(MailProviderContract.providerSettings, null, qs, new String[] {domain}, null);

                // Only the first row is read, even when several rows match the domain.
                if(cursor != null && cursor.getCount() > 0){ // match domain
                    int count = cursor.getCount();

                    if (DebugFlags.debugLog)
                        Logger.d(TAG, "GetAccountDataTask> domain count:" + count);

                    cursor.moveToNext();
                    int idx = 0;

                    idx = cursor.getColumnIndexOrThrow("_id");
                    providerId = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_provider");
                    mProviderName = cursor.getString(idx);
                    idx = cursor.getColumnIndexOrThrow("_inserver");
                    inServer = cursor.getString(idx);
                    idx = cursor.getColumnIndexOrThrow("_inport");
                    inPort = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_outserver");
                    outServer = cursor.getString(idx);
                    idx = cursor.getColumnIndexOrThrow("_outport");
                    outPort = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_inprotocol");
                    protocolType = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_useSSLin");
                    useSSLin = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_useSSLout");
                    useSSLout = cursor.getInt(idx);
                    idx = cursor.getColumnIndexOrThrow("_smtpauth");
                    smtpauth = cursor.getInt(idx);

                    // The domain is taken again without lower-casing, so the comparison below is
                    // case-sensitive.
                    String domainStr = getEmailDomain(mEmail);
                    if (DebugFlags.featureFlagB)
                        Logger.d(TAG, "GetAccountDataTask>" + domainStr + "," + mProviderName + "," + inServer + "," + inPort + "," + outServer + ","
                                + outPort + "," + protocolType + "," + useSSLin + "," + useSSLout + "," + smtpauth);
                    // Addresses at either of these two domains are rewritten to the same local
                    // part at a third domain. The rewritten address is then stored in the email
                    // and both user-name fields.
                    if (domainStr.equals("corp-tao.example") || domainStr.equals("corp-tpe.example")) {
                        mEmail = user + "@corp.example";
                    }

                    // Both incoming and outgoing user names are set to the full address, not the
                    // local part. The verify-with-retry helpers fall back to the local part only
                    // after an authorization failure.
                    result = new Bundle();
                    result.putInt("_id", -1);
                    result.putInt("_protocol", protocolType);
                    result.putString("_inserver", inServer.trim());
                    result.putInt("_inport", inPort);
                    result.putString("_outserver", outServer.trim());
                    result.putInt("_outport", outPort);
                    result.putString("_emailaddress", mEmail);
                    result.putString("_provider", mProviderName);
                    result.putLong("_providerid", providerId);
                    result.putString("_username", mEmail);
                    result.putString("_password", mPassword);
                    result.putString("_outusername", mEmail);
                    result.putString("_outpassword", mPassword);
                    result.putInt("_useSSLin", useSSLin);
                    result.putInt("_useSSLout", useSSLout);
                    result.putInt("_smtpauth", smtpauth);
                    result.putBoolean("is_oauth_account", mIsOauthAccount);
                    result.putString("_accessToken", mAccessToken);
                    result.putString("_refreshToken", mRefreshToken);
                    result.putLong("_expiresDate", mExpiresDate);
                    result.putString("_tokenType", mTokenType);
                }

            } catch (Exception e) {
                // Any failure, including a missing column from getColumnIndexOrThrow, gives a null
                // result, which deliverResult reports as no result.
                e.printStackTrace();
                result = null;
            } finally {
                // Closing in finally releases the cursor on the match, no-match and exception
                // paths alike.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // Runs on the UI thread and only when the task was not cancelled.
            deliverResult(result);
        }

        /**
         * With no handler the result is dropped after a debug log. Otherwise a non-null Bundle
         * goes out as message 107 and null goes out as message 108.
         */
        protected void deliverResult(Bundle result) {
            if (mHandler == null) {
                if (DebugFlags.debugLog)
                    Logger.d(TAG, "GetAccountDataTask> mHandler is null");
            } else if (result != null)
                mHandler.sendResult(result);
            else
                mHandler.sendNoResult();
        }

        @Override
        protected void onCancelled() {
            if (DebugFlags.debugLog)
                Logger.d(TAG, "GetAccountDataTask> onCancelled");
        }
    }

    /**
     * Receives messages from the background tasks and applies them to dialog fragments of the
     * Activity. Through the no-argument Handler constructor it runs them on the thread that
     * created it. Message codes 102, 103, 107 and 108 are only sent here; this handleMessage has
     * no case for them.
     */
    public static class AccountHandler extends Handler {
        /**
         * A Message carries only one obj, so this holder lets message 2045 carry both button
         * listeners.
         */
        private static class DialogListeners {
            public DialogInterface.OnClickListener positiveListener;
            public DialogInterface.OnClickListener negativeListener;
        }

        private Context mContext;
        /**
         * Held weakly so queued messages do not keep a closed Activity alive.
         */
        private final WeakReference<Activity> mActivity;
        private DialogHook oldDialogHook;

        public AccountHandler(Context context, Activity activity, DialogHook dialogHook) {
            this.mContext = context;
            mActivity = new WeakReference<Activity>(activity);
            this.oldDialogHook = dialogHook;
        }

        /**
         * Returns null when the Activity was collected, is finishing or is destroyed. In those
         * cases no fragment transaction is attempted.
         */
        protected Activity getActivity() {
            Activity act = null;

            if (mActivity == null)
                return null;

            act = mActivity.get();
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.d(TAG, "activity is finishing");
                return null;
            }

            return act;
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the Activity is gone are dropped without any dialog work.
            Activity act = getActivity();

            if (act == null || act.isFinishing() || act.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.d(TAG, "activity is finishing");
                return;
            }

            switch (msg.what) {
            // arg1 holds the dialog type and obj the cancel listener. The dialog is tagged with
            // authProgressDialogTag so a later message 101 with that tag can dismiss it.
            case 104: { // show dialog with a cancel listener
                int retryDialog = msg.arg1;
                DialogUtil.showDialogFragment(act.getFragmentManager(), retryDialog, null, oldDialogHook, (DialogInterface.OnCancelListener) msg.obj,
                        authProgressDialogTag);

                break;
            }
            // If a show request (105) is still queued, removing it means the progress dialog never
            // appears. For example sending 105 and then 106 before the looper runs 105 shows
            // nothing. Otherwise dismissDialogs is called on the fragment manager.
            case 106: // progress dialog end
                if (hasMessages(105)) {
                    removeMessages(105);
                } else {
                    boolean removeDialogResult = DialogUtil.dismissDialogs(act.getFragmentManager());
                    if (DebugFlags.debugLog)
                        Logger.d(TAG, "MSG_PROGRESS_DIALOG_END> remove dialog:" + removeDialogResult);
                }
                break;

            // The click listeners come from the DialogListeners holder, and the text values come
            // from the message's data Bundle.
            case 2045: { // show dialog with click listeners
                int dialogType = msg.arg1;
                DialogListeners listeners = (DialogListeners) msg.obj;
                DialogUtil.showDialogFragment(act.getFragmentManager(), dialogType, msg.getData(), oldDialogHook, listeners.positiveListener,
                        listeners.negativeListener);
                break;
            }

            // obj holds the tag of the fragment to dismiss. The tasks always send
            // authProgressDialogTag here.
            case 101: { // remove dialog by tag
                String tag = (String) msg.obj;
                DialogUtil.dismissDialog(act.getFragmentManager(), tag);
                break;
            }

            // Shows dialog 2027 with the wait text, with no hook and without
            // authProgressDialogTag, so a message 101 with that tag does not target it.
            case 105: { // progress dialog show
                Bundle data = new Bundle();
                data.putString("message", act.getString(R.string.wait_progressing));
                DialogUtil.showDialogFragment(act.getFragmentManager(), 2027, data, null);
                break;
            }

            // Codes this method has no case for, including 102, 103, 107 and 108, end here without
            // effect.
            default:
                break;
            }
        }

        /**
         * Queues message 104. The type goes in arg1 and the cancel listener in obj. The tasks call
         * this from onPreExecute with type 2021.
         */
        public void showProgressDialog(int type, DialogInterface.OnCancelListener cancelListener) {
            Message msgCreateDialog = obtainMessage(104);
            msgCreateDialog.arg1 = type;
            msgCreateDialog.obj = cancelListener;
            msgCreateDialog.sendToTarget();
        }

        /**
         * Queues message 2045. The type goes in arg1, data as the message Bundle (may be null),
         * and both listeners wrapped in one DialogListeners in obj.
         */
        public void showDialog2(int type, Bundle data, DialogInterface.OnClickListener positiveListener,
                DialogInterface.OnClickListener negativeListener) {
            if (DebugFlags.debugLog)
                Logger.d(TAG, "showDialog()");

            Message msgShowDialpog = obtainMessage(2045);
            msgShowDialpog.arg1 = type;
            msgShowDialpog.setData(data);

            DialogListeners listeners = new DialogListeners();
            listeners.positiveListener = positiveListener;
            listeners.negativeListener = negativeListener;

            msgShowDialpog.obj = listeners;
            msgShowDialpog.sendToTarget();
        }

        /**
         * Queues message 101 with the tag in obj. Background threads may call this, because the
         * dismissal itself runs on the handler's thread.
         */
        public void removeDialog2(String tag) {
            if (DebugFlags.debugLog)
                Logger.d(TAG, "removeDialog()");

            Message msgRemoveDialog = obtainMessage(101);
            msgRemoveDialog.obj = tag;
            msgRemoveDialog.sendToTarget();
        }

        /**
         * Sent by the check tasks after a successful verification.
         */
        public void sendDismissRequest() {
            obtainMessage(102).sendToTarget();
        }

        /**
         * Carries GetAccountDataTask's settings Bundle as the message data.
         */
        public void sendResult(Bundle bundle) {
            Message finishMessage = obtainMessage(107);
            finishMessage.setData(bundle);
            finishMessage.sendToTarget();
        }

        /**
         * Sent when GetAccountDataTask found no matching row or failed.
         */
        public void sendNoResult() {
            Message finishMessage = obtainMessage(108);
            finishMessage.sendToTarget();
        }

        /**
         * Packs two ints into message 103: arg1 the first value and arg2 the second.
         * DialogClickListener uses it to report which button was pressed together with its request
         * code.
         */
        public void sendProgress(int progressType, int percent) {
            Message msgUpdateProgress = obtainMessage(103);
            msgUpdateProgress.arg1 = progressType;
            msgUpdateProgress.arg2 = percent;
            msgUpdateProgress.sendToTarget();
        }
    }

    /**
     * Reports a dialog button press through the handler. The button id becomes arg1 and the fixed
     * request code arg2 of message 103, so one listener can serve both buttons of a dialog.
     */
    public static class DialogClickListener implements DialogInterface.OnClickListener {

        private int requestCode;
        private AccountHandler handler;

        public DialogClickListener(int requestCode, AccountHandler handler) {
            this.requestCode = requestCode;
            this.handler = handler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The argument order is swapped relative to sendProgress's parameter names. which goes
            // into arg1 and requestCode into arg2.
            this.handler.sendProgress(which, requestCode);
        }
    }

    /**
     * Checks one account's incoming and then outgoing server, each with the local-part user-name
     * fallback. On success the progress dialog is removed and a dismiss request is sent. Each
     * failure type shows its own dialog.
     */
    public static class CheckSmartAccountTask extends AsyncTask<Boolean, Integer, Void> {
        Context mContext;
        private Account smartAccount;
        private AccountChecker mAccountChecker;
        AccountHandler mHandler;

        public CheckSmartAccountTask(Context context, AccountChecker mAccountChecker, AccountHandler handler, Account smartAccount) {
            // The application context keeps the task, which can outlive the screen, from holding
            // the Activity through this field.
            this.mContext = context.getApplicationContext();
            this.mAccountChecker = mAccountChecker;
            this.mHandler = handler;
            this.smartAccount = smartAccount;
        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "CheckSmartAccountTask cancel");
            cancelCheck(mAccountChecker);
        }

        @Override
        protected void onPreExecute() {
            // Cancelling this progress dialog stops the checker through DialogCancelListener.
            mHandler.showProgressDialog(2021, new DialogCancelListener(mAccountChecker));
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected void onResult(Void result) {
            mHandler.removeDialog2(authProgressDialogTag);
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // With no checker there is nothing to verify, so the progress dialog is removed right
            // away.
            if (mAccountChecker == null) {
                mHandler.removeDialog2(authProgressDialogTag);
                return null;
            }
            Bundle error = new Bundle();
            boolean safeMode = false;

            try {
                // lets the CertificateException handler below compile
                if (false) {
                    throw (CertificateException) null;
                }
                // params[0] is the safe-mode flag. If execute was called without an argument, the
                // out-of-bounds exception is caught by the final catch and only logged.
                safeMode = params[0];
                // Outgoing is checked only after incoming succeeds. A false from either check only
                // removes the dialog, and no error dialog is shown.
                if (!verifyIncomingWithRetry(mContext, smartAccount, mAccountChecker, safeMode)) {
                    mHandler.removeDialog2(authProgressDialogTag);
                    return null;
                }

                if (!verifyOutgoingWithRetry(mContext, smartAccount, mAccountChecker, safeMode)) {
                    mHandler.removeDialog2(authProgressDialogTag);
                    return null;
                }

                // On success the progress dialog is removed and then message 102 is sent.
                mHandler.removeDialog2(authProgressDialogTag);
                mHandler.sendDismissRequest();
            } catch (CertificateException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "CertificateException", e);

                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);

            } catch (SSLPeerUnverifiedException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SSLPeerUnverifiedException", e);

                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);

            } catch (SSLException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SSLException", e);

                // An SSLException caused by a certificate error gets the certificate warning. Any
                // other SSL failure gets the generic server dialog, which reports request code
                // 107.
                if (e.getCause() instanceof CertificateException) {
                    error.putString("title", mContext.getString(R.string.common_st_warning));
                    error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                    error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                    mHandler.showDialog2(2025, error, new DialogClickListener(
                            105, mHandler), null);
                } else {
                    error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                    error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                    error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                    error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                    DialogClickListener clickListener = new DialogClickListener(107, mHandler);
                    mHandler.showDialog2(2025, error, clickListener, null);
                }

            } catch (IOException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "IOException", e);

                // I/O failures show the check-server dialog with previous and continue buttons.
                // Only the positive button has a listener, which reports request code 107.
                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(107, mHandler);
                mHandler.showDialog2(2025, error, clickListener, null);

            } catch (MailGeneralException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SmtpException", e);

                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(107, mHandler);
                mHandler.showDialog2(2025, error, clickListener, null);

            } catch (AuthorizationException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "AuthorizationException", e);

                // If the message is a known authentication error, dialog 2032 is shown with no
                // data. Otherwise dialog 2030 shows the authentication-failed text. Its positive
                // listener is a link listener only when server links are enabled for the account
                // and the message is not empty; otherwise it is null.
                String exceptionMsg = e.getMessage();
                CertErrorLinkListener serverErrorListener = DeviceUtils.isServerLinkEnabled(smartAccount) && !TextUtils.isEmpty(exceptionMsg)
                        ? new CertErrorLinkListener(this, exceptionMsg)
                        : null;
                error.putString("message", mContext.getString(R.string.authentication_fail_message));
                if (exceptionMsg != null && DeviceUtils.isKnownAuthError(exceptionMsg.trim())) {
                    mHandler.showDialog2(2032, null, null, null);
                } else {
                    mHandler.showDialog2(2030, error, serverErrorListener, null);
                }
            } catch (MailFailureException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "NoSupportAPOPException", e);

                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(107, mHandler);
                mHandler.showDialog2(2025, error, clickListener, null);

            } catch (MailRequestException e) {

                if (DebugFlags.debugLog)
                    Logger.e(TAG, "NoSupportAuthException", e);

                // This case shows the outgoing no-auth message in a one-button dialog 2024 with no
                // listener.
                error.putString("message", mContext.getString(R.string.account_check_outgoing_no_auth));
                mHandler.showDialog2(2024, error, null, null);
            } catch (MailParseException e) {

                if (DebugFlags.debugLog)
                    Logger.e(TAG, "NoTLSSupportException", e);

                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(107, mHandler);
                mHandler.showDialog2(2025, error, clickListener, null);

            } catch (MailSyncException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SmtpAuthenticationException", e);

                // The auth-required dialog reports request code 106 instead of 107.
                error.putString("message", mContext.getString(R.string.account_setup_failed_auth_required));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(106, mHandler);
                mHandler.showDialog2(2025, error, clickListener, null);
            } catch (Exception e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "exception", e);
            } finally {
                // Runs on every path, so the tagged progress dialog is removed even after an error
                // dialog was queued. onResult removes it again after completion.
                mHandler.removeDialog2(authProgressDialogTag);
            }

            return null;
        }
    }

    /**
     * Checks only the outgoing server, built from the given settings Bundle, without the
     * local-part fallback. Each failure type maps to a dialog whose listener reports its own
     * request code (105 and 109 to 113).
     */
    public static class CheckOutgoingAccountTask extends AsyncTask<Boolean, Integer, Void> {
        Context mContext;
        private Bundle mOutgoingHolder;
        private AccountChecker mAccountChecker;
        AccountHandler mHandler;

        public CheckOutgoingAccountTask(Context context, Bundle outgoingHolder, AccountChecker checker, AccountHandler handler) {
            this.mContext = context.getApplicationContext();
            this.mHandler = handler;
            this.mAccountChecker = checker;
            this.mOutgoingHolder = outgoingHolder;
        }

        @Override
        protected void onPreExecute() {
            // should show progress dialog while checking server settings.
            mHandler.showProgressDialog(2021, new DialogCancelListener(mAccountChecker));
        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "CheckOutgoingAccountTask cancel");
            cancelCheck(mAccountChecker);

        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Missing settings or checker end the task at once and only remove the progress
            // dialog.
            if (mOutgoingHolder == null || mAccountChecker == null) {
                mHandler.removeDialog2(authProgressDialogTag);
                return null;
            }
            Account outAccount = new Account(mContext, mOutgoingHolder);
            Bundle error = new Bundle();
            boolean safeMode = false;

            try {
                // lets the CertificateException handler below compile
                if (false) {
                    throw (CertificateException) null;
                }
                safeMode = params[0];
                // Success removes the progress dialog and sends message 102. A false result only
                // removes the dialog.
                if (verifyOutgoing(mContext, outAccount, mAccountChecker, safeMode)) {
                    mHandler.removeDialog2(authProgressDialogTag);
                    mHandler.sendDismissRequest();
                } else {
                    mHandler.removeDialog2(authProgressDialogTag);
                }
            } catch (CertificateException e) {
                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);

            } catch (SSLPeerUnverifiedException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SSLPeerUnverifiedException", e);

                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);

            } catch (SSLException e) {
                if (e.getCause() instanceof CertificateException) {
                    error.putString("title", mContext.getString(R.string.common_st_warning));
                    error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                    error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                    mHandler.showDialog2(2025, error, new DialogClickListener(105,
                            mHandler), null);
                } else {
                    // A non-certificate SSL failure shows the outgoing no-SSL message, with
                    // request code 112.
                    error.putString("message", mContext.getString(R.string.account_check_outgoing_no_ssl));
                    mHandler.showDialog2(2024, error, new DialogClickListener(112, mHandler), null);
                }

            } catch (IOException e) {
                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                // The same listener serves both buttons. The button id it reports in arg1 tells
                // which one was pressed.
                DialogClickListener clickListener = new DialogClickListener(111, mHandler);
                mHandler.showDialog2(2025, error, clickListener, clickListener);

            } catch (MailGeneralException e) {
                // The server's exception message is appended directly to the SMTP-response text.
                error.putString("message",
                        mContext.getString(R.string.account_check_outgoing_smtp_response) + e.getMessage());
                mHandler.showDialog2(2024, error,
                        new DialogClickListener(110, mHandler), null);
            } catch (AuthorizationException e) {
                Logger.d(TAG, "AuthorizationExcepion", e);
                String exceptionMsg = e.getMessage();
                // Same choice as in CheckSmartAccountTask, except the dialog 2030 path also gets a
                // negative listener that reports request code 109.
                ProviderErrorLinkListener providerErrorListener = DeviceUtils.isServerLinkEnabled(outAccount) && !TextUtils.isEmpty(exceptionMsg)
                        ? new ProviderErrorLinkListener(this, exceptionMsg)
                        : null;
                error.putString("message", mContext.getString(R.string.authentication_fail_message));
                if (exceptionMsg != null && DeviceUtils.isKnownAuthError(exceptionMsg.trim())) {
                    mHandler.showDialog2(2032, null, null, null);
                } else {
                    mHandler.showDialog2(2030, error, providerErrorListener,
                            new DialogClickListener(109, mHandler));
                }
            } catch (MailRequestException e) {
                Logger.d(TAG, "NoSupportAuthException", e);

                error.putString("message", mContext.getString(R.string.account_check_outgoing_no_auth));
                mHandler.showDialog2(2024, error,
                        new DialogClickListener(109, mHandler), null);
            } catch (MailParseException e) {
                Logger.d(TAG, "NoTLSSupportException", e);

                error.putString("message", mContext.getString(R.string.account_check_outgoing_no_tls));
                mHandler.showDialog2(2024, error, new DialogClickListener(113,
                        mHandler), null);
            } catch (MailSyncException e) {
                if (DebugFlags.debugLog)
                    Logger.d(TAG, "SmtpAuthenticationException");

                error.putString("message", mContext.getString(R.string.account_setup_failed_auth_required));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(106, mHandler);
                // Both buttons report request code 106, told apart by the button id.
                mHandler.showDialog2(2025, error, clickListener, clickListener);
            } catch (Exception e) {
                // Any other exception is only logged. The progress dialog is still removed by
                // onResult after onPostExecute.
                Logger.d(TAG, "sendmail fail", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Every exception is caught in doInBackground, so this runs on every completion that
            // was not cancelled. It is the only place this task removes the progress dialog after
            // a failure.
            onResult(result);
        }

        protected void onResult(Void result) {
            mHandler.removeDialog2(authProgressDialogTag);
        }

    }

    /**
     * Checks the incoming server built from the given settings Bundle, without the local-part
     * fallback. When asked, it first stores the provider group for the address's domain in the
     * setup data.
     */
    public static class CheckIncomingAccountTask extends AsyncTask<Boolean, Integer, Void> {
        Context mContext;

        private boolean mIsLookupProviderGroup;
        private String mAddress;
        private AccountSetupIntent mSetupData;
        private Bundle mIncomingHolder;
        private AccountChecker mAccountChecker;
        AccountHandler mHandler;

        public CheckIncomingAccountTask(Context context, boolean isLookupProviderGroup, String address, AccountSetupIntent data,
                Bundle incomingHolder, AccountChecker checker, AccountHandler handler) {

            this.mContext = context.getApplicationContext();
            this.mAddress = address;
            this.mIsLookupProviderGroup = isLookupProviderGroup;
            this.mSetupData = data;
            this.mAccountChecker = checker;
            this.mIncomingHolder = incomingHolder;
            this.mHandler = handler;
        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "CheckIncomingAccountTask cancel");
            cancelCheck(mAccountChecker);

        }

        @Override
        protected void onPreExecute() {
            // should show progress dialog while checking server settings.
            mHandler.showProgressDialog(2021, new DialogCancelListener(mAccountChecker));
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected void onResult(Void result) {
            mHandler.removeDialog2(authProgressDialogTag);
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Missing setup data, settings or checker end the task at once and only remove the
            // progress dialog.
            if (mSetupData == null || mIncomingHolder == null || mAccountChecker == null) {
                mHandler.removeDialog2(authProgressDialogTag);
                return null;
            }
            // The group lookup runs before the server check and outside the try block. An empty
            // domain skips the query, so the setup data keeps its previous group.
            if (mIsLookupProviderGroup) {
                String domain = "";
                String emailAddress = "";

                if (mAddress != null) {
                    emailAddress = mAddress.trim();
                    emailAddress = (emailAddress == null) ? "" : emailAddress;
                }

                domain = getEmailDomain(emailAddress).toLowerCase().trim();

                Cursor groupCur = null;

                if (!TextUtils.isEmpty(domain)) {
                    String[] groupProjection = {"_providerGroup"};
                    groupCur = mContext.getContentResolver().query(MailProviderContract.providerSettings, groupProjection, "_domain like ?", new String[] {domain}, null);
                }

                // Only the first matching row's _providerGroup is used; with no row the setup data
                // is left unchanged.
                if (groupCur != null && groupCur.moveToNext()) {
                    int idx = 0;
                    String groupName_temp = groupCur.getString(idx);
                    mSetupData.setProviderGroup(groupName_temp);
                }
                if (groupCur != null)
                    groupCur.close();
            }

            Account inAccount = new Account(mContext, mIncomingHolder);
            Bundle error = new Bundle();
            boolean safeMode = false;

            try {
                // lets the CertificateException handler below compile
                if (false) {
                    throw (CertificateException) null;
                }
                safeMode = params[0];
                // Success removes the progress dialog and sends message 102. A false result only
                // removes the dialog.
                if (verifyIncoming(mContext, inAccount, mAccountChecker, safeMode)) {
                    mHandler.removeDialog2(authProgressDialogTag);
                    mHandler.sendDismissRequest();
                } else {
                    mHandler.removeDialog2(authProgressDialogTag);
                }
            } catch (CertificateException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "CertificateException", e);

                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);
            } catch (SSLPeerUnverifiedException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "SSLPeerUnverifiedException", e);

                error.putString("title", mContext.getString(R.string.common_st_warning));
                error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                mHandler.showDialog2(2025, error, new DialogClickListener(105,
                        mHandler), null);
            } catch (SSLException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "income error>", e);

                if (e.getCause() instanceof CertificateException) {
                    error.putString("title", mContext.getString(R.string.common_st_warning));
                    error.putString("message", mContext.getString(R.string.ssl_certificate_unknown));
                    error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.ssl_continue));
                    mHandler.showDialog2(2025, error, new DialogClickListener(105,
                            mHandler), null);
                } else {
                    // A non-certificate SSL failure shows the incoming no-SSL message, with
                    // request code 100.
                    error.putString("message", mContext.getString(R.string.account_check_incoming_no_ssl));
                    mHandler.showDialog2(2024, error, new DialogClickListener(100, mHandler), null);
                }
            } catch (IOException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "income error2>", e);

                error.putString("title", mContext.getString(R.string.dlg_title_check_server));
                error.putString("message", mContext.getString(R.string.account_check_server_io_exception));
                error.putString("NEGATIVE_BUTTON_TEXT", mContext.getString(R.string.previous));
                error.putString("POSITIVE_BUTTON_TEXT", mContext.getString(R.string.common_va_continue));
                DialogClickListener clickListener = new DialogClickListener(103, mHandler);
                // The same listener serves both buttons and reports request code 103 with the
                // button id.
                mHandler.showDialog2(2025, error, clickListener, clickListener);

            } catch (AuthorizationException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "income error3>", e);

                String exceptionMsg = e.getMessage();
                ServerErrorLinkListener serverErrorListener = DeviceUtils.isServerLinkEnabled(inAccount) && !TextUtils.isEmpty(exceptionMsg)
                        ? new ServerErrorLinkListener(this, exceptionMsg)
                        : null;
                error.putString("message", mContext.getString(R.string.authentication_fail_message));
                if (exceptionMsg != null && DeviceUtils.isKnownAuthError(exceptionMsg.trim())) {
                    mHandler.showDialog2(2032, null, null, null);
                } else {
                    // When the message is not a known auth error, the negative button reports
                    // request code 102.
                    mHandler.showDialog2(2030, error, serverErrorListener,
                            new DialogClickListener(102, mHandler));
                }
            } catch (MailParseException e) {

                if (DebugFlags.debugLog)
                    Logger.e(TAG, "income error4>", e);

                // The no-TLS message reports request code 101, and the no-APOP message below
                // reports 104.
                error.putString("message", mContext.getString(R.string.account_check_incoming_no_tls));
                mHandler.showDialog2(2024, error, new DialogClickListener(101,
                        mHandler), null);
            } catch (MailFailureException e) {
                if (DebugFlags.debugLog)
                    Logger.e(TAG, "income error5>", e);

                error.putString("message", mContext.getString(R.string.account_check_incoming_no_apop));
                mHandler.showDialog2(2024, error, new DialogClickListener(104, mHandler),
                        null);
            }

            catch (Exception e) {
                Logger.d(TAG, "exception", e);

            }

            return null;
        }
    }

    /**
     * Passes the address and provider name as extras. The outcome comes back to the calling
     * Activity's onActivityResult under the given request code.
     */
    public static void startOAuthAuthentication(Activity activity, String emailAddress, String providerName, int requestCode){
        Intent intent = new Intent(activity, OAuthAuthenticationActivity.class);
        intent.putExtra("email_address", emailAddress);
        intent.putExtra("oauth_provider_type", providerName);
        activity.startActivityForResult(intent, requestCode);
    }
}
