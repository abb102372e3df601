/*
 * Decides, for one Exchange account's sync source, how mail is fetched right now: manually, by
 * direct push, on a fixed interval, or by smart sync, whose interval grows in stages.
 * getMappingSchedule2 turns the configured peak or off-peak schedule into an effective code using
 * auto-sync, network, light idle, smart Wi-Fi and foreground state. checkSchedule compares that
 * code with the stored one, and then arms or cancels alarms and starts or stops the push service.
 * Alarm times live in syncSource.lastSyncTime and the account row, and the smart-sync stage lives
 * in syncSource.syncVersion. Peak-window arithmetic schedules a wakeup at the next peak boundary
 * so the check runs again there.
 */
package com.htc.android.mail.eassvc.core;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.easdp.EASDirectpush;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.ContactSyncTags.WeekDays;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.Timer;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.ScreenUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Schedule codes as the code treats them: 0 is manual, 1 is direct push, 2 to 9 and 11 are fixed
 * intervals (see scheduleToSeconds), and 10 is smart sync. One instance exists per sync source,
 * reached through syncSource.syncNotifier.
 */
public class ScheduleManager {
	private final static boolean DEBUG = EasLog.debugEnabled;
	/**
	 * Static, so the smart Wi-Fi state set through any instance affects the mapping of every
	 * account.
	 */
	private static boolean smartWifiConnected = false;
	/**
	 * Also static although it is written by the instance method setLightIdleMode, so one call
	 * changes the mapping of all accounts.
	 */
	private static boolean lightIdleMode = false;
	/**
	 * Smart-sync stages run from 0 to MAX_SMART_SYNC_STAGE - 1, which is 0 to 4, and index the
	 * stored smart-sync period table.
	 */
	private static int MAX_SMART_SYNC_STAGE = 5;
	private Context context;
	private ExchangeSyncSources syncSource;
	/**
	 * Configured peak or off-peak schedule seen at the previous check; MIN_VALUE until the first
	 * check.
	 */
	private int lastSchedule = Integer.MIN_VALUE;


	/**
	 * For each account whose effective schedule is smart sync, drops back to stage 0.
	 * resetSmartSyncStage2 then re-arms the alarm at the shortest period and requests a sync.
	 * Accounts already at stage 0 are left untouched.
	 */
	public static void handlePowerConnected(Vector<ExchangeSyncSources> syncSources) {
		if(syncSources == null || syncSources.isEmpty()) {
			EasLog.info("ScheduleManager", "handlePowerConnected: Exchange sync sources is null");     
			return;
		}
		
		EasLog.info("ScheduleManager", "handlePowerConnected");
		for(ExchangeSyncSources syncSrc : syncSources) {
			if(syncSrc == null) {
				if(EasLog.debugEnabled)
					EasLog.info("ScheduleManager", syncSrc, "handlePowerConnected: syncSources null");
				continue;
			}
			ScheduleManager scheduleMgr = syncSrc.syncNotifier;
			if(scheduleMgr == null) {
				if(EasLog.debugEnabled)
					EasLog.info("ScheduleManager", syncSrc, "handlePowerConnected: scheduleManager null");
				continue;
			}
			if(scheduleMgr.getMappingSchedule2() == 10) {
				scheduleMgr.resetSmartSyncStage2();
			}
		}
	}
	
	/**
	 * Only accounts configured for direct push (raw code 1) are touched. Their light idle flag is
	 * set and the schedule is re-evaluated, so getMappingSchedule2 can swap push for the 3-minute
	 * code 11 and back.
	 */
	public static void handleLightIdleMode(Context context, Vector<ExchangeSyncSources> syncSources, Boolean isLightIdleMode) {
		if(syncSources == null || syncSources.isEmpty()) {
			EasLog.info("ScheduleManager", "handleLightIdleMode: Exchange sync sources is null");     
			return;
		}
		for(ExchangeSyncSources syncSrc : syncSources) {
			if(syncSrc == null) {
				if(EasLog.debugEnabled)
					EasLog.info("ScheduleManager", syncSrc, "handleLightIdleMode: syncSources null");
				continue;
			}
			ScheduleManager scheduleMgr = syncSrc.syncNotifier;
			if(scheduleMgr == null) {
				if(EasLog.debugEnabled)
					EasLog.info("ScheduleManager", syncSrc, "handleLightIdleMode: scheduleManager null");
				continue;
			}
			if(scheduleMgr.getCurrentSchedule() == 1) {
				// Light idle mode only applies while the screen is off
				if(ScreenUtil.isScreenOn(context)){
					scheduleMgr.setLightIdleMode(false);
				}else{
					scheduleMgr.setLightIdleMode(isLightIdleMode);
				}
				scheduleMgr.checkScheduler();
			}
		}
	}
	
	public ScheduleManager(Context context, ExchangeSyncSources syncSource) {
		this.context = context;
		this.syncSource = syncSource;
	}
	
	/**
	 * Entry point that never adds a random delay to the first alarm.
	 */
	public synchronized void checkScheduler() {
		checkSchedule(false);
	}
	
	/**
	 * Re-evaluates the effective schedule and applies it. Synchronized so concurrent triggers
	 * cannot interleave alarm and option updates for the same account.
	 */
	public synchronized void checkSchedule(boolean randomDelay) {
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "checkScheduler: " + randomDelay);
		
		boolean isScheduleChange = false;
		// The mapped code can differ from the configured one, for example 0 when system auto-sync
		// is off.
		int schedule = getMappingSchedule2();
		int curSchedule = getCurrentSchedule();
		// options.schedule holds the last applied effective code, so this branch runs only when
		// the mapping result moved.
		if(syncSource.options.schedule != schedule) {
			// The account's sync-when-open setting is switched only when crossing into or out of
			// smart sync (code 10).
			if (isLeavingSmartSync(syncSource.options.schedule, schedule)) {
				applyAccountSyncMode();
			} else if (isEnteringSmartSync(syncSource.options.schedule, schedule)) {
				enableAccountSync();
			}

			EasEventBroadcaster.broadcastSchedulerChange(context, syncSource.account.accountId);

			EasLog.info("ScheduleManager", syncSource, "checkScheduler: schedule change from " + syncSource.options.schedule + " to " + schedule);
			isScheduleChange = true;
			// Records the configured schedule; the same value is also guarded below for calls
			// where nothing changed.
			lastSchedule = curSchedule;
			
			syncSource.options.schedule = schedule;
			// MIN_VALUE makes every later "lastSyncTime < now" test true, so the branches below
			// compute a fresh next time instead of keeping the old one.
			syncSource.lastSyncTime = Long.MIN_VALUE;
			syncSource.writeSyncOptions2(false);
		}
		
		if(lastSchedule != curSchedule) {
			lastSchedule = curSchedule;
		}
		
		if (schedule == 0) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "checkScheduler: Manually");
			
			stopSchedule();
			stopDirectpush2();
		} else if (schedule == 1) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "checkScheduler: Directpush");
			
			stopSchedule();
			startDirectpushWithOffset(randomDelay);
		} else if (schedule == 10) {
			// Smart sync drives its own repeating alarm, so the power-saving alarm and push are
			// both stopped first.
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "checkScheduler: SmartSync");
			
			stopPowerSavingAlarm();
			stopDirectpush2();
			// Reached after a change (lastSyncTime is MIN_VALUE) or once the stored next time has
			// passed. A change also restarts the stage at 0 before the alarm is armed.
			if (syncSource.lastSyncTime < System.currentTimeMillis()) {
				if (isScheduleChange) {
					resetSmartSyncStage2();
				}
				setSmartSyncAlarm2(randomDelay);
			}
		}  else {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "checkScheduler: ScheduleSync");
			
			stopDirectpush2();
			// For interval codes, the alarm is re-armed here only when the schedule changed. An
			// unchanged interval keeps its existing repeating alarm.
			if (isScheduleChange) {
				if (syncSource.lastSyncTime < System.currentTimeMillis()) {
					startScheduleAlarm(randomDelay);
				}
			}
		}  
		// Runs in every branch so a check is always booked at the next peak/off-peak boundary.
		updatePeakAlarm2();
	}
	
	/**
	 * A 30-minute-plus-one-second RTC_WAKEUP alarm, armed only for short intervals. It pairs with
	 * the non-wakeup repeating alarm those intervals use in startScheduleAlarm.
	 */
	public void resetPowerSavingAlarm() {
		long time;
		if(getScheduleInterval2() * 1000 <= 15*60*1000) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			time = new Date().getTime()+(30 * 60 * 1000)+1000;		// Set alarm of 30 minutes that for Power saving.
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "resetPowerSavingScheduleAlarm: time=" + time);
			am.set(AlarmManager.RTC_WAKEUP, time, getPowerSavingIntent());
		}
	}
	
	public void startSchedule() {
		startScheduleAlarm(false);
	}
	
	/**
	 * Arms the repeating interval alarm. It returns early for manual and push, and for intervals
	 * that resolve to -1.
	 */
	private void startScheduleAlarm(boolean randomDelay) {
		if (!isScheduled()) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "startSchedule: not schedule " + syncSource.options.schedule);
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getScheduledSyncIntent();
		long nowTime = new Date().getTime();
		// Seconds to milliseconds; -1 becomes -1000 and is rejected below.
		long interval = getScheduleInterval2() * 1000;
		
		if (interval < 0) {
			EasLog.error("ScheduleManager", "startSchedule: invalid schedule interval");
			return;
		}
		
		// A stored next time still in the future is reused as is. Only a past or reset time gets
		// recomputed.
		if(syncSource.lastSyncTime < nowTime) {
			long temp = 0;
			// Example: a 10-minute interval (600000 ms) with a random draw of 0.25 gives a first
			// run at now + 150000 instead of now + 600000.
			if(randomDelay) {
				temp = randomOffset(interval);
				if(DEBUG)
					EasLog.info("ScheduleManager", syncSource, "startSchedule: offset=" + temp);
			}
			// A zero offset, whether not requested or a zero draw, falls back to a full interval
			// from now.
			if(temp != 0) {
				temp += nowTime ;
			} else {
				temp = nowTime + interval ;
			}
			
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "startSchedule: update next time from " + formatTime(syncSource.lastSyncTime) + " to " + formatTime(temp));
			syncSource.lastSyncTime =  temp ;
			saveNextScheduleTime2(syncSource.lastSyncTime);
		}
		
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "startSchedule: " + "interval = " + (interval / 1000) + ", next time="+formatTime(syncSource.lastSyncTime));
		
		// Intervals of 15 minutes or less use non-wakeup RTC, so they fire only when the device is
		// awake, and the power-saving wakeup alarm is added. Longer intervals wake the device
		// themselves and do not need it.
		if(interval <= 15*60*1000) {
			int cpuFlag = AlarmManager.RTC;
			am.setRepeating(cpuFlag, syncSource.lastSyncTime, interval, pendingIntent);
			resetPowerSavingAlarm();
		} else {
			int cpuFlag = AlarmManager.RTC_WAKEUP;
			am.setRepeating(cpuFlag, syncSource.lastSyncTime, interval, pendingIntent);
			stopPowerSavingAlarm();
		}
	}
	
	/**
	 * Uses the deprecated locale formatting; the value is only used in log messages.
	 */
	private String formatTime(long lastTime) {
		return new Date(lastTime).toLocaleString();
	}
	
	/**
	 * Cancels both the interval alarm and the power-saving alarm. It matches them through the same
	 * action and per-account data URI that the getters build.
	 */
	public void stopSchedule() {
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "stopSchedule");
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getScheduledSyncIntent();
		am.cancel(pendingIntent);
		
		PendingIntent power_saving_intent = getPowerSavingIntent();
		am.cancel(power_saving_intent);
	}
	
	public void stopPowerSavingAlarm() {
		if(DEBUG)
		EasLog.info("ScheduleManager", "stopPowerSavingAlarm");
		PendingIntent power_saving_intent = getPowerSavingIntent();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(power_saving_intent);
	}
	
	/**
	 * Re-arms the interval alarm only for interval and smart-sync codes, then refreshes the peak
	 * boundary alarm.
	 */
	public void updateSchedule() {
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "updateSchedule");
		
		if(isScheduled())
			startSchedule();	
		
		updatePeakAlarm2();
	}
	
	/**
	 * Requests an Android sync for each sync operation whose isCancelled() and isEnabled(context)
	 * both return true, with empty extras. Nothing happens when the source is null or has no
	 * operations.
	 */
	public static void doServiceStartSync2(Context context, ExchangeSyncSources syncSource, boolean isManual) {
		if (syncSource == null) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "doServiceStartSync(): Error, cannot find account");
			return;
		}
		
		Account account = EasCommonUtil.toAndroidAccount(syncSource.account);
		ArrayList<SyncSource> ops = syncSource.syncSources;
		if(ops.size() == 0) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource.account, "< doServiceStartSync()- nothing need sync");
			return;
		}
		
		for(final SyncSource op : ops) {
			// Both flags must be true; the log line marks whichever one failed.
			boolean enable = op.isCancelled();
			boolean enableAuto = op.isEnabled(context);
			if(enable && enableAuto) {
				Bundle extras = new Bundle();
				EasLog.info("ScheduleManager", "requestSync: " + op.getAccount().accountId);
				ContentResolver.requestSync(account, op.getAuthority(), extras);
			} else {
				if(DEBUG)
					EasLog.info("ScheduleManager", syncSource.account, "< startSync:" + op.getRetryCount() +  (!enable ? ":disable" : "") + (!enableAuto ? ":not allow" : ""));
			}
		}
	}
	
	/**
	 * True for every effective code other than manual (0) and push (1), including 10 and 11.
	 */
	public boolean isScheduled() {
		int schedule = getMappingSchedule2();
		if(schedule == 1 || schedule == 0)
			return false;
	
		return true;
	}
	
	/**
	 * The else-if chain sets precedence. Auto-sync off wins over everything. Light idle then turns
	 * push into code 11, and push without network becomes manual. Smart Wi-Fi forces push for any
	 * non-manual code. A disabled sync option forces manual. Mail in the foreground turns interval
	 * codes into push.
	 */
	public int getMappingSchedule2() {
		// Starting point is the configured peak or off-peak code for the current moment.
		int originSchedule = isPeakTime()?  syncSource.options.peakSchedule : syncSource.options.offPeakSchedule;
		int schedule = originSchedule;
		boolean hasConnection = Cache.isNetworkConnected(context);
		
		if (!MailUtils.isSystemAutoSyncEnabled(context)) {
			EasLog.warn("ScheduleManager", syncSource, "getMappingSchedule(): Auto-Sync is disable, set schedule to Manually");
			schedule = 0;
		} else if (schedule == 1 && isLightIdleMode()) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "getMappingSchedule(): Directpush and Light idle mode, set schedule to schedule sync");
			// Code 11 arises only here and maps to a 3-minute interval.
			schedule = 11;
		} else if (schedule == 1 && hasConnection == false) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "getMappingSchedule(): Directpush and no network, set schedule to manually");
			schedule = 0;
		} else if (EASAppSvc.autoSyncEnabled && smartWifiConnected == true && schedule != 0) {
			// Example: configured code 5 (30 minutes) with auto-sync enabled and smart Wi-Fi
			// connected returns 1.
			EasLog.warn("ScheduleManager", syncSource, "getMappingSchedule(): isSmartWifi, set schedule to push");
			schedule = 1;
		} else if (!Cache.isSyncOptionEnabled(context, syncSource.options.syncSchedule)) {
			EasLog.warn("ScheduleManager", syncSource, "getMappingSchedule(): schedule not enabled, set schedule to Manually");
			schedule = 0;
		} else if (EASAppSvc.autoSyncEnabled
			&& EASAppSvc.screenOffEnabled
			&& schedule != 1
			&& schedule != 0
			&& hasConnection == true
			&& EasCommonUtil.isMailInForeground(context)) {
			// Only interval or smart-sync codes get here, and only with a network and both service
			// flags set.
			EasLog.warn("ScheduleManager", syncSource, "getMappingSchedule(): Mail in foreground, set schedule to push mail");
			schedule = 1;
		} else if(schedule > 10) {
			// schedule out of bound, set to max
			EasLog.error("ScheduleManager", "schedule out of bound (" + schedule + "), set to smart sync");
			// A configured value above 10, including a stored 11, that reaches this branch is
			// clamped to smart sync.
			schedule = 10;
		}
		return schedule;
	}

	/**
	 * Raw configured code without any of the mapping rules; compared against lastSchedule and the
	 * light idle handling.
	 */
	public int getCurrentSchedule() {
		return isPeakTime()?  syncSource.options.peakSchedule : syncSource.options.offPeakSchedule;			
	}

	/**
	 * Returns seconds, or -1 for manual and push.
	 */
	public int getScheduleInterval2() {
		int interval = -1;
		int schedule = getMappingSchedule2();
		if(schedule == 10) {
			// The smart-sync stage is kept in syncSource.syncVersion.
			int stage = syncSource.syncVersion;
			// Out-of-range stages fall back to 0, the first entry of the period table.
			if(stage >= MAX_SMART_SYNC_STAGE || stage < 0) {
				stage = 0;
				EasLog.error("ScheduleManager", "getScheduleInterval(): incorrect stage: " + stage);
			}
			// The stored period for a stage is itself a schedule code, so it goes through the same
			// conversion as fixed intervals.
			schedule = SharedPreferencesUtil.getSmartSyncPeriod(context, "smartSyncPeriodEAS", stage);
			interval = scheduleToSeconds(schedule);
		} else if((schedule >= 2 && schedule <= 9) || schedule == 11) {
			interval = scheduleToSeconds(schedule);
		}
		return interval;
	}
	
	/**
	 * Maps interval codes to seconds: 2 is 5 min, 3 is 10 min, 4 is 15 min, 5 is 30 min, 6 is 1 h,
	 * 7 is 2 h, 8 is 4 h, 9 is 24 h, 11 is 3 min.
	 */
	public static int scheduleToSeconds(int schedule) {
		int interval = -1;
		
		if(schedule == 2)
			interval = 5 * 60;
		else if(schedule == 3)
			interval = 10 * 60;
		else if(schedule == 4)
			interval = 15 * 60;
		else if(schedule == 5)
			interval = 30 * 60;
		else if(schedule == 6)
			interval = 1 * 60 * 60;
		else if(schedule == 7)
			interval = 2 * 60 * 60;
		else if(schedule == 8)
			interval = 4 * 60 * 60;
		else if(schedule == 9)
			interval = 24 * 60 * 60;
		else if(schedule == 11)
			interval = 3 * 60;
		
		// Any other code, including 0, 1 and 10, yields -1, which every caller checks as an
		// invalid interval.
		return interval;
	
	}
	
	/**
	 * Builds the per-account PendingIntent that delivers the scheduled-sync action to EASAppSvc.
	 */
	public PendingIntent getScheduledSyncIntent() {
		Intent intent = EasCommon.intentForClassName(
				"com.htc.eas.scheduled.sync.action", "com.htc.android.mail.eassvc.EASAppSvc");
		intent.putExtra("accountId", syncSource.account.accountId);
		// Intent matching for PendingIntents compares action and data but not extras. The
		// account-specific data URI keeps each account's alarm separate despite the shared request
		// code 0.
		intent.setData(Uri.parse("account"+ syncSource.account.accountId));
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so cancel() built from a
		// fresh call hits the same alarm.
		PendingIntent lsender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return lsender;
	}
	
	/**
	 * Same construction as the scheduled-sync intent but with the power-saving action, so its
	 * alarm is tracked separately.
	 */
	PendingIntent getPowerSavingIntent() {
		Intent intent = EasCommon.intentForClassName(
				"com.htc.eas.schedule.power_saving.action", "com.htc.android.mail.eassvc.EASAppSvc");
		intent.putExtra("accountId", syncSource.account.accountId);
		intent.setData(Uri.parse("account"+ syncSource.account.accountId));
		PendingIntent lsender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return lsender;
	}
	
	/**
	 * Per-account intent for the peak-boundary check alarm armed by updatePeakAlarm2.
	 */
	PendingIntent getPeakTimeCheckIntent() {
		Intent intent = EasCommon.intentForClassName(
				"com.htc.eas.peaktime.check.action", "com.htc.android.mail.eassvc.EASAppSvc");
		intent.putExtra("accountId", syncSource.account.accountId);
		intent.setData(Uri.parse("account"+ syncSource.account.accountId));
		PendingIntent lsender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		return lsender;
	}
	
	public boolean isLightIdleMode() {
		return lightIdleMode;
	}

	/**
	 * Sets the in-memory next time to now + interval + offset, but persists it without the offset.
	 * Example: a 300 s interval with a 60000 ms offset keeps now + 360000 in memory and stores now
	 * + 300000.
	 */
	private boolean updateNextScheduleTime2(long offset) {
		long nowTime = new Date().getTime();
		long interval = getScheduleInterval2();
		
		if (interval < 0) {
			EasLog.error("ScheduleManager", "updateNextScheduleTime(): invalid schedule interval");
			return false;
		}

		long nextTime = nowTime + interval * 1000;
		syncSource.lastSyncTime = nextTime + offset;
		saveNextScheduleTime2(nextTime);
		return true;
	}

	/**
	 * Writes the time into the _nextfetchtime column of this account's row, addressed as
	 * ACCOUNTS_URI/<accountId>.
	 */
	private void saveNextScheduleTime2(long nextTime) {
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "saveNextScheduleTime(): " + formatTime(nextTime));
		
		Uri.Builder uriBuilder = MailUris.ACCOUNTS_URI.buildUpon();
		uriBuilder.appendEncodedPath(Long.toString(syncSource.account.accountId));
		
		ContentValues lcv = new ContentValues();
		lcv.put("_nextfetchtime", nextTime);
		context.getContentResolver().update(uriBuilder.build(), lcv, null, null);
	}
	
	/**
	 * Assigns the static flag, so the change is visible to all ScheduleManager instances.
	 */
	public void setLightIdleMode(boolean enable) {
		this.lightIdleMode = enable;
		EasLog.info("ScheduleManager", syncSource, "setIsSmartDirectpush: "+enable);
	}
	
	/**
	 * The mapping is read before the flag changes on connect and after it changes on disconnect. A
	 * recheck is skipped when the account is manual or push on connect, and when it maps to push
	 * after disconnect.
	 */
	public void setSmartWifiConnected(boolean wifiStatus) {
		if(wifiStatus == true) {
			int schedule = getMappingSchedule2();
			smartWifiConnected = true;
			if(schedule != 1 && schedule != 0) {
				checkScheduler();
			}
		} else {
			smartWifiConnected = false;
			if(getMappingSchedule2() != 1) {
				checkScheduler();
			}
		}
	}
	

	public void startDirectpush2() {
		startDirectpushWithOffset(false);
	}
	
	/**
	 * Requires the stored effective code to be push, which checkSchedule sets before calling this.
	 */
	public void startDirectpushWithOffset(boolean randomDirectPushDelay) {
		if (syncSource.options.schedule != 1) {
			EasLog.error("ScheduleManager", syncSource, "startDirectpush() - Schedule is not DirectPush. schedule=" + syncSource.options.schedule);
			return;
		}
		
		// The optional delay is drawn from up to 15 minutes (900000 ms); it is passed to the push
		// service and not used for an alarm.
		long offset = 0;
		if(randomDirectPushDelay)
			offset = randomOffset(900000L);
		
		if(DEBUG)
			EasLog.info("ScheduleManager", syncSource, "startDirectpush(" + (offset == 0 ?"":String.valueOf(offset)) + ")");
		// Cannot start directpush service, when auto-sync disable. 
		if (syncSource.hasActiveSource() && MailUtils.isSystemAutoSyncEnabled(context)) {
			// A last sync with status 1 and HTTP 401 stops push from starting at all.
			EASLastSyncInfo eas_lsi = syncSource.getLastSyncInfo();
			if(eas_lsi != null && eas_lsi.status == 1 && eas_lsi.httpCode == 401) {
				if(DEBUG)
					EasLog.info("ScheduleManager", syncSource, "startDirectpush(): skip, EAS get Http 401 error.");
				return;
			}

			// Cleared when any enabled collection lacks a synckey, which keeps the push service
			// from starting below.
			boolean hasSynckey = true;

			// Request a sync for every enabled collection that has no synckey yet
			if(Cache.isSyncOptionEnabled(context, syncSource.options.syncSchedule)) {
				// Collects ids of collections that need an initial sync before push can watch
				// them.
				ArrayList<String> noKeyColls = new ArrayList<String>();
				for(SyncOperation op : syncSource.syncSources) {
					// Operations whose getRetryCount() is 1 are handled as ContactSyncSource, and
					// each folder without a synckey is checked individually.
					if(op.getRetryCount() == 1) {
						if(!op.isCancelled()) continue;
						ContactSyncSource contactSync = (ContactSyncSource) op;
						for(ContactFolderInfo cfi : contactSync.getFolderInfos()) {
							if(!TextUtils.isEmpty(cfi.syncKey)) continue;
							String cid = cfi.sourceId;
							if (cid != null) {
								noKeyColls.add(cid);
								EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): " + cfi.sourceId + " collection do not have synckey");
							}
							else 
								EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): collection do not have synckey, collection id is null, skip");
							hasSynckey = false;
						}
						continue;
					}
					// For other operations, an empty collection id counts as having no synckey,
					// and the server id is sent instead.
					if(!op.isCancelled()) continue;
					String cid = op.getCollectionId();
					if(cid.length() == 0) {
						cid = op.getServerId();
						if (cid != null) {
							noKeyColls.add(cid);
							EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): " + op.getServerId() + " collection do not have synckey");
						}
						else
							EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): collection do not have synckey, collection id is null, skip");
						hasSynckey = false;
					}
				}
				
				// Sent whenever the sync option is enabled, even with an empty collection list.
				Intent intent = EasCommon.intentForClassName(
						"com.htc.android.mail.intent.startSync", "com.htc.android.mail.eassvc.EASAppSvc");
				intent.putExtra("accountId", syncSource.account.accountId);
				intent.putExtra("syncColls", noKeyColls.toArray(new String[0]));
				intent.putExtra("extra.isDirectpush", true);
				context.startService(intent);
			}

			// Push starts only when every checked collection had a synckey. Otherwise it waits for
			// the sync requested above.
			if(hasSynckey) {
				if(EasLog.debugEnabled)
					EasLog.info("ScheduleManager", syncSource, "startDirectpush: start push service");
					
				// The push item list is rebuilt before the start intent carries the account and
				// offset to the push service.
				syncSource.buildDirectpushItems(true);
				final Intent intent = EASDirectpush.createStartIntent(syncSource.account, offset);
				context.startService(intent);
			} else {
				EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): some sync source do not have synckey");
			}
		}
		else {
			EasLog.warn("ScheduleManager", syncSource, "startDirectpush(): disable, system auto sync not enable");
		}
	}

	/**
	 * Sends a stop only when a service in the push process is running, so no stop intent starts
	 * that process needlessly.
	 */
	public void stopDirectpush2() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		boolean found = false;
		// Examines at most 50 running services.
		for(ActivityManager.RunningServiceInfo ars : am.getRunningServices(50)) {
			if(ars.process.equals("com.htc.android.mail:directpush")) {
				found = true;
				break;
			}
		}
		
		if(!found) {
			if(DEBUG)
				EasLog.info("ScheduleManager", syncSource, "stopDirectpush(): no directpush service found, skip");
		} else {
			if (DEBUG)
				EasLog.info("ScheduleManager", syncSource, "stopDirectpush()");
			final Intent intent = EASDirectpush.createStopIntent(syncSource.account.accountId);
			context.startService(intent);
		}
	}

	/**
	 * Restarts push after a sync, only when the stored code is push, at least one operation
	 * qualifies and system auto-sync is on.
	 */
	public void restartDirectpush(boolean inSync, boolean forceRestart) {
		if (syncSource.options.schedule != 1) {
			EasLog.error("ScheduleManager", syncSource, "restartDirectpush - Schedule is not DirectPush. schedule=" + syncSource.options.schedule);
			return;
		}

		if (DEBUG)
			EasLog.info("ScheduleManager", syncSource, "restartDirectpush");
		
		if((isExchangeEnabled() && MailUtils.isSystemAutoSyncEnabled(context))){
			syncSource.buildDirectpushItems(true);
			final Intent intent = EASDirectpush.createRestartAfterSyncIntent(syncSource.account, inSync, forceRestart);
			context.startService(intent);
		}else {
			EasLog.info("ScheduleManager", "restartDirectpush: skip! isExchangeEnable= "+isExchangeEnabled() + " isSystemAutoSync= "+MailUtils.isSystemAutoSyncEnabled(context));
		}
	}
	
	/**
	 * True as soon as any sync operation's isCancelled() returns true; false for an empty list.
	 */
	private boolean isExchangeEnabled(){
		for(final SyncOperation op : syncSource.syncSources) {
			if(op.isCancelled())
				return true;
		}
		
		return false;
	}
	
	/**
	 * False whenever the schedule's sync option is disabled; otherwise true only for interval and
	 * smart-sync codes.
	 */
	public boolean isScheduleEnabled () {
		boolean result = false;
		if (!Cache.isSyncOptionEnabled(context, syncSource.options.syncSchedule)) {
			EasLog.warn("ScheduleManager", syncSource, "isScheduleingEnabled(): Schedule Disabled");
			result = false;
		} else if (isScheduled()) {
			result = true;
		}
		return result;
	}

	/**
	 * A one-shot RTC_WAKEUP alarm at the next peak boundary. Setting it again for the same intent
	 * replaces the previous one.
	 */
	private void updatePeakAlarm2() {
		long nextPeakChangeTime = getNextPeakChangeTime();
		if (DEBUG)
			EasLog.debug("ScheduleManager", syncSource, "- updatePeakAlarm(): nextPeakChangeTime=" + formatTime(nextPeakChangeTime));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, nextPeakChangeTime, getPeakTimeCheckIntent());
	}

	public void stopPeakTimeCheck2() {
		if(DEBUG)
			EasLog.debug("ScheduleManager", syncSource, "stopPeakTimeCheck()");
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPeakTimeCheckIntent());
	}
	
	/**
	 * Finds the next moment when isPeakTime can change. The peak window is in minutes from
	 * midnight and the peak days are a week mask.
	 */
	private long getNextPeakChangeTime() {
		Date now = new Date();
		// Truncated to whole seconds so the result lines up with the second-level values set
		// below.
		Date nowTime = new Date(now.getTime() - now.getTime() % 1000L);

		// During peak the boundary is the minute after peakTimeEnd. Off-peak on an enabled day it
		// is peakTimeStart today.
		if (isPeakTime()) {
			setTimeOfDay(nowTime, syncSource.options.peakTimeEnd + 1);			// It's peak time now, set alarm at off-peak start time.
		} else {
			// Week mask index 0 is Monday: Date.getDay() gives Sunday as 0, which is mapped to 6.
			WeekDays woop = new WeekDays(syncSource.options.peakDays);
			int dayOfWeek = now.getDay() == 0 ? 6 : now.getDay() - 1;	// It's off-peak because of not peak day of week,
			if (!woop.isDayEnabled(dayOfWeek)) {									// set alarm at peak start time.
				if (syncSource.options.peakTimeStart <= syncSource.options.peakTimeEnd + 1)
					setTimeOfDay(nowTime, syncSource.options.peakTimeStart);		// It's peak time range overlapped, but weekday is disabled.
				else setTimeOfDay(nowTime, syncSource.options.peakTimeEnd + 1);
			} else {
				// Example: peak 480 to 1080 (08:00 to 18:00), now 19:00 on a peak day. This sets
				// 08:00 today, which is before now, so it moves to 08:00 tomorrow.
				setTimeOfDay(nowTime, syncSource.options.peakTimeStart);			// It's off-peak because of time range, set alarm at peak start time today.
			}
		}

		if (nowTime.before(now))
			nowTime.setTime(nowTime.getTime() + 86400L * 1000L); // 24 hours
		// Any target earlier than now has moved forward one day. Example: peakTimeEnd 1439 gives
		// 1440, which setTimeOfDay turns into today's midnight, then the next midnight.
		return nowTime.getTime();
	}

	/**
	 * Peak needs today enabled in the mask and the current minute inside the window, with both
	 * ends inclusive.
	 */
	public boolean isPeakTime() {
		Date nowTime = new Date();

		WeekDays woop = new WeekDays(syncSource.options.peakDays);
		int peakStart = syncSource.options.peakTimeStart;
		int peakEnd = syncSource.options.peakTimeEnd;
		// Seconds are ignored, so 18:00:59 still matches an end of 1080.
		int nowTimeInMinutes = nowTime.getHours() * 60 + nowTime.getMinutes();

		int dayOfWeek = nowTime.getDay() == 0 ? 6 : nowTime.getDay() - 1;
		if (!woop.isDayEnabled(dayOfWeek)) return false;

		// An empty window (start equal to end) never counts as peak.
		if (peakStart == peakEnd) {
			return false;
		} else if (peakStart < peakEnd) {
			return peakStart <= nowTimeInMinutes && nowTimeInMinutes <= peakEnd;
		} else {
			// Wrap-around window. Example: start 1320 (22:00) and end 360 (06:00) are peak at
			// 23:00 or 05:00 but not at 12:00. The day check uses today's weekday for both parts.
			return nowTimeInMinutes >= peakStart || nowTimeInMinutes <= peakEnd;
		}
	}

	/**
	 * Sets the clock time on the date's own day in local time and clears seconds.
	 */
	private void setTimeOfDay(Date date, int minutes) {
		// 1440 wraps to 00:00 of the same date; getNextPeakChangeTime then pushes it to the next
		// day.
		if (minutes >= 1440) minutes = 0; // set to 00:00 if minute = 1440
		date.setHours(minutes / 60);
		date.setMinutes(minutes % 60);
		date.setSeconds(0);
	}
	
	/**
	 * Moves smart sync one stage toward a longer period, unless USB is connected, in which case
	 * nothing changes.
	 */
	public void increaseSmartSyncStage2() {
		if(Timer.isUsbConnected(context)){
			if(DEBUG)
				EasLog.info("ScheduleManager", "-increaseSmartSyncStage(): isUsbConnected, skip");
			return;
		}
		
		if (DEBUG)
			EasLog.info("ScheduleManager", "-increaseSmartSyncStage()");
		
		// Capped at stage 4; the persisted tier is updated only when the stage actually rises.
		if(syncSource.syncVersion < MAX_SMART_SYNC_STAGE - 1) {
			syncSource.syncVersion++;
			SharedPreferencesUtil.setSmartSyncTier(context, syncSource.account.accountId, syncSource.syncVersion);
		}
		
		// The alarm is re-armed even at the top stage, so the next run counts from now.
		setSmartSyncAlarm2(false);
	}
	
	/**
	 * Returns to stage 0. An account already at stage 0 is left alone, with no alarm change and no
	 * sync.
	 */
	public void resetSmartSyncStage2() {
		if (DEBUG)
			EasLog.info("ScheduleManager", "-resetSmartSyncStage()");
		
		if(syncSource.syncVersion == 0) {
			if(DEBUG)
				EasLog.debug("ScheduleManager", "-resetSmartSyncStage(): already in first stage");
			return;
		}
		syncSource.syncVersion = 0;
		SharedPreferencesUtil.setSmartSyncTier(context, syncSource.account.accountId, syncSource.syncVersion);

		setSmartSyncAlarm2(false);
		// A sync is requested right away besides the re-armed alarm.
		doServiceStartSync2(context, syncSource, false);
	}
	
	/**
	 * Arms the smart-sync repeating wakeup alarm from the stage-based interval, skipping it when
	 * the interval is invalid.
	 */
	private void setSmartSyncAlarm2(boolean randomDelay) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getScheduledSyncIntent();
		// With the stage period table, stage 0 for example uses the code stored at index 0
		// converted to milliseconds.
		long interval = getScheduleInterval2() * 1000;
		long offset = 0;
		
		if (interval < 0) {
			EasLog.error("ScheduleManager", "setSmartSyncAlarm(): invalid schedule interval");
			return;
		}
		
		// The offset only shifts the first trigger; repeats follow at the full interval.
		if (randomDelay) {
			offset = randomOffset(interval);
			if (DEBUG)
				EasLog.debug("ScheduleManager", syncSource, "setSmartSyncAlarm(): offset=" + offset);
		}
		
		// updateNextScheduleTime2 puts the first trigger into lastSyncTime, and it can only fail
		// on a negative interval.
		if (updateNextScheduleTime2(offset)) {
			if (DEBUG) {
				EasLog.debug("ScheduleManager", syncSource, "setSmartSyncAlarm(): " + "interval = " + (interval / 1000) +
					(offset == 0 ? "" : ", offset=" + offset) + ", stage=" + syncSource.syncVersion  + ", next time=" + formatTime(syncSource.lastSyncTime));
			}
		
			// Smart-sync alarms always wake the device, unlike short fixed intervals.
			int cpuFlag = AlarmManager.RTC_WAKEUP;
			am.setRepeating(cpuFlag, syncSource.lastSyncTime, interval, pendingIntent);
		}		
	}

	// Restores the account's stored sync-when-open setting and disconnects it
	private void applyAccountSyncMode() {
		long accountId = syncSource.account.accountId;
		com.htc.android.mail.Account tMailAcct = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
		if(tMailAcct != null) {
			tMailAcct.setSyncWhenOpen(SharedPreferencesUtil.isSyncWhenOpen(context, accountId));
			tMailAcct.disconnect();
		} else {
			EasLog.error("ScheduleManager", accountId, "Can not retrieve account: " + accountId);
		}
	}

	// Makes the account sync when opened and disconnects it
	private void enableAccountSync() {
		long accountId = syncSource.account.accountId;
		com.htc.android.mail.Account tMailAcct = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
		if(tMailAcct != null) {
			tMailAcct.setSyncWhenOpen(true);
			tMailAcct.disconnect();
		} else {
			EasLog.error("ScheduleManager", syncSource.account.accountId, "Can not retrieve account: " + syncSource.account.accountId);
		}
	}

	/**
	 * True only on a transition into code 10 from any other code.
	 */
	private boolean isEnteringSmartSync(int oldSchedule, int newSchedule) {
		return oldSchedule != 10 && newSchedule == 10;
	}

	/**
	 * True only on a transition out of code 10.
	 */
	private boolean isLeavingSmartSync(int oldSchedule, int newSchedule) {
		return oldSchedule == 10 && newSchedule != 10;
	}

	/**
	 * Uniform in [0, interval), or in [0, min(interval, 1 hour)) when the customization limit is
	 * on. Example: a 2-hour interval with the limit on yields at most 3599999 ms.
	 */
	private long randomOffset(long interval) {
		long result = 0;
		SecureRandom sr = new SecureRandom();
		if (!MailAccountCustomization.isPeakRandomMaxLimit()) {
			result = (long) (sr.nextDouble() * interval);
		} else {
			long hour = 60 * 60 * 1000;
			long max = interval > hour ? hour : interval;
			result = (long) (sr.nextDouble() * max);
		}
		return result;
	}
	/**
	 * Reads the stored direct-push preference and treats the value 1 as smart sync being on.
	 */
	public static boolean isSmartSyncEnabled(Context context) {
		return SharedPreferencesUtil.getDirectPushPref(context) == 1;
	}
}
