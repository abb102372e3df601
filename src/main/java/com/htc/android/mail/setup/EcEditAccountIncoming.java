/*
 * Lets the user edit the incoming-server settings of an existing account. onCreate reads the
 * account id from the intent's content URI and closes the screen if the id is missing or unknown.
 * It then copies the stored account into an AccountEditIntent and builds an IncomingAccountEditor
 * form. save() checks the network and the port, then takes one of three paths. If nothing changed
 * and the incoming check flag is set, it opens the outgoing screen under request 52. If the
 * address, server, user name or protocol differ, it shows confirmation dialog 2025. Otherwise it
 * starts verification. onActivityResult handles the outgoing screen's answer and the OAuth2
 * authorization answer under request 3009.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;

public class EcEditAccountIncoming extends MailActivity {

    /**
     * Holds the activity only through a weak reference, so a queued message does not keep a dead
     * activity reachable. A message is dropped when the activity has been collected, is finishing
     * or is destroyed.
     */
    public static class FinishHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public FinishHandler(Activity ec) {
            activityRef = new WeakReference<Activity>(ec);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DebugFlags.debugLog)
                Logger.log("EcEditAccountIncoming", "handleMessage>" + msg.what);

            final Activity ec = activityRef.get();
            if (ec == null) {
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountIncoming", "handleMessage> destroied.");
                return;
            }

            // Skipping activities that are already shutting down keeps finish() from being called
            // a second time.
            if (ec.isFinishing() || ec.isDestroyed()) {
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountIncoming", "handleMessage> finishing");
                return;
            }

            switch (msg.what) {
                // Only what 1701 has an effect; any other value falls through the switch and is
                // ignored.
                case 1701:
                    ec.finish();
                    break;
            }
        }

    }

    /**
     * Set at the end of onCreate, after the account checks pass, so it stays null when onCreate
     * returns early.
     */
    private FinishHandler handler;
    private boolean resumed = false;
    /**
     * Filled from the stored account in onCreate and replaced by the intent that the outgoing
     * screen returns with result 61.
     */
    AccountEditIntent accountArgs;
    Account account;

    IncomingAccountEditor incomingForm;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Uri intentUri = getIntent().getData();
        // The URI must start with the string form of the accounts content URI; anything else,
        // including no data, closes the screen at once.
        if (intentUri == null
                || !intentUri.toString().startsWith(MailProviderContract.accounts.toString())) {
            finish();
            return;
        }
        // parseId reads the last path segment as a long; for example …/accounts/42 gives 42. A
        // non-numeric last segment throws NumberFormatException.
        long accountId = ContentUris.parseId(intentUri);
        // The provider check and the pool lookup must both succeed before any view is built; if
        // either fails the activity just finishes.
        if (!Account.exists(this, accountId)) {
            finish();
            return;
        }
        account = AccountPool.AccountLookup.getAccount(this, accountId);
        if (account == null) {
            finish();
            return;
        }

        accountArgs = new AccountEditIntent(getIntent());
        accountArgs.fillFromAccount(this, account);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        incomingForm = new IncomingAccountEditor(this, accountArgs);
        incomingForm.initViews();
        incomingForm.discardButton.setOnClickListener(new IncomingSaveClickListener2(this));
        incomingForm.nextButton.setOnClickListener(new IncomingCancelClickListener(this));
        // The views must exist before loadAccount fills them. restoreState runs after loading, so
        // the saved UI values are applied on top of the stored account values.
        incomingForm.loadAccount();
        incomingForm.updateNextButton();
        incomingForm.showIncomingSettings();
        if (savedState != null) {
            incomingForm.restoreState(savedState);
        }
        handler = new FinishHandler(this);

        // For OAuth2-password accounts the network is checked up front; here the result is only
        // logged.
        if (account.isOAuth2Password()) {
            boolean isAvailable = EcAccountUtil.checkNetworkAvailable(this, getFragmentManager(),
                    incomingForm.dialogCallback);
            if (!isAvailable && DebugFlags.debugLog)
                Logger.log("EcEditAccountIncoming", "no network");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null checks are needed because onCreate may have finished before the form was created.
        if (incomingForm != null && incomingForm.overlapLayout != null) {
            incomingForm.overlapLayout.refreshLayout();
        }
        if (incomingForm != null && incomingForm.footerBar != null) {
            incomingForm.footerBar.updateBackgroundStyle(this);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        resumed = true;
        // The account is re-checked on every resume, so the screen closes if the account was
        // removed while it was in the background.
        boolean isValid = Account.exists(this, accountArgs.getAccountId());
        if (!isValid) {
            finish();
            return;
        }

        // Token verification runs on a new plain thread each time the screen resumes.
        if (account.isOAuth2Password()) {
            Thread verifyThread = new Thread(new OAuthVerifyTask(this),
                    "VerifyOAuth2AccessTokenThread");
            verifyThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    final void onBack() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * The checks run in a fixed order: network, then port, then the unchanged shortcut, then field
     * comparisons. Any failing check stops the save.
     */
    final void save() {
        boolean isNetOk = EcAccountUtil.checkNetworkAvailable(getApplicationContext(),
                getFragmentManager(), incomingForm.dialogCallback);
        if (!isNetOk) {
            return;
        }

        String serverPort = incomingForm.portField.getText().toString().trim();
        if (!EcAccountUtil.validatePortNumber(getApplicationContext(), getFragmentManager(),
                serverPort, incomingForm.dialogCallback)) {
            return;
        }

        // Example: the user taps through without editing while isIncomingCheck() is true.
        // Verification is skipped and the outgoing screen opens under request 52.
        if (!incomingForm.hasChanges() && accountArgs.isIncomingCheck()) {
            startActivityForResult(accountArgs.createIntentFor(this, EcEditAccountOutgoing.class),
                    52 /* Outgoing settings screen */);
            return;
        }

        String serverName;
        String serverUser;
        String serverAddress;
        Bundle args;
        serverName = incomingForm.serverField.getText().toString().trim();
        serverUser = incomingForm.usernameField.getText().toString().trim();
        serverAddress = incomingForm.emailField.getText().toString().trim();
        // The comparisons ignore case, and only the first mismatch shows a dialog. If both the
        // address and the server changed, only the address message appears. The address dialog
        // appears only when the new address passes validation.
        if (accountArgs.getEmailAddress().compareToIgnoreCase(serverAddress) != 0) {
            if (EcAccountUtil.validateEmailAddress(getApplicationContext(), getFragmentManager(),
                    serverAddress, incomingForm.dialogCallback)) {
                args = new Bundle();
                args.putString("message", getString(R.string.ec_editAccount_changaddress));
                DialogUtil.showDialogFragment(getFragmentManager(), 2025, args,
                        incomingForm.dialogCallback, dialogListener);
            }
        } else if (accountArgs.getInServer().compareToIgnoreCase(serverName) != 0) {
            args = new Bundle();
            args.putString("message", getString(R.string.ec_editAccount_changserver));
            DialogUtil.showDialogFragment(getFragmentManager(), 2025, args,
                    incomingForm.dialogCallback, dialogListener);
        } else if (accountArgs.getUserName().compareToIgnoreCase(serverUser) != 0) {
            args = new Bundle();
            args.putString("message", getString(R.string.ec_editAccount_changname));
            DialogUtil.showDialogFragment(getFragmentManager(), 2025, args,
                    incomingForm.dialogCallback, dialogListener);
        } else if (EcAccountUtil.indexOfString(EcAccountUtil.protocolNames,
                incomingForm.protocolButton.getText().toString()) != accountArgs.getInProtocol()) {
            args = new Bundle();
            args.putString("message", getString(R.string.ec_editAccount_changprotocol));
            DialogUtil.showDialogFragment(getFragmentManager(), 2025, args,
                    incomingForm.dialogCallback, dialogListener);
        } else {
            // All four values match the stored ones, so verification starts without a confirmation
            // dialog.
            incomingForm.startVerify(this);
        }
    }

    /**
     * Used as the click listener of every confirmation dialog 2025 shown by save(); it is assigned
     * at construction, before onCreate runs.
     */
    public DialogInterface.OnClickListener dialogListener = new DiscardChangesListener(this);

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the screen without setting a result, unlike the outgoing screen, which
        // returns 61.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Protocol and security are saved as indices into their name arrays, not as label text.
        outState.putInt(
                "InProtocol",
                EcAccountUtil.indexOfString(EcAccountUtil.protocolNames,
                        incomingForm.protocolButton.getText().toString()));
        outState.putInt(
                "InSecurityType",
                EcAccountUtil.indexOfString(EcAccountUtil.securityNames,
                        incomingForm.securityButton.getText().toString()));
        // Dropping the saved fragment state stops dialog fragments from being recreated along with
        // the activity.
        if (outState.getParcelable("android:fragments") != null) {
            outState.remove("android:fragments");
        }
    }

    @Override
    protected final void onDestroy() {
        // The pool is reset even when onCreate returned early; that is why the form null check
        // comes after it.
        super.onDestroy();
        EcAccountUtil.resetAccountPool(this);
        if (incomingForm == null) {
            return;
        }
        if (incomingForm.verifyTask != null
                && incomingForm.verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(false) does not interrupt a doInBackground already running. It only marks the
            // task cancelled, so onCancelled runs instead of onPostExecute.
            incomingForm.verifyTask.cancel(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 52 /* Outgoing settings screen */) {
            // Result 61 is the outgoing screen's back path. Its intent, with any edits made there,
            // becomes this screen's state and this screen stays open. Any other code is passed up
            // and this screen closes.
            if (resultCode == 61) {
                setIntent(data);
                accountArgs.setIntent(data);
                return;
            }
            setResult(resultCode, data);
            finish();
        } else if (requestCode == 3009) /* intent to get oauth2 authorization */{
            if (resultCode == 2011) { /* success */
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountIncoming", "Get oauth authorization.");
                String accessToken = data.getStringExtra("access_token");
                String refreshToken = data.getStringExtra("refresh_token");
                long expiresDate = data.getLongExtra("expires_date", 0);
                String tokenType = data.getStringExtra("token_type");
                accountArgs.setAccessToken(accessToken);
                accountArgs.setRefreshToken(refreshToken);
                accountArgs.setExpiresDate(expiresDate);
                accountArgs.setTokenType(tokenType);
                account.setAccessToken(accessToken);
                account.setRefreshToken(refreshToken);
                account.setExpiresDate(expiresDate);
                account.setTokenType(tokenType);
                account.postChange();
                setResult(resultCode, data);
                finish();
            } else if (resultCode == 2012) {/* fail */
                if (DebugFlags.debugLog)
                    Logger.log("EcEditAccountIncoming", "Cannot get oauth authorization.");
                setResult(resultCode, data);
                finish();
            }
        }
    }
}
