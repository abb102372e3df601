/*
 * Shows confirmation dialog 2019 when the delete-account preference is clicked. The fragment's
 * confirmDeleteListener is attached, so confirming continues the flow in ConfirmDeleteListener.
 */
package com.htc.android.mail.accountsettings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class DeleteAccountClickListener implements OnPreferenceClickListener {

	DeleteAccountClickListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

    @Override
    public boolean onPreferenceClick(Preference arg0) {

        // Prompt for confirmation.
        Logger.log(fragment.logTag, "Hero setting delete account>" + fragment.accountId);
        Bundle pref = new Bundle();
        // The align_ui_to_google flag goes in the dialog's argument bundle, and no dialog hook is
        // passed.
        pref.putBoolean("align_ui_to_google", true);
        DialogUtil.showDialogFragment(fragment.getFragmentManager(), 2019, pref, null, fragment.confirmDeleteListener);

        return true;
    }

}
