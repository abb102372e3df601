/*
 * Starts validating and saving a new account when clicked. For POP or IMAP params it first asks
 * for storage write permission, handing requestPermission a ValidateAndSaveRunnable for the owner
 * along with request code 4. When requestPermission returns false, this click ends without calling
 * validateAndVerify. Null params or any other protocol go straight to validateAndVerify.
 */
package com.htc.android.mail.setup;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

import java.lang.ref.WeakReference;

class SaveSettingsClickListener implements View.OnClickListener {
    SaveSettingsClickListener(EcNewAccountSaveSettings account) {
        owner = account;
    }

    @Override
    public void onClick(View v) {
        if (owner.params != null && (owner.params.isPop() || owner.params.isImap())) {
            final EcNewAccountSaveSettings.ValidateAndSaveRunnable delayedRunnable = new EcNewAccountSaveSettings.ValidateAndSaveRunnable(owner);
            if (!owner.requestPermission(new WeakReference<Activity>(owner), Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, delayedRunnable)) {
                if (MailSettings.debugLog) {
                    Logger.debug("EcNewAccountSaveSettings", "Return, doesn't have permision:" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                return;
            }
        }
        EcNewAccountSaveSettings.validateAndVerify(owner);
    }

    final EcNewAccountSaveSettings owner;
}
