/*
 * Account-authenticator service whose addAccount returns an intent for the Exchange setup wizard
 * with a WindowsLive account type. onBind returns the authenticator's binder only for the standard
 * authenticator action. When no mail account matches, getAccountRemovalAllowed binds EASAppSvc,
 * waits for the connection, deletes the Exchange account and unbinds before answering with the
 * default. The other authenticator callbacks return null.
 */
package com.htc.android.mail.eassvc.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

public class WindowsLiveAuthenticatorService extends Service {
    WindowsLiveAccountAuthenticator authenticator;

    public static class WindowsLiveAccountAuthenticator extends AbstractAccountAuthenticator {
        /**
         * conn, service and serviceReady live only for one getAccountRemovalAllowed call and are
         * reset to null at its end.
         */
        private AuthenticatorServiceConnection conn;
        private Context context;
        private EasPimService service;
        private ConditionVariable serviceReady;

        /**
         * Fills service from the binder and opens serviceReady, releasing the thread blocked in
         * getAccountRemovalAllowed.
         */
        private class AuthenticatorServiceConnection implements ServiceConnection {
            private AuthenticatorServiceConnection() {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                if (EasLog.verbose) {
                    EasLog.log("WindowsLiveAuthenticator", "onServiceConnected");
                }
                WindowsLiveAccountAuthenticator.this.service = EasPimService.EasPimServiceStub.asInterface(service);
                WindowsLiveAccountAuthenticator.this.serviceReady.open();
            }

            public void onServiceDisconnected(ComponentName name) {
                if (EasLog.verbose) {
                    EasLog.log("WindowsLiveAuthenticator", "onServiceDisconnected");
                }
                // Only the reference is cleared; a waiting caller is released by
                // onServiceConnected alone.
                WindowsLiveAccountAuthenticator.this.service = null;
            }
        }

        public WindowsLiveAccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Nothing is created here: the bundle's intent entry holds an Intent for the setup
         * activity, which the account manager caller starts, and the response travels with it so
         * the wizard can report the result.
         */
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            EasLog.log("WindowsLiveAuthenticator", "> addAccount");
            Intent intent = new Intent();
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.ExchangeSvrSetting");
            intent.putExtra("accountAuthenticatorResponse", response);
            intent.putExtra("intent.eas.mode.wizard", true);
            intent.putExtra("extra.mail.eas.account_type", "WindowsLive");
            // CallingActivity defaults to 96 when the caller's options lack it.
            intent.putExtra("CallingActivity", options.getInt("CallingActivity", 96));
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", intent);
            EasLog.log("WindowsLiveAuthenticator", "< addAccount");
            return bundle;
        }

        /**
         * This and the remaining callbacks below return null and do no work.
         */
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            EasLog.log("WindowsLiveAuthenticator", "> getAccountRemovalAllowed");
            boolean bindResult = false;
            // A matching mail account skips the Exchange deletion entirely; only an unmatched
            // account goes through EASAppSvc.
            com.htc.android.mail.Account mailAccount = AccountPool.AccountLookup.findByAuth(this.context, account);
            if (mailAccount != null) {
                EasLog.log("WindowsLiveAuthenticator", "getAccountRemovalAllowed: mailAccount delete");
                mailAccount.isConnected();
            } else {
                EasLog.log("WindowsLiveAuthenticator", "getAccountRemovalAllowed: deleteExchangeAccount");
                this.conn = new AuthenticatorServiceConnection();
                // A fresh, closed ConditionVariable for each call, so block below waits for this
                // call's connection.
                this.serviceReady = new ConditionVariable(false);
                // BIND_AUTO_CREATE starts EASAppSvc if needed; the application context keeps the
                // binding independent of the caller.
                bindResult = this.context.getApplicationContext().bindService(EasCommon.intentForClass(this.context, EASAppSvc.class), this.conn, Context.BIND_AUTO_CREATE);
                if (!bindResult) {
                    EasLog.error("WindowsLiveAuthenticator", "Fail to bind EAS AppSvc!");
                    // If binding fails, nothing is deleted from the service, but removal is still
                    // answered with the default.
                    return super.getAccountRemovalAllowed(response, account);
                }
                // block has no timeout: if EASAppSvc never connects, this call never returns.
                this.serviceReady.block();
                EasLog.log("WindowsLiveAuthenticator", "getAccountRemovalAllowed: service block open");
                if (this.service != null) {
                    try {
                        // Any exception from the lookup or the deletion is printed, and removal
                        // still proceeds.
                        long accountId = this.service.getAccountId(account.name);
                        this.service.deleteExchangeAccount(accountId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    EasLog.error("WindowsLiveAuthenticator", "getAccountRemovalAllowed ERROR! mService is null");
                }
                // Opening again leaves no thread waiting on the condition; then all three fields
                // are cleared so the next removal binds afresh.
                this.serviceReady.open();
                this.serviceReady = null;
                if (bindResult && this.conn != null) {
                    this.context.getApplicationContext().unbindService(this.conn);
                }
                this.conn = null;
                this.service = null;
            }
            EasLog.log("WindowsLiveAuthenticator", "< getAccountRemovalAllowed");
            // The default AbstractAccountAuthenticator answer allows the removal.
            return super.getAccountRemovalAllowed(response, account);
        }

        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }

    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every accepted onBind returns its binder.
        this.authenticator = new WindowsLiveAccountAuthenticator(this);
    }

    public IBinder onBind(Intent intent) {
        // A null intent or any other action gets no binder.
        if (intent == null || !"android.accounts.AccountAuthenticator".equals(intent.getAction())) {
            return null;
        }
        return this.authenticator.getIBinder();
    }
}
