/*
 * Drives the start and end of local account deletion for MailSettingsFragment on the looper of the
 * thread that builds the fragment. Message 12, sent by onActivityResult for request 3005, locks
 * the screen, shows the progress dialog and starts DeleteAccountThread. Message 3, posted by that
 * thread when it finishes, clears isDeleting, adds to the result flags and closes the activity.
 */
package com.htc.android.mail.accountsettings;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.util.DialogUtil;

class DeleteAccountHandler extends Handler {

	DeleteAccountHandler(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 12:

				// Set first so that ConfirmDeleteListener ignores further confirm taps.
				fragment.isDeleting = true;

				DialogUtil.showDialogFragment(fragment.getFragmentManager(), 11, null, fragment.dialogListener, false);

				// The account_info entry is gone when loadAccount has removed it, so it is touched
				// only while hasAccountInfo is true.
				if (fragment.hasAccountInfo) {
					fragment.screen.findPreference("account_info").setEnabled(false);
					fragment.screen.findPreference("account_info").setSelectable(false);
				}

				fragment.screen.findPreference("receive_send").setEnabled(false);
				fragment.screen.findPreference("receive_send").setSelectable(false);

				fragment.screen.findPreference("display_setting").setEnabled(false);
				fragment.screen.findPreference("display_setting").setSelectable(false);

				fragment.screen.findPreference("account_detail_delete_account").setEnabled(false);
				fragment.screen.findPreference("account_detail_delete_account").setSelectable(false);

				fragment.screen.findPreference("misc").setEnabled(false);
				fragment.screen.findPreference("misc").setSelectable(false);

				fragment.new DeleteAccountThread(0).start();

				break;
			case 3:
				if (DebugFlags.debugLog) {
				    Log.d(fragment.logTag , "[ATS][com.htc.android.mail][delete_account][successful]");
				}

				if (DebugFlags.debugLog) {
				Log.v(fragment.logTag, ">>>mDelAccountHandler:  MSG_DELETE_ACCOUNT_END");
				}

				fragment.isDeleting = false;

				// The flag is ORed in, so flags already set by onActivityResult are kept.
				fragment.resultFlags |= 0x7d8;
				// getActivity is null if the fragment has been detached by the time the thread
				// reports back, and then no result is set.
				if (fragment.getActivity() != null) {
					fragment.getActivity().setResult(2008);
					fragment.getActivity().finish();
				}

				break;
		}

	}

}
