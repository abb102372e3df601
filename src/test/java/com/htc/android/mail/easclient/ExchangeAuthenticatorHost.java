/*
 * Shadows AccountManager so that addAccount runs synchronously in the test. It records the request
 * options and gets the authenticator by calling onBind on EasScreens.current with the
 * AccountAuthenticator intent. It then calls the authenticator's addAccount with a response that
 * keeps only the result bundle, and returns a future that is already done. The caller's callback
 * is posted to the main looper, so a test must idle that looper to see it. EasScreens.startService
 * has to run first, because that is where current is set.
 */
package com.htc.android.mail.easclient;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The system's part of AccountManager.addAccount, which Robolectric lacks: the request goes to the
 * authenticator that the Exchange service gives for "android.accounts.AccountAuthenticator", and
 * its result comes back to the caller's callback on the main thread.
 */
@Implements(AccountManager.class)
public class ExchangeAuthenticatorHost extends ShadowAccountManager {
    /** The options of every request, oldest first. */
    static final List<Bundle> requests = new ArrayList<Bundle>();

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        // Options are appended in call order to a static list, so tests can read what each request
        // carried.
        requests.add(options);
        // A one-element array is a holder the anonymous response can write into, since a captured
        // local must be effectively final.
        final Bundle[] result = new Bundle[1];
        try {
            // The result is read only after this call returns. A result sent later from another
            // thread would not be in result[0] when the future is queried.
            IAccountAuthenticator.Stub.asInterface(EasScreens.current.onBind(
                    new Intent("android.accounts.AccountAuthenticator"))).addAccount(
                    new IAccountAuthenticatorResponse.Stub() {
                        @Override
                        public void onResult(Bundle value) {
                            result[0] = value;
                        }

                        @Override
                        public void onRequestContinued() {
                        }

                        // Errors and continuations are dropped, so in those cases the future's
                        // result stays null.
                        @Override
                        public void onError(int code, String message) {
                        }
                    }, accountType, authTokenType, requiredFeatures, options);
        } catch (Exception e) {
            // Any binder or authenticator failure becomes an assertion failure in the test.
            throw new AssertionError(e);
        }
        // The future reports done and never cancelled, and both getResult forms return the stored
        // bundle at once, ignoring any timeout.
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterrupt) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() {
                return result[0];
            }

            public Bundle getResult(long timeout, TimeUnit unit) {
                return result[0];
            }
        };
        if (callback != null) {
            // The callback always runs on the main looper, whatever handler the caller passed.
            new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
        }
        return future;
    }
}
