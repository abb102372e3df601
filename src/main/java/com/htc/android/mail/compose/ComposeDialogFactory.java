/*
 * Builds dialogs for a JavaScriptHelper owner through the DialogHook callbacks. createDialog makes
 * the one alert it knows and attaches a ViewUrlClickListener that holds the URL read from the
 * bundle; customizeDialog only logs.
 */
package com.htc.android.mail.compose;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.ac;

class ComposeDialogFactory implements DialogUtil.AppDialogFragment.DialogHook {
    final JavaScriptHelper owner;

    ComposeDialogFactory(JavaScriptHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Dialog createDialog(int dlgId, Bundle data) {
        ac dialog = null;
        // A null bundle is replaced by an empty one, so the lookup below returns its empty-string
        // default instead of throwing.
        if (data == null) {
            data = new Bundle();
        }

        String url = null;
        // Only id 2025 is handled. Any other id leaves dialog null, and null is returned.
        switch (dlgId) {
            case 2025:
                url = data.getString(JavaScriptHelper.urlKey, "");
                dialog = DialogUtil.createHtcAlertDialog((Activity)owner.context, dlgId, data, new ViewUrlClickListener(this, url));
                break;
        }
        return dialog;
    }

    @Override
    public void customizeDialog(int dlgId, Dialog dialog, Bundle extras) {
        if (MailSettings.debugLog) {
            Logger.debug("JavaScriptHelper", "onPrepareDialog>"  + dlgId);
        }
    }   
}
