package com.htc.android.mail.easclient;

import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

import java.util.ArrayList;

/**
 * Tells the user that the server's security policy ("provisionDoc") asks for what this phone
 * can't do, naming those policies. Dialog 0 offers one check of the policy again; dialog 1 offers
 * to ask the server again by syncing the Exchange accounts, which fetches its current policy.
 * Opened when setup fails with code -12 and from the policy error notification.
 */
public class EASPolicyNotSufficientDialog extends TranslucentActivity {
	private static final String TAG = "EASPolicyNotSufficientDialog";

	EASProvisionDoc provisionDoc;
	/**
	 * 0 or 1: which of the two dialogs showPolicyDialog showed last.
	 */
	int dialogState = 0;
	int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the dialog shows over the activity underneath.
		getWindow().getDecorView().setBackground(null);
		provisionDoc = getIntent().getParcelableExtra("provisionDoc");
		// Without the policy there is nothing to name or check, so the activity closes at once.
		if (provisionDoc == null) {
			EasLog.error(TAG, "onCreate(): no provisionDoc, finish");
			finish();
			return;
		}
		showPolicyDialog(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The dialog is shown again by onCreate, so its fragment is not restored.
		if (outState.getParcelable("android:fragments") != null) {
			outState.remove("android:fragments");
		}
	}

	void showPolicyDialog(int state) {
		dialogState = state;
		// Only one policy dialog at a time: the one already showing is closed before the next is
		// shown.
		DialogUtil.dismissDialogs(getFragmentManager());
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.policy_error_title));
		args.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dlg_title_try_again));
		args.putString("NEGATIVE_BUTTON_TEXT", getString(R.string.dialog_close));
		if (state == 0) {
			// The message for error 1022, then one "<name>" line per unmet policy; two unmet
			// policies add two lines.
			StringBuilder message = new StringBuilder(SyncException.getErrorMessage(this, 1022, "com.htc.android.mail.eas"));
			ArrayList<String> unsatisfied = ProvisionUtil.getUnsatisfiedPolicies(this, provisionDoc);
			for (String policy : unsatisfied) {
				message.append(System.lineSeparator()).append("<").append(policy).append(">");
			}
			args.putString("message", message.toString());
			// Both dialogs share the title and buttons and differ only in their message and
			// listeners.
			DialogUtil.showDialogFragment(getFragmentManager(), 2025, args, null,
					new RetryOrFinishClickListener(this), new FinishClickListener2(this), new EASPolicyCancelListener(this));
		} else {
			args.putString("message", getString(R.string.eas_policy_not_sufficient_retry));
			DialogUtil.showDialogFragment(getFragmentManager(), 2025, args, null,
					new RetryClickListener(this), new FinishClickListener2(this), new FinishCancelListener(this));
		}
	}

	/**
	 * Action 1 checks the policy against this phone again: it may be met now, for example once an
	 * app the policy forbids is gone. Action 2 asks the server again.
	 */
	void handleAction(int action) {
		retryCount++;
		// A policy that is still not met moves to dialog 1 instead of syncing.
		if (action == 1 && !ProvisionUtil.isPolicyAllowed(this, provisionDoc)) {
			showPolicyDialog(1);
			return;
		}
		// Action 2, and action 1 once the policy is met, start a sync of each account returned for
		// type 4.
		Account[] accounts = AccountPool.AccountLookup.getInstance(this).getAccounts(this, 4);
		for (Account account : accounts) {
			Intent sync = EasCommon.intentForAction("com.htc.android.mail.intent.startSync", this, EASAppSvc.class);
			sync.putExtra("accountId", account.getAccountId());
			startService(sync);
		}
		// Finishes whether or not any sync was started, including when there are no accounts.
		finish();
	}
}
