/*
 * Handles the confirm button on the restore-account screen. It opens the provider list screen for
 * a result with request code 1, passing the calling activity, the verify-device info and
 * huxAuthReady set to true.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;
import android.content.Intent;

class RestoreAccountClickListener implements DialogInterface.OnClickListener {
    HuxRestoreAccount account = null;
    RestoreAccountClickListener(HuxRestoreAccount account) {
        this.account = account;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(account, com.htc.android.mail.ProviderListScreen.class);
        intent.putExtra("CallingActivity", account.callingActivity);
        intent.putExtra("verifyDeviceInfo", account.verifyDeviceInfo);
        intent.putExtra("huxAuthReady", true);
        account.startActivityForResult(intent, 1);
    }
}
