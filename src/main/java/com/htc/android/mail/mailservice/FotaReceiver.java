/*
 * Acts on an update-result broadcast only while the checked_contact_DB_2 preference is false and
 * the update_result extra is "1". In that case it either records in FOTA_flag that READ_CONTACTS
 * is missing, or tells the contacts provider that directories changed. This receiver reads
 * checked_contact_DB_2 but never writes it, so the check repeats on every such broadcast.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.PermissionUtils;

public class FotaReceiver extends BroadcastReceiver {
    private static String[] requiredPermissions = new String[] {"android.permission.READ_CONTACTS",};
	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugFlags.debugLog)
			Logger.log("FotaReceiver", "Mail Event receiver :" + intent.getAction());

		if (intent == null || context == null) {
			return;
		}

		SharedPreferences preferences = context.getSharedPreferences(
				"FOTA_flag", Context.MODE_PRIVATE);
		// Defaults to false, so with no stored value a successful update reaches the permission
		// check.
		boolean haveProvided = preferences.getBoolean("checked_contact_DB_2",
				false);
		if (DebugFlags.debugLog)
			Logger.log("FotaReceiver", "haveProvided :" + haveProvided);

		if (intent.getStringExtra("update_result") != null) {
			String updateResult = intent.getStringExtra("update_result");
			if (DebugFlags.debugLog)
				Logger.log("FotaReceiver", "updateResult : " + updateResult);
			if (updateResult.equals("1") && !haveProvided) {
                boolean hasPermissions = PermissionUtils.hasPermissions(context, requiredPermissions);

				if (DebugFlags.debugLog)
					Logger.log("FotaReceiver", "hasPermissions : " + hasPermissions);

				if (!hasPermissions) {
					// Written with commit, which saves synchronously before onReceive returns.
					SharedPreferences.Editor editor = context.getSharedPreferences("FOTA_flag", Context.MODE_PRIVATE).edit();
					editor.putBoolean("miss_permissions", true);
					editor.commit();
					if (DebugFlags.debugLog)
						Logger.log("FotaReceiver", "miss_permissions : true");
				} else {
					try {
						if (DebugFlags.debugLog)
							Logger.log("FotaReceiver", "notifyDirectoryChange");
						// Any exception from the provider is caught and printed, so the receiver
						// finishes normally.
						ContactsContract.Directory.notifyDirectoryChange(context .getContentResolver());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

	}
}
