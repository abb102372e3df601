package com.htc.android.mail.eassvc.provision;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.util.EasLog;

import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;

/**
 * The lock screen's recovery password for the accounts whose policy allows password recovery
 * (PasswordRecoveryEnabled = 1): sent with Settings/DevicePassword. A password that could not be
 * sent waits in the service's preferences and goes with the next check.
 */
public class RecoveryPasswordHelper {
    private static final String TAG = "RecoveryPassword";
    private static final String PREFS = "eas_recovery_password";

    /** Sends a waiting password, if there is one. */
    public static void checkUpload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Null means nothing is waiting. A stored password stays until a run finishes with no
        // failure.
        String password = prefs.getString("pending", null);
        if (password == null) {
            return;
        }
        ExchangeAccountList accounts = com.htc.android.mail.eassvc.EASAppSvc.getAccountList();
        // Without an account list, the password keeps waiting for a later check.
        if (accounts != null) {
            uploadPassword(accounts, context, null, password);
        }
    }

    /** Sends the password to every account that asks for it; keeps it when a send failed. */
    public static void uploadPassword(ExchangeAccountList accounts, Context context, RequestController controller, String password) {
        boolean failed = false;
        for (ExchangeSyncSources src : accounts.getActiveAccounts()) {
            EASProvisionDoc doc = src.provisionSettings != null ? src.provisionSettings.provisionDoc : null;
            // Only the exact text "1" counts. Accounts without a policy document are skipped.
            if (doc == null || !"1".equals(doc.PasswordRecoveryEnabled)) {
                continue;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                WbxmlSerializer s = SyncManager.serializer(out, 18);
                s.startTag(null, "Settings").startTag(null, "DevicePassword").startTag(null, "Set");
                s.startTag(null, "Password").text(password).endTag(null, "Password");
                s.endDocument();
                HttpResponse response = SyncManager.execute(context, src.account, src.getHttpClient(),
                        SyncManager.createPost(src.account, "Settings", src.policyKey, out.toByteArray()));
                SyncManager.checkResponse(context, src.account, response);
                SyncManager.readBody(response);
            } catch (Exception e) {
                // Any failure while building, sending or checking marks the run failed, but the
                // loop goes on to the next account.
                failed = true;
                EasLog.error(TAG, src, "uploadPassword: " + e);
            }
        }
        // One failure keeps the password for all accounts, so the next check sends it again to
        // those that already took it. When no account asks for it, the password is dropped.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (failed) {
            editor.putString("pending", password);
        } else {
            editor.remove("pending");
        }
        editor.apply();
    }
}
