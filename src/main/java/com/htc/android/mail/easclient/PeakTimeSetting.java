/*
 * A preference screen that edits an account's peak-time sync schedule: the peak weekdays, the peak
 * start and end times, and optionally the peak and off-peak poll frequencies. Exchange accounts
 * read and write an EASOptions object through a bound EAS PIM service. For these, onCreate only
 * binds the service, and initPreferences must run later, once easOptions is set. Other accounts
 * read and write the Account directly and build their preferences in onCreate. Preference clicks
 * open dialog fragments through showDialogFragment. The save methods store times as minutes since
 * midnight and refresh the summaries. On pause, a non-Exchange account's poll frequency is
 * re-derived from the peak window, and the sync is rescheduled on a background thread.
 */
package com.htc.android.mail.easclient;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailPreferenceActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.account.schedule.WeekDays;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreference;

public class PeakTimeSetting extends MailPreferenceActivity implements
	Preference.OnPreferenceChangeListener{
	final static boolean DEBUG = DebugFlags.debugLog;
	static String[] dayNames = null;
	String logTag = "PeakTimeSetting";
	/**
	 * Dialog ids passed to showDialogFragment; dialogNone has no case there, so passing it shows
	 * nothing.
	 */
	private final int dialogNone = 0;
	private final int dialogPeakDays = 1;
	private final int dialogDaysEmpty = 2;
	private final int dialogPeakTimeStart = 3;
	private final int dialogPeakTimeEnd = 4;
    
	/**
	 * Keys of the rows defined in the two preference XML layouts that initPreferences loads.
	 */
	private final String peakDaysKey = "peak_days";
	private final String peakTimeStartKey = "peak_time_start";
	private final String peakTimeEndKey = "peak_time_end";
	private final String frequencyPeakKey = "frequency_peak_time";
	private final String frequencyOffPeakKey = "frequency_off_peak_time";
	private final String peakDaysSuffix = "_peakdays";
	private final String peakTimeStartSuffix = "_peaktimestart";
	private final String peakTimeEndSuffix = "_peaktimeend";
	private final String peakOnFrequencySuffix = "_peakonfrequency";
	private final String peakOffFrequencySuffix = "_peakofffrequency";
    
	HtcPreference peakDaysPref;
	HtcPreference peakTimeStartPref;
	HtcPreference peakTimeEndPref;
	
	HtcListPreference frequencyPeakPref;
	HtcListPreference frequencyOffPeakPref;
	
	
	/**
	 * Stays -1 until onCreate parses it from the intent's data URI; a negative id or an unknown
	 * account makes onCreate finish at once.
	 */
	long accountId = -1;
	Account account = null;
	boolean dirty;
    /**
     * Used only for Exchange accounts and null until set. The time dialogs check for null, but
     * initPreferences and the frequency handlers dereference it directly.
     */
    EASOptions easOptions;
	    
	EasPimService easPimService;
	/**
	 * Created with the field initializers, so the same connection object is used to bind in
	 * onCreate and to unbind in onDestroy.
	 */
	private ServiceConnection serviceConnection = new PeakTimeServiceConnection(this);
	
	/**
	 * currentSchedule is the stored set of peak days shown in the summary. tempSchedule is a
	 * working copy kept across recreation by onSaveInstanceState, and a value below 0 marks it as
	 * not yet seeded.
	 */
	WeekDays currentSchedule = new WeekDays();
	WeekDays tempSchedule = new WeekDays(-1);
	
	boolean isExchange = false;
	/**
	 * Read from the fromAccountAndSync extra; when true, initPreferences loads the larger layout
	 * that also has the two frequency lists.
	 */
	private boolean fromAccountSync;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context9 = this;
	    Intent intent = getIntent();
	    Uri uri = intent.getData();
	    // The account id is taken from the last path segment of the intent's data URI.
	    accountId = ContentUris.parseId(uri);
	    account = AccountPool.AccountLookup.getAccount(this, accountId);
	    if(accountId < 0 || account == null){
		EasLog.accountError(logTag, accountId, "Error! AccountId is incorrect.Finsh activity.");
		finish();
		return;
	    }
	    // Account type 4 selects the service-backed EASOptions path throughout this class; every
	    // other type uses the Account object's own getters and setters.
	    isExchange = (account.getType() == 4);
	    fromAccountSync = getIntent().getBooleanExtra("fromAccountAndSync", false);
	    
	    initActionBar();
	
	    if (DEBUG) 
    		EasLog.accountInfo(logTag, accountId, "onCreate() isExchange:" + isExchange);
	    
	    if(isExchange){
	    	// Bound on the application context, so the binding is not released with this activity
	    	// and onDestroy unbinds it explicitly. If bindService returns false the screen
	    	// finishes, because the Exchange values cannot be loaded.
	    	Intent service = EasCommon.intentForClass(context9.getApplicationContext(), EASAppSvc.class);
	    	if (!context9.getApplicationContext().bindService(service, serviceConnection, BIND_AUTO_CREATE)) {
	    		if (DEBUG) {
	    			EasLog.accountError(logTag, accountId, "Fail to bind EAS AppSvc!");
	    		}
	    		finish();
	    	}
	    }else{
			currentSchedule = new WeekDays(account.getPeakDays(this));
		    // Seeds the working copy only while it still holds the -1 placeholder.
		    // onRestoreInstanceState runs after onCreate and can then replace it with the saved
		    // value.
		    if (tempSchedule.getValue() < 0) tempSchedule.set(currentSchedule);
	    	initPreferences();
	    }
	    
	}
	
	private MailActionBarExt actionBarHelper = null;
	private void initActionBar(){
			actionBarHelper = new MailActionBarExt(this, getActionBar());
			actionBarHelper.configureActionBar();
			actionBarHelper.setBackUpListener(actionBarClickListener);
	}
	private View.OnClickListener actionBarClickListener = new PeakTimeBackClickListener(this);
	
	private void setActionBarTitle(int resId){
		actionBarHelper.setPrimaryText(resId);
	}
	
	
	@Override
	public void onResume() {
	    super.onResume();
        resumed = true;
        // The account may have been deleted while this screen was in the background, so it is
        // checked again on each resume.
        if (!accountExists()) {
        	finish();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Non-Exchange accounts have their stored poll frequency recomputed on every pause, so
		// edits made here take effect without an explicit save step.
		if(!isExchange){
			if (DEBUG) EasLog.accountInfo(logTag, accountId, "updatePeakValue");
			rebindSyncSchedule();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isExchange)
			this.getApplicationContext().unbindService(serviceConnection);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The working day mask is saved under tempDayOfWeek, and onRestoreInstanceState reads it
		// back under the same key.
		outState.putInt("tempDayOfWeek", tempSchedule.getValue());
		// Saved fragment state is dropped so dialog fragments are not restored
		if (outState.getParcelable("android:fragments") != null)
			outState.remove("android:fragments");
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// The -1 default means nothing was saved; any value from 0 up replaces the working copy.
		int dayOfWeek = savedInstanceState.getInt("tempDayOfWeek", -1);
		if (dayOfWeek > -1) {
		    tempSchedule = new WeekDays(dayOfWeek);
		}
	}
	
	/**
	 * Set to this activity in onCreate and used for the service intent, the time format and the
	 * Exchange schedule entries.
	 */
	Context context9 = null;

	/**
	 * Builds the rows and attaches their listeners. With fromAccountSync it loads the layout that
	 * has the peak and off-peak frequency lists. Their entries come from EasCommonUtil for
	 * Exchange and from the account otherwise, so each list must be filled before its value index
	 * is set. Both layouts then get the days, start and end rows.
	 */
	void initPreferences(){
		if(fromAccountSync){
			setActionBarTitle(R.string.common_va_update_schedule);
			addPreferencesFromResource(R.xml.easc_peak_time_setting2);
			frequencyPeakPref = (HtcListPreference)findPreference(frequencyPeakKey);
			frequencyPeakPref.setOnPreferenceChangeListener(this);
			if(isExchange){
				EasCommonUtil.setSchedulingPreferenceEntries(context9, frequencyPeakPref);
			}else{
				frequencyPeakPref.setEntries(account.getPollFrequencyEntries());
				frequencyPeakPref.setEntryValues(account.getPollFrequencyEntryValues());		
			}
			updateFrequencyPeakPref();
			frequencyOffPeakPref = (HtcListPreference)findPreference(frequencyOffPeakKey);
			frequencyOffPeakPref.setOnPreferenceChangeListener(this);
			if(isExchange){
				EasCommonUtil.setSchedulingPreferenceEntries(context9, frequencyOffPeakPref);
			}else{
				frequencyOffPeakPref.setEntries(account.getPollFrequencyEntries());
				frequencyOffPeakPref.setEntryValues(account.getPollFrequencyEntryValues());		
			}
			updateFrequencyOffPeakPref();
		}else{
			setActionBarTitle(R.string.eas_setting_peaktime_settings);
			addPreferencesFromResource(R.xml.easc_peak_time_setting);	
		}
		peakDaysPref = (HtcPreference)findPreference(peakDaysKey);
		peakDaysPref.setOnPreferenceClickListener(new PeakDaysClickListener(this));
		updatePeakDaysSummary();
		peakTimeStartPref = (HtcPreference)findPreference(peakTimeStartKey);
		peakTimeStartPref.setOnPreferenceClickListener(new PeakStartClickListener(this));
		// Start and end are stored as minutes since midnight, so /60 and %60 split them into hour
		// and minute; for example, 510 gives 8 and 30.
		if(isExchange)
			updatePeakStartSummary(easOptions.peakTimeStart / 60, easOptions.peakTimeStart % 60);
		else
			updatePeakStartSummary(account.getPeakTimeStart(this) / 60, account.getPeakTimeStart(this) % 60);
		peakTimeEndPref = (HtcPreference)findPreference(peakTimeEndKey);
		peakTimeEndPref.setOnPreferenceClickListener(new PeakEndClickListener(this));
		if(isExchange)
			updatePeakEndSummary(easOptions.peakTimeEnd / 60, easOptions.peakTimeEnd % 60);
		else
			updatePeakEndSummary(account.getPeakTimeEnd(this) / 60, account.getPeakTimeEnd(this) % 60);
	}
	/**
	 * Returns the index of the entry whose value equals schedule. If none matches, it logs and
	 * falls back to the last entry whose value is 4, or to 0 if there is none. For example, values
	 * [0,4,15] give 2 for schedule 15 and 1 for schedule 7. Every entry value must parse as an
	 * int, or parseInt throws.
	 */
	int findScheduleIndex3(HtcListPreference pref,int schedule){
		CharSequence[] CsList = pref.getEntryValues();
		int default_int = 0;
		for(int i=0;i<CsList.length;i++)
		{
			int temp=Integer.parseInt(CsList[i].toString());
			if(temp==schedule) 
			{
				return i;
			}
			if(temp == 4){
				default_int=i;
			}
		}
		EasLog.error(logTag, "findScheduleIndex(): error, the scheduleCode not match " + schedule);
		return default_int;
	}
	void updatePeakDaysSummary(){
		peakDaysPref.setSummary(currentSchedule.toDisplayString(this));
	}
	
	void updatePeakStartSummary(int h, int m){
		peakTimeStartPref.setSummary(formatTimeOfDay(h,m));
	}
	
	void updatePeakEndSummary(int h, int m){
		peakTimeEndPref.setSummary(formatTimeOfDay(h,m));
	}
	
	/**
	 * For Exchange, the stored schedule code is matched against the entry values; other accounts
	 * let the Account convert their frequency into an index. Either way, the summary then shows
	 * the label of the selected entry.
	 */
	void updateFrequencyPeakPref(){
		if(isExchange){
			int scheduleIndex = findScheduleIndex3 (frequencyPeakPref, easOptions.peakSchedule);
			frequencyPeakPref.setValueIndex(scheduleIndex);
		}else{
			frequencyPeakPref.setValueIndex(account.convertPollFrequencyIndex(account.getPeakFrequency(this)));
		}
		frequencyPeakPref.setSummary(frequencyPeakPref.getEntry());
	}
	
	void updateFrequencyOffPeakPref(){

		if(isExchange){
			// The index is looked up in the peak list, which holds the same entries
			int scheduleIndex = findScheduleIndex3 (frequencyPeakPref, easOptions.offPeakSchedule);
			frequencyOffPeakPref.setValueIndex(scheduleIndex);
		}else{
			frequencyOffPeakPref.setValueIndex(account.convertPollFrequencyIndex(account.getOffPeakFrequency(this)));
		}
		frequencyOffPeakPref.setSummary(frequencyOffPeakPref.getEntry());
	}

	/**
	 * Writes currentSchedule's mask; for Exchange, the whole easOptions object is sent through
	 * setOptions. Any exception, including a null or failing service, is printed and swallowed,
	 * and the summary refresh that follows is then skipped.
	 */
	void savePeakDays() {
		try {
			if(isExchange){
				easOptions.peakDays = currentSchedule.getValue();
	        	easPimService.setOptions(accountId, easOptions);
			}else{
				account.setPeakDays(currentSchedule.getValue());
			}
			updatePeakDaysSummary();
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}
	void savePeakStart(int hours, int minutes) {
		try {
			// Converts to minutes since midnight; for example, 17:45 becomes 17*60+45 = 1065.
			int time = hours * 60 + minutes;
			if(isExchange){
				easOptions.peakTimeStart = time;
	        	easPimService.setOptions(accountId, easOptions);
			}else{
				account.setPeakTimeStart(time);
			}
	        updatePeakStartSummary(hours, minutes);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	void savePeakEnd(int hours, int minutes) {
		try {
			// Same encoding as savePeakStart; for example, 9:05 becomes 545.
			int time = hours * 60 + minutes;
			if(isExchange){
				easOptions.peakTimeEnd = time;
	        	easPimService.setOptions(accountId, easOptions);
			}else{
				account.setPeakTimeEnd(time);
			}
	        updatePeakEndSummary(hours, minutes);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds a Time with only hour and minute set and the date fields left at their defaults. It
	 * formats that instant with the user's 12- or 24-hour time format, so only the clock part
	 * appears.
	 */
	String formatTimeOfDay(int hour, int minutes) {
		android.text.format.Time tt = new android.text.format.Time();
		tt.hour = hour;
		tt.minute = minutes;
	    return DateFormat.getTimeFormat(context9).format(tt.toMillis(true));
	}
	
	/**
	 * Ids 1, 3 and 4 each open a fragment built through dialogHelper, passing code 1024 and the id
	 * under arg.dialog.id. Id 2 opens a plain error dialog with a title and message, passing code
	 * 2024. Any other id shows nothing.
	 */
	void showDialogFragment(int id) {
		switch (id) {
		case dialogPeakDays:
			Bundle data1 = new Bundle();
			PeakDaysDialogListener listener1 = new PeakDaysDialogListener(this);
			data1.putInt("arg.dialog.id", id);
			DialogUtil.showDialogFragment(getFragmentManager(), 1024, data1, dialogHelper, null, null, listener1, listener1);
		    break;
		case dialogDaysEmpty:
			Bundle data2 = new Bundle();
			DaysEmptyDialogListener listener2 = new DaysEmptyDialogListener(this);
			data2.putString("title", getString(R.string.error));
			data2.putString("message", getString(R.string.peak_days_cannot_empty));
			DialogUtil.showDialogFragment(getFragmentManager(), 2024, data2, null, listener2);
			
			break;
		case dialogPeakTimeStart:
			// For Exchange, the start and end time dialogs need easOptions, so they are skipped
			// with an error log until it is set.
			if( isExchange && easOptions==null){
				EasLog.error(logTag, "showDialogFragment(DIALOG_PEAK_TIME_START) mEasOption is null");
				break;
			}
			Bundle data3 = new Bundle();
			PeakStartDialogListener listener3 = new PeakStartDialogListener(this);
			data3.putInt("arg.dialog.id", id);
			DialogUtil.showDialogFragment(getFragmentManager(), 1024, data3, dialogHelper, null, null, null, listener3);
			break;
		case dialogPeakTimeEnd:
			if( isExchange && easOptions==null){
				EasLog.error(logTag, "showDialogFragment(DIALOG_PEAK_TIME_END) mEasOption is null");
				break;
			}
			Bundle data4 = new Bundle();
			PeakEndDialogListener listener4 = new PeakEndDialogListener(this);
			data4.putInt("arg.dialog.id", id);
			DialogUtil.showDialogFragment(getFragmentManager(), 1024, data4, dialogHelper, null, null, null, listener4);
			break;
		}
	}
	
	/**
	 * Picker listeners for the start and end time dialogs, created once with the activity.
	 */
	com.htc.lib1.cc.widget.bt.a_2 startTimePickerListener = new PeakStartTimeSetListener(this);
	
	com.htc.lib1.cc.widget.bt.a_2 endTimePickerListener = new PeakEndTimeSetListener(this);
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		BiMailCounter bi = new BiMailCounter(getApplicationContext());
		if(pref == frequencyPeakPref){
			try {
				int scheduleCode = Integer.parseInt((String)newValue);
				if(isExchange){
					if(DEBUG)
						EasLog.info(logTag, "changeSchedule: " + easOptions.peakSchedule + " to " + scheduleCode);
					// The recorded pair is the new peak code together with the current, unchanged
					// off-peak code.
					bi.recordSchedule(accountId, scheduleCode, easOptions.offPeakSchedule);
					if (easOptions.peakSchedule!=scheduleCode) {
						easOptions.peakSchedule=scheduleCode;
				        easPimService.setOptions(accountId, easOptions);
				    }
				}else{
					bi.recordSchedule(accountId, scheduleCode, account.getOffPeakFrequency(this));
					if (account.getPeakFrequency(this)!=scheduleCode) {
						account.setPeakFrequency(scheduleCode);
				    }
				}
				updateFrequencyPeakPref();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else if(pref == frequencyOffPeakPref){
			try {
				int scheduleCode = Integer.parseInt((String)newValue);
				if(isExchange){
					// The mirror of the peak branch: the current peak code is recorded with the
					// new off-peak code.
					bi.recordSchedule(accountId, easOptions.peakSchedule, scheduleCode);
					if (easOptions.offPeakSchedule!=scheduleCode) {
						easOptions.offPeakSchedule=scheduleCode;
				        easPimService.setOptions(accountId, easOptions);
				    }
				}else{
					bi.recordSchedule(accountId, account.getPeakFrequency(this), scheduleCode);
					if (account.getOffPeakFrequency(this)!=scheduleCode) {
						account.setOffPeakFrequency(scheduleCode);
				    }
				}
				updateFrequencyOffPeakPref();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return false;
	}
	
	/**
	 * DeviceUtils.isPeakTime decides whether now falls inside the account's peak window. The peak
	 * or off-peak frequency is then written as the poll frequency and committed with update before
	 * the reschedule starts on a new thread.
	 */
	public void rebindSyncSchedule() {
		if (DeviceUtils.isPeakTime(this, account)) {
			account.setPollFrequency(account.getPeakFrequency(this));
			if (DEBUG) EasLog.info(logTag, "rebind syncSchedule preferenceScreen:" + account.getPeakFrequency(this));
		}else {
			account.setPollFrequency(account.getOffPeakFrequency(this));
			if (DEBUG) EasLog.info(logTag, "rebind syncSchedule preferenceScreen:" + account.getOffPeakFrequency(this));
		}
		account.update();
		new Thread(new RescheduleSyncRunnable(this)).start();
	}
	
	private boolean resumed = false;
	/**
	 * Looks the account up again by id rather than trusting the cached account field, and returns
	 * false when the lookup yields null.
	 */
	private boolean accountExists() {
        boolean result = true;
        if (AccountPool.AccountLookup.getAccount(this, accountId) == null) {
            result = false;
            if (DEBUG) EasLog.accountInfo(logTag, accountId, "account does NOT exist!!!!!");
        }
        return result;
    }
	
	/**
	 * Passed to DialogUtil for the days and time dialogs; those fragments are built through it.
	 */
	public DialogUtil.AppDialogFragment.DialogHook dialogHelper = new PeakTimeDialogHook(this);
		
}
