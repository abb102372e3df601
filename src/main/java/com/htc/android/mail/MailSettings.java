/*
 * Holds process-wide switches and helpers for the mail app: feature and log flags, the default
 * charset, a settings store, notifications after mail changes, and enabling of services and
 * components. Most log switches copy debugLog once, when the class loads. updateServicesEnabled
 * counts live accounts and passes the answer to setServicesEnabled, which toggles the boot and
 * event receivers and reschedules the mail service. hasPowerOptimizationIssue uses a stored
 * preference, the exemption state and each account's schedules to decide whether the battery
 * optimization prompt is needed.
 */
package com.htc.android.mail;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.htc.android.mail.mailservice.BootReceiver;
import com.htc.android.mail.mailservice.EventReceiver;
import com.htc.android.mail.mailservice.MailService;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.util.Locale;

public class MailSettings {
	public static boolean debugLog= com.htc.lib.debug.DebugFlags.enabled;

	public static boolean featureFlagB = false;
	public static boolean verboseCharsetLog = false;
	public static boolean debugBuild = com.htc.lib.debug.DebugFlags.enabled;
	public static boolean featureFlagE = false;
    public static boolean featureFlagF = false;
	public static int batteryOptimizationMode = 0;
	public static boolean featureFlagH = true;
	public static boolean featureFlagI = false;
	public static boolean featureFlagJ = false;

	// Further log switches, all following the debug log switch.
	public static boolean DEBUG = debugLog;
	public static boolean LOG = debugLog;
	public static boolean VERBOSE = debugLog;
	public static boolean DEBUG_VERBOSE = debugLog;
	public static boolean isDebugLog = debugLog;
	public static boolean debugEnabled = debugLog;
	public static boolean debugMode = debugLog;
	public static boolean verboseLog = debugLog;
	public static boolean detailLog = debugLog;
	public static boolean traceLog = debugLog;
	public static boolean extraDebugLog = debugLog;
	public static boolean queryLog = debugLog;
	public static boolean infoLog = debugLog;
	public static boolean errorLog = debugLog;
	public static boolean atsLog = debugLog;
	public static boolean logSearchInput = debugLog;
	public static boolean dbgL10N = debugLog;
	// Logs that show addresses, names or message text stay off unless switched on at runtime.
	public static boolean sensitiveLog = false;
	public static boolean privateLog = false;
	public static boolean debugFlagB = false;
	// Runtime switches (DebugActivity, MultipleActivitiesMain).
	public static boolean rdVersion = false;
	public static boolean displayFlag = false;
	public static boolean allowScreenCapture = false;
	public static boolean skipNetworkCheck = false;
	// Features.
	public static boolean threadedView = false;
	public static boolean threadMode = false;
	public static boolean DEBUG_MAILLIST_ANIM = false;
	// The notification light follows the user's setting (NotificationFlashLightUtility).
	public static boolean lightSettingSupported = true;
	public static interface AuthenticatorNames {
		/**
		 * Fully qualified class names of the app's account authenticator services, kept as strings
		 * rather than class references.
		 */
		interface AuthenticatorServiceHolder{
			public static final String[] authenticatorServiceClasses = new String[] {
				  "com.htc.android.mail.mailservice.mailAuthenticator.MailAuthenticatorService"
				, "com.htc.android.mail.mailservice.mailAuthenticator.YahooGenericAuthenticatorService"
				, "com.htc.android.mail.mailservice.mailAuthenticator.AOLGenericAuthenticatorService"
				, "com.htc.android.mail.mailservice.mailAuthenticator.VerizonNetGenericAuthenticatorService"
				, "com.htc.android.mail.mailservice.mailAuthenticator.WomailGenericAuthenticatorService"
				};
		}
	}

	public static final boolean isStateDisabled(int newState) {
    	// Only COMPONENT_ENABLED_STATE_DISABLED counts; the default, enabled and other states all
    	// give false.
    	return newState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	private static String sDefaultCharset = "utf-8";
	public static String getDefaultCharset()
    {
        // The check compares the whole locale string, ignoring case. zh_CN switches the value to
        // GB18030, while zh, zh_TW or en_US make no change.
        if(Locale.getDefault().toString().equalsIgnoreCase("zh_CN"))
        {
            sDefaultCharset = "GB18030";
        }
            
        if(verboseCharsetLog)
            Logger.debug("Mail", "sDefaultCharset: "+sDefaultCharset);
        return sDefaultCharset;
    }
	public static MailSettingsStore settingsStore = new MailSettingsStore();

	/** Binds the settings store to the app before a setup step records in it. */
	public static void init(Context context) {
		settingsStore.notifyChanged(context);
	}

	/** Tablets sync large mailboxes: their Exchange requests get the long timeout. */
	public static boolean requiresLongTimeout(String deviceName) {
		if (deviceName == null) return false;
		// Lowercasing with Locale.US keeps the match stable under any default locale; "NotePad"
		// becomes "notepad" and matches "pad".
		String name = deviceName.toLowerCase(Locale.US);
		return name.contains("tablet") || name.contains("pad");
	}

	/** Tells the new-mail notifications and the mail lists that mails changed. */
	public static class MessageChangeNotifier {
		public static void notifyMessagesRemoved(Context context, long accountId, long[] messageIds) {
			// Removal and read changes also refresh the new-mail notification; flag changes only
			// refresh the lists.
			NewMailNotification.sendShowAllNewMailIntent(context, false, true);
			notifyList(context, accountId);
		}

		public static void notifyReadStatusChanged(Context context, long accountId, long[] messageIds, int read) {
			NewMailNotification.sendShowAllNewMailIntent(context, false, true);
			notifyList(context, accountId);
		}

		public static void notifyFlagChanged(Context context, long accountId, long[] messageIds, int flag) {
			notifyList(context, accountId);
		}

		private static void notifyList(Context context, long accountId) {
			// Two mailbox URIs are notified for the same fixed mailbox id: one under the given
			// account and one under the Long.MAX_VALUE account id. The false argument requests no
			// network sync.
			context.getContentResolver().notifyChange(MailUtils.getMailboxUri(accountId, 9223372036854775802L), null, false);
			context.getContentResolver().notifyChange(MailUtils.getMailboxUri(Long.MAX_VALUE, 9223372036854775802L), null, false);
		}
	}
	
	public static boolean featureFlagL = true;
	public static boolean featureFlagM = true;
	
	public static boolean isDeviceFlagOne() {
		return MailAccountCustomization.isHuxEnabled();
	}
	
	public static boolean isDeviceFlagTwo() {
		return MailAccountCustomization.isSetupWizardIconShown();
	}
		
	public static boolean isAccountOn189(Context context, long accountId) {	 
		// The result is false when the account is unknown or has no address; otherwise it depends
		// on the lowercased address containing the domain fragment.
		Account ac = AccountPool.Holder.getAccount(context, accountId);	
		if (ac != null) {
			String address = ac.getEmailAddress();
			if (address != null) {
				if ( address.toLowerCase().contains("@189.cn") )
					return true;
			}
		}
		return false;
	}
	public static boolean isVerizonAddress(String address) {		
		// Case-insensitive substring test; a null address gives false.
		if (address!=null && address.toLowerCase().contains("verizon"))
				return true;
		return false;
	}
	
	
	public static boolean isNotDeviceFlagOne() {
		return !isDeviceFlagOne();
	}
	
	public static boolean isDeviceFlagOneSet() {
		return isDeviceFlagOne();
	}
	
	public static boolean isDeviceFlagOneSetAgain() {
		return isDeviceFlagOne();
	}
	
	
	/** The start screen asks for the battery optimization exemption when an account needs it. */
	public static boolean needsStartupDialog(Context context) {
		// Gives the same answer as hasPowerOptimizationIssue, so once the preference records the
		// check, no dialog is requested.
		return hasPowerOptimizationIssue(context);
	}

	public static boolean isFeatureDisabled(Context context)
	{
		return false;
	}
	
	public static String getLimitDescription() {
		// Builds an SQL limit clause from the customization value; a limit of 500 gives "limit
		// 500".
		return "limit " + MailAccountCustomization.getMailListQueryLimit();
	}
	
	/**
	 * Disable GetDefaultEmailPermActivity
	 */
	public static void disableDefaultEmailPermActivity(Context context){
		PackageManager pkgMgr = context.getPackageManager();
        // The component is written only when it is not already disabled, and DONT_KILL_APP keeps
        // the running process alive through the change.
        if(pkgMgr.getComponentEnabledSetting(new ComponentName(context, com.htc.android.mail.activity.permission.GetDefaultEmailPermActivity.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            if(debugLog) Logger.debug("Mail", "disable GetDefaultEmailPermActivity");
            pkgMgr.setComponentEnabledSetting(new ComponentName(context, com.htc.android.mail.activity.permission.GetDefaultEmailPermActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
	}	
	
	/**
	 * Enables the mail services when the account count query returns a positive total.
	 */
	public static void updateServicesEnabled(Context context) {
		if (debugLog) Logger.debug("Mail", "Enter set Services Enabled");
		if (context == null) {
			return;
		}
		Cursor c = null;
		try {
			// Counts the accounts whose _del column is -1, giving one aggregate row named _total.
			c = context.getContentResolver().query(
					MailProviderContract.accounts,
					new String[] { "count(_id) as _total" }, "_del = -1", null, null);
			if (c != null && c.getCount() > 0) {
				if (debugLog) Logger.debug("Mail", "count is " + c.getCount());
				if (c.moveToNext()) {
					int value = c.getInt(c.getColumnIndexOrThrow("_total"));
					if (debugLog) Logger.debug("Mail", "value is " + value);
					// A positive total enables the receivers and a zero total disables them; for
					// example, 2 accounts give setServicesEnabled(context, true).
					setServicesEnabled(context, value > 0);
				}
				// The refresh runs whenever the query returned rows, even if the row could not be
				// read.
				MailService.refresh(context);
			}
		} catch (Exception e) {
			// Query and enablement failures are logged and swallowed, and the cursor is still
			// closed in finally.
			Logger.debug("Mail", "setServicesEnabled exception: " + e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) c.close();
		}
	}
	
	/**
	 * Enables or disables the boot and app event receivers, then reschedules the mail service.
	 */
	public static void setServicesEnabled(Context context, boolean enabled) {
		// A null context returns before any state changes, so the service is not rescheduled
		// either.
		if (context == null) {
			return;
		}
		if (debugLog) Logger.debug("Mail", "Enter set Services Enabled:" + enabled);
		// Both receivers get the same state, written only when their current setting differs. A
		// component in its default state is therefore written even when enabling.
		int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		PackageManager pkgMgr = context.getPackageManager();
		if (pkgMgr.getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)) != newState)
			pkgMgr.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
					newState, PackageManager.DONT_KILL_APP);
		if (pkgMgr.getComponentEnabledSetting(new ComponentName(context, EventReceiver.class)) != newState)
			pkgMgr.setComponentEnabledSetting(new ComponentName(context, EventReceiver.class),
					newState, PackageManager.DONT_KILL_APP);
		if (debugLog) Logger.debug("Mail", " try reschedule !");
		// Rescheduling runs on every call, including when no component state changed.
		MailService.reschedule(context);
		if (debugLog) Logger.debug("Mail", "Leave set Services Enabled");
	}
	
	public static void installGmsProvider(Context context) {
		try {
			// Updates the security provider through Google Play services; each caught failure is
			// only printed, so callers continue either way.
			ProviderInstaller.installIfNeeded(context);
		} catch (GooglePlayServicesRepairableException e) {
			// Indicates that Google Play Services is out of date, disabled, etc.
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}	catch  (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasPowerOptimizationIssue(Context c) {
		boolean checkPowerSaving = false;
		
		// Accounts are examined only when the check is not recorded in preferences and the app is
		// not yet exempt; otherwise the result is false.
		if (!SharedPreferencesUtil.isBatteryOptimizationChecked(c) && !MailUtils.isIgnoringBatteryOptimizations(c)) {
			Account[] accounts = AccountPool.Holder.getInstance(c).getAccounts(c);
			if (accounts != null) {
				for (int i = 0, count = accounts.length; i < count; i++) {
					Account account = accounts[i];
					if (account != null) {
						final int peakMins = account.getPeakSchedule(c);
						final int offPeakMins = account.getOffPeakSchedule(c);

						if (debugLog) Logger.debug("Mail", "checkPowerOptimizationIfNecessary> i: " + i  
								+ "EAS: " + account.isSpecialType()
								+ ", peakSchedule: " 	+ peakMins
								+ ", offPeakSchedule: " + offPeakMins);

						// Special-type accounts match schedule values 1, 2 or 3 in either peak or
						// off-peak; other accounts match only 1 or 2. For example, a non-special
						// account with peak 3 and off-peak 3 does not match, while a special one
						// with peak 3 does.
						if (account.isSpecialType()) {
							// EAS
							if ((peakMins == 1
									|| peakMins == 2
									|| peakMins == 3
									|| offPeakMins == 1
									|| offPeakMins == 2
									|| offPeakMins == 3)) {
								checkPowerSaving = true;
								// The first matching account ends the loop with true; a
								// non-matching account leaves the flag false.
								break;
							}
						}
						else {
							// other account types
							if (peakMins == 1
									|| peakMins == 2
									|| offPeakMins == 1
									|| offPeakMins == 2) {
								checkPowerSaving = true;
								break;
							}
						}
						checkPowerSaving = false;
					}
				}
			}
			else {
				// With no account array the result stays false.
				if (debugLog) Logger.debug("Mail", "checkBatteryOptimizationIfNecessary> cannot get accounts");
			}
		}

		return checkPowerSaving;
	}

}
