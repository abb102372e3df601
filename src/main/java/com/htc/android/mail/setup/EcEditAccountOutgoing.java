/*
 * Second step of editing an account: the outgoing-server settings. The state arrives as an
 * AccountEditIntent built from the incoming screen's intent. save() checks the network and the
 * port. It then either opens EcEditAccountSaveSettings under request 52, when nothing changed and
 * the outgoing check flag is set, or hands verification to the form. Back returns result 61 with
 * the current intent, which the incoming screen adopts as its own state. A 61 from the save screen
 * is adopted here the same way, and any other result is passed up.
 */
package com.htc.android.mail.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.MailActivity;

public class EcEditAccountOutgoing extends MailActivity {
    /**
     * Built only from the launching intent; unlike the incoming screen, this screen does no
     * provider lookup in onCreate.
     */
    private AccountEditIntent accountArgs;
    private boolean resumed = false;
    private OutgoingServerForm accountForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountArgs = new AccountEditIntent(getIntent());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        accountForm = new OutgoingServerForm(this, accountArgs);
        accountForm.initViews();

        accountForm.previousButton.setOnClickListener(new PreviousClickListener(this));
        accountForm.nextButton.setOnClickListener(new NextClickListener2(this));
        accountForm.prepareView();
        accountForm.updateNextButton();
        accountForm.loadSettings();
        // Restoring after loadSettings lets the saved UI values override the loaded settings.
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
    protected final void onResume() {
        super.onResume();
        resumed = true;
        // The account is re-checked on every resume, so the screen closes if the account was
        // deleted meanwhile.
        boolean isValid = Account.exists(this, accountArgs.getAccountId());
        if (!isValid) {
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    final void onBack() {
        finishWithResult();
    }

    final void save() {
        boolean isNetOk = EcAccountUtil.checkNetworkAvailable(getApplicationContext(),
                getFragmentManager(), accountForm.dialogCallback);
        if (!isNetOk) {
            if (DebugFlags.debugLog) Logger.log("EcEditAccountOutgoing", "no network");
            return;
        }

        String serverPort = accountForm.outPortEdit.getText().toString().trim();
        if (!EcAccountUtil.validatePortNumber(getApplicationContext(), getFragmentManager(),
                serverPort, accountForm.dialogCallback)) {
            if (DebugFlags.debugLog) Logger.log("EcEditAccountOutgoing", "wront port number");
            return;
        }

        // Example: the user opens this screen and presses save without editing while
        // isOutgoingCheck() is true. Verification is skipped and the save screen opens directly.
        if (!accountForm.hasChanges() && accountArgs.isOutgoingCheck()) {
            startActivityForResult(
                    accountArgs.createIntentFor(this, EcEditAccountSaveSettings.class),
                    52);
            return;
        }

        // Reached only when the network is up, the port is valid, and either something changed or
        // the outgoing check flag is not set.
        accountForm.verifySettings(this);
    }

    private void finishWithResult() {
        // Result 61 with the current intent tells the incoming screen to take over these values
        // and stay open.
        setResult(61, accountArgs.getIntent());
        finish();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 52) {
            // Result 61 is the save screen's back path: its intent is adopted and this screen
            // stays open. Any other code is passed up and this screen closes.
            if (resultCode == 61) {
                setIntent(data);
                accountArgs.setIntent(data);
                return;
            }
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the security choice is saved, as its index in securityNames.
        outState.putInt("OutSecurityType",
                EcAccountUtil.indexOfString(EcAccountUtil.securityNames, accountForm.securityButton.getText().toString()));
        if (outState.getParcelable("android:fragments") != null) {
            outState.remove("android:fragments");
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        EcAccountUtil.resetAccountPool(this);
        // accountForm is always assigned in onCreate, which has no early return; a running verify
        // task is only marked cancelled, not interrupted.
        if (accountForm.verifyTask != null
                && accountForm.verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
            accountForm.verifyTask.cancel(false);
        }
     }

}
