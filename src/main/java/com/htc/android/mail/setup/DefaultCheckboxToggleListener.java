/*
 * Flips the host's default-account checkbox each time the clicked view fires, so the whole row
 * works as the toggle. It logs the click first when SaveSettingsView.debugLog is on.
 */
package com.htc.android.mail.setup;

import android.view.View;

import com.htc.android.mail.Logger;

class DefaultCheckboxToggleListener implements View.OnClickListener {

    final SaveSettingsView host;

    DefaultCheckboxToggleListener(SaveSettingsView host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (SaveSettingsView.debugLog) {
            Logger.debug("EcEditAccountSaveSettingsUI", "HtcCheckBox mDefaultChkboxListItem is clicked");
        }
        if (host.defaultAccountCheck.isChecked()) {
            host.defaultAccountCheck.setChecked(false);
        } else {
            host.defaultAccountCheck.setChecked(true);
        }
    }

}
