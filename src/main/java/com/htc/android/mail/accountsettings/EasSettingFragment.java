/*
 * Shows and edits the settings of one EAS account as a preference screen, translating between list
 * positions shown to the user and the numeric option codes in the EASOptions object read from and
 * written to `service`. onAttach resolves the account through the host activity, onCreate binds
 * EASAppSvc, and setupPreferences loads one of two layouts chosen by the category extra. Every
 * update method reads `service` and the `arguments` bundle, so both must be set before
 * setupPreferences runs. With a null value an update method selects the entry matching the stored
 * option; with a value from onPreferenceChange it maps the chosen position back to a code and
 * writes it through setOptions. Server limits in `arguments` trim the size and age lists, the
 * last* fields remember which limit was applied, mailFormat decides which size table is used, and
 * results from started activities are merged into one result for the host.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SchedulePolicy.SchedulingStatus;
import com.htc.android.mail.widget.MailDLAttachPreference;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceCategory;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

import java.util.TreeSet;

/**
 * Acts as the change listener for most list and checkbox preferences, as the host's
 * ActivityEventListener through host.setCallback, and as the checkbox listener of the
 * attachment-size preference; the peak and off-peak lists report to preferenceListener instead.
 */
public class EasSettingFragment extends HtcPreferenceFragment implements
        Preference.OnPreferenceChangeListener, ActivityEventListener,
        MailDLAttachPreference.CheckBoxStateListener {
    String tag = "EASSettingFragment";
    /**
     * Application context stored in onAttach; the account lookups, content queries, receiver
     * unregistration and time formatting all use it.
     */
    Context context;
    /**
     * The attached activity seen through WidgetIntentProvider; it supplies the account id, the
     * launch intent through getIntent2 and the title widget used in setupPreferences.
     */
    WidgetIntentProvider host;
    /**
     * Filled from the host in onAttach and stays -1 before that; every service call passes it as
     * the account key.
     */
    long accountId = -1;
    /**
     * Looked up in onAttach and replaced by setReplyWithTextFlag with a fresh lookup;
     * setAlwaysBccFlag, setAutoDownloadFlag, onCheckStateChanged and updateAutoSyncSummary use
     * whatever instance is held here at the time.
     */
    Account account;
    private Uri dataUri = null;
    /**
     * Chooses the layout in setupPreferences: 0 loads the general screen and 1 the receive/send
     * screen. It is read from the "category" extra in onActivityCreated, with 0 when the extra is
     * absent.
     */
    int category;
    private final int TAB_GENERAL = 0;
    private final int TAB_RECEIVE_SEND = 1;
    /**
     * Static, so every instance shares it; buildScheduleSummary reloads it from resources on each
     * call and indexes it by position in the peak-day flags.
     */
    private static String[] daysOfWeekShort = null;
    /**
     * Holds the "intent.eas.from_where" extra, replaced by "extra.eas.from.easc" when the extra is
     * missing.
     */
    String fromWhere;
    /**
     * Compared with 2.5 in isLegacyDevice and with 12.0 in plainSizeToIndex, so it decides whether
     * position 0 of the format list means MIME or HTML and where truncation code 9 lands in the
     * size list.
     */
    double htcSenseVersion;

    /**
     * Initial states of the three receive checkboxes on the receive/send screen; a value above 0
     * shows the box checked.
     */
    class ReceiveFlags {
        public int replyWithText = 0;
        public int alwaysBcc = 0;
        public int autoDownload = 0;
    }

    /**
     * Created on demand in setupPreferences when the receive/send screen is built.
     */
    ReceiveFlags receiveFlags = null;

    /**
     * Each last* field remembers the cap last applied to a list, so the entries are trimmed again
     * only when the server limit changes; the starting -1 makes the first comparison differ unless
     * setupPreferences presets the field, as it does with 6 for attachments.
     */
    private int lastAttachMaxIndex = -1;
    private int lastMailMaxIndex = -1;
    private int lastCorrectMailDLSize = -1;
    private int lastCalAgeIndex = -1;

    /**
     * Preference objects found by key in setupPreferences; those absent from the loaded layout
     * stay null, which is why several update methods return early on null.
     */
    private HtcPreference serverSettingPref;
    private HtcListPreference conflictResolvePref;
    private HtcPreference mailDownloadDaysPref;
    private HtcListPreference mailDownloadSizesPref;
    private HtcListPreference mailFormatsPref;
    private MailDLAttachPreference attachSizesPref;
    private HtcCheckBoxPreference refreshWhenOpenPref;

    private HtcCheckBoxPreference replyWithTextPref;
    private HtcCheckBoxPreference alwaysBccPref;
    private HtcCheckBoxPreference autoDownloadPref;
    private HtcListPreference calSyncDaysPref;
    private HtcListPreference calSyncBodyPref;

    private boolean[] dayFlags = null;
    private boolean[] dayFlagsCopy = null;
    /**
     * Set to true in onDestroy right after the superclass teardown.
     */
    boolean destroyed = false;

    /**
     * Labels loaded from resources in setupPreferences; summaries are looked up in them by the
     * selected position, so each array must be at least as long as the largest position its update
     * method can produce.
     */
    private String[] conflictResolveEntries;
    private String[] mailSizeEntries;
    private String[] mailFormatEntries;
    private String[] schedulingEntries;
    /**
     * Attachment values and labels are trimmed together by updateAttachSizeUI so the positions in
     * the two arrays keep matching.
     */
    private String[] attachSizeValues;
    private String[] attachSizeEntries;
    private String[] conflictRecordValues;
    private String[] calSyncDaysEntries;
    private String[] calSyncBodyEntries;

    HtcListPreference peakTimePref;
    private HtcPreference peakTimeSettingPref;
    private HtcListPreference offPeakTimePref;

    /**
     * Remote options service. It is null before it is assigned and again after onDestroy;
     * accountExists treats null as an existing account, while the update methods dereference it
     * and so require it to be set.
     */
    EasPimService service;
    /**
     * Server policy strings read by key: MaxEmailBodyTruncationSize, MaxAttachmentSize,
     * MaxCalendarAgeFilter and AllowHTMLEmail. An empty or missing string means no limit for that
     * setting.
     */
    Bundle arguments;

    /**
     * MIME takes the place of HTML on legacy devices; HTML and PLAIN_TEXT share the
     * mailTruncateSize field while MIME uses mailTruncateMimeSize.
     */
    enum MailFormat {
        HTML, PLAIN_TEXT, MIME
    };

    /**
     * Current body format, set by updateHtmlEmailState and updateMailFormatUI;
     * updateMailDownloadSizeUI uses it to pick the truncation field and the position-to-code
     * table.
     */
    private MailFormat mailFormat = MailFormat.HTML;

    /**
     * Part of ActivityEventListener; a new intent delivered through the host changes nothing here.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Returning false reports every key as not consumed.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Accumulates the extras returned by folder-sync results across calls to onActivityResult and
     * is handed to setResult each time.
     */
    private Intent resultIntent = new Intent();
    /**
     * Bitwise OR of every result code seen; for example 0 | 2009 gives 2009, and ORing in
     * RESULT_OK (-1) sets every bit, so the result stays -1 from then on.
     */
    private int resultCode;

    // Schedule selection applied once request 3010 returns RESULT_OK
    boolean pendingAction = false;
    /**
     * Schedule code chosen by the user; pendingAction selects the peak list when true and the
     * off-peak list when false once setSyncSchedulePeak applies it.
     */
    int pendingValue = 0;

    /**
     * Runs before onCreate. The activity must implement WidgetIntentProvider, otherwise the cast
     * below throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        if (com.htc.android.mail.DebugFlags.debugLog)
            Logger.debug(tag, "onAttach()");

        // The application context stored here is used by the account lookup just below and by all
        // later lookups and queries.
        this.context = activity.getApplicationContext();
        host = (WidgetIntentProvider) activity;
        host.setCallback(this);
        // The account id comes from the host's getAccountId().
        accountId = host.getAccountId();
        account = AccountPool.AccountLookup.getAccount(context, accountId);
        // If the account is missing, the activity is finished.
        if (account == null) {
            Logger.error(tag, "Error: account is null");
            // super.onAttach runs on both branches; on this one no shared preference is rewritten
            // and dataUri stays null.
            super.onAttach(activity);
            getActivity().finish();
        } else {
            boolean isWifiOnly = account.isAutoDownloadOnWifi();
            if (com.htc.android.mail.DebugFlags.debugLog) {
                Logger.debug("MailDLAttachPreference", "EASettingFragment==>> wifiOnly is: "
                        + isWifiOnly);
            }
            // Rewrites the stored "mail_download_attach_sizes" string into the
            // "<index>,<wifiOnly>" form that updateAttachSizeUI splits on the comma, keeping the
            // stored index and refreshing only the flag from the account. Example: stored
            // "3,false" with wifi-only on becomes "3,true"; an empty or comma-less string becomes
            // "0,true". commit writes synchronously, so the value is in place before the
            // preferences are inflated.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = sp.edit();
            String tempAttachValue = sp.getString("mail_download_attach_sizes", "");
            if (tempAttachValue != null && tempAttachValue.contains(",")) {
                String[] temp = tempAttachValue.split(",");
                editor.putString("mail_download_attach_sizes", "" + temp[0] + "," + isWifiOnly)
                        .commit();
            } else {
                editor.putString("mail_download_attach_sizes", "0" + "," + isWifiOnly).commit();
            }
            dataUri = host.getIntent2().getData();
            super.onAttach(activity);
        }

    }

    /**
     * Created with the fragment, bound in onCreate, and unbound and dropped in onDestroy.
     */
    private ServiceConnection serviceConnection = new ContactServiceConnection(this);

    /**
     * Binding with BIND_AUTO_CREATE starts EASAppSvc when needed and completes asynchronously
     * through serviceConnection, so `service` cannot be relied on when this method returns. If
     * bindService returns false the activity is finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this
                .getActivity()
                .bindService(EasCommon.intentForClass(this.getActivity(), EASAppSvc.class),
                        serviceConnection, Context.BIND_AUTO_CREATE)) {
            if (DebugFlags.debugLog)
                EasLog.error(tag, accountId, "Fail to bind EAS AppSvc!");
            getActivity().finish();
        }

    }

    /**
     * Exceptions raised during teardown are printed and not rethrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (com.htc.android.mail.DebugFlags.debugLog)
            Logger.debug(tag, "onDestory()");
        destroyed = true;

        try {
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
            service = null;
            // syncReceiver is unregistered only when receiverFilter is non-null, and the check
            // runs while holding this fragment's monitor.
            synchronized (this) {
                if (receiverFilter != null)
                    context.unregisterReceiver(syncReceiver);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on every return to the screen, so a deleted account closes the activity and auto-sync
     * changes made elsewhere are reflected. Because accountExists answers true while `service` is
     * still null, a resume before binding completes does not finish the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean existed = accountExists();

        if (!existed) {
            getActivity().finish();
        } else {
            updateAutoSyncSummary();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (com.htc.android.mail.DebugFlags.debugLog)
            Logger.debug(tag, "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    /**
     * Removes list dividers; getListView below looks the list up in the activity's view hierarchy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
    }

    /**
     * The category read here is what setupPreferences switches on, so setupPreferences must run
     * after this method.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fromWhere = host.getIntent2().getStringExtra("intent.eas.from_where");
        category = host.getIntent2().getIntExtra("category", 0);

        if (DebugFlags.debugLog)
            EasLog.info(tag, accountId, "mFrowWhere: " + fromWhere);

        if (fromWhere == null) {
            if (DebugFlags.debugLog)
                EasLog.info(tag, accountId, "mFromWhere = null, set default from EASC");
            fromWhere = "extra.eas.from.easc";
        }
    }

    /**
     * Inflates the screen for category and wires each preference to this fragment, then reads the
     * stored options into them. Both cases end at the lookup of "mail_download_days" after the
     * switch, so each layout loaded here must define that key.
     */
    final void setupPreferences() {

        switch (category) {
            case 0:
                host.getWidget().setPrimaryText(R.string.general_settings);
                addPreferencesFromResource(R.xml.easc_setting_home);
                serverSettingPref = (HtcPreference) findPreference("server_setting");
                serverSettingPref.setOnPreferenceClickListener(new OpenAccountSettingListener(this));

                setupFrequencyPrefs();

                conflictResolvePref = (HtcListPreference) findPreference("conflict_resolve");
                conflictResolvePref.setOnPreferenceChangeListener(this);

                conflictResolveEntries = getResources().getStringArray(
                        R.array.c_resolve_entries);
                // With null the stored rule is only displayed; nothing is written to the service.
                updateConflictResolveUI(null);

                mailFormatsPref = (HtcListPreference) findPreference("mail_formats");
                mailFormatsPref.setOnPreferenceChangeListener(this);
                mailFormatEntries = getResources().getStringArray(R.array.mail_fmt_entries);

                // Must follow the assignment of mailFormatsPref, since it returns early when that
                // field is null; through updateMailFormatUI it also creates mailDownloadSizesPref
                // and loads mailSizeEntries.
                updateHtmlEmailState();

                // Attachment Size
                attachSizesPref = (MailDLAttachPreference) findPreference("mail_download_attach_sizes");
                attachSizesPref.setOnPreferenceChangeListener(this);
                attachSizesPref.setCheckBoxStateListener(this);
                // Marks positions 0 to 6 as already applied, so updateAttachSizeUI trims the list
                // only when the server limit maps to a cap other than 6.
                lastAttachMaxIndex = 6;
                attachSizeEntries = getResources().getStringArray(R.array.mail_dl_attach_entries);
                attachSizeValues = getResources().getStringArray(R.array.mail_dl_attach_values);

                updateAttachSizeUI(null);
                // The calendar range and body format exist only on the general screen; their
                // update methods return early when these preferences are null.
                calSyncDaysPref = (HtcListPreference) findPreference("cal_sync_days");
                calSyncDaysPref.setOnPreferenceChangeListener(this);
                calSyncDaysEntries = getResources().getStringArray(R.array.cal_sync_days_entries);
                updateCalSyncDaysUI(null);
                calSyncBodyPref = (HtcListPreference) findPreference("cal_sync_body_format");
                calSyncBodyPref.setOnPreferenceChangeListener(this);
                calSyncBodyEntries = getResources()
                        .getStringArray(R.array.cal_sync_body_format_entries);
                updateCalSyncBodyUI(null);

                break;

            case 1:
                host.getWidget().setPrimaryText(R.string.receive_send_title);
                addPreferencesFromResource(R.xml.easc_receivesendsetting);
                // The receive/send screen carries the schedule lists too, so setupFrequencyPrefs
                // runs for both categories.
                setupFrequencyPrefs();

                refreshWhenOpenPref = (HtcCheckBoxPreference) findPreference("refresh_mail_when_open");
                refreshWhenOpenPref.setOnPreferenceChangeListener(this);
                // Unless the schedule option is 10, this starts a query on a separate thread
                // instead of setting the box directly.
                updateSyncWhenOpenUI();

                mailFormatsPref = (HtcListPreference) findPreference("mail_formats");
                mailFormatsPref.setOnPreferenceChangeListener(this);
                mailFormatEntries = getResources().getStringArray(R.array.mail_fmt_entries);

                updateHtmlEmailState();

                // Attachment Size
                attachSizesPref = (MailDLAttachPreference) findPreference("mail_download_attach_sizes");
                attachSizesPref.setOnPreferenceChangeListener(this);
                attachSizesPref.setCheckBoxStateListener(this);
                lastAttachMaxIndex = 6;
                attachSizeEntries = getResources().getStringArray(R.array.mail_dl_attach_entries);
                attachSizeValues = getResources().getStringArray(R.array.mail_dl_attach_values);

                updateAttachSizeUI(null);

                replyWithTextPref = (HtcCheckBoxPreference) findPreference("account_reply_with_text_value");
                replyWithTextPref.setOnPreferenceChangeListener(this);

                alwaysBccPref = (HtcCheckBoxPreference) findPreference("account_detail_always_bcc_myself_value");
                alwaysBccPref.setOnPreferenceChangeListener(this);

                autoDownloadPref = (HtcCheckBoxPreference) findPreference("account_detail_auto_download_message");
                autoDownloadPref.setOnPreferenceChangeListener(this);

                // initial inner variable
                if (receiveFlags == null)
                    receiveFlags = new ReceiveFlags();
                // A freshly created ReceiveFlags holds zeros, so in that case all three boxes
                // start unchecked.
                replyWithTextPref.setChecked(receiveFlags.replyWithText > 0 ? true : false);

                alwaysBccPref.setChecked(receiveFlags.alwaysBcc > 0 ? true : false);

                autoDownloadPref.setChecked(receiveFlags.autoDownload > 0 ? true : false);

                // For accounts where isThreadedMail is true, the auto-download box is removed from
                // its category; autoDownloadPref still refers to the detached preference.
                if (account != null && account.isThreadedMail(context)) {
                    HtcPreferenceCategory pc = (HtcPreferenceCategory) findPreference("PreferenceCategory_title_receive_settings");
                    pc.removePreference(autoDownloadPref);
                }
                break;
            default:
                break;
        }

        // Runs after the switch for every category, so a layout without this key would make
        // findPreference return null here.
        mailDownloadDaysPref = (HtcPreference) findPreference("mail_download_days");
        mailDownloadDaysPref.setOnPreferenceClickListener(new OpenFolderSyncListener(this));
    }

    /**
     * onDestroy unregisters syncReceiver only when this filter is non-null.
     */
    IntentFilter receiverFilter;
    /**
     * Both helper objects are created with the fragment and receive it as their argument.
     */
    BroadcastReceiver syncReceiver = new OptionChangeReceiver(this);
    Handler messageHandler = new SettingsMessageHandler(this);

    /**
     * The peak and off-peak lists use preferenceListener rather than this fragment, so their
     * changes never reach onPreferenceChange. Their entries are filled by
     * setSchedulingPreferenceEntries before updateAutoSyncSummary calls findScheduleIndex2, which
     * parses every entry value as an integer.
     */
    private void setupFrequencyPrefs() {
        peakTimePref = (HtcListPreference) findPreference("frequency_peak_time");
        peakTimePref.setOnPreferenceChangeListener(preferenceListener);
        EasCommonUtil.setSchedulingPreferenceEntries(context, peakTimePref);
        offPeakTimePref = (HtcListPreference) findPreference("frequency_off_peak_time");
        offPeakTimePref.setOnPreferenceChangeListener(preferenceListener);
        EasCommonUtil.setSchedulingPreferenceEntries(context, offPeakTimePref);
        peakTimeSettingPref = (HtcPreference) findPreference("peak_time_setting");
        peakTimeSettingPref.setOnPreferenceClickListener(new OpenPeakTimeListener(this));
        schedulingEntries = getResources().getStringArray(R.array.scheduling_entries);
        updateScheduleSummary();

        updateAutoSyncSummary();
    }

    /**
     * Returns true when service is null or getAccountInfo returns a non-null value, and false when
     * it returns null or throws RemoteException. Example: before binding completes, service is
     * null and the answer is true.
     */
    private boolean accountExists() {
        boolean existed = false;

        try {
            if (service != null && service.getAccountInfo(accountId) == null) {
                if (DebugFlags.debugLog)
                    EasLog.info(tag, accountId, "account does NOT exist!!!!!");
            } else {
                existed = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return existed;
    }

    /**
     * Builds the selection "_id=<id>", for example "_id=12", with no selection arguments; the
     * caller owns the returned cursor and must close it, and a null cursor from the resolver is
     * passed through.
     */
    Cursor queryByAccountId(long id, String[] projection) {
        StringBuilder where = new StringBuilder();
        where.append("_id").append("=").append(id);
        Cursor cursor = context.getContentResolver().query(MailUris.ACCOUNTS_URI, projection,
                where.toString(), null, null);
        return cursor;
    }

    /**
     * Stored conflictResolving code 0 shows position 1 and any other code position 0. On change,
     * position 1 writes 0 and position 0 or anything else writes 1, so a stored code such as 2
     * reads as position 0 and is saved as 1 the next time position 0 is picked.
     */
    void updateConflictResolveUI(String newVal) {
        try {
            int nIndex;
            if (newVal == null) {
                switch (service.getOptions(accountId).conflictResolving) {
                    case 0:
                        nIndex = 1;
                        break;
                    default:
                        nIndex = 0;
                        break;
                }
                conflictResolvePref.setValueIndex(nIndex);
                conflictResolvePref.setSummary(conflictResolveEntries[nIndex]);
            } else {
                // newVal is the list value parsed as a position; a non-numeric value throws
                // NumberFormatException, which is not caught here.
                nIndex = Integer.parseInt(newVal);
                conflictResolvePref.setValueIndex(nIndex);
                conflictResolvePref.setSummary(conflictResolveEntries[Integer.parseInt(newVal)]);

                int rule;
                switch (nIndex) {
                    case 1:
                        rule = 0;
                        break;
                    case 0:
                    default:
                        rule = 1;
                        break;
                }
                // Options are read again right before writing, and only conflictResolving is
                // changed in the object sent back; the other update methods follow the same read,
                // change one field, write pattern.
                EASOptions options = service.getOptions(accountId);
                options.conflictResolving = rule;
                service.setOptions(accountId, options);
            }

            if (nIndex != -1) {
                conflictRecordValues = getResources().getStringArray(
                        R.array.c_resolve_record_values);
                String toastString = conflictRecordValues[nIndex];
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the mail size list within the server limit and, when given a value, stores the
     * matching truncation code in mailTruncateMimeSize for MIME or mailTruncateSize otherwise. It
     * returns at once until updateMailFormatUI has created mailDownloadSizesPref and loaded
     * mailSizeEntries.
     */
    private void updateMailDownloadSizeUI(String newVal) {
        if (mailDownloadSizesPref == null)
            return;
        try {
            int originalValue;
            // Update mail download size
            if (mailFormat == MailFormat.MIME) {
                originalValue = service.getOptions(accountId).mailTruncateMimeSize;
            } else {
                originalValue = service.getOptions(accountId).mailTruncateSize;
            }

            // Without a server limit the cap is the top code, 8 for MIME and 9 otherwise; with
            // one, the string is parsed, multiplied by 1024 and mapped to a code by
            // ContactSyncTags.
            String maxEmailSizeStr = arguments.getString("MaxEmailBodyTruncationSize");
            int currentMaxIndex;
            if (mailFormat == MailFormat.MIME) {
                currentMaxIndex = 8;
            } else {
                currentMaxIndex = 9;
            }

            if (!TextUtils.isEmpty(maxEmailSizeStr)) {
                int mailMaxSizeKb = Integer.parseInt(maxEmailSizeStr) * 1024;
                if (mailFormat == MailFormat.MIME) {
                    currentMaxIndex = ContactSyncTags.mimeSizeIndexFor(mailMaxSizeKb);
                } else {
                    currentMaxIndex = ContactSyncTags.plainSizeIndexFor(mailMaxSizeKb);
                }
            }
            // Runs only when the cap differs from the one last applied. The cap code becomes a
            // list position, the entries are cut to that position plus one, and a stored code
            // above the cap forces newVal to the cap so the lower setting is written below; top
            // codes 8 for MIME and 9 or 10 otherwise are never forced. Example: plain text with
            // cap 5 gives position 3 and four entries, and stored code 7 forces "3", which saves
            // code 5.
            if (currentMaxIndex != lastMailMaxIndex) {
                int nIndex4Loop;
                if (mailFormat == MailFormat.MIME) {
                    nIndex4Loop = mimeSizeToIndex(currentMaxIndex);
                    if (originalValue != 8 && originalValue > currentMaxIndex)
                        newVal = String.valueOf(nIndex4Loop);
                } else {
                    nIndex4Loop = plainSizeToIndex(currentMaxIndex);
                    if (originalValue != 9 && originalValue != 10
                            && originalValue > currentMaxIndex)
                        newVal = String.valueOf(nIndex4Loop);
                }
                String[] subset = copyRange(mailSizeEntries, 0, nIndex4Loop + 1);
                mailDownloadSizesPref.setEntries(subset);
                lastMailMaxIndex = currentMaxIndex;
            }

            // Null path: displays the stored code, converted by mimeSizeToIndex for MIME and
            // plainSizeToIndex otherwise; for example plain code 6 shows position 4.
            if (null == newVal) {
                int nIndex;
                if (mailFormat == MailFormat.MIME) {
                    nIndex = mimeSizeToIndex(originalValue);
                } else {
                    nIndex = plainSizeToIndex(originalValue);
                }
                mailDownloadSizesPref.setValueIndex(nIndex);
                mailDownloadSizesPref.setSummary(mailSizeEntries[nIndex]);
            } else {
                // Value path: positions 1 to 5 store codes 3, 4, 5, 6 and 7 (2 instead of 3 at
                // position 1 for MIME); position 6 stores 8 for MIME, 9 for PLAIN_TEXT and 10 for
                // HTML, position 7 stores 8 for MIME and 9 otherwise, and 0 or any other position
                // stores 0.
                int nIndex = Integer.parseInt(newVal);
                mailDownloadSizesPref.setSummary(mailSizeEntries[nIndex]);
                // Transform user select index and set the select size
                int mailSize = 0;
                switch (nIndex) {
                    case 1:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 2;
                        else
                            mailSize = 3;
                        break;
                    case 2:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 4;
                        else
                            mailSize = 4;
                        break;
                    case 3:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 5;
                        else
                            mailSize = 5;
                        break;
                    case 4:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 6;
                        else
                            mailSize = 6;
                        break;
                    case 5:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 7;
                        else
                            mailSize = 7;
                        break;
                    case 6:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 8;
                        else if (mailFormat == MailFormat.PLAIN_TEXT)
                            mailSize = 9;
                        else
                            mailSize = 10;
                        break;
                    case 7:
                        if (mailFormat == MailFormat.MIME)
                            mailSize = 8;
                        else
                            mailSize = 9;
                        break;
                    case 0:
                    default:
                        break;
                }
                // Example round trip: HTML at position 6 stores 10, and plainSizeToIndex(10)
                // returns 6, so the choice reads back unchanged.
                EASOptions options = service.getOptions(accountId);
                if (mailFormat == MailFormat.MIME) {
                    options.mailTruncateMimeSize = mailSize;
                } else {
                    options.mailTruncateSize = mailSize;
                }
                service.setOptions(accountId, options);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches between the format-specific size lists and, when newVal is given, stores the body
     * type: mailBodyType 2 for position 0 and 1 for position 1. An empty or null newVal means
     * initialise from the stored type, where 2 selects position 0 and anything else position 1,
     * and the body type is then not written.
     */
    private void updateMailFormatUI(String newVal) {
        boolean isMaxNeedToUpdate = false;
        int mailFormatOption = 1;

        MailFormat originalMailFormat = mailFormat;

        boolean isFormatChanged;
        int nIndex;
        if (TextUtils.isEmpty(newVal)) {
            try {
                EASOptions options = service.getOptions(accountId);
                nIndex = (options.mailBodyType == 2) ? 0
                        : 1;
                isFormatChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            nIndex = Integer.parseInt(newVal);
            isFormatChanged = true;
        }

        // Position 0 means MIME on legacy devices and HTML elsewhere; any position other than 0 or
        // 1 is logged and the method returns with nothing changed.
        switch (nIndex) {
            case 0:
                if (isLegacyDevice())
                    mailFormat = MailFormat.MIME;
                else
                    mailFormat = MailFormat.HTML;
                break;
            case 1:
                mailFormat = MailFormat.PLAIN_TEXT;
                break;
            default:
                if (DebugFlags.debugLog)
                    EasLog.info(tag, accountId, "updateMailFormatUI: invalid parameter: " + newVal);
                return;
        }

        // The first call creates mailDownloadSizesPref and selects the stored size for the chosen
        // format; later calls keep the position already selected so it can be carried across
        // formats below. isMaxNeedToUpdate marks the first call so the entries are loaded even
        // when the format is unchanged.
        int mailSizeNewValue = -1;
        if (mailDownloadSizesPref == null) {
            isMaxNeedToUpdate = true;
            mailDownloadSizesPref = (HtcListPreference) findPreference("mail_download_sizes");
            mailDownloadSizesPref.setOnPreferenceChangeListener(this);
            try {
                if (mailFormat == MailFormat.MIME) {
                    mailSizeNewValue = mimeSizeToIndex(service.getOptions(accountId).mailTruncateMimeSize);
                } else {
                    mailSizeNewValue = plainSizeToIndex(service.getOptions(accountId).mailTruncateSize);
                }
                mailDownloadSizesPref.setValueIndex(mailSizeNewValue);
            } catch (RemoteException e1) {
                e1.printStackTrace();
                return;
            }
        } else {
            try {
                String mailSizeValue = mailDownloadSizesPref.getValue();
                if (mailSizeValue != null) {
                    mailSizeNewValue = Integer.parseInt(mailSizeValue);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
        }

        // Reloads the full size labels for the chosen format and resets lastMailMaxIndex to that
        // format's top code, 8 for MIME and 9 otherwise, so updateMailDownloadSizeUI trims again
        // only if the server limit differs. When it is neither the first call nor a format change,
        // the method returns here and leaves every preference and option as it was.
        switch (nIndex) {
            case 0:
                if (isLegacyDevice()) {
                    if (isMaxNeedToUpdate
                            || originalMailFormat != mailFormat) {
                        lastMailMaxIndex = 8;
                        mailSizeEntries = getResources().getStringArray(
                                R.array.mail_mime_dl_size_entries);
                        mailDownloadSizesPref.setEntries(mailSizeEntries);
                        mailFormatOption = 2;
                    } else {
                        if (DebugFlags.debugLog)
                            EasLog.info(tag, accountId, "updateMailFormatUI return #1");
                        return;
                    }
                } else {
                    if (isMaxNeedToUpdate
                            || originalMailFormat != mailFormat) {
                        lastMailMaxIndex = 9;
                        mailSizeEntries = getResources().getStringArray(R.array.mail_dl_size_entries);
                        mailDownloadSizesPref.setEntries(mailSizeEntries);
                        mailFormatOption = 2;
                    } else {
                        if (DebugFlags.debugLog)
                            EasLog.info(tag, accountId, "updateMailFormatUI return #2");
                        return;
                    }
                }
                break;
            case 1:
                if (isMaxNeedToUpdate
                        || originalMailFormat != mailFormat) {
                    lastMailMaxIndex = 9;
                    mailSizeEntries = getResources().getStringArray(
                            R.array.mail_2003_dl_size_entries);
                    mailDownloadSizesPref.setEntries(mailSizeEntries);
                    mailFormatOption = 1;
                } else {
                    if (DebugFlags.debugLog)
                        EasLog.info(tag, accountId, "updateMailFormatUI return #3");
                    return;
                }
                break;
            default:
                mailFormatOption = 2;
                break;
        }

        mailFormatsPref.setValueIndex(nIndex);
        mailFormatsPref.setSummary(mailFormatEntries[nIndex]);

        // Carries the previous size position into the new list; convertFormatIndex returns -1 when
        // the format did not change or the position has no mapping, and then the current position
        // is kept. Example: HTML position 7 becomes plain position 6.
        int newMailSizeIndex = convertFormatIndex(mailSizeNewValue, originalMailFormat,
                mailFormat);
        if (newMailSizeIndex != -1)
            mailDownloadSizesPref.setValueIndex(newMailSizeIndex);
        // The preference's value is passed as newVal, so whenever it holds a value this call also
        // writes the truncation code for the current format, during initialisation as well.
        updateMailDownloadSizeUI(mailDownloadSizesPref.getValue());

        // mailBodyType is written after the truncation code, and only for a change that came from
        // the user.
        if (isFormatChanged) {
            try {
                EASOptions options = service.getOptions(accountId);
                options.mailBodyType = mailFormatOption;
                service.setOptions(accountId, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows and stores the attachment option, whose codes 0 to 6 equal list positions, and on
     * change also copies it to the Account through setAttachSizeLimit. Without MaxAttachmentSize
     * the cap is 6; with it, ContactSyncTags.attachSizeIndexFor sets the cap, and a stored option
     * above the cap forces newVal to the cap so the lower value is saved.
     */
    final void updateAttachSizeUI(String newVal) {
        if (attachSizesPref == null)
            return;

        try {
            int nIndex;
            int originSize = service.getOptions(accountId).mailAttachmentOpt;

            String maxSizeAllowedStr = arguments.getString("MaxAttachmentSize");
            int currentMaxIndex = 6;

            if (!TextUtils.isEmpty(maxSizeAllowedStr)) {
                int maxSize = Integer.parseInt(maxSizeAllowedStr);
                currentMaxIndex = ContactSyncTags.attachSizeIndexFor(maxSize);
            }
            if (currentMaxIndex != lastAttachMaxIndex) {
                if (originSize > currentMaxIndex) {
                    newVal = String.valueOf(currentMaxIndex);
                }

                // Labels and values are cut to the same length so each position keeps its value.
                // Example: cap 3 keeps positions 0 to 3, and a stored option of 5 forces "3".
                String[] subEntries = copyRange(attachSizeEntries, 0, currentMaxIndex + 1);
                String[] subValue = copyRange(attachSizeValues, 0, currentMaxIndex + 1);
                attachSizesPref.setEntries(subEntries);
                attachSizesPref.setEntryValues(subValue);
                lastAttachMaxIndex = currentMaxIndex;
            }

            // Codes 1 to 6 show the same position; 0 and any unknown code show position 0.
            if (null == newVal) {
                switch (originSize) {
                    case 1:
                        nIndex = 1;
                        break;
                    case 2:
                        nIndex = 2;
                        break;
                    case 3:
                        nIndex = 3;
                        break;
                    case 4:
                        nIndex = 4;
                        break;
                    case 5:
                        nIndex = 5;
                        break;
                    case 6:
                        nIndex = 6;
                        break;
                    default:
                        nIndex = 0;
                        break;
                }
                attachSizesPref.setValueIndex(nIndex);
                if (DebugFlags.debugLog)
                    Logger.debug(tag,
                            "updateMailDownloadAttachSizeUI==> (null==newVal):  mailDownloadAttachSizeLabels[nIndex]: = "
                                    + attachSizeEntries[nIndex]);
                attachSizesPref.setSummary(attachSizeEntries[nIndex]);
            } else {
                // Values arrive as "<index>,<wifiOnly>" from the preference, or as a bare number
                // when forced above; keeping the part before the first comma handles both, for
                // example "4,true" gives 4.
                nIndex = Integer.parseInt(newVal.split(",")[0]);
                if (DebugFlags.debugLog)
                    Logger.debug(tag,
                            "updateMailDownloadAttachSizeUI==> (null!=newVal):  mailDownloadAttachSizeLabels[nIndex]: = "
                                    + attachSizeEntries[nIndex]);
                attachSizesPref.setSummary(attachSizeEntries[nIndex]);
                // Transform user select index and set the select size
                int attSize = 0;
                switch (nIndex) {
                    case 1:
                        attSize = 1;
                        break;
                    case 2:
                        attSize = 2;
                        break;
                    case 3:
                        attSize = 3;
                        break;
                    case 4:
                        attSize = 4;
                        break;
                    case 5:
                        attSize = 5;
                        break;
                    case 6:
                        attSize = 6;
                        break;
                    case 0:
                    default:
                        break;
                }

                // If getOptions or setOptions throws RemoteException, setAttachSizeLimit is
                // skipped and the account keeps its old limit.
                EASOptions options = service.getOptions(accountId);
                options.mailAttachmentOpt = attSize;
                service.setOptions(accountId, options);
                setAttachSizeLimit(accountId, attSize);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the account up again instead of using the account field and commits the change; any
     * exception, a failed lookup included, is printed and ignored.
     */
    private void setAttachSizeLimit(long accountId, int attSize) {
        try {
            Account account = AccountPool.AccountLookup.getAccount(this.context
                    .getApplicationContext(), accountId);
            if (account != null) {
                account.setAttachmentSizeLimit(attSize);
                account.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calendar range uses filter codes: 5, 6 and 7 show positions 1 to 3, 0 shows position 4, and
     * anything else shows position 0; writes map back the other way, with position 0 stored as 4.
     * Example: code 4 reads as position 0 and position 0 saves 4, so the round trip holds.
     */
    final void updateCalSyncDaysUI(String newVal) {
        if (calSyncDaysPref == null) {
            return;
        }

        try {
            int nIndex;

            int originDays = service.getOptions(accountId).calFilter;

            // An empty MaxCalendarAgeFilter counts as 0, which calAgeToIndex turns into the last
            // position, so the full list stays.
            String maxCalAgeStr = arguments.getString("MaxCalendarAgeFilter");

            int currentMaxAgeIndex;
            if (!TextUtils.isEmpty(maxCalAgeStr)) {
                currentMaxAgeIndex = Integer.parseInt(maxCalAgeStr);
            } else {
                currentMaxAgeIndex = 0;
            }
            // With a nonzero cap, a stored 0 or a stored code above the cap is forced to the cap.
            // Example: cap 6 gives position 2 and three entries, and a stored 0 or 7 forces "2",
            // which stores 6. lastCalAgeIndex starts at -1, so the first call always sets the
            // entries.
            if (currentMaxAgeIndex != lastCalAgeIndex) {
                int index = calAgeToIndex(currentMaxAgeIndex);
                if (currentMaxAgeIndex != 0
                        && (originDays == 0 || originDays > currentMaxAgeIndex))
                    newVal = String.valueOf(index);

                String[] subSet = copyRange(calSyncDaysEntries, 0, index + 1);
                calSyncDaysPref.setEntries(subSet);
                lastCalAgeIndex = currentMaxAgeIndex;
            }

            if (null == newVal) {

                switch (service.getOptions(accountId).calFilter) {
                    case 5:
                        nIndex = 1;
                        break;
                    case 6:
                        nIndex = 2;
                        break;
                    case 7:
                        nIndex = 3;
                        break;
                    case 0:
                        nIndex = 4;
                        break;
                    default:
                        nIndex = 0;
                        break;
                }
                calSyncDaysPref.setValueIndex(nIndex);
                calSyncDaysPref.setSummary(calSyncDaysEntries[nIndex]);
            } else {
                nIndex = Integer.parseInt(newVal);
                calSyncDaysPref.setSummary(calSyncDaysEntries[nIndex]);
                int calSyncDay = 4;
                switch (nIndex) {
                    case 1:
                        calSyncDay = 5;
                        break;
                    case 2:
                        calSyncDay = 6;
                        break;
                    case 3:
                        calSyncDay = 7;
                        break;
                    case 4:
                        calSyncDay = 0;
                        break;
                    case 0:
                    default:
                        break;
                }

                EASOptions options = service.getOptions(accountId);
                options.calFilter = calSyncDay;
                service.setOptions(accountId, options);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Body format code 1 shows position 1 and anything else position 0; on change, position 1
     * stores 1 and every other position stores 2. No server limit applies to this list.
     */
    private void updateCalSyncBodyUI(String newVal) {
        if (calSyncBodyPref == null) {
            return;
        }

        try {
            int nIndex;
            EASOptions options;
            if (null == newVal) {
                switch (service.getOptions(accountId).calBodyFormat) {
                    case 1:
                        nIndex = 1;
                        break;
                    default:
                        nIndex = 0;
                        break;
                }
                calSyncBodyPref.setValueIndex(nIndex);
                calSyncBodyPref.setSummary(calSyncBodyEntries[nIndex]);
            } else {
                nIndex
                        = Integer.parseInt(newVal);
                calSyncBodyPref.setSummary(calSyncBodyEntries[nIndex]);
                int calBodyFormat = 1;
                switch (nIndex) {
                    case 1:
                        calBodyFormat = 1;
                        break;
                    default:
                    case 0:
                        calBodyFormat = 2;
                        break;
                }
                options = service.getOptions(accountId);
                options.calBodyFormat = calBodyFormat;
                service.setOptions(accountId, options);

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after the calendar range changes; the key is used only in the error log, and the
     * refresh runs on its own thread through AccountRefreshTask.
     */
    private void startSyncIfEnabled(String preferenceKey) {

        try {
            // A background calendar sync starts only when the account does not sync manually
            // (schedule 0). A failure is logged only when debug logging is enabled.
            if (service.getOptions(accountId).syncSchedule != 0)
                new Thread(new AccountRefreshTask(this)).start();
        } catch (RemoteException e) {
            if (DebugFlags.debugLog)
                EasLog.error(tag, accountId, "onPreferenceChange(" + preferenceKey
                        + ") exception:" + e.getMessage());
        }

    }

    /**
     * Replaces the account field with a fresh lookup before setting the flag, so the BCC and
     * auto-download setters and onCheckStateChanged later act on this instance; a null lookup
     * leaves the field null. true is stored as 1 and false as 0, then disconnect is called.
     */
    private void setReplyWithTextFlag(long accountId, boolean isChecked) {
        int replyType = isChecked ? 0x1 : 0x0;
        try {
            account = AccountPool.AccountLookup.getAccount(this.context
                    .getApplicationContext(), accountId);
            if (account != null) {
                account.setReplyWithText(replyType);
                account.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the account field as it stands, so it depends on onAttach or setReplyWithTextFlag
     * having filled it; a null field makes the call do nothing.
     */
    private void setAlwaysBccFlag(long accountId, boolean isChecked) {
        int alwaysBcc = isChecked ? 0x1 : 0x0;
        try {
            if (account != null) {
                account.setAlwaysBcc(alwaysBcc);
                account.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the checkbox state straight to the account field, then calls disconnect; a null field
     * makes the call do nothing.
     */
    private void setAutoDownloadFlag(long accountId, boolean isChecked) {
        try {
            if (account != null) {
                account.setAutoDownload(isChecked);
                account.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the new state and the account id to ApplySettingsTask on a new thread; the checkbox
     * already shows the new state because onPreferenceChange returns true.
     */
    private void setRefreshWhenOpenFlag(long accountId, boolean isChecked) {
        new Thread(new ApplySettingsTask(this,
                isChecked, accountId)).start();
    }

    /**
     * AllowHTMLEmail of "0" locks the format list on plain text; an empty value or any other value
     * leaves it editable and selects the stored type, where mailBodyType 2 gives position 0. In
     * the editable branch mailFormat already matches what updateMailFormatUI(null) derives, so
     * that call rebuilds the size entries only on the first run, while mailDownloadSizesPref is
     * still null.
     */
    final void updateHtmlEmailState() {
        if (mailFormatsPref == null) {
            return;
        }

        boolean isHtmlEmail = true;
        String htmlEnable = arguments.getString("AllowHTMLEmail");
        if (!TextUtils.isEmpty(htmlEnable)) {
            isHtmlEmail = htmlEnable.equals("0") ? false : true;
        }
        if (isHtmlEmail) {
            mailFormatsPref.setEnabled(true);
            mailFormatsPref.setSelectable(true);
            try {
                EASOptions options = this.service.getOptions(accountId);
                int mailFormatIndex = (options.mailBodyType == 2) ? 0
                        : 1;
                mailFormatsPref.setValueIndex(mailFormatIndex);
                if (mailFormatIndex == 0) {
                    if (isLegacyDevice()) {
                        mailFormat = MailFormat.MIME;
                    } else {
                        mailFormat = MailFormat.HTML;
                    }
                } else {
                    mailFormat = MailFormat.PLAIN_TEXT;
                }

            } catch (RemoteException e) {
                // On RemoteException the method returns before updateMailFormatUI, so the size
                // preference is not created on this path.
                e.printStackTrace();
                return;
            }
        } else {
            mailFormatsPref.setValueIndex(1);
            mailFormatsPref.setEnabled(false);
            mailFormatsPref.setSelectable(false);
            mailFormat = MailFormat.PLAIN_TEXT;
        }

        updateMailFormatUI(null);
    }

    /**
     * Selects the stored peakSchedule through findScheduleIndex2, where an unknown code falls back
     * to the entry whose value is 4, then refreshes the summary.
     */
    void updatePeakTimeUI() {
        try {
            if (peakTimePref != null) {
                EASOptions option = service.getOptions(accountId);
                int index = findScheduleIndex2(peakTimePref, option.peakSchedule);
                peakTimePref.setValueIndex(index);
                setScheduleSummary(peakTimePref);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the selected entry's label and replaces it when the service reports scheduling
     * blocked by airplane mode without a network or by the roaming policy. A RemoteException or a
     * null bundle leaves status at ALLOW, so the plain label is shown.
     */
    private void setScheduleSummary(HtcListPreference pref) {
        SchedulingStatus status = SchedulingStatus.ALLOW;
        CharSequence summary = pref.getEntry();
        Bundle statusBundle = null;
        try {
            statusBundle = service.getAllowSchedulingStatus(accountId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (statusBundle != null) {
            status = (SchedulingStatus) statusBundle.getSerializable("status");
        } else {
            EasLog.error(tag, accountId, "setScheduleSummary: statusBundle is null");
        }
        if (status == SchedulingStatus.DISALLOW_AIRPLANE_MODE_AND_NO_NETWORK) {
            summary = getResources().getString(R.string.disable_while_airplane);
        } else if (status == SchedulingStatus.DISALLOW_ROAMING_AND_POLICY_SYNCWHILEROAMING_NOT_ALLOWED) {
            summary = getResources().getString(R.string.disable_while_roaming);
        }
        pref.setSummary(summary);
    }

    /**
     * Same as updatePeakTimeUI but for the off-peak list and offPeakSchedule.
     */
    void updateOffPeakTimeUI() {
        try {
            if (offPeakTimePref != null) {
                EASOptions option = service.getOptions(accountId);
                int index = findScheduleIndex2(offPeakTimePref, option.offPeakSchedule);
                offPeakTimePref.setValueIndex(index);
                setScheduleSummary(offPeakTimePref);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs peakTimeSettingPref; setupFrequencyPrefs calls this right after looking it up.
     * buildScheduleSummary returns null on RemoteException, which leaves the summary empty.
     */
    final void updateScheduleSummary() {
        peakTimeSettingPref.setSummary(buildScheduleSummary());
    }

    /**
     * Maps a MIME truncation code to a list position: 0 to 0, 1 and 2 to 1, 5 to 3, 6 to 4, 7 to 5
     * and 8 to 6; every other code, 3 and 4 included, gives 2. Example: code 4, which position 2
     * stores, reads back as 2.
     */
    int mimeSizeToIndex(int size) {
        int index = 2;
        switch (size) {
            case 0:
                index = 0;
                break;
            case 1:
            case 2:
                index = 1;
                break;
            case 5:
                index = 3;
                break;
            case 6:
                index = 4;
                break;
            case 7:
                index = 5;
                break;
            case 8:
                index = 6;
                break;
        }

        return index;
    }

    /**
     * Maps a plain or HTML truncation code to a list position: 0, 1 and 2 to 0, 4 to 2, 5 to 3, 6
     * to 4, 7 to 5 and 10 to 6. Code 9 gives 7 when htcSenseVersion is at least 12.0 and the
     * format list value is not "1", otherwise 6; any other code, 3 and 8 included, gives 1.
     * mailFormatsPref must be set whenever code 9 is passed.
     */
    int plainSizeToIndex(int size) {
        int index = 6;
        switch (size) {
            case 0:
            case 1:
            case 2:
                index = 0;
                break;
            case 4:
                index = 2;
                break;
            case 5:
                index = 3;
                break;
            case 6:
                index = 4;
                break;
            case 7:
                index = 5;
                break;
            case 9:
                if (htcSenseVersion >= 12.0 && !mailFormatsPref.getValue().equals("1"))
                    index = 7;
                break;
            case 10:
                break;
            default:
                index = 1;
                break;
        }

        return index;
    }

    /**
     * Returns the position whose entry value equals scheduleCode; when none matches it logs and
     * returns the last position whose value is 4, or 0 if there is none. Example: values "0", "4",
     * "6" with code 9 give 1. Every entry value must parse as an integer.
     */
    int findScheduleIndex2(HtcListPreference pref, int scheduleCode) {
        int ret = 0;
        CharSequence[] entryValues = pref.getEntryValues();
        for (int i = 0; i < entryValues.length; i++) {
            String value = entryValues[i].toString();
            int code = Integer.parseInt(value);
            if (code == scheduleCode) {
                return i;
            } else if (code == 4)
                ret = i;
        }
        EasLog.error(tag, "findScheduleIndex(): error, the scheduleCode not match "
                + scheduleCode);
        return ret;
    }


    /**
     * Schedule option 10 forces the refresh-on-open box checked and locked; any other option hands
     * the account to QueryAccountTask on a new thread instead of setting the box here.
     */
    final void updateSyncWhenOpenUI() {
        if (refreshWhenOpenPref == null) {
            return;
        }

        try {
            int scheduleOption = service.getScheduleOption(accountId);
            if (DebugFlags.debugLog)
                EasLog.info(tag, "updateSyncWhenOpenUIState, schedule: "
                        + scheduleOption);
            if (scheduleOption == 10) {
                disableSyncWhenOpen();
            } else {
                fetchSyncSchedule(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void disableSyncWhenOpen() {
        refreshWhenOpenPref.setEnabled(false);
        refreshWhenOpenPref.setSelectable(false);
        refreshWhenOpenPref.setChecked(true);
    }

    /**
     * Reverses disableSyncWhenOpen and applies the given checked state.
     */
    void enableSyncWhenOpen(boolean isChecked) {
        refreshWhenOpenPref.setEnabled(true);
        refreshWhenOpenPref.setSelectable(true);
        refreshWhenOpenPref.setChecked(isChecked);
    }

    private void fetchSyncSchedule(long accountId) {
        new Thread(new QueryAccountTask(this, accountId)).start();
    }

    /**
     * Request 3004 with result 2009 merges the returned fetch-type flag and changed mailbox ids
     * into resultIntent; the flag is only ever set to true, never cleared, and new ids are added
     * to any set already stored. Request 3010 with RESULT_OK applies the pending schedule choice.
     * For every request the code is ORed into resultCode and the activity result is set again, so
     * the host gets the combined outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (com.htc.android.mail.DebugFlags.debugLog)
            EasLog.info(tag, "onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode + ", intent: "
                    + resultIntent);
        if (requestCode == 3004) {
            if (resultCode == 2009 && resultIntent != null) {
                boolean fetchTypeChanged = resultIntent.getBooleanExtra(
                        "fetchMailType", false);
                if (fetchTypeChanged) {
                    this.resultIntent.putExtra("fetchMailType", true);
                }
                // The cast is unchecked; an extra of another type under this key throws
                // ClassCastException here.
                TreeSet<Long> changedMailboxId = (TreeSet<Long>) resultIntent
                        .getSerializableExtra("mailboxIdList");
                if (changedMailboxId != null) {
                    TreeSet<Long> temp = (TreeSet<Long>) this.resultIntent
                            .getSerializableExtra("mailboxIdList");
                    if (temp == null) {
                        this.resultIntent.putExtra("mailboxIdList",
                                changedMailboxId);
                    } else {
                        temp.addAll(changedMailboxId);
                    }
                }
                if (com.htc.android.mail.DebugFlags.verboseLog) {
                    EasLog.info(tag, "fetchTypeChanged: " + fetchTypeChanged + ", changedMailboxId: "
                            + changedMailboxId);
                }
                if (com.htc.android.mail.DebugFlags.verboseLog)
                    EasLog.info(tag, "setResult fetchTypeChanged: "
                            + this.resultIntent.getBooleanExtra(
                            "fetchMailType",
                            false) + ", changedMailboxId: "
                            + (TreeSet<Long>) this.resultIntent
                            .getSerializableExtra("mailboxIdList"));
            }
        } else if (requestCode == 3010) {
            if (resultCode == Activity.RESULT_OK) {
                setSyncSchedulePeak(pendingAction, pendingValue);
            }
        }
        this.resultCode |= resultCode;

        getActivity().setResult(this.resultCode, this.resultIntent);
    }

    /**
     * Stored schedules outside 0 to 10 are replaced in the local copy by 4 for peak or 6 for
     * off-peak, and that repair reaches the service only when setOptions runs because the
     * selection differs. BiMailCounter records the pair of schedules either way, and the matching
     * list is refreshed afterwards. Example: the off-peak dialog selecting 6 while off-peak is
     * already 6 writes nothing.
     */
    void setSyncSchedulePeak(boolean peakScheduleDialog, int selectedSchedule) {
        EasLog.info(tag,"setSyncSchedulePeak> peakFrequencyPref:" + peakScheduleDialog +
                ", selectedSchedule:" + selectedSchedule);
        try {
            EASOptions option = service.getOptions(accountId);
            if (option.peakSchedule > 10 ||
                    option.peakSchedule < 0) {
                EasLog.error(tag, accountId, "syncSchedulePeak indexOutOfBound: "
                        + Integer.toString(option.peakSchedule));
                option.peakSchedule = 4;
            }
            if (option.offPeakSchedule > 10 ||
                    option.offPeakSchedule < 0) {
                EasLog.error(tag, accountId, "syncScheduleOffPeak indexOutOfBound: "
                        + Integer.toString(option.offPeakSchedule));
                option.offPeakSchedule = 6;
            }
            if (peakScheduleDialog) {
                new BiMailCounter(context).recordSchedule(
                        accountId, selectedSchedule, option.offPeakSchedule);
                if (option.peakSchedule != selectedSchedule) {
                    option.peakSchedule = selectedSchedule;
                    service.setOptions(accountId, option);
                }
                updatePeakTimeUI();
            } else {
                new BiMailCounter(context).recordSchedule(
                        accountId, option.peakSchedule, selectedSchedule);
                if (option.offPeakSchedule != selectedSchedule) {
                    option.offPeakSchedule = selectedSchedule;
                    service.setOptions(accountId, option);
                }
                updateOffPeakTimeUI();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds text of the form "<days>, <start> - <end>": the everyday label when every day is set,
     * otherwise runs of consecutive set days written as "first - last" and single days alone,
     * separated by commas. Start and end are minutes of the day split by /60 and %60, so 480 and
     * 1020 become hour 8 and hour 17 in the device time format.
     */
    private String buildScheduleSummary() {
        String ret = null;
        StringBuilder builder;
        try {
            daysOfWeekShort = context.getResources().getStringArray(R.array.days_of_week_short);
            int startPeak;
            int endPeak;

            builder = new StringBuilder();
            EASOptions peakTime = service.getOptions(accountId);
            startPeak = peakTime.peakTimeStart;
            endPeak = peakTime.peakTimeEnd;
            ContactSyncTags.WeekDays peakDay = new ContactSyncTags.WeekDays(peakTime.peakDays);
            if (peakDay.isEveryDay()) {
                builder.append(context.getResources().getString(R.string.eas_setting_label_everyday));
            } else {
                int from = -1;
                int to = -1;
                boolean[] flags = peakDay.getDays();
                int count = flags.length;
                // Example: flags F,T,T,T,F,T,F. At 1 a run opens, 2 and 3 extend it, 4 closes it
                // as names 1 - 3; 5 opens a run and 6 closes it as name 5, giving "<1> - <3>,
                // <5>". The i == count - 1 test closes a run that reaches the last day.
                for (int i = 0; i < count; i++) {
                    if (flags[i]) {
                        if (from == -1) {
                            from = to = i;
                        }
                        if (to == i - 1) {
                            to = i;
                        }
                    }

                    if (!flags[i] || i == count - 1) {
                        if (from != -1) {
                            if (builder.length() != 0) {
                                builder.append(", ");
                            }
                            if (from != to)
                                builder.append(daysOfWeekShort[from]).append(" - ").append(daysOfWeekShort[to]);
                            else
                                builder.append(daysOfWeekShort[from]);
                            from = to = -1;
                        }
                    }
                }
            }

            // Append peak time
            builder.append(", ").append(formatTime(startPeak / 60, startPeak % 60)).
                    append(" - ").append(formatTime(endPeak / 60, endPeak % 60));
            ret = builder.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only hour and minute are set before formatting, and DateFormat.getTimeFormat follows the
     * device's 12- or 24-hour setting; toMillis(true) ignores the daylight-saving flag.
     */
    private String formatTime(int hour, int min) {
        Time time = new Time();
        time.hour = hour;
        time.minute = min;
        String timeStr = DateFormat.getTimeFormat(context).format(time.toMillis(true));
        return timeStr;
    }

    /**
     * @param index
     * @return the recovered index
     */
    private int convertFormatIndex(int index, MailFormat from, MailFormat to) {
        // Maps a size-list position from one format's list to another's. Returns -1 for the same
        // format, for pairs without a table and for positions outside the table. Examples: HTML 7
        // to plain 6, plain 6 to HTML 7, MIME 1 to plain 2, plain 2 to MIME 1.
        if (from == to)
            return -1;

        if (from == MailFormat.HTML && to == MailFormat.PLAIN_TEXT) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                case 5:
                    return 5;
                case 6:
                case 7:
                    return 6;
            }
        } else if (from == MailFormat.MIME && to == MailFormat.PLAIN_TEXT) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                case 5:
                    return 5;
                case 6:
                    return 6;
            }
        } else if (from == MailFormat.PLAIN_TEXT && to == MailFormat.HTML) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                case 5:
                    return 5;
                case 6:
                    return 7;
            }
        } else if (from == MailFormat.PLAIN_TEXT && to == MailFormat.MIME) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 6;
            }
        }

        return -1;
    }

    /**
     * 2.5f widens to exactly 2.5 as a double, so this holds only for a version of exactly 2.5.
     */
    boolean isLegacyDevice() {
        boolean result = (htcSenseVersion == 2.5f);
        return result;
    }

    /**
     * copy the range array into a new array
     *
     * @param sets: the source
     * @param start: inclusive
     * @param end: exclusive
     */
    String[] copyRange(String[] sets, int start, int end) {
        // end is exclusive, so copyRange(a, 0, 4) returns a[0] to a[3]. Returns null when end is
        // not above start, and an end past the array length throws ArrayIndexOutOfBoundsException;
        // the mail and calendar callers pass a position of at least 0 plus one.
        if (end <= start)
            return null;
        String[] subSets = new String[end - start];
        for (int i = start, j = 0; i < end; i++, j++) {
            subSets[j]
                    = sets[i];
        }

        return subSets;
    }

    /**
     * Server age code to list position, the same table as the display path of updateCalSyncDaysUI:
     * 5, 6 and 7 to 1, 2 and 3, 0 to 4, and any other code to 0.
     */
    private int calAgeToIndex(int maxCalAge) {
        int index = 0;
        switch (maxCalAge) {
            case 5:
                index = 1;
                break;
            case 6:
                index = 2;
                break;
            case 7:
                index = 3;
                break;
            case 0:
                index = 4;
                break;
            default:
                break;
        }

        return index;
    }



    /**
     * Dispatches on the preference key to the matching update method or setter and returns true,
     * so the preference keeps the new value after the update has run. Checkbox keys arrive as
     * Boolean and list keys as String; the peak and off-peak lists never reach here because they
     * use preferenceListener.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (com.htc.android.mail.DebugFlags.debugLog)
            Logger.debug(tag, "EASSetting Preference :" + preference.getKey());

        if ("conflict_resolve".equals(preference.getKey())) {
            updateConflictResolveUI((String) newValue);
        } else if ("mail_download_sizes".equals(preference.getKey())) {
            updateMailDownloadSizeUI((String) newValue);
            // After storing the size, records the chosen position together with the body type when
            // mailBodyType is 2 or 1; other body types are not recorded, and a RemoteException
            // skips only the record.
            BiMailCounter biMailCounter = new BiMailCounter(context);
            try {
                if (service.getOptions(accountId).mailBodyType == 2) {
                    biMailCounter.recordMailDownloadSize(accountId, Integer.parseInt((String) newValue), 2);
                } else if (service.getOptions(accountId).mailBodyType == 1) {
                    biMailCounter.recordMailDownloadSize(accountId, Integer.parseInt((String) newValue), 1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else if ("mail_formats".equals(preference.getKey())) {
            updateMailFormatUI((String) newValue);
            // Records the size position left in the preference by updateMailFormatUI, which may
            // have been remapped for the new format.
            BiMailCounter biMailCounter = new BiMailCounter(context);
            try {
                if (service.getOptions(accountId).mailBodyType == 2) {
                    biMailCounter.recordMailDownloadSize(accountId, Integer.parseInt(mailDownloadSizesPref.getValue()), 2);
                } else if (service.getOptions(accountId).mailBodyType == 1) {
                    biMailCounter.recordMailDownloadSize(accountId, Integer.parseInt(mailDownloadSizesPref.getValue()), 1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if ("mail_download_attach_sizes".equals(preference.getKey())) {
            updateAttachSizeUI((String) newValue);
        } else if ("cal_sync_days".equals(preference.getKey())) {
            updateCalSyncDaysUI((String) newValue);
            startSyncIfEnabled("cal_sync_days");
        } else if ("cal_sync_body_format".equals(preference.getKey())) {
            updateCalSyncBodyUI((String) newValue);
        } else if ("account_reply_with_text_value".equals(preference.getKey())) {
            System.out.println(newValue);
            setReplyWithTextFlag(accountId, (Boolean) newValue);

        } else if ("account_detail_always_bcc_myself_value".equals(preference.getKey())) {
            setAlwaysBccFlag(accountId, (Boolean) newValue);
        } else if ("account_detail_auto_download_message".equals(preference.getKey())) {
            setAutoDownloadFlag(accountId, (Boolean) newValue);
        } else if ("refresh_mail_when_open".equals(preference.getKey())) {
            setRefreshWhenOpenFlag(accountId, (Boolean) newValue);
        }
        return true;
    }

    /**
     * Separate listener for the schedule lists, created with the fragment so it exists before
     * setupFrequencyPrefs registers it.
     */
    private Preference.OnPreferenceChangeListener preferenceListener =
            new ModeChangeListener(this);

    /**
     * Called by MailDLAttachPreference through the listener set in setupPreferences; the account
     * field must be non-null here.
     */
    @Override
    public void onCheckStateChanged(boolean checked) {
        // The account is updated and committed here. The preference string keeps its own copy of
        // the flag after the comma.
        this.account.setAutoDownloadOnWifi(checked);
        this.account.commit();
    }

    /**
     * Looks the list up in the activity rather than in this fragment's own view, so it returns
     * null when the activity has no android.R.id.list view.
     */
    public ListView getListView() {
        return (ListView) (getActivity().findViewById(android.R.id.list));
    }

    /**
     * Returns at once until setupFrequencyPrefs has found all three schedule preferences, so a
     * resume before setup changes nothing. The system-wide auto-sync switch is checked before the
     * account's own; either being off disables and locks the three preferences with a message,
     * otherwise the peak and off-peak summaries are refreshed from the stored options and the
     * preferences unlocked.
     */
    final void updateAutoSyncSummary() {
        if (peakTimePref == null || peakTimeSettingPref == null
                || offPeakTimePref == null) {
            if (DebugFlags.debugLog)
                EasLog.error(tag, "updateAutoSyncSummaryUI> object is null");
            return;
        }
        if (!DeviceUtils.isAutoSyncEnabled(context)) {
            String disableMessage = getText(
                    R.string.disabled_setting_auto_sync_msg).toString();
            peakTimePref.setSummary(disableMessage);
            offPeakTimePref.setSummary(disableMessage);
            peakTimePref.setEnabled(false);
            peakTimeSettingPref.setEnabled(false);
            offPeakTimePref.setEnabled(false);
            peakTimePref.setSelectable(false);
            peakTimeSettingPref.setSelectable(false);
            offPeakTimePref.setSelectable(false);
        } else if (!DeviceUtils.isAccountAutoSyncEnabled(context, account)) {
            String disableMessage = getText(
                    R.string.disabled_account_auto_sync_msg).toString();
            peakTimePref.setSummary(disableMessage);
            offPeakTimePref.setSummary(disableMessage);
            peakTimePref.setEnabled(false);
            peakTimeSettingPref.setEnabled(false);
            offPeakTimePref.setEnabled(false);
            peakTimePref.setSelectable(false);
            peakTimeSettingPref.setSelectable(false);
            offPeakTimePref.setSelectable(false);
        } else {
            updatePeakTimeUI();
            updateOffPeakTimeUI();
            peakTimePref.setEnabled(true);
            peakTimeSettingPref.setEnabled(true);
            offPeakTimePref.setEnabled(true);
            peakTimePref.setSelectable(true);
            peakTimeSettingPref.setSelectable(true);
            offPeakTimePref.setSelectable(true);
        }
    }
}
