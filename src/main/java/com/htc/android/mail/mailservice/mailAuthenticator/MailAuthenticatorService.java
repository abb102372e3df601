package com.htc.android.mail.mailservice.mailAuthenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.setup.EcNewAccountSetup;

/**
 * Account authenticator of the POP3/IMAP account type "com.htc.android.mail". Adding an account
 * from the system opens the program's own setup screen, which answers the response when the
 * account is saved (EcNewAccountSaveSettings). The provider-specific services extend it with the
 * provider that their setup starts with.
 */
public class MailAuthenticatorService extends Service {
    MailAccountAuthenticator authenticator;

    /** The provider whose setup addAccount opens; "Other" takes any address. */
    protected String getProvider() {
        return "Other";
    }

    /** The setup screen that adds an account of this type. */
    protected Intent createSetupIntent() {
        Intent intent = new Intent(this, EcNewAccountSetup.class);
        intent.putExtra("provider", getProvider());
        return intent;
    }

    /**
     * Static, so it keeps its own reference to the service and asks it for the setup intent of the
     * subclass in use.
     */
    public static class MailAccountAuthenticator extends AbstractAccountAuthenticator {
        private final MailAuthenticatorService service;

        public MailAccountAuthenticator(MailAuthenticatorService service) {
            super(service);
            this.service = service;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            if (DebugFlags.debugLog)
                Logger.log("MailAuthenticator", "addAccount> " + accountType);
            Intent intent = service.createSetupIntent();
            // The setup screen needs this response to answer the account manager when the account
            // is saved.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            if (options != null) {
                // The caller's CallingActivity is passed on, and becomes 96 when options lack it.
                // Without options the extra is left out.
                intent.putExtra("CallingActivity", options.getInt("CallingActivity", 96));
            }
            Bundle bundle = new Bundle();
            // The system starts the setup screen; the account is added there.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, so onBind always has an authenticator to hand out.
        authenticator = new MailAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the account manager's authenticator action gets the binder. A null intent or any
        // other action gets null.
        if (intent == null || !AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return null;
        }
        return authenticator.getIBinder();
    }
}
