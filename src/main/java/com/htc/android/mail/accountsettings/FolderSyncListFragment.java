/*
 * Edits an account's mail fetch limits and per-folder sync settings as preferences, holding the
 * edits in memory until the host asks to save or discard them. onAttach takes the account id from
 * the host activity and registers this fragment as its callback. onCreateView loads the account,
 * inflates the screen and adds the fetch preferences, and each onResume calls loadSettings to
 * reload the stored values and rebuild one checkbox preference per mailbox. Accounts for which
 * isSpecialType() is true get a single day-limit list; other accounts get by-day and by-number
 * radio lists. onPreferenceChange routes large-limit choices to a warning dialog and applies other
 * choices to FetchSettingsState or a MailboxSyncItem. saveChanges starts FolderSyncUpdater on a
 * new thread; discardChanges reports the changed mailbox ids through the activity result.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.R;
import com.htc.android.mail.setting.FolderSyncSettings;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.CheckboxPreference;
import com.htc.android.mail.widget.RadioButtonListPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceCategory;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * onAttach passes this fragment to the host's setCallback, which is how the host reaches the
 * saveChanges, discardChanges and onKeyEvent overrides below.
 */
public class FolderSyncListFragment extends HtcPreferenceFragment
        implements Preference.OnPreferenceChangeListener, FolderSyncSettings.FolderSyncCallback
{

    /*
     * properties
     */
    private PreferenceScreen preferenceScreen;

    /**
     * The host activity cast to this type. It supplies the account id and the intent that
     * updateMaxFetchDaySetting reads for the day limit.
     */
    private WidgetIntentProvider intentProvider;
    
    /**
     * The activity context is used for label lookups in FetchLabelProvider; context holds the
     * application context and is used for resources and account lookups, and
     * FolderSyncDialogFactory2 reads it too.
     */
    private Context activityContext;
    Context context;

    /** name constants **/
    private final String keyArgument = "preference_key";
    /**
     * These argument keys must match the literal keys FolderSyncDialogFactory2 reads from the
     * dialog bundle.
     */
    private final String fetchIndexKey = "fetch_index";
    /**
     * Both category keys are looked up in the inflated foldersyncsetting screen. If a lookup
     * fails, the related preferences are not shown and an error is logged.
     */
    private final String fetchTypeCategoryKey = "Preference_Category_fetch_type";
    private final String folderToSyncCategoryKey = "Preference_Category_folder_to_sync";
    /**
     * Keys of the fetch preferences added in code. onPreferenceChange treats any key other than
     * these three as a folder preference, whose keys are the list positions "0", "1" and so on.
     */
    private final String easFetchMailKey = "Preference_eas_fetch_mail";
    private final String fetchByDayKey = "Preference_mail_fetch_mail_by_day";
    private final String fetchByNumberKey = "Preference_mail_fetch_mail_by_number";

    /**
     * Set in onCreateView. Most methods below dereference it, so they assume the lookup there
     * succeeded.
     */
    Account account;
    /**
     * The account whose folders are shown: filled from intentProvider.getAccountId() in onAttach
     * for AccountPool lookups.
     */
    long accountId = -1;

    /*
     * folder list management
     */
    private HtcListPreference easFetchPreference;
    /**
     * Created only for accounts where isSpecialType() is false. For other accounts they stay null,
     * and loadSettings skips them.
     */
    RadioButtonListPreference fetchByDayPreference;
    RadioButtonListPreference fetchByNumberPreference;
    HtcPreferenceCategory folderCategory;
    /**
     * Position i in this list has key String.valueOf(i) and is bound to mailboxItems.get(i).
     * refreshFolderPreferences keeps that match by adding and removing preferences at the end.
     */
    private ArrayList<CheckboxPreference> folderPreferences;

    // all the mailboxes in this account
    ArrayList<MailboxSyncItem> mailboxItems;

    // label provider
    FetchLabelProvider labelProvider = new FetchLabelProvider();

    /*
     * EAS default value
     */
    private String[] dayEntries;
    /**
     * dayEntries and dayValues are the full arrays loaded once; updateMaxFetchDaySetting shows a
     * prefix of them. -1 means no prefix has been applied yet, so the first non-zero limit always
     * resets the entries.
     */
    private String[] dayValues;
    private int lastMaxFetchDay = -1;

    /**
     * Working fetch values together with the snapshot taken by loadFrom. The isXChanged methods
     * compare the two.
     */
    FetchSettingsState settingsState = new FetchSettingsState();

    // labels for the folder preferences
    private String[] folderLabels;

    /*
     * change status
     */
    private boolean fetchTypeChanged = false;
    /**
     * These flags and the id set accumulate: captureChangeState only ever sets the flags to true
     * and only ever adds ids. The TreeSet keeps the ids sorted and free of duplicates.
     */
    private boolean byDaysChanged = false;
    private boolean byNumberChanged = false;
    private TreeSet<Long> changedMailboxIds = new TreeSet<Long>();

    /*
     * user interaction management
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogCallbacks = new FolderSyncDialogFactory2(this);
    /**
     * Each helper is built with this fragment and is attached to every preference of its kind as
     * it is created.
     */
    public RadioButtonListPreference.ItemCheckListener fetchPreferenceListener = new FolderSyncRadioListener(this);
    public CheckboxPreference.OnCheckedChangeListener folderPreferenceListener = new FolderSyncCheckboxListener(this);

    /**
     * The folder preference list exists from construction, so refreshFolderPreferences can size it
     * before any preference is added.
     */
    public FolderSyncListFragment()
    {
        super();
        folderPreferences = new ArrayList<CheckboxPreference>();
    }

    /*
     * lifecycle overrides
     */
    @Override
    public void onAttach( Activity activity )
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onAttach()");
        // The host activity must implement WidgetIntentProvider, or this cast throws
        // ClassCastException. The account id is read here, before onCreateView uses it.
        context = activity.getApplicationContext();
        activityContext = activity;
        intentProvider = (WidgetIntentProvider)activity;
        intentProvider.setCallback(this);
        accountId = intentProvider.getAccountId();
        super.onAttach(activity);
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onCreate()");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onCreateView()");
        // Look up the account; finish if it no longer exists
        account = AccountPool.AccountLookup.getAccountById(context, accountId);
        // When the account is gone, the activity is finished and no view is returned, so no
        // preference is created.
        if (account == null)
        {
            if (DebugFlags.debugLog)
                Logger.error("FolderSyncListFragment", "mAccount is null");
            getActivity().finish();
        }
        else
        {
            // preferenceScreen must be set before initFetchPreferences, which looks up the
            // fetch-type category on it.
            addPreferencesFromResource(R.xml.foldersyncsetting);
            preferenceScreen = getPreferenceScreen();
            initFetchPreferences();
            folderCategory = (HtcPreferenceCategory)preferenceScreen.findPreference(folderToSyncCategoryKey);
            if (folderCategory == null)
                Logger.error("FolderSyncListFragment", "first find folderSync category preference is null");

            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return null;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);
        // we don't need the divider between two listview item in folder sync setting.
        findListView().setDivider(null);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onActivityCreated()");
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onActivityResult:" + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onResume()");

        // Every resume reloads the working values, their snapshots and mailboxItems from the
        // stored account, so unsaved folder and fetch edits are replaced by the stored values.
        loadSettings();
    }

    @Override
    public void onNewIntent( Intent intent )
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onPause()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onDestroy()");
    }

    /* end of lifecycle methods */

    private void initFetchPreferences()
    {
        // The null checks add each preference once per fragment instance. These accounts get one
        // list of day limits whose full entry arrays are cached in dayEntries and dayValues; the
        // other branch adds two radio lists that share fetchPreferenceListener.
        if(account.isSpecialType()){
        	// add EAS Default Value
            if (easFetchPreference == null)
            {
                easFetchPreference = new HtcListPreference(getActivity());
                easFetchPreference.setKey(easFetchMailKey);
                easFetchPreference.setTitle(R.string.account_detail_fetch_mail_default_value);
                easFetchPreference.setDialogTitle(R.string.account_detail_fetch_mail_sync_by_day_dialog_title);
                easFetchPreference.setOnPreferenceChangeListener(this);
                dayEntries = context.getResources().getStringArray(R.array.mail_dl_days_entries);
                dayValues = context.getResources().getStringArray(R.array.mail_dl_days_values);
                HtcPreferenceCategory settingsCategory = (HtcPreferenceCategory)preferenceScreen
                        .findPreference(fetchTypeCategoryKey);
                if (settingsCategory != null)
                    settingsCategory.addPreference(easFetchPreference);
                else
                    Logger.error("FolderSyncListFragment", "add EASDefaultValue category is null");
            }
        }else{ 
	        // add FetchMailByDays preference to ui
	        if (fetchByDayPreference == null)
	        {
	            fetchByDayPreference = new RadioButtonListPreference(getActivity());
	            fetchByDayPreference.setKey(fetchByDayKey);
	            fetchByDayPreference.setTitle(R.string.account_detail_fetch_mail_by_day_checkbox_text);
	            fetchByDayPreference.setDialogTitle(R.string.account_detail_fetch_mail_sync_by_day_dialog_title);
	            fetchByDayPreference.setOnPreferenceChangeListener(this);
	            fetchByDayPreference.setItemCheckListener(fetchPreferenceListener);
	            HtcPreferenceCategory settingsCategory = (HtcPreferenceCategory)preferenceScreen
	                    .findPreference(fetchTypeCategoryKey);
	            if (settingsCategory != null)
	                settingsCategory.addPreference(fetchByDayPreference);
	            else
	                Logger.error("FolderSyncListFragment", "add FetchByDays category is null");
	        }
	
	        // add FetchMailByNumber preference to ui
	        if (fetchByNumberPreference == null)
	        {
	            fetchByNumberPreference = new RadioButtonListPreference(getActivity());
	            fetchByNumberPreference.setKey(fetchByNumberKey);
	            fetchByNumberPreference.setTitle(R.string.account_detail_fetch_mail_sync_by_number);
	            fetchByNumberPreference.setDialogTitle(R.string.account_detail_fetch_mail_sync_by_number_dialog_title);
	            fetchByNumberPreference.setOnPreferenceChangeListener(this);
	            fetchByNumberPreference.setItemCheckListener(fetchPreferenceListener);
	            HtcPreferenceCategory settingsCategory = (HtcPreferenceCategory)preferenceScreen
	                    .findPreference(fetchTypeCategoryKey);
	            if (settingsCategory != null)
	                settingsCategory.addPreference(fetchByNumberPreference);
	            else
	                Logger.error("FolderSyncListFragment", "add FetchByNumber category is null");
	        }
        }
    }

    /**
     * The key is the list size before the add, so new preferences get consecutive keys that match
     * their positions. removeFolderPreference depends on this.
     */
    private CheckboxPreference addFolderPreference()
    {
        final CheckboxPreference folderPreference = new CheckboxPreference(getActivity());
        folderPreference.setKey(String.valueOf(folderPreferences.size()));
        folderPreference.setOnPreferenceChangeListener(this);
        folderPreference.setOnCheckedChangeListener(folderPreferenceListener);
        folderPreferences.add(folderPreference);

        if (folderCategory != null)
            folderCategory.addPreference(folderPreference);
        else
            Logger.error("FolderSyncListFragment", "add FolderListPreference category is null");

        return folderPreference;
    }

    /**
     * Removes the preference from both the category and folderPreferences. A missing category or
     * key is logged and nothing changes.
     */
    private void removeFolderPreference(String key)
    {
        if (folderCategory == null)
            Logger.error("FolderSyncListFragment", "delete FolderListPreference category is null");
        else
        {
            Preference folderPreference = folderCategory.findPreference(key);
            if (folderPreference == null)
                Logger.error("FolderSyncListFragment", "delete FolderListPreference can't find preference with key: " + key);
            else
            {
                folderCategory.removePreference(folderPreference);
                folderPreferences.remove(folderPreference);
            }
        }
    }

    /**
     * Add or remove folder preferences so that there is one per mailbox, then
     * bind each of them to its mailbox.
     */
    private void refreshFolderPreferences()
    {
        // Example: 5 mailboxes and 3 preferences add keys "3" and "4"; 2 mailboxes and 4
        // preferences remove keys "2" and "3". Labels are loaded before the binding loop because
        // bindFolderPreference reads folderLabels.
        int uiSize = mailboxItems.size();
        int folderPrefSize = folderPreferences.size();
        if (uiSize > folderPrefSize)
        {
            for (int i = 0; i < uiSize - folderPrefSize; i++)
                addFolderPreference();
        }
        else if (uiSize < folderPrefSize)
        {
            // Keys are found through the category rather than by list position, so the list
            // shrinking during this loop does not change which keys are removed.
            for (int i = uiSize; i < folderPrefSize; i++)
                removeFolderPreference(String.valueOf(i));
        } // else, do nothing

        // update setting values
        loadFolderLabels();
        for (int i = 0; i < uiSize; i++)
        {
            CheckboxPreference folderPref = folderPreferences.get(i);
            MailboxSyncItem mailbox = mailboxItems.get(i);
            folderPref.setTitle(mailbox.getName());
            folderPref.setDialogTitle(R.string.mail_download_days);
            // The tag links each preference to its mailbox. onPreferenceChange and
            // refreshFolderSummaries read it back to update the mailbox and its summary.
            folderPref.setTag(mailbox);
            bindFolderPreference(folderPref, mailbox);
        }
    }

    /**
     * Order matters: settingsState is loaded first because the day limit and the summaries read
     * it, and mailboxItems is rebuilt before refreshFolderPreferences sizes the folder list from
     * it.
     */
    private void loadSettings()
    {
        settingsState.loadFrom(context, account);
        mailboxItems = toMailboxItems(account.getMailboxsDefault());

        if (easFetchPreference != null)
        {
            updateMaxFetchDaySetting();
        }

        if (fetchByDayPreference != null && fetchByNumberPreference != null)
        {
            fetchByDayPreference.setEntries(context.getResources()
                    .getStringArray(R.array.account_detail_fetch_mail_by_day_labels));
            fetchByDayPreference.setEntryValues(context.getResources().getStringArray(
                    R.array.account_detail_fetch_mail_by_day_values));

            fetchByNumberPreference.setEntries(context.getResources().getStringArray(
                    R.array.account_detail_fetch_mail_by_number_labels));
            fetchByNumberPreference.setEntryValues(context.getResources().getStringArray(
                    R.array.account_detail_fetch_mail_by_number_values));

            // Only fetch type 1 checks the by-day list. Any other stored type checks the by-number
            // list. Both summaries are refreshed whichever list is active.
            if (settingsState.getFetchType() == 1)
            {
                fetchByDayPreference.setCheckedState(true);
                fetchByNumberPreference.setCheckedState(false);
            }
            else
            {
                fetchByDayPreference.setCheckedState(false);
                fetchByNumberPreference.setCheckedState(true);
            }

            updateFetchByDaySummary(settingsState.getValue(1));
            updateFetchByNumberSummary(settingsState.getValue(0));
        }

        refreshFolderPreferences();
    }

    /**
     * Re-labels every existing folder preference with the labels for the current fetch type. Each
     * preference must already carry its mailbox tag from refreshFolderPreferences.
     */
    final void refreshFolderSummaries()
    {
        loadFolderLabels();
        for (final CheckboxPreference pref : folderPreferences)
        {
            final Object tag = pref.getTag();
            final MailboxSyncItem mailbox = (MailboxSyncItem)tag;
            bindFolderPreference(pref, mailbox);
        }
    }

    /**
     * The entries come from the cached folderLabels and the entry values from a fixed resource
     * array. The checkbox reflects whether the mailbox is included in sync.
     */
    private void bindFolderPreference(final CheckboxPreference preference, final MailboxSyncItem mailbox)
    {
        preference.setEntries(folderLabels);
        preference.setEntryValues(context.getResources().getStringArray(
                R.array.account_detail_fetch_mail_labels_default_values));
        preference.setChecked2(mailbox.isIncluded());
        updateFolderSummary(preference, mailbox.getSyncOption(), mailbox.getId());
    }

    /**
     * For accounts where isSpecialType() is false, the labels depend on the current fetch type, so
     * this must rerun after the fetch type changes.
     */
    private void loadFolderLabels()
    {
        if (account.isSpecialType())
        {
            folderLabels = labelProvider.getEasLabels(activityContext);
        }
        else
        {
            folderLabels = labelProvider.getFolderLabels(activityContext, settingsState.getFetchType());
        }
    }

    /**
     * Turns a stored sync option into a list index and a label. For isSpecialType() accounts, -1
     * becomes index 0, 0 becomes index 6 and other values stay the same. For other accounts the
     * index is the option plus one, for example -1 becomes 0 and 3 becomes 4, and the label comes
     * from the same position in the by-day or by-number labels.
     */
    void updateFolderSummary(final CheckboxPreference preference, final int syncOption, final long mailboxId)
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "updateFolderListSummary(), key: " + preference.getKey() + ", id: "
                    + mailboxId + ", syncOption: " + syncOption);
        if (preference != null)
        {
            final int index;
            final String label;
            if (account.isSpecialType())
            {
                index = labelProvider.toUiOption(syncOption);
                label = labelProvider.getEasLabel(activityContext, syncOption);
            }
            else
            {
                index = labelProvider.incrementIndex(syncOption);
                label = labelProvider.getFetchLabel(activityContext, settingsState.getFetchType(), syncOption);
            }
            preference.setSummary(label);
            preference.setValueIndex(index);
        }
    }

    /**
     * Reads the "MAX_FETCH_MAIL_DAY" string extra from the host intent. A missing or empty extra
     * gives 0, which shows the full list, and a non-numeric value makes parseInt throw. A non-zero
     * limit must not exceed the length of dayEntries, because copyRange reads the first maxDay
     * entries.
     */
    private void updateMaxFetchDaySetting()
    {
        int maxDay = 0;
        Intent intent = intentProvider.getIntent2();
        String maxDayStr = intent.getStringExtra("MAX_FETCH_MAIL_DAY");
        if (!TextUtils.isEmpty(maxDayStr))
            maxDay = Integer.parseInt(maxDayStr);

        if (maxDay == 0)
        {
            easFetchPreference.setEntries(dayEntries); // default EAS value
            easFetchPreference.setEntryValues(dayValues);
        }
        else
        {
            // don't modify easFetchPreference.setEntries/ setEntryValues again
            // if maxDay is not changed.
            // The stored day count is clamped so it stays inside the truncated list. Example:
            // maxDay 3 with count 5 sets the count to 3.
            if (settingsState.getDayCount() > maxDay || settingsState.getDayCount() == 0)
            {
                // update the fetch days
                settingsState.setDayCount(maxDay);
            }
            // The entry arrays are reset only when the limit differs from the one last applied.
            if (maxDay == lastMaxFetchDay)
            {
                // do nothing
            }
            else
            {
                String[] entries = copyRange(dayEntries, 0, maxDay);
                String[] values = copyRange(dayValues, 0, maxDay);
                easFetchPreference.setEntries(entries);
                easFetchPreference.setEntryValues(values);
                lastMaxFetchDay = maxDay;
            }
        }
        // The list index is the day count minus one, with 0 wrapping to 5. For example, a count of
        // 3 selects index 2, the last entry when maxDay is 3.
        easFetchPreference.setValueIndex(labelProvider.previousSyncOption(settingsState.getDayCount()));
        easFetchPreference.setSummary(labelProvider.getDayLabel(activityContext, settingsState.getDayCount()));
    }

    /**
     * Do required updates to persisted state and UI to reflect new values for a
     * preference.
     * 
     * @param preferenceKey
     *            Key of the changed preference.
     * @param value
     *            New value for the preference.
     */
    void applyPreferenceChange( String preferenceKey, int value )
    {
        if (account.isSpecialType())
        {
            settingsState.setDayCount(labelProvider.nextSyncOption(value));
            updateMaxFetchDaySetting();
        }
        else if (fetchByDayKey.equals(preferenceKey))
        {
            settingsState.setValue(1, value);
            updateFetchByDaySummary(settingsState.getValue(1));
        }
        else if (fetchByNumberKey.equals(preferenceKey))
        {
            settingsState.setValue(0, value);
            updateFetchByNumberSummary(settingsState.getValue(0));
        }
    }

    /**
     * Always returns false, so the framework does not store newValue itself. Only the in-memory
     * state and the preference's index and summary change here. newValue must be a numeric string,
     * or parseInt throws.
     */
    @Override
    public boolean onPreferenceChange( Preference preference, Object newValue )
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onPreferenceChange: " + preference.getKey() + ", newValue: "
                    + Integer.parseInt((String)newValue));

        String settingKey = preference.getKey();
        int value = Integer.parseInt((String)newValue);

        if (easFetchMailKey.equals(settingKey) || fetchByDayKey.equals(settingKey)
                || fetchByNumberKey.equals(settingKey))
        {
            // switched to "load more" option?
            if (value == 4 || value == 5)
            {
                showSyncWarningDialog(settingKey, value,
                        (easFetchMailKey.equals(settingKey) || fetchByDayKey.equals(settingKey)) ? 1 : 0);
            }
            else
            {
                applyPreferenceChange(settingKey, value);
            }
        }
        else
        {
            // these folder options need a warning first
            if (value == 5 || value == 6)
            {
                showSyncWarningDialog(settingKey, value, settingsState.fetchType);
            }
            else
            {
                // this is a regular folder setting change. map the preference
                // index to the server-side
                // sync option.
                final int syncOption;
                // Examples: for isSpecialType() accounts, index 0 becomes sync option -1 and
                // indexes 1 to 5 stay the same; for other accounts, index 4 becomes 3.
                if (account.isSpecialType())
                {
                    syncOption = labelProvider.toServerOption(value);
                }
                else
                {
                    syncOption = labelProvider.decrementIndex(value);
                }

                CheckboxPreference folderPref = (CheckboxPreference)preference;
                MailboxSyncItem mailbox = (MailboxSyncItem)folderPref.getTag();
                mailbox.setSyncOption(syncOption);
                updateFolderSummary(folderPref, syncOption, mailbox.getId());
            }
        }
        return false;
    }

    /**
     * Display a dialog to warn the user that the selected fetch setting may
     * sync a large amount of data.
     * 
     * @param key
     *            Key of the changed preference.
     * @param index
     *            Index of the selected item from the asset array.
     * @param fetchType
     *            1 for fetch by days, 0 for fetch by number.
     */
    private void showSyncWarningDialog( String key, int index, int fetchType )
    {
        Bundle syncWarningArgs = new Bundle();
        syncWarningArgs.putInt(fetchIndexKey, index);
        syncWarningArgs.putString(keyArgument, key);
        syncWarningArgs.putInt("fetchMailType", fetchType);
        DialogUtil.showDialogFragment(getFragmentManager(), 1023, syncWarningArgs, dialogCallbacks);
    }

    /**
     * Plug in the human-readable summary for fetch-by-day-cursor
     * 
     * @param index
     *            Index of selected position in the underlying string set.
     */
    private void updateFetchByDaySummary( int index )
    {
        String summary = labelProvider.getFetchLabel(activityContext, 1, index);
        summary = getText(R.string.account_detail_fetch_mail_default_text).toString() + " " + summary;
        fetchByDayPreference.setSummary(summary);
        fetchByDayPreference.setValueIndex(index);
    }

    /**
     * Plug in the human-readable summary for fetch-by-number-cursor
     * 
     * @param index
     *            Index of selected position in the underlying string set.
     */
    private void updateFetchByNumberSummary( int index )
    {
        String summary = labelProvider.getFetchLabel(activityContext, 0, index);
        summary = getText(R.string.account_detail_fetch_mail_default_text).toString() + " " + summary;
        fetchByNumberPreference.setSummary(summary);
        fetchByNumberPreference.setValueIndex(index);
    }

    /**
     * Copy a range of data from one String array into another. Note that this
     * does NOT change the list position, just copies the data...
     * 
     * @param source
     *            Source array (existing array).
     * @param start
     *            Starting position to copy from.
     * @param end
     *            Ending position to copy to (exclusive).
     * @return The newly allocated array containing the copy, or null if the
     *         range is empty.
     */
    String[] copyRange( final String[] source, final int start, final int end )
    {
        String[] result = null;
        int buffer = end - start;
        if (buffer > 0)
        {
            result = new String[buffer];
            int index = 0;
            for (int i = start; i < end; i++)
                result[index++] = source[i];
        }
        return result;
    }

    /**
     * Holds one mailbox's in-memory edits. initialSyncOption keeps the value from construction so
     * that isSyncOptionChanged can compare against it.
     */
    public static class MailboxSyncItem
    {
        private long id;
        private String name;
        private int syncOption;
        private final int initialSyncOption;
        private boolean included;
        private boolean downloadEnabled;
        private boolean userToggled = false;

        public MailboxSyncItem(long id, String name, int syncOption, boolean included, boolean downloadEnabled)
        {
            this.id = id;
            this.name = name;
            this.syncOption = syncOption;
            this.initialSyncOption = syncOption;
            this.included = included;
            this.downloadEnabled = downloadEnabled;
        }

        public long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public int getSyncOption()
        {
            return syncOption;
        }

        public boolean isIncluded()
        {
            return included;
        }

        public boolean isDownloadEnabled()
        {
            return downloadEnabled;
        }

        public void setSyncOption( int syncOption )
        {
            this.syncOption = syncOption;
        }

        public void setIncluded( boolean included )
        {
            this.included = included;
            // The flag flips on every call, whatever the value passed: one call makes it true and
            // a second makes it false again, so two toggles are reported as no change.
            this.userToggled = !userToggled;
        }

        public boolean isSyncOptionChanged()
        {
            return initialSyncOption != syncOption;
        }

        public boolean isUserToggled()
        {
            return userToggled;
        }
    }

    private static ArrayList<MailboxSyncItem> toMailboxItems( final Mailboxs mailboxs )
    {
        ArrayList<MailboxSyncItem> list = new ArrayList<MailboxSyncItem>();
        // A null mailbox collection gives an empty list, which leaves no folder preferences.
        if (mailboxs != null)
        {
            int size = mailboxs.size();
            Mailbox mailbox;
            for (int i = 0; i < size; i++)
            {
                mailbox = mailboxs.get(i);
                if(DebugFlags.verboseCharsetLog)
                {
                	Logger.debug("FolderSyncListFragment", "mailbox: " + mailbox.getMailboxId() + ", name: " + mailbox.getDisplayName());
                }
                // The mailbox position becomes the initial sync option, inbox status becomes
                // downloadEnabled and sync-enabled status becomes included.
                list.add(new MailboxSyncItem(mailbox.getMailboxId(), mailbox.getDisplayName(), mailbox.getPosition(),
                        mailbox.isSyncEnabled(), mailbox.isInbox()));
            }
        }
        return list;
    }

    @Override
    public void saveChanges()
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "saveSyncSettings()");
        // Run the update process on a background thread
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        if (account == null)
        {
            if (DebugFlags.debugLog)
                Logger.debug("FolderSyncListFragment", "updateFolderSyncSetting() account is null");
        }
        else
        {
            // The change state is recorded before the early return, so the sticky flags and ids
            // are kept even when nothing is saved.
            captureChangeState();
            if (!hasChanges())
            {
                if (DebugFlags.debugLog)
                    Logger.debug("FolderSyncListFragment", "there's no sync setting changed. return.");
                return;
            }
            new Thread(new FolderSyncUpdater(this, account)).start();
        }
    }

    /**
     * Merges the current differences into the sticky flags and id set. Earlier captures are never
     * cleared, so a change seen once stays recorded.
     */
    private void captureChangeState()
    {
        if (settingsState.isFetchTypeChanged())
            fetchTypeChanged = true;
        if (settingsState.isByDaysChanged())
            byDaysChanged = true;
        if (settingsState.isByNumberChanged())
            byNumberChanged = true;

        int size = mailboxItems.size();
        MailboxSyncItem mailbox;
        for (int i = 0; i < size; i++)
        {
            mailbox = mailboxItems.get(i);
            if (mailbox.isSyncOptionChanged())
                changedMailboxIds.add(mailbox.getId());
            if (mailbox.isUserToggled())
                changedMailboxIds.add(mailbox.getId());
        }

        if (DebugFlags.debugLog)
        {
            Logger.debug("FolderSyncListFragment", "updateChangeState: ");
            Logger.debug("FolderSyncListFragment", "    fetchType change: " + fetchTypeChanged + ", byDays change: "
                    + byDaysChanged + ", byNum change: " + byNumberChanged);
            Logger.debug("FolderSyncListFragment",
                    "    changed mailbox id list: " + Arrays.toString(changedMailboxIds.toArray()) + ", size: "
                            + changedMailboxIds.size());
        }
    }

    /**
     * Looks only at the live values against their snapshots, not at the sticky flags. Example:
     * changing the day value from 3 to 5 and back to 3 gives false here.
     */
    private boolean hasChanges()
    {
        if (settingsState.isFetchTypeChanged())
            return true;
        if (settingsState.isByDaysChanged() || settingsState.isByNumberChanged())
            return true;
        int size = mailboxItems.size();
        MailboxSyncItem mailbox;
        for (int i = 0; i < size; i++)
        {
            mailbox = mailboxItems.get(i);
            if (mailbox.isSyncOptionChanged())
                return true;
            if (mailbox.isUserToggled())
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyEvent( int keyCode, KeyEvent event )
    {
        // Back is consumed after the pending changes are reported through discardChanges; every
        // other key is left unhandled.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            discardChanges();
            return true;
        }
        return false;
    }

    @Override
    public void discardChanges()
    {
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onBackKeyClick()");
        // RESULT_CANCELED is set first and stays only when nothing has changed; otherwise the code
        // 2009 with extras replaces it.
        getActivity().setResult(Activity.RESULT_CANCELED);
        captureChangeState();
        // When the value for the active fetch type has changed, mailboxes whose sync option is -1
        // are reported as well. For example, with fetch by days and a changed day value, a mailbox
        // at -1 is added to the id list.
        boolean filterSyncOption = (settingsState.getFetchType() == 1 && byDaysChanged)
                || (settingsState.getFetchType() == 0 && byNumberChanged);
        int size = mailboxItems.size();
        MailboxSyncItem mailbox;
        for (int i = 0; i < size; i++)
        {
            mailbox = mailboxItems.get(i);
            if (mailbox.isSyncOptionChanged() || mailbox.isUserToggled()
                    || (filterSyncOption && mailbox.getSyncOption() == -1))
                changedMailboxIds.add(mailbox.getId());
        }

        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "fetchType changed: " + fetchTypeChanged + ", changedMailboxIdList: "
                    + Arrays.toString(changedMailboxIds.toArray()) + ", size: " + changedMailboxIds.size());

        // If anything's changed, set the return code for the accounts list.
        if (fetchTypeChanged || changedMailboxIds.size() > 0)
        {
            Intent data = new Intent();
            if (fetchTypeChanged)
                data.putExtra("fetchMailType", true);
            // The id set is copied into a new TreeSet before it is put in the intent, so later
            // additions to changedMailboxIds do not change this extra.
            if (changedMailboxIds.size() > 0)
                data.putExtra("mailboxIdList", new TreeSet<Long>(changedMailboxIds));
            getActivity().setResult(2009, data);
        }
    }

    /**
     * Fetch type 1 means by days; every other value is treated as by number in setValue and
     * getValue.
     */
    static class FetchSettingsState
    {
        private int fetchType = 1; // By-days
        private int dayValue;
        private int numberValue;

        private int savedFetchType;
        private int savedByNumber;
        private int savedByDays;

        private FetchSettingsState()
        {
        }

        public void loadFrom( Context context, Account account )
        {
            if (account.isSpecialType())
            {
                // For isSpecialType() accounts, numberValue is not reloaded but is still
                // snapshotted, so isByNumberChanged stays false until the by-number value is
                // changed.
                fetchType = 1;// use by days for eas
                dayValue = account.getFetchMailDaysValue(context);
            }
            else
            {
                fetchType = account.getFetchMailTypeValue(context);
                dayValue = account.getFetchMailDaysValue(context);
                numberValue = account.getFetchMailNumValue(context);
            }
            savedFetchType = fetchType;
            savedByNumber = numberValue;
            savedByDays = dayValue;
        }

        public void setFetchType( int fetchType )
        {
            this.fetchType = fetchType;
        }

        public int getFetchType()
        {
            return fetchType;
        }

        public void setValue( int fetchType, int value )
        {
            if (fetchType == 1)
            {
                dayValue = value;
            }
            else
            {
                numberValue = value;
            }
        }

        /** For EAS, pass type 1 so that you get days. **/
        public int getValue( int fetchType )
        {
            return fetchType == 1 ? dayValue : numberValue;
        }

        public boolean isFetchTypeChanged()
        {
            return savedFetchType != fetchType;
        }

        public boolean isByDaysChanged()
        {
            return savedByDays != dayValue;
        }

        public boolean isByNumberChanged()
        {
            return savedByNumber != numberValue;
        }

        /**
         * The day count is simply the by-days value; these methods are aliases of getValue(1) and
         * setValue(1, ...).
         */
        public int getDayCount()
        {
            return getValue(1);
        }

        public void setDayCount( int dayCount )
        {
            setValue(1, dayCount);
        }
    }

    /**
     * Maps sync options to list indexes and labels. Each label array is loaded lazily from the
     * first context passed and is reused on every later call.
     */
    public static class FetchLabelProvider
    {
        private String[] easLabels;
        private String[] dayEntries;
        private String[] byDayLabels;
        private String[] byNumberLabels;

        /** Cycle to the next sync option... **/
        public int nextSyncOption( final int option )
        {
            // Examples: 0 becomes 1, 4 becomes 5, and 5 wraps to 0. previousSyncOption undoes this
            // mapping.
            return option == 5 ? 0 : (option + 1);
        }

        /**
         * Convert a sync option from the UI to the sync option that the
         * server understands (0 becomes -1, 6 becomes 0)...
         **/
        public int toServerOption( final int option )
        {
            int result;
            if (option == 0)
            {
                result = -1;
            }
            else if (option == 6)
            {
                result = 0;
            }
            else
            {
                result = option;
            }
            return result;
        }

        public int previousSyncOption( final int option )
        {
            // Examples: 3 becomes 2, and 0 wraps to 5. Used as the list index for a stored day
            // count.
            return option == 0 ? 5 : (option - 1);
        }

        /** Convert a sync option to a UI option... **/
        public int toUiOption( final int option )
        {
            // Undoes toServerOption for -1, 0 and 1 to 5. For example, -1 becomes 0 here and
            // toServerOption turns 0 back into -1.
            int uiOption;
            if (option == -1)
            {
                uiOption = 0; // -1 mapped to 0
            }
            else if (option == 0)
            {
                uiOption = 6; // 0 mapped to 6
            }
            else
            {
                uiOption = option;
            }
            return uiOption;
        }

        public int decrementIndex( int index )
        {
            // UI indices are one above the sync option
            return index - 1;
        }

        public int incrementIndex( int syncOption )
        {
            // UI indices are one above the sync option
            return syncOption + 1;
        }

        public String[] getEasLabels( Context context )
        {
            if (easLabels == null)
                easLabels = context.getResources().getStringArray(R.array.eas_account_fetch_mail_labels_default);
            return easLabels;
        }

        public String getDayLabel( Context context, final int option )
        {
            if (dayEntries == null)
                dayEntries = context.getResources().getStringArray(R.array.mail_dl_days_entries);
            final int add = previousSyncOption(option);
            // Example: option 0 reads dayEntries[5] and option 3 reads dayEntries[2], from the
            // full resource array and never a shortened one.
            return dayEntries[add];
        }

        public String getEasLabel( Context context, final int option )
        {
            if (easLabels == null)
                easLabels = context.getResources().getStringArray(R.array.eas_account_fetch_mail_labels_default);
            final int add = toUiOption(option);
            // Example: option -1 reads easLabels[0] and option 0 reads easLabels[6].
            return easLabels[add];
        }

        public String[] getFolderLabels( Context context, int fetchType )
        {
            String[] result;
            // Type 0 gives the by-number labels and any other type gives the by-day labels. The
            // cached arrays are shared with getFetchLabel.
            if (fetchType == 0)
            {
                if (byNumberLabels == null)
                    byNumberLabels = context.getResources().getStringArray(
                            R.array.account_detail_fetch_mail_labels_default);
                result = byNumberLabels;
            }
            else
            {
                if (byDayLabels == null)
                    byDayLabels = context.getResources().getStringArray(
                            R.array.account_detail_fetch_mail_by_day_labels_default);
                result = byDayLabels;
            }
            return result;
        }

        public String getFetchLabel( Context context, int fetchType, int option )
        {
            String result;
            if (fetchType == 0)
            {
                if (byNumberLabels == null)
                    byNumberLabels = context.getResources().getStringArray(
                            R.array.account_detail_fetch_mail_labels_default);
                // The label sits one slot above the option. For example, option -1 reads index 0.
                final int index = incrementIndex(option);
                result = byNumberLabels[index];
            }
            else
            {
                if (byDayLabels == null)
                    byDayLabels = context.getResources().getStringArray(
                            R.array.account_detail_fetch_mail_by_day_labels_default);
                final int index = incrementIndex(option);
                result = byDayLabels[index];
            }
            return result;
        }
    }

    public ListView findListView()
    {
        // Looks the list up in the whole activity view, so it returns null until that view holds
        // an android.R.id.list.
        return (ListView)getActivity().findViewById(android.R.id.list);
    }
}
