/*
 * Holds a lookup table that turns each AutoDiscoverDialog.TaskType ordinal into a fixed case
 * number from 1 to 4, so a switch over task types can index this array rather than the enum
 * ordinals themselves.
 */
package com.htc.android.mail.easclient;

class AccountActionSwitchMap
{
	/**
	 * Sized to the enum's constant count at load time; any slot not filled below keeps 0, which
	 * matches none of the case numbers.
	 */
	static final int[] $SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType = new int[AutoDiscoverDialog.TaskType.values().length];

	// A constant missing at runtime is skipped
	static {
		try {
			$SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType[AutoDiscoverDialog.TaskType.CREATE_ACCOUNT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType[AutoDiscoverDialog.TaskType.DELETE_ACCOUNT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType[AutoDiscoverDialog.TaskType.AUTO_DISCOVER.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$htc$android$mail$easclient$AutoDiscoverDialog$TaskType[AutoDiscoverDialog.TaskType.TEST_SERVER.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
