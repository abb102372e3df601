package com.htc.android.mail.eassvc.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.ssl.SimpleX509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Makes the HTTP clients of the Exchange service and keeps the proxy choice: the device proxy
 * (system properties http.proxyHost/http.proxyPort) is used for an account once a request through
 * it succeeded, and globally while an account is being set up through it.
 */
public class HttpClientFactory {
    private static final String PREFS = "eas_http";
    private static final String KEY_USE_PROXY = "useProxy";
    private static final String KEY_ACCOUNT_PROXY = "accountProxy_";
    /** Connection and socket timeouts; a Ping waits longer (its heartbeat plus this). */
    static final int TIMEOUT_MS = 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AndroidHttpClient createHttpClient(Context context, ExchangeAccount account) {
        // Each call returns a new client, which the caller must close.
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android-EAS/1.0", context);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        // the user chose Continue on the server's untrusted certificate (account id -1 while it
        // is set up): its certificate is taken as it is
        if (account != null && EasCommonUtil.hasPassCertificate(context, account.accountId)) {
            try {
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[] {new SimpleX509TrustManager()}, new SecureRandom());
                SSLSocketFactory ssl = new SSLSocketFactory(tls.getSocketFactory());
                ssl.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", ssl, 443));
            } catch (GeneralSecurityException e) {
                EasLog.warn("HttpClientFactory", "createHttpClient: " + e);
            }
        }
        return client;
    }

    public static void setUseProxy(Context context, boolean use) {
        // apply() writes in the background; reads in this process see the new value at once.
        prefs(context).edit().putBoolean(KEY_USE_PROXY, use).apply();
    }

    public static boolean isUseProxy(Context context) {
        return prefs(context).getBoolean(KEY_USE_PROXY, false);
    }

    public static void setAccountUseProxy(Context context, long accountId, boolean use) {
        prefs(context).edit().putBoolean(KEY_ACCOUNT_PROXY + accountId, use).apply();
    }

    /** Whether requests of the account go through the device proxy. */
    public static boolean useProxy(Context context, long accountId) {
        // Without a device proxy host, stored choices are ignored, even if set.
        if (!hasDeviceProxy(context)) {
            return false;
        }
        // The global flag or the per-account key enables the proxy (account 7 uses
        // "accountProxy_7").
        return isUseProxy(context) || prefs(context).getBoolean(KEY_ACCOUNT_PROXY + accountId, false);
    }

    public static boolean hasDeviceProxy(Context context) {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * Forgets the proxy choices: the global one always, and the per-account ones too unless
     * keepAccounts is set.
     */
    public static void reset(Context context, boolean keepAccounts) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // keepAccounts removes only the global flag. Otherwise clear() wipes every key in the
        // file, every account's included.
        if (keepAccounts) {
            editor.remove(KEY_USE_PROXY);
        } else {
            editor.clear();
        }
        editor.apply();
    }
}
