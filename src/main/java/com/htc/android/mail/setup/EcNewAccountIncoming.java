/*
 * First step of creating a new account: the incoming-server settings. The form is built from a
 * SmartLoginIntent and starts with defaults for the email domain. checkAccount checks, in order,
 * the network, an existing account with the same address, and the port. It then either opens
 * EcNewAccountOutgoing under request 51, when the form is unchanged and the incoming check flag is
 * set, or starts verification. Back returns result 60 with the typed address and password added to
 * the intent. A 60 from the outgoing screen is adopted as this screen's state.
 */
package com.htc.android.mail.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.DialogUtil;

public class EcNewAccountIncoming extends MailActivity {

    private static boolean logEnabled = DebugFlags.debugLog;

    private SmartLoginIntent accountArgs;

    private boolean resumed = false;

    /**
     * Package-visible so that the click listeners and the verify callback can reach the fields.
     */
    EcNewAccountIncomingScreen accountForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (logEnabled)
            Logger.log("EcNewAccountIncoming", "EcNewAccountScreen1 on Create>");

        accountArgs = new SmartLoginIntent(getIntent());
        accountForm = new EcNewAccountIncomingScreen(this, accountArgs);
        accountForm.initViews();

        accountForm.previousButton.setOnClickListener(new IncomingNextClickListener(this));
        accountForm.nextButton.setOnClickListener(new IncomingSaveClickListener(this));
        // Defaults are loaded before updateNextButton, so the button state reflects the prefilled
        // values; any saved state is applied last.
        accountForm.loadDefaultsForDomain();
        accountForm.updateNextButton();
        accountForm.showIncomingHint();

        if (savedInstanceState != null) {
            accountForm.restoreState(savedInstanceState);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (accountForm != null && accountForm.overlapLayout != null) {
            accountForm.overlapLayout.refreshLayout();
        }
        if (accountForm != null && accountForm.footerBar != null) {
            accountForm.footerBar.updateBackgroundStyle(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    final void onBack() {
        finishWithResult();
    }

    private void finishWithResult() {
        // Both "emailAddress" and "useName" receive the email field's text; the password goes
        // under "password".
        Intent intent = accountArgs.getIntent();
        intent.putExtra("emailAddress", accountForm.emailInput.getText().toString());
        intent.putExtra("useName", accountForm.emailInput.getText().toString());
        intent.putExtra("password", accountForm.passwordInput.getText().toString());
        // Result 60 is the code that the caller treats as going back with updated values.
        setResult(60, accountArgs.getIntent());
        finish();
    }

    final void checkAccount() {
        boolean isNetOk = EcAccountUtil.checkNetworkAvailable(getApplicationContext(),
                getFragmentManager(), accountForm.verifyCallback);
        if (!isNetOk) {
            return;
        } else if (EcAccountUtil.hasDuplicateAccount(this, accountForm.emailInput.getText()
                .toString())) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.account_same_address_warning));
            DialogUtil.showDialogFragment(getFragmentManager(), 2024, args,
                    accountForm.verifyCallback);
            return;
        }

        String serverPort = accountForm.portInput.getText().toString().trim();
        if (!EcAccountUtil.validatePortNumber(getApplicationContext(), getFragmentManager(),
                serverPort, accountForm.verifyCallback)) {
            return;
        }

        boolean changed = !accountForm.isAccountUnchanged();
        // Example: the user taps through with the prefilled form unchanged while isIncomingCheck()
        // is true. Verification is skipped and the outgoing screen opens under request 51.
        if (!changed && accountArgs.isIncomingCheck()) {
            startActivityForResult(
                    accountArgs.createIntentFor(this, EcNewAccountOutgoing.class),
                    51/* Outgoing server configuration activity */);
            return;
        }

        if (logEnabled)
            Logger.log("EcNewAccountIncoming", "checkAccountWithPop3>");
        accountForm.verifySettings(this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Protocol and security are stored as indices into their name arrays, under the same keys
        // as on the edit screen.
        outState.putInt("InProtocol",
                EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, accountForm.protocolButton.getText().toString()));
        outState.putInt("InSecurityType",
                EcAccountUtil.indexOfString(EcAccountUtil.securityNames, accountForm.securityButton.getText().toString()));
        if (outState.getParcelable("android:fragments") != null) {
            outState.remove("android:fragments");
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        EcAccountUtil.resetAccountPool(this);
        // Both background tasks are only marked cancelled; cancel(false) does not interrupt a
        // doInBackground already running.
        if (accountForm.verifyTask != null
                && accountForm.verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
            accountForm.verifyTask.cancel(false);
        }
        if (accountForm.protocolChangeTask != null
                && accountForm.protocolChangeTask.getStatus() == AsyncTask.Status.RUNNING) {
            accountForm.protocolChangeTask.cancel(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 51/* Outgoing server configuration activity */) {
            // Result 60 is the outgoing screen's back path: its intent is adopted and this screen
            // stays open. Any other code is passed up and this screen closes.
            if (resultCode == 60) {
                setIntent(data);
                accountArgs.setIntent(data);
                return;
            }
            setResult(resultCode, data);
            finish();
        }
    }
}
