/*
 * Maps a provider name to its implementation. Only the exact, case-sensitive name Gmail is
 * supported; any other name, including null, yields null.
 */
package com.htc.android.mail.oauth.provider;

import android.content.Context;

public class OAuthProviderFactory {

    public static BaseOAuthProvider create(Context context, String providerName) {
        return "Gmail".equals(providerName) ? new GmailOAuthProvider(context, providerName) : null;
    }
}
