/*
 * Listens for a sync-interval update broadcast and acts the first time its extras hold a non-empty
 * parcelable array under any of the listed account package names. When that happens, the whole
 * extras bundle goes to MailIntentService and the receiver disables itself. onReceive runs
 * hasSyncState, then startSyncStateService, then disableService in that order. Disabling the
 * component keeps later broadcasts from reaching it until it is enabled again. A bundle with no
 * such entry leaves the receiver enabled, so it checks the next broadcast.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class AccountSyncStateReceiver extends BroadcastReceiver {
	/**
	 * These are the keys looked up in the broadcast extras. The loop stops at the first key with a
	 * non-empty array, so their order only changes how early it ends.
	 */
	public static final String[] accountPackages = { "com.htc.android.mail",
			"com.htc.android.mail.eas", "com.htc.android.windowslive",
			"com.htc.android.mail.huxservice.yahoo",
			"com.htc.android.mail.huxservice.msn",
			"com.htc.android.mail.huxservice.aol",
			"com.htc.android.mail.huxservice.google",
			"com.htc.android.mail.yahoo", "com.htc.android.mail.hotmail",
			"com.htc.android.mail.aol", "com.htc.android.mail.verizon_net", "com.htc.android.mail.womail" };

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.htc.sense.action.hsp.UPDATE_SYNC_INTERVAL".equals(intent.getAction())) {
			// With no extras there is nothing to forward, and the receiver stays enabled for the
			// next broadcast.
			if (intent.getExtras() == null) {
                if (DebugFlags.DEBUG) {
                    Logger.debug("AccountSyncStateReceiver", "UPDATE_SYNC_STATE Event is null");
                }
                return;
            }
			if (DebugFlags.DEBUG) {
                Logger.debug("AccountSyncStateReceiver", "UPDATE_SYNC_STATE Event received");
            }
			Bundle bundle = intent.getExtras();
			if (hasSyncState(context, bundle)) {
				if (DebugFlags.DEBUG) {
                    Logger.debug("AccountSyncStateReceiver", "UPDATE_SYNC_STATE Event is done. Disable service.");
                }
				// The bundle is forwarded first, then the receiver is disabled, so this bundle is
				// the last one it handles.
				startSyncStateService(context, bundle);
				disableService(context);
			}
		}
	}

	private boolean hasSyncState(Context context, Bundle bundle) {
		boolean result = false;
		if (bundle == null) {
			return result;
		}
		for (String packageName : accountPackages) {
			Parcelable[] param = bundle.getParcelableArray(packageName);
			// A key that is absent or maps to an empty array does not count. For example, extras
			// holding only empty arrays for every listed package leave result false.
			if (param != null && param.length > 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void startSyncStateService(Context context, Bundle bundle) {
		Intent intent = new Intent(
				"com.htc.android.mail.mailservice.MailIntentService.ACTION_UPDATE_ACCOUNT_SYNC_STATE");
		// The explicit class name sends the intent to the service in the main mail package,
		// whichever context starts it.
		intent.setClassName("com.htc.android.mail",
				"com.htc.android.mail.mailservice.MailIntentService");
		intent.putExtra("sync_status_array", bundle);
		context.startService(intent);
	}

	/**
	 * It is public and static, so other code can switch the receiver off without an instance.
	 * DONT_KILL_APP keeps the running process alive while the setting changes.
	 */
	public static void disableService(Context context) {
		if (DebugFlags.DEBUG) {
            Logger.info("AccountSyncStateReceiver", "disableService>");
        }
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, AccountSyncStateReceiver.class);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
