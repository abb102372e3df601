/*
 * Runs one step of an account setup wizard, where the user picks which sources to sync (mail,
 * contacts, calendar, and tasks when the server allows them) and a sync schedule. onCreate builds
 * two fixed-height lists inside a scroll view and seeds their selections from the launching
 * intent, the "EASSetupWizard" preferences and, when DebugFlags.isDeviceFlagOneSet(), a passed
 * EASAccountInfo. The checked sync sources are mirrored in checkedStates, and saveSetupWizardState
 * writes them to the preferences together with the schedule. Previous and Back save and finish
 * with result 200. Next saves, checks the contacts and calendar write permissions, then starts
 * AccountNameSetting for a result, which onActivityResult passes back to the caller.
 */
package com.htc.android.mail.easclient;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.HtcRadioButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class SynchronizationSetting extends MailActivity implements View.OnClickListener {
    /**
     * Log tag, also read by the static nested ActivityLaunchRunnable, which has no outer instance.
     */
    static String TAG = "SynchronizationSetting";
    
    /** Flag to turn on/off DEBUG messages */
    final static boolean DEBUG = DebugFlags.debugBuild;
    
	/** Set while the activity is resumed */
    private boolean resumed = false;
    /** Set once onDestroy() has run */
    private boolean destroyed = false;
    
	/**
	 * Whether the sync source list has a header row before the sync sources.
	 * Saved and restored with the instance state.
	 */
    private boolean addHeaderView = false;
    /**
     * Set in onCreate from the "schedule" extra or a default, forced to 0 when system auto-sync is
     * off, kept across instance state and written to the wizard preferences by
     * saveSetupWizardState.
     */
    int schedule; //: 1(Push), 10(Smart sync)...
    
	/**
	 * Default request code used when starting AccountNameSetting.
	 */
    public static int defaultRequestCode = 100;
    private static boolean sUnusedFlag = false;
    
    /**
     * Value of the "CallingActivity" extra, or -1 when absent; forwarded to AccountNameSetting and
     * the action bar, and 94 turns on the wizard description in setCurrentTab.
     */
    private int callingActivity = -1;
    /**
     * Forwarded unchanged to AccountNameSetting as "intent.eas.from_where"; stays null when the
     * intent is null.
     */
    private String fromWhere;
    /**
     * Defaults to "Exchange" when the extra is missing or empty; "WindowsLive" switches the screen
     * title.
     */
    private String accountType; //e.g., Exchange

    /**
     * Filled lazily by getSyncSourceList, so use that getter rather than the field.
     */
    private HtcListView syncSourceList = null;
    private HtcFooterButton previousButton = null;
    private HtcFooterButton nextButton = null;
    private TextView setupWizardDesc;

    /**
     * Sync source position to checked flag. It is kept in step with the list by
     * restoreSyncSources, the checkbox listener, the permission result and the account restore in
     * onCreate. onClick and saveSetupWizardState read this map, not the list, so every change to a
     * row's check must also be put here.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    public MailOverLapLayout overlapLayout;
    
    private HtcListView scheduleList = null;
    private ScrollView scrollView;
    
    /**
     * When true the list has a fourth "task" row at position 3; otherwise it has three rows.
     */
    private boolean hasTaskSource = false;
    private Context context = null;
    Account account = null;
	
    /**
     * Same labels in the same order as the list rows; used to map a row or its label text back to
     * a preference key.
     */
    ArrayList<String> syncSourceLabels = new ArrayList<String>();
    
    private MailFooterBar footerBar = null;
    
    /**
     * Read only when DebugFlags.isDeviceFlagOneSet(); when false and easAccountInfo is present,
     * onCreate restores the schedule and the sync sources from that account info.
     */
    private boolean isExchangeSaved = false;
    private EASAccountInfo easAccountInfo = null;
    
	/**
	 * Starts when instance is created.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		if (DEBUG) EasLog.info(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		// Must be set before anything below uses context, including the preference reads,
		// adjustListHeight and ScheduleAdapter.getView.
		context = this;
		setContentView(R.layout.main_synchronization_setting);
		
		Intent localIntent = getIntent();
		// Decides the default schedule, the downgrade of push to smart sync, and whether the push
		// row is offered.
		boolean isSmartSyncEnabled = ScheduleManager.isSmartSyncEnabled(this);
		
		if (DebugFlags.isDeviceFlagOneSet()) {
			if (localIntent != null) {
				isExchangeSaved = localIntent.getBooleanExtra("mIsExchangeSaved", false);
				easAccountInfo = (EASAccountInfo) localIntent.getParcelableExtra("mEASAccountInfo");
			}
			
			if (DebugFlags.debugLog)
				EasLog.info(TAG, "isExchangeSaved:" + isExchangeSaved+", "+(easAccountInfo!=null));
		}
		
        // Keeps the soft keyboard hidden; setAttributes is needed for the edited attributes to
        // take effect.
        getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        getWindow().setAttributes(getWindow().getAttributes());
        
	    // The server name stored by the wizard decides whether tasks may be synced, which makes
	    // the list three or four rows long.
	    hasTaskSource = TaskSyncSource.isTaskSyncAllowed(this, SharedPreferencesUtil.getStringValue(context, "EASSetupWizard", "serverName", null));
		
	    if(localIntent != null){
	    	accountType = localIntent.getStringExtra("extra.mail.eas.account_type");
	    	callingActivity = localIntent.getIntExtra("CallingActivity", -1);
	    }
		
	    if(DEBUG) EasLog.info(TAG, "accountType: " + accountType);
	    if(TextUtils.isEmpty(accountType)) accountType = "Exchange"; 
	    // Set a different title for Windows Live accounts.
	    if("WindowsLive".equals(accountType)){
	    	setCurrentTab(R.string.wl_synchronization_setting);
	    }else{
	    	setCurrentTab(R.string.synchronization_setting);
	    }
	    
	    overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
	    overlapLayout.setInsetActionBar(true);
	    overlapLayout.setFitsSystemWindows(true);
	    
		HtcListView syncSourcelistView;
		String[] syncSourceEntries;
		// Row order is fixed: mail 0, contacts 1, calendar 2, tasks 3. onClick,
		// onRequestPermissionsResult and the account restore below address rows by these numbers.
		if (hasTaskSource){
			syncSourceEntries = new String[] {
					getResources().getString(R.string.mail_label),
					getResources().getString(R.string.sync_type_contact_label),
					getResources().getString(R.string.sync_type_calendar_label),
					getResources().getString(R.string.sync_type_task_label) };
		}else{
			syncSourceEntries = new String[] {
					getResources().getString(R.string.mail_label),
					getResources().getString(R.string.sync_type_contact_label),
					getResources().getString(R.string.sync_type_calendar_label) };
		}
		
		for(int i = 0;i<syncSourceEntries.length;i++){
			syncSourceLabels.add(syncSourceEntries[i]);
		}
		
		syncSourcelistView = getSyncSourceList();
		syncSourcelistView.setItemsCanFocus(false);
		SyncSourceAdapter syncSourceAdapter = new SyncSourceAdapter(
		    this, R.layout.common_htc_list_item_checkbox_1text, syncSourceEntries);
		syncSourcelistView.setChoiceMode(HtcListView.CHOICE_MODE_MULTIPLE);
		syncSourcelistView.setOnItemClickListener(new SyncSourceItemClickListener(this, syncSourceAdapter));
		syncSourcelistView.setAdapter(syncSourceAdapter);
		// Start from no checks, then restoreSyncSources sets every row from the saved preferences,
		// or checks all rows on the first run.
		syncSourcelistView.clearChoices();
		restoreSyncSources(syncSourcelistView);
		// Must come before adjustListHeight, because that calls getView, which reads the adapter's
		// list reference.
		syncSourceAdapter.setListView(syncSourcelistView);
	    
	    // Fixes the list height to its full content so every row shows inside the outer ScrollView
	    // without the list scrolling by itself.
	    adjustListHeight(syncSourcelistView);
	    
	    scrollView = (ScrollView) findViewById(R.id.scrollView);

		footerBar = (MailFooterBar) findViewById(R.id.mailFooterBar);
		// Two buttons: index 0 is Previous and index 1 is Next; both are handled by onClick.
		footerBar.setButtonCount(2);
		footerBar.setDividerEnabled(true);
		footerBar.updateBackgroundStyle(this);
		previousButton = footerBar.getButton(0);
		nextButton = footerBar.getButton(1);
		previousButton.setText(R.string.previous);
		nextButton.setText(R.string.common_next);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
        String smartSyncTitle = this.getResources().getString(R.string.poll_freq_smart_sync);
        String smartSyncSummary = this.getResources().getString(R.string.smart_sync_feature_description);
        String pushSyncTitle = this.getResources().getString(R.string.push_mail_label);
        String pushSyncSummary = this.getResources().getString(R.string.push_mail_feature_description);
        String detailedSchedulingTitle = this.getResources().getString(R.string.schedule_feature_description);
        String manualTitle = this.getResources().getString(R.string.schedule_manual_label);
        String manualSummary = this.getResources().getString(R.string.schedule_manual_description);
        final ScheduleItem detailedSchedulingItem;

		// 1 = push, 10 = smart sync
		int mDefaultScheduleType = 1;
		if (!isSmartSyncEnabled) {
		    // With smart sync unavailable the default becomes 10; for example isSmartSyncEnabled
		    // false gives mDefaultScheduleType 10 when the intent has no "schedule" extra.
		    mDefaultScheduleType = 10;
		}

		if (localIntent != null) {
			schedule = localIntent.getIntExtra("schedule", mDefaultScheduleType);
		} else {
			EasLog.error(TAG, "Intent is null, Use defaultSchedule " + mDefaultScheduleType + " as mScheduleType.");
			schedule = mDefaultScheduleType;
		}
		
        // Push is downgraded when the device does not allow it; an intent schedule of 1 with
        // isSmartSyncEnabled false becomes 10.
        if (schedule == 1
                && !ScheduleManager.isSmartSyncEnabled(context)) {
            if (DEBUG) {
                EasLog.info(TAG,
                        "default schedule is push, but device not support push, change to smart sync");
            }
            schedule = 10;
        }
        
		if (DEBUG) EasLog.info(TAG, "schedule: " + schedule);
		int managualSchedule;
		String manualTpye;

        // Restore the schedule of the account being edited
        if(DebugFlags.isDeviceFlagOneSet()){
            
            if(!isExchangeSaved && easAccountInfo != null){
                
                // The saved account's fetch frequency replaces the intent value, with the same
                // push-to-smart-sync downgrade.
                schedule = easAccountInfo.fetchFreq;
                if (schedule == 1 && !isSmartSyncEnabled) schedule = 10;
                if (DEBUG) EasLog.info(TAG, "restore fetchFreq: " + schedule);
                
            }
        }

		// The detailed scheduling row carries a concrete interval. For push or smart sync it shows
		// the entry for value 4; for any other value v it shows the entry for v and keeps v as its
		// value.
		if (schedule == 1
				|| schedule == 10) {
			manualTpye = getScheduleString(4);
			managualSchedule = 4;
		} else {
			manualTpye = getScheduleString(schedule);
			managualSchedule = schedule;
		}
	    
	    //here is the scheduling list
	    scheduleList = (HtcListView) findViewById(R.id.list_schedule);
	    
        detailedSchedulingItem = new ScheduleItem(manualTpye, detailedSchedulingTitle,
                managualSchedule);
        ScheduleItem[] items;
        // With schedule 0 no manual row is added. The push row appears only when smart sync is
        // enabled, so the list has two to four rows.
        if (schedule == 0) {
            if (isSmartSyncEnabled) {
                items = new ScheduleItem[] {
                        new ScheduleItem(smartSyncTitle, smartSyncSummary, 10),
                        new ScheduleItem(pushSyncTitle, pushSyncSummary, 1),
                        detailedSchedulingItem};
            } else {
                items = new ScheduleItem[] {
                        new ScheduleItem(smartSyncTitle, smartSyncSummary, 10),
                        detailedSchedulingItem};
            }
        } else {
            if (isSmartSyncEnabled) {
                items = new ScheduleItem[] {
                        new ScheduleItem(smartSyncTitle, smartSyncSummary, 10),
                        new ScheduleItem(pushSyncTitle, pushSyncSummary, 1),
                        detailedSchedulingItem,
                        new ScheduleItem(manualTitle, manualSummary, 0)};
            } else {
                items = new ScheduleItem[] {
                        new ScheduleItem(smartSyncTitle, smartSyncSummary, 10),
                        detailedSchedulingItem,
                        new ScheduleItem(manualTitle, manualSummary, 0)};
            }
        }

	    // The adapter keeps the list so getView can read each row's checked state for its radio
	    // button.
	    ScheduleAdapter scheduleAdapter = new ScheduleAdapter(items, scheduleList);
	    //adapter需要先set再adjusListHeight
	    scheduleList.setAdapter(scheduleAdapter);
	    scheduleList.setItemsCanFocus(false);
	    scheduleList.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
	    // Single choice: checking a row clears the row checked before.
	    scheduleList.setOnItemClickListener(new ScheduleItemClickListener(this, scheduleAdapter));

	    adjustListHeight(scheduleList);
	    
	    // Applied after the rows are built, so with auto-sync off the manual row of value 0 is
	    // checked when it exists.
	    if(ContentResolver.getMasterSyncAutomatically() == false) // system setting is off
	    	schedule = 0;
	    selectSchedule(scheduleList, schedule);

	    if(localIntent != null)
	    	fromWhere = localIntent.getStringExtra("intent.eas.from_where");
	    else EasLog.error(TAG, "Intent is null, The AccountNameSetting should handle mFromWhere as " + 
	                       "EXTRA_FROM_EASC.");
	    
   	    if(DEBUG) EasLog.info(TAG, "mCallingActivity: " + Integer.toString(callingActivity));
   	    
	    if(callingActivity == 94)
	    	nextButton.setText(R.string.common_next);
        
        // Restore the sync sources of the account being edited
        if(DebugFlags.isDeviceFlagOneSet()){
            
            // Positions 1 to 3 are contacts, calendar and tasks, in the order of
            // syncSourceEntries. The list and checkedStates are both updated here.
            if(!isExchangeSaved && easAccountInfo != null){
                
                syncSourcelistView.setItemChecked(1, easAccountInfo.syncContacts);
                syncSourcelistView.setItemChecked(2, easAccountInfo.syncCalendar);
                syncSourcelistView.setItemChecked(3, easAccountInfo.syncTasks);
                checkedStates.put(1, easAccountInfo.syncContacts);
                checkedStates.put(2, easAccountInfo.syncCalendar);
                checkedStates.put(3, easAccountInfo.syncTasks);
                
            }
            
        } 
        
        syncSourcelistView.a(1, false);
        scheduleList.a(1, false);

	}

    /**
     * Scans the rows in order and checks the first whose value equals whichValue, then stops; when
     * no row matches, no row is checked here.
     */
    void selectSchedule(HtcListView list, int whichValue) {
        ScheduleAdapter adapter = ((ScheduleAdapter) list.getAdapter());

        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ScheduleItem) adapter.getItem(i)).value == whichValue) {
                scheduleList.setItemChecked(i, true);
                break;
            }
        }
    }

	/**
	 * Sets the action bar title. In wizard mode (DebugFlags.isDeviceFlagTwo() and callingActivity
	 * 94) it also shows the same text in the description view.
	 */
	private void setCurrentTab(int titleId){						
		new MailActionBarExt(this, getActionBar()).showPrimaryText(titleId, callingActivity);
		
		if (DebugFlags.isDeviceFlagTwo() && callingActivity == 94) {
			// The stub is inflated only once; later calls reuse the inflated TextView, since a
			// ViewStub cannot be inflated twice.
			if (setupWizardDesc == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.setup_wizard_desc_stub);
				setupWizardDesc = (TextView) stub.inflate();
			}
			setupWizardDesc.setText(titleId);
		}
	}

	/**
	 * Builds each row fresh through getView and measures it at the exact screen width (landscape)
	 * or portrait width with unbounded height. It sums the heights and adds one divider between
	 * each pair of rows: three rows of 100px with a 2px divider give 300 + 2*2 = 304.
	 */
	private void adjustListHeight(HtcListView synclist) {
		if(synclist != null){
			ListAdapter mAdapter = synclist.getAdapter();
			if (mAdapter != null) {
				int totalHeight = 0;
				int count = mAdapter.getCount();
				for (int i = 0; i < count; i++) {
					View listItem = mAdapter.getView(i, null, synclist);
					// The width matters because the two-line schedule summaries wrap, so row
					// heights change with orientation.
					if(DeviceUtils.isLandscape(context))
						listItem.measure(View.MeasureSpec.makeMeasureSpec(ListItemUtil.getScreenWidth(context), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					else
						listItem.measure(View.MeasureSpec.makeMeasureSpec(ListItemUtil.getPortraitWidth(context), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

					totalHeight += listItem.getMeasuredHeight();

				}

				ViewGroup.LayoutParams params = synclist.getLayoutParams();

				int divider = synclist.getDividerHeight();
				params.height = totalHeight
				+ (divider * (count - 1));

				synclist.setLayoutParams(params);
			}
		}
	}
	/**
	 * Passes the result of the started activity back to the caller.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		if(DEBUG) EasLog.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
		
		// Only results for the static defaultRequestCode (100) or 3002 are handled; other request
		// codes are ignored.
		if (requestCode == defaultRequestCode || requestCode == 3002) {
			// Stay on this screen when the next one was cancelled
			if (resultCode == 200) return;
			
			else if (resultCode == 101) {
				setResult(resultCode, data);
				Account account = (Account) data.getParcelableExtra("account");
				if (account != null) {
					sendAccountResult(account);
				}
				finish();
			} else {
				// Any other result code is forwarded to the caller and this step closes as well.
				setResult(resultCode, data);
				finish();
		
			}
		}
	}
	
	/**
	 * Sends the account name and type to the AccountAuthenticatorResponse passed in the launching
	 * intent; without one, nothing is reported.
	 */
	void sendAccountResult(Account account) {
		Bundle type = new Bundle();
		type.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		type.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) response.onResult(type);
	}
	
	@Override
	public void onDestroy() {
		if(DEBUG) EasLog.info(TAG, "onDestroy()");
		super.onDestroy();
		destroyed = true;
	}
	
	/**
	 * Row heights depend on the screen width, so both lists are remeasured after a rotation.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		if(DEBUG) EasLog.debug(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		adjustListHeight(getSyncSourceList());
		adjustListHeight(scheduleList);
		
		if (overlapLayout != null) overlapLayout.refreshLayout();
		if (footerBar != null) footerBar.updateBackgroundStyle(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(DEBUG) EasLog.debug(TAG, "onResume()");
		resumed = true;
		// The wizard must already have stored a mail address; without one this step closes with
		// the same result code as Previous.
		if(!hasAccount()) {
			setResult(200);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	// Back acts like Previous: it saves the selections, returns 200 and finishes; other keys
	  	// return false.
	  	if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveSetupWizardState();
			setResult(200);
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each sync source's checked flag is saved under its label text, which
		// onRestoreInstanceState reads back by the same label.
		outState.putInt("CallingActivity", callingActivity);
		outState.putBoolean("mAddHeaderView", addHeaderView);
		outState.putInt("mSchedule", schedule);
		
		HtcListView syncSourceList = getSyncSourceList();

		int totalItems = syncSourceList.getCount();
		for (int i = 0; i < totalItems; i++) {
			String name = (String) syncSourceList.getItemAtPosition(i);
			if (!TextUtils.isEmpty(name)) {
				outState.putBoolean(name, syncSourceList.isItemChecked(i));
			}
		}
		
		if (DebugFlags.isDeviceFlagOneSet()) {
			outState.putBoolean("mIsExchangeSaved", isExchangeSaved);
			if (easAccountInfo != null) outState.putParcelable("mEASAccountInfo", easAccountInfo);
		}
		
		// Drops any saved fragment state so that no fragments are recreated on restore.
		Parcelable fragment = outState.getParcelable("android:fragments");
		if (fragment != null) outState.remove("android:fragments");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Runs after onCreate, so these values replace those that onCreate derived.
		callingActivity = savedInstanceState.getInt("CallingActivity");
		addHeaderView = savedInstanceState.getBoolean("mAddHeaderView");
		schedule = savedInstanceState.getInt("mSchedule");
		
		if (DebugFlags.isDeviceFlagOneSet()) {
			isExchangeSaved = savedInstanceState.getBoolean("mIsExchangeSaved");
			Parcelable p = savedInstanceState.getParcelable("mEASAccountInfo");
			if (p != null) easAccountInfo = (EASAccountInfo) p;
		}

		HtcListView syncSourceList = getSyncSourceList();
		int totalItems = syncSourceList.getCount();

		// Rows are matched by label text, and a label missing from the bundle restores as
		// unchecked.
		for (int i = 0; i < totalItems; i++) {
			String name = (String) syncSourceList.getItemAtPosition(i);
			syncSourceList.setItemChecked(i, savedInstanceState.getBoolean(
					name, false));
		}
	}
	
	@Override
	public void onClick(View v){

        // Previous saves the current choices so the step can be refilled later, then closes with
        // result 200.
        if (v == previousButton) {
			saveSetupWizardState();
			setResult(200);
			finish();

		} else if (v == nextButton){			
				// Save the selections and continue to AccountNameSetting
				saveSetupWizardState();
				// Carries the wizard context forward; AccountNameSetting gets the same origin,
				// caller and account type.
				Intent accountNameSetup = new Intent();
				accountNameSetup.setClass(this, AccountNameSetting.class);
				accountNameSetup.putExtra("intent.eas.from_where", fromWhere);
	            accountNameSetup.putExtra("CallingActivity", callingActivity);
	            accountNameSetup.putExtra("extra.mail.eas.account_type", accountType);
	            
	            if (DebugFlags.isDeviceFlagOneSet()) {
					accountNameSetup.putExtra("mIsExchangeSaved", isExchangeSaved);
					
					if (easAccountInfo != null)
						accountNameSetup.putExtra("mEASAccountInfo", easAccountInfo);
				}
				
				// The launching intent may give its own request code, otherwise 100; the same code
				// is forwarded and used to start AccountNameSetting. The local variable hides the
				// static field.
				int defaultRequestCode = getIntent().getIntExtra("activity_request_code", SynchronizationSetting.defaultRequestCode);
				accountNameSetup.putExtra("activity_request_code", defaultRequestCode);
				// Check the permissions required by the selected sync sources first
				if (checkRequiredPermissions(accountNameSetup, defaultRequestCode,
						checkedStates.get(1, false), checkedStates.get(2, false))) {
					startActivityForResult(accountNameSetup, defaultRequestCode);
				} else {
					Logger.log(TAG, "onClick> EAS account: doesn't have permission");
				}
		}
	}
	
	/**
	 * Loads the saved flags into a bundle whose defaults are false. When "hasSetSyncSource" is
	 * true (saveSetupWizardState always writes it), each row takes the flag that belongs to its
	 * label; otherwise every row is checked.
	 */
	private void restoreSyncSources(HtcListView sourceList) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isMailChecked", false);
		bundle.putBoolean("isContactChecked", false);
		bundle.putBoolean("isCalendarChecked", false);
		bundle.putBoolean("isTaskChecked", false);
		bundle.putBoolean("hasSetSyncSource", false);
		SharedPreferencesUtil.loadBundleValues(context, "EASSetupWizard", null, null, null, null, bundle);
		boolean hasSetSource = bundle.getBoolean("hasSetSyncSource");
		//clear	check states
		checkedStates.clear();
		if(hasSetSource){
			for(int i=0; i<sourceList.getCount(); i++){
				String name = (String) sourceList.getItemAtPosition(i);
				if(name != null){
					if(hasTaskSource){
						// Rows are matched by label text, not by index; a row whose label matches
						// none keeps its earlier check and gets no entry in checkedStates.
						if(name.equals(syncSourceLabels.get(0))){
							boolean ischecked = bundle.getBoolean("isMailChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}else if(name.equals(syncSourceLabels.get(1))){
							boolean ischecked = bundle.getBoolean("isContactChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}else if(name.equals(syncSourceLabels.get(2))){
							boolean ischecked = bundle.getBoolean("isCalendarChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}else if(name.equals(syncSourceLabels.get(3))){
							boolean ischecked = bundle.getBoolean("isTaskChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}
					}else{
						if(name.equals(syncSourceLabels.get(0))){
							boolean ischecked = bundle.getBoolean("isMailChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}else if(name.equals(syncSourceLabels.get(1))){
							boolean ischecked = bundle.getBoolean("isContactChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}else if(name.equals(syncSourceLabels.get(2))){
							boolean ischecked = bundle.getBoolean("isCalendarChecked");
							sourceList.setItemChecked(i, ischecked);
							checkedStates.put(i, ischecked);
						}
					}
				}
			}
		}else{//the first time case 
			for(int i=0; i<sourceList.getCount(); i++){
				sourceList.setItemChecked(i, true);
				checkedStates.put(i, true);
			}
		}
    }
	
    /**
     * Reads "mailAddress" from the "EASSetupWizard" preferences; any non-null value counts, even
     * an empty one.
     */
    private boolean hasAccount(){ //Whether the setup wizard has stored a mail address
    	if(SharedPreferencesUtil.getStringValue(context, "EASSetupWizard", "mailAddress", null) != null){
    		return true;
    	} else {
    		return false;
    	}
    }
    
	/**
	 * Turns checkedStates into checked labels, then into one boolean per source key. With
	 * addHeaderView, row 0 is skipped and row i maps to label i-1. Example without a header:
	 * {0:true, 1:false, 2:true} gives mail and calendar, so isMailChecked true, isContactChecked
	 * false, isCalendarChecked true.
	 */
	private void saveSetupWizardState(){
		HtcListView sourceList = getSyncSourceList();
		Bundle listCheckBundle = new Bundle();
		Bundle scheduleBundle = new Bundle();
		
		ArrayList<String> sourceCheckedList= new ArrayList<String>();
		for(int i=0; i<sourceList.getCount(); i++){
			if(addHeaderView){
				if(i == 0) continue;
				else{
					// SparseBooleanArray.get returns false for a missing position, so rows never
					// touched count as unchecked.
					if (checkedStates.get(i)) sourceCheckedList.add(syncSourceLabels.get(i-1));
				}
			}
			else if(checkedStates.get(i)) sourceCheckedList.add(syncSourceLabels.get(i));	
		}
		if(sourceCheckedList.contains(syncSourceLabels.get(0))){
			listCheckBundle.putBoolean("isMailChecked", true);
		}else{
			listCheckBundle.putBoolean("isMailChecked", false);
		}
		if(sourceCheckedList.contains(syncSourceLabels.get(1))){
			listCheckBundle.putBoolean("isContactChecked", true);
		}else{
			listCheckBundle.putBoolean("isContactChecked", false);
		}
		if(sourceCheckedList.contains(syncSourceLabels.get(2))){
			listCheckBundle.putBoolean("isCalendarChecked", true);
		}else{
			listCheckBundle.putBoolean("isCalendarChecked", false);
		}
		
		// Without a task source, isTaskChecked is always saved as false.
		if (hasTaskSource){
			if(sourceCheckedList.contains(syncSourceLabels.get(3))){
				listCheckBundle.putBoolean("isTaskChecked", true);
			}else{
				listCheckBundle.putBoolean("isTaskChecked", false);
			}
		}else{
			listCheckBundle.putBoolean("isTaskChecked", false);
		}
	
		scheduleBundle.putInt("schedule", schedule);
		// Marks the selections as saved, so restoreSyncSources uses them next time instead of
		// checking every row.
		listCheckBundle.putBoolean("hasSetSyncSource", true);
		SharedPreferencesUtil.saveBundleValues(context, "EASSetupWizard", null, scheduleBundle, null, null, listCheckBundle);
	}
		
	/**
	 * Adapter for the sync source rows. Each row's checkbox shows the list's checked state for
	 * that row, and a click on it writes the new state back to both the list and checkedStates.
	 */
	class SyncSourceAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener{ 
		private String[] mStrings; 
		private Context mContext; 
		private int mLayoutId; 
		private HtcListView mParent;
			
		public SyncSourceAdapter(Context context, int viewId, String[] strings) { 
			super(context, viewId, 0, strings); 
			this.mStrings = strings; 
			this.mContext = context;
			this.mLayoutId = viewId;
		} 
		
		/**
		 * The row count is the label array length: three, or four with tasks.
		 */
		public int getCount() { 
			return mStrings.length;
				
		} 
			
		public View getView(int position, View view, ViewGroup parent) { 	
			if(view == null){
				// New rows are inflated only when no view is given to reuse.
				view = (HtcListItem) LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
				((HtcListItem)view).setLastComponentAlign(true);
			}
		
			if(mStrings != null){
				String item = mStrings[position]; 
				
				HtcCheckBox listCheckBox = (HtcCheckBox) view
				.findViewById(R.id.checkBox);					
				listCheckBox.setVisibility(View.VISIBLE);	
				listCheckBox.setFocusable(false);
				listCheckBox.setClickable(true);
				// Reads the list set by setListView, so setListView must be called before the
				// first getView.
				if (mParent.isItemChecked(position)){
					listCheckBox.setChecked(true);
				} else {
					listCheckBox.setChecked(false);
				}
				// The tag holds the row position that onCheckedChanged reads; tag and listener are
				// set only while the checkbox has no tag yet.
				if (listCheckBox.getTag() == null) {
					listCheckBox.setTag(position);
					listCheckBox.setOnCheckedChangeListener(this);
				}
				
				// A null label is shown as empty text.
				if (null == item)
					item = "";
				HtcListItem2LineText listText = (HtcListItem2LineText) view
				.findViewById(R.id.list_item_text);
				listText.setPrimaryText(item);		
				listText.setSecondaryTextVisibility(View.GONE);	
			}	
			return view; 
		
		}
		
		public void setListView(HtcListView parent){
			mParent = parent;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position comes from the checkbox tag. Updating checkedStates is what makes the
			// change reach saveSetupWizardState and the permission check in onClick.
			int pos = Integer.parseInt(buttonView.getTag().toString());
		    if (DEBUG) EasLog.debug(TAG, "SynchronizationAdapter checkbox pos: " + pos);
		    mParent.setItemChecked(pos, isChecked);
		    checkedStates.put(pos, isChecked);
		}
	}
	
    /**
     * Adapter for the schedule rows. It copies the given items, and getView draws each row's radio
     * button from the list's single choice. Ids are the positions, and hasStableIds reports them
     * as stable.
     */
    class ScheduleAdapter extends BaseAdapter {

        ArrayList<ScheduleItem> items;
        HtcListView listView;

        public ScheduleAdapter(ScheduleItem[] list, HtcListView listApp) {
            listView = listApp;
            items = new ArrayList<ScheduleItem>();
            for (ScheduleItem item : list) {
                items.add(item);
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View contentView, ViewGroup parent) {
            View view = contentView;

            // The checked state is read from the list before the view is prepared, so the radio
            // always matches the list's current choice.
            ScheduleItem object = items.get(position);
            boolean isChecked = listView.isItemChecked(position);
            // prepare the view
            if (view == null) {
                view = (HtcListItem) LayoutInflater.from(context).inflate(
                        R.layout.common_htc_list_item_radiobtn_2text, parent, false);
                ((HtcListItem)view).setLastComponentAlign(true);
            }

            HtcListItem2LineText listText = (HtcListItem2LineText) view
            .findViewById(R.id.list_item_text);
            listText.setPrimaryText(object.title);
            listText.setVisibility(View.VISIBLE);

            listText.setSecondaryText(object.summary);
            listText.setSecondaryTextSingleLine(false);

            HtcRadioButton rbtnView = (HtcRadioButton) view
            .findViewById(R.id.radioBtn);
            rbtnView.setFocusable(false);
            // The radio is neither focusable nor clickable, so a tap goes to the row and its item
            // click listener.
            rbtnView.setClickable(false);
            rbtnView.setChecked(isChecked);
            return view;
        }

        @Override
        public boolean hasStableIds(){
            return true;
        }
    }
	
	/**
	 * A schedule row. value is matched by selectSchedule; per the comments above, 1 is push, 10
	 * smart sync and 0 the manual row.
	 */
	public class ScheduleItem {
		String title;
		String summary;
		int value;
		
		public ScheduleItem(String t, String s, int v){
			title = t;
			summary = s;
			value = v;
		}
	}
	
	/**
	 * Finds whichValue in the scheduling_values array (each entry parsed as an int) and returns
	 * the scheduling_entries text at the same index. When nothing matches, it logs an error and
	 * returns the entry at index 5.
	 */
	private String getScheduleString(int whichValue) {
		final String[] listEntries;
		final String[] listValues;
		int ret = 0;// return index
		int value;

		listEntries = getResources().getStringArray(R.array.scheduling_entries);
		listValues = getResources().getStringArray(R.array.scheduling_values);

		for (int i = 0; i < listValues.length; i++) {
			// A value that is not an integer makes parseInt throw NumberFormatException.
			value = Integer.parseInt(listValues[i]);
			if (value == whichValue) {
				ret = i;
				return listEntries[ret];
			}
		}
		EasLog.error(TAG, "getScheduleString(): Error, cannot get mapping schedule: " + whichValue);
		ret = 5;
		return listEntries[ret];
	}

	/**
	 * Looks the list up on first use and caches it in syncSourceList.
	 */
	HtcListView getSyncSourceList() {
		if (syncSourceList == null) {
			syncSourceList = (HtcListView)findViewById(R.id.list_sync_source);
		}
		return syncSourceList;
	}
	
    /**
     * Checks the permissions needed by the selected contact and calendar sync
     * before the next screen is started.
     */
    private boolean checkRequiredPermissions(Intent intent, int requestCode,
            boolean hasSelectedContacts, boolean hasSelectedCalendar) {
        
        if (DebugFlags.debugLog)
            Logger.log(TAG, "handleEASRequiredPermission>" + hasSelectedContacts +
            		", " + hasSelectedCalendar);
       
        // nothing selected that needs a permission
        if (!hasSelectedContacts && !hasSelectedCalendar) {
            if (DebugFlags.debugLog)
                Logger.log(TAG, "handleEASRequiredPermission> no need to check permission.");
            return true;
        }
        
        // Only the permissions for the chosen sources are asked: contacts needs WRITE_CONTACTS and
        // calendar needs WRITE_CALENDAR.
        ArrayList<String> permissionList = new ArrayList<String>();
        if (hasSelectedContacts) permissionList.add("android.permission.WRITE_CONTACTS");
        if (hasSelectedCalendar) permissionList.add("android.permission.WRITE_CALENDAR");
        String[] permissions = new String[permissionList.size()];
        permissions = permissionList.toArray(permissions);
        
        // use runnable to launch activity
        ActivityLaunchRunnable runnable = new ActivityLaunchRunnable(this, intent, requestCode);
        // Asks with request code 7; the returned flag becomes this method's result and decides
        // whether onClick starts the next screen itself.
        if (requestMultiplePermissions(new WeakReference<Activity>(this),
                                                              permissions,
                                                              7,
                                                              runnable)) {
            if (DebugFlags.debugLog) Logger.log(TAG, "handleEASRequiredPermission: true");
            return true;
        } else {
            if (DebugFlags.debugLog) Logger.log(TAG, "handleEASRequiredPermission: Return, doesn't have permision");
            return false;
        }
    }

    /**
     * Unchecks the source row for each denied permission, in both the list and checkedStates:
     * contacts at position 1, calendar at 2. Granted or other permissions leave the rows as they
     * are, and the request code is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (DebugFlags.debugLog)
            Logger.log(TAG, "onRequestPermissionsResult, requestCode: " + requestCode +
                    ", permissions: " + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults));
        
        // Found that some permission(s) have been denied by user,
        // need to uncheck corresponding sync source
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean selected = false;
                String permission = permissions[i];
                int position = -1;
                HtcListView syncSourceList = getSyncSourceList();
                if ("android.permission.WRITE_CONTACTS".equals(permission)) {
                    selected = false;
                    position = 1;
                } else if ("android.permission.WRITE_CALENDAR".equals(permission)) {
                    selected = false;
                    position = 2;
                } else {
                    continue;
                }
                
                syncSourceList.setItemChecked(position, selected);
                checkedStates.put(position, selected);
            }
        }
    }
    
    /**
     * Starts the given activity for result once it is run, if the activity is still alive.
     */
    private static class ActivityLaunchRunnable extends PermissionUtils.ActionRunnable {
        /**
         * Weak, so a pending runnable does not keep a closed activity alive.
         */
        private WeakReference<Activity> mWeakActivity;
        private Intent mIntent;
        private int mRequestCode;

        public ActivityLaunchRunnable(Activity activity, Intent intent, int requestCode) {
            mWeakActivity = new WeakReference<Activity>(activity);
            mIntent = intent;
            mRequestCode = requestCode;
        }

        @Override
        public void run() {
            if (DebugFlags.debugLog) Logger.log(TAG, "ActionCallRunnable starts");

            // Without an activity reference or an intent, nothing is started.
            if (mWeakActivity == null) {
                Logger.log(TAG, "ActionCallRunnable: mWeakActivity is null");
                return;
            }

            if (mIntent == null) {
                Logger.log(TAG, "ActionCallRunnable: mIntent is null");
                return;
            }

            Activity activity = mWeakActivity.get();
            // Starting from a finishing or destroyed activity is skipped; only a live activity
            // starts the intent.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Logger.log(TAG, "ActionCallRunnable: target is null");
                return;
            }

            activity.startActivityForResult(mIntent, mRequestCode);
        }
    }

}
