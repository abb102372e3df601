package com.htc.android.mail.easclient;

import android.content.Context;

import com.htc.android.mail.R;

/**
 * The progress dialog shown while the Exchange service works on a setup task: it names the task
 * (auto-discover, server test, account creation or deletion) and blocks the search key.
 */
public class AutoDiscoverDialog extends com.htc.lib1.cc.app.j {

	/**
	 * The tasks the dialog can name; setDialogType picks the text for each.
	 */
	public enum TaskType {
		CREATE_ACCOUNT,
		DELETE_ACCOUNT,
		AUTO_DISCOVER,
		TEST_SERVER,
	}

	/** The tasks under the name the dialog's callers give them. */
	public static final class DialogType {
		public static final TaskType CREATE_ACCOUNT = TaskType.CREATE_ACCOUNT;
		public static final TaskType DELETE_ACCOUNT = TaskType.DELETE_ACCOUNT;
		public static final TaskType AUTO_DISCOVER = TaskType.AUTO_DISCOVER;
		public static final TaskType TEST_SERVER = TaskType.TEST_SERVER;
	}

	public AutoDiscoverDialog(Context context) {
		super(context);
		b(true);
		// The constructor sets up a cancellable dialog; setCancelEnabled(false) swaps in the
		// blocking key listener.
		setOnKeyListener(new SearchKeyIgnoreListener(this));
		// Auto-discover is the task until a caller sets another.
		setDialogType(TaskType.AUTO_DISCOVER);
	}

	public void setDialogType(TaskType type) {
		int text;
		// Any case the table gives other than 1, 2 or 4 shows the auto-discover text.
		switch (AccountActionSwitchMap.$SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType[type.ordinal()]) {
		case 1:
			text = R.string.eas_dialog_create_account;
			break;
		case 2:
			text = R.string.eas_dialog_delete_account;
			break;
		case 4:
			text = R.string.eas_dialog_test_server;
			break;
		default:
			text = R.string.eas_dialog_auto_discover;
			break;
		}
		a(getContext().getText(text));
	}

	/** A dialog that may not be cancelled also keeps the search key from acting. */
	public void setCancelEnabled(boolean enabled) {
		// Back, touches outside the dialog and the key listener all follow the same switch.
		setCancelable(enabled);
		setCanceledOnTouchOutside(enabled);
		setOnKeyListener(enabled ? new SearchKeyIgnoreListener(this) : new SearchKeyBlockListener(this));
	}
}
