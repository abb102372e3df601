/*
 * Shows and edits the receive and send settings of one mail account as a preference screen.
 * onAttach takes the account id from the hosting activity, which must implement
 * WidgetIntentProvider, and caches the Account. onCreateView inflates the XML, removes or adds
 * preferences to suit the account kind (POP/IMAP, EAS, local, incoming) and attaches listeners.
 * updatePreferenceValues copies account values into the controls, first in onActivityCreated and
 * again on every onResume. saveChanges reads the controls back into a freshly looked-up Account,
 * while onActivityResult gathers result codes and extras into resultIntent and hands them to the
 * activity each time.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.common.PeakSchedule.WeekDays;
import com.htc.android.mail.setting.ReceiveSendSettings;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailDLAttachPreference;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceCategory;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

public class ReceiveSendSettingFragment extends HtcPreferenceFragment implements ReceiveSendSettings.ReceiveSendCallback, MailDLAttachPreference.CheckBoxStateListener
{
    String logTag = "ReceiveSendSettingFragment";

    /**
     * Hosting activity cast to WidgetIntentProvider in onAttach. An activity without that
     * interface fails there with a ClassCastException.
     */
    WidgetIntentProvider activityCallback;
    Context context;
    /**
     * Stays -1 until onAttach reads it. saveChanges and gatherPreferenceValues use it to look up a
     * fresh Account instead of reusing the cached one.
     */
    long accountId = -1;
    /**
     * Account cached in onAttach. Most methods read it without a null check, so onAttach must run
     * first.
     */
    Account account;
    private PreferenceScreen preferenceScreen;
    /**
     * Bitwise OR of every result code seen in onActivityResult. Activity.RESULT_OK is -1 (all bits
     * set), so once it arrives the accumulated code stays -1.
     */
    int resultCode;

    /**
     * Created in onCreateView only for non-EAS accounts that support deleting mail on the server.
     * Everything that reads it checks that same condition first.
     */
    private HtcCheckBoxPreference deleteMailPref = null;
    /**
     * Created only for incoming accounts by addSyncWithServerPreference. It is null otherwise, and
     * readers check isIncoming first.
     */
    private HtcCheckBoxPreference syncWithServerPref = null;
    /**
     * Built lazily in onResume and kept, so re-adding it after a later resume reuses the same
     * instance and its checked state.
     */
    private HtcCheckBoxPreference autoDownloadMessagePref = null;
    /**
     * Built lazily in updatePreferenceValues for non-EAS accounts that pass isNotProtocolSix, and
     * added to the send category only on that first creation.
     */
    private HtcCheckBoxPreference alwaysBccMyselfPref = null;
    /**
     * Created in onCreateView only for non-EAS, push-capable accounts. Readers test it for null
     * together with isPushCapable.
     */
    private HtcCheckBoxPreference forwardWithAttachPref = null;

    /**
     * Short day names, indexed by the position of each flag in WeekDays.getDays when building the
     * schedule text.
     */
    private String[] daysOfWeek = null;

    /**
     * Assigned on every updatePreferenceValues call. Until the first call it is null, and
     * setSyncSchedule and updateScheduleEnabledState dereference it.
     */
    HtcListPreference peakFrequencyPref;
    private HtcPreference pollFrequencyPref;
    private HtcListPreference offPeakFrequencyPref;

    /**
     * Map from Long keys to Boolean values, created empty with the fragment.
     */
    HashMap<Long, Boolean> pendingMailboxChanges = new HashMap<Long, Boolean>();

    /**
     * Extras gathered over several onActivityResult calls. The same intent is passed to setResult
     * each time, so earlier extras carry over.
     */
    Intent resultIntent = new Intent();
    /**
     * When request 3010 returns RESULT_OK, peakFlag chooses between the peak and off-peak
     * frequency and scheduleIndex is the value passed to setSyncSchedule.
     */
    boolean peakFlag = false;
    int scheduleIndex = 0;

    /**
     * The "folders to sync" preference.
     */
    HtcPreference folderToSyncPref = null;

    /**
     * Dialog hook built around this fragment by FolderSyncDialogFactory.
     */
    public AppDialogFragment.DialogHook callback = new FolderSyncDialogFactory(this);

    /**
     * A single change listener shared by the peak and off-peak frequency lists. It is set on both
     * in updatePreferenceValues.
     */
    private Preference.OnPreferenceChangeListener changeListener = new SyncModeChangeListener(this);

    @Override public void onAttach(final Activity activity)
    {
        if (MailSettings.debugLog)
            Logger.log(logTag, "onAttach()");
        // The application context outlives the activity. Later calls such as
        // updateRefreshPreference and formatTime use this field instead of getActivity().
        context = activity.getApplicationContext();
        // Save the values assigned from previous Activity
        activityCallback = (WidgetIntentProvider) activity;
        // Registers this fragment with the host so the host can call back into it, for example
        // saveChanges.
        activityCallback.setCallback(this);
        // The account id is read through getAccountId on the hosting activity; the account must
        // exist, since it is used below without a null check.
        accountId = activityCallback.getAccountId();
        account = AccountPool.accountLookup.getAccountById(context, accountId);
        boolean wifiOnly = account.isAutoDownloadOnWifi();
        if (MailSettings.debugLog)
            Logger.log("MailDLAttachPreference", "EASettingFragment==>> wifiOnly is: " + wifiOnly);
        // The shared preference "mail_download_attach_sizes" holds "index,wifiOnly". Only the part
        // before the first comma is kept and the Wi-Fi flag is replaced with the account's current
        // value.
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        String attchOption = mSharedPrefs.getString("mail_download_attach_sizes", "");
        // Example: stored "2,false" with wifiOnly true becomes "2,true". A stored value with no
        // comma, including the empty default, is reset to "0,true" or "0,false", so the index
        // falls back to 0.
        if (null != attchOption && attchOption.contains(",")) {
            String[] s = attchOption.split(",");
            editor.putString("mail_download_attach_sizes", s[0] + "," + wifiOnly).commit();
        } else
            editor.putString("mail_download_attach_sizes", "0" + "," + wifiOnly).commit();

        // Loaded here, and getPollFrequencyDescription reloads the array if it is still null.
        daysOfWeek = context.getResources().getStringArray(R.array.days_of_week_short);

        super.onAttach(activity);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (MailSettings.debugLog)
            Logger.log(logTag, "onCreateView()");

        // Inflation must come first, because every findPreference below looks up keys defined in
        // this XML.
        addPreferencesFromResource(R.xml.receivesendsettings);

        // Cached before addSyncWithServerPreference, which reads preferenceScreen to find its
        // category.
        preferenceScreen = getPreferenceScreen();
        addSyncWithServerPreference();

        // setup those my strategy, say if the condition match, removePreference,
        // if not, hide or show, etc
        if (!account.isPopOrImap()) {
            /** Remove the fetch type preference for accounts that are not POP or IMAP */
            HtcPreference fetchTypePreference = (HtcPreference) preferenceScreen
                    .findPreference("account_detail_fetch_type");
            if (fetchTypePreference != null) {
                HtcPreferenceCategory category =
                        (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_sync_settings");
                category.removePreference(fetchTypePreference);
            }
            Preference refreshMailWhenOpenPreference = preferenceScreen
                    .findPreference("account_refresh_mail_when_open_folder");
            if (refreshMailWhenOpenPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_sync_settings");
                category.removePreference(refreshMailWhenOpenPreference);
            }
            Preference culumnDaysPreference = preferenceScreen
                    .findPreference("hux_account_detail_download_days");
            if (culumnDaysPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_sync_settings");
                category.removePreference(culumnDaysPreference);
            }
            HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                    .findPreference("PreferenceCategory_title_sync_settings");
            if (category != null) {
                preferenceScreen.removePreference(category);
            }
        } else {
            Preference culumnDaysPreference = preferenceScreen
                    .findPreference("hux_account_detail_download_days");
            if (culumnDaysPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_sync_settings");
                category.removePreference(culumnDaysPreference);
            }
            Preference folderToSyncPreference = preferenceScreen
                    .findPreference("hux_account_folder_to_sync");
            if (folderToSyncPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title");
                category.removePreference(folderToSyncPreference);
            }
        }

        // EAS accounts have no auto-download-message item and no send category. The
        // unified-settings item stays as a label that cannot be selected, and it must exist, since
        // setSelectable is called without a null check.
        if (account.isEasType()) {
            Preference autoDownloadPreference = preferenceScreen
                    .findPreference("account_detail_auto_download_message");
            if (autoDownloadPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title");
                category.removePreference(autoDownloadPreference);
            }
            Preference sendCategory = preferenceScreen.findPreference("PreferenceCategory_title_send");
            if (sendCategory != null)
            {
                preferenceScreen.removePreference(sendCategory);
            }
            HtcPreference easUnifiedPreference = (HtcPreference) preferenceScreen
                    .findPreference("hux_unified_settings_verbiage");
            easUnifiedPreference.setSelectable(false);
        } else {
            Preference easUnifiedPreference = (HtcPreference) preferenceScreen
                    .findPreference("hux_unified_settings_verbiage");
            if (easUnifiedPreference != null) {
                HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_sync_hux_settings");
                category.removePreference(easUnifiedPreference);
            }
            HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                    .findPreference("PreferenceCategory_title_sync_hux_settings");
            if (category != null) {
                preferenceScreen.removePreference(category);
            }
            Preference culumnDaysPreference = preferenceScreen
                    .findPreference("hux_account_detail_download_days");
            if (culumnDaysPreference != null) {
                HtcPreferenceCategory category_sync = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title");
                category_sync.removePreference(culumnDaysPreference);
            }
            HtcPreference easFolderPreference = (HtcPreference) preferenceScreen
                    .findPreference("hux_account_folder_to_sync");
            if (easFolderPreference != null) {
                HtcPreferenceCategory category_sync = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title");
                category_sync.removePreference(easFolderPreference);
            }
            if (account.supportsDeleteMailOnServer()) {
                if (MailSettings.debugLog)
                    Logger.log(logTag, "has Setting Delete Mail on Server");
                deleteMailPref = new HtcCheckBoxPreference(getActivity());
                deleteMailPref.setTitle(R.string.account_detail_delete_mail);
                HtcPreferenceCategory sendCategory = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_send");
                // The send category is looked up again for each added checkbox. It must exist for
                // non-EAS accounts or addPreference throws.
                sendCategory.addPreference(deleteMailPref);
            }
            if (account.isPushCapable()) {
                if (MailSettings.debugLog)
                    Logger.log(logTag, "has Setting Forward With Attach");
                forwardWithAttachPref = new HtcCheckBoxPreference(getActivity());
                forwardWithAttachPref.setTitle(R.string.account_detail_forward_with_attach);
                HtcPreferenceCategory sendCategory = (HtcPreferenceCategory) preferenceScreen
                        .findPreference("PreferenceCategory_title_send");
                sendCategory.addPreference(forwardWithAttachPref);
            }
        }

        // Local accounts have no attachment-size item. updatePreferenceValues and
        // gatherPreferenceValues test isLocalType the same way before they touch this key.
        if (Account.isLocalType(account.getProtocol())) {
            MailDLAttachPreference mailAttachements = (MailDLAttachPreference) preferenceScreen
                    .findPreference("mail_download_attach_sizes");
            HtcPreferenceCategory category_sync = (HtcPreferenceCategory) preferenceScreen
                    .findPreference("PreferenceCategory_title");
            if (category_sync != null && mailAttachements != null)
                category_sync.removePreference(mailAttachements);
        }
        // The folder-to-sync item is wired only for accounts that are not POP/IMAP, the case where
        // onCreateView kept it on the screen.
        if (!account.isPopOrImap()) {
            folderToSyncPref = (HtcPreference) findPreference("hux_account_folder_to_sync");
            folderToSyncPref
                    .setOnPreferenceClickListener(new ShowFolderDialogClickListener(this));
        }
        // Listeners are attached before super builds the view. For non-POP/IMAP accounts,
        // setupPreferenceListeners needs the download-days key to be findable.
        setupPreferenceListeners();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up through the activity, so the fragment's list must already be part
        // of the activity's view hierarchy, which is true once onViewCreated has run.
        findListView().setDivider(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        {
            // Values are bound before super.onActivityCreated. onResume binds them again, so
            // updatePreferenceValues runs twice on the first display and must be safe to repeat.
            updatePreferenceValues();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Whether mail is threaded can change while the screen is paused, so the
        // auto-download-message item is re-evaluated on every resume. It is removed for threaded
        // mail and otherwise re-added if missing.
        if (!account.isEasType()) {
            Preference autoDownloadPreference = preferenceScreen
                    .findPreference("account_detail_auto_download_message");

            if (account.isThreadedMail(context)) {
                if (autoDownloadPreference != null) {
                    HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                            .findPreference("PreferenceCategory_title");
                    category.removePreference(autoDownloadPreference);
                }

            } else {
                if (null == autoDownloadPreference) {
                    if (null == autoDownloadMessagePref) {
                        autoDownloadMessagePref = new HtcCheckBoxPreference(getActivity());
                        // The key is set so that the findPreference lookups in
                        // updatePreferenceValues and gatherPreferenceValues find the
                        // programmatically added instance.
                        autoDownloadMessagePref.setKey("account_detail_auto_download_message");
                        autoDownloadMessagePref.setTitle(getText(R.string.account_auto_download_message));
                        autoDownloadMessagePref.setSummary(getText(R.string.account_auto_download_message_summary));
                    }
                    HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                            .findPreference("PreferenceCategory_title");
                    category.addPreference(autoDownloadMessagePref);
                }
            }
        }

        // Rebinding after the add or remove above lets the auto-download checkbox show the
        // account's current isDownloadWhenScroll value.
        updatePreferenceValues();
    }

    @Override
    public final void saveChanges() {
        // Retrieve the current account.
        Account account = AccountPool.accountLookup.getAccountById(context, accountId);

        if (account == null)
            return;

        // Controls are read into the account before it is disconnected and the service state is
        // recomputed. The account is fetched again inside gatherPreferenceValues.
        gatherPreferenceValues();
        account.disconnect();

        MailSettings.updateServicesEnabled(context);
        return;
    }

    private void addSyncWithServerPreference() {
        // Only add sync with server options for incoming accounts.
        if (account.isIncoming()) {
            syncWithServerPref = new HtcCheckBoxPreference(getActivity());
            syncWithServerPref.setTitle(R.string.account_sync_with_server);
            syncWithServerPref.setSummary(R.string.account_sync_with_server_summary);
            HtcPreferenceCategory category = (HtcPreferenceCategory) preferenceScreen
                    .findPreference("PreferenceCategory_title_sync_settings");
            category.addPreference(syncWithServerPref);
        }
    }

    /**
     * Every call runs for both onActivityCreated and onResume. Newly created preferences are added
     * only once, through the new_bcc flag, and listeners are simply replaced each time.
     */
    private final void updatePreferenceValues() {
        if (folderToSyncPref != null)
            folderToSyncPref.setSummary(getMailboxSummary());
        // The return value is not used. Only the fetch-days value drives the summary below.
        account.getFetchMailNumValue(context);
        int fetchDays = account.getFetchMailDaysValue(context);
        // Only accounts that are not POP/IMAP keep the download-days item, so the summary is
        // written only for them.
        if (!account.isPopOrImap()) {
                updateDownloadDaysSummary(fetchDays);
        }

        if (!account.isEasType())
        {

            // The checkbox's checked state comes from getMailboxType() being positive.
            // gatherPreferenceValues writes it back through setConnectionTimeout as 1 or 0.
            if (account.isNotProtocolSix())
            {
                boolean new_bcc = false;
                if (alwaysBccMyselfPref == null)
                {
                    alwaysBccMyselfPref = new HtcCheckBoxPreference(getActivity());
                    alwaysBccMyselfPref.setTitle(getText(R.string.account_detail_always_bcc_myself));
                    new_bcc = true;
                }

                if (account.getMailboxType() > 0)
                {
                    alwaysBccMyselfPref.setChecked(true);
                    alwaysBccMyselfPref.setSummary(getText(R.string.On).toString());
                } else
                {
                    alwaysBccMyselfPref.setChecked(false);
                    alwaysBccMyselfPref.setSummary(getText(R.string.Off).toString());
                }

                alwaysBccMyselfPref.setSummaryOn(getText(R.string.On).toString());
                alwaysBccMyselfPref.setSummaryOff(getText(R.string.Off).toString());

                // Adding only on first creation stops a second call from inserting the same
                // preference into the send category twice.
                if (new_bcc)
                {
                    HtcPreferenceCategory sendCategory = (HtcPreferenceCategory) preferenceScreen
                            .findPreference("PreferenceCategory_title_send");
                    sendCategory.addPreference(alwaysBccMyselfPref);
                }
            }
            // deleteMailPref is non-null here because onCreateView created it under the same two
            // conditions: a non-EAS account that supports deleting mail on the server.
            if (account.supportsDeleteMailOnServer()) {
                if (MailSettings.debugLog)
                    Logger.log(logTag, "bind: not IMAP4");
                if (account.getDeleteFromServer() > 0) {
                    deleteMailPref.setChecked(true);
                    // When checked, the summary set here is the title string. The On and Off
                    // summaries set below take over from then on.
                    deleteMailPref.setSummary(R.string.account_detail_delete_mail);

                } else {
                    deleteMailPref.setChecked(false);
                    deleteMailPref.setSummary(getText(R.string.Off).toString());
                }
                deleteMailPref.setSummaryOn(getText(R.string.On).toString());
                deleteMailPref.setSummaryOff(getText(R.string.Off).toString());

            }

            // The key "account_reply_with_text_value" must exist for non-EAS accounts, since each
            // lookup is cast and used without a null check.
            if (account.getReplyWithText() > 0) {
                ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                        .setChecked(true);
                ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                        .setSummary(getText(R.string.On).toString());

            } else {
                ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                        .setChecked(false);
                ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                        .setSummary(getText(R.string.Off).toString());
            }
            ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                    .setSummaryOn(getText(R.string.On).toString());
            ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                    .setSummaryOff(getText(R.string.Off).toString());
        }

        if (account.isPushCapable() && forwardWithAttachPref != null) {
            if (account.isForwardWithAttach()) {
                forwardWithAttachPref.setChecked(true);
                forwardWithAttachPref.setSummary(getText(R.string.On).toString());
            } else {
                forwardWithAttachPref.setChecked(false);
                forwardWithAttachPref.setSummary(getText(R.string.Off).toString());
            }
            forwardWithAttachPref.setSummaryOn(getText(R.string.On).toString());
            forwardWithAttachPref.setSummaryOff(getText(R.string.Off).toString());
        }
        // Only a stored value of exactly 1 counts as on. Any other value leaves the checkbox
        // unchecked.
        if (account.isIncoming()) {
            if (account.getSyncWithServer() == 1) {
                syncWithServerPref.setChecked(true);
            } else {
                syncWithServerPref.setChecked(false);
            }
        }
        if (MailSettings.debugLog)
            Logger.log(logTag, "limit>" + account.getSizeLimitIndex(context));

        ((HtcListPreference) preferenceScreen.findPreference("account_detail_mailsize_value"))
                .setValueIndex(account.getSizeLimitIndex(context));

        CharSequence entries[] = ((HtcListPreference) preferenceScreen
                .findPreference("account_detail_mailsize_value")).getEntries();

        ((HtcListPreference) preferenceScreen.findPreference("account_detail_mailsize_value"))
                .setSummary(entries[account.getSizeLimitIndex(context)]);

        ((HtcListPreference) preferenceScreen.findPreference("account_detail_mailsize_value"))
                .setOnPreferenceChangeListener(new ListPreferenceSummaryListener(this));

        // Skipped for local accounts, because onCreateView removed this item for them.
        if (!Account.isLocalType(account.getProtocol())) {
            int attachIndex = account.getAutoDownloadAttach();
            if (MailSettings.debugLog)
                Logger.log(logTag, "auto download index >" + attachIndex);
            ((MailDLAttachPreference) preferenceScreen.findPreference("mail_download_attach_sizes"))
                    .setValueIndex(attachIndex);

            ((MailDLAttachPreference) preferenceScreen.findPreference("mail_download_attach_sizes"))
                    .setCheckBoxStateListener(this);

            // The summary shows the entry at the same index as the stored value. Example: index 1
            // shows the list's second entry.
            CharSequence sz_entries[] = ((MailDLAttachPreference) preferenceScreen
                    .findPreference("mail_download_attach_sizes")).getEntries();
            ((MailDLAttachPreference) preferenceScreen.findPreference("mail_download_attach_sizes"))
                    .setSummary(sz_entries[attachIndex]);

            ((MailDLAttachPreference) preferenceScreen.findPreference("mail_download_attach_sizes"))
                    .setOnPreferenceChangeListener(new AttachPreferenceSummaryListener(this));
        }

        if (!account.isEasType()) {
            // The item can be missing, because onResume removes it for threaded mail, so it is
            // only bound when present.
            if ((HtcCheckBoxPreference) preferenceScreen
                    .findPreference("account_detail_auto_download_message") != null) {
                if (account.isDownloadWhenScroll()) {
                    ((HtcCheckBoxPreference) preferenceScreen
                            .findPreference("account_detail_auto_download_message"))
                            .setChecked(true);
                } else {
                    ((HtcCheckBoxPreference) preferenceScreen
                            .findPreference("account_detail_auto_download_message"))
                            .setChecked(false);
                }
            }
        }

        // The refresh-on-open item has four states. If an upgrade is needed it is unchecked and
        // locked. A poll frequency of 10 forces it checked and locked. Otherwise it is editable
        // and follows isRefreshWhenOpen.
        if (account.isPopOrImap()) {
            HtcCheckBoxPreference preference = (HtcCheckBoxPreference) preferenceScreen
                    .findPreference("account_refresh_mail_when_open_folder");
            if (preference != null) {
                preference
                        .setSummary(getText(R.string.account_refresh_mail_when_open_folder_summary)
                                .toString());
                preference.setOnPreferenceChangeListener(new BackgroundSyncChangeListener(this));

                if (MailUtils.needsUpgrade(context) != 0) {
                    preference.setChecked(false);
                    preference.setEnabled(false);
                    preference.setSelectable(false);
                } else if (account.getPollFrequency(context) == 10) {
                    preference.setChecked(true);
                    preference.setEnabled(false);
                    preference.setSelectable(false);
                } else if (account.isRefreshWhenOpen(context)) {
                    preference.setChecked(true);
                    preference.setEnabled(true);
                    preference.setSelectable(true);
                } else {
                    preference.setChecked(false);
                    preference.setEnabled(true);
                    preference.setSelectable(true);
                }
            }
        }

        // Labels and values are loaded from the account on every call. They must be in place
        // before updateScheduleEnabledState sets the value index and shows the entry.
        peakFrequencyPref = (HtcListPreference) findPreference("frequency_peak_time");
        peakFrequencyPref.setOnPreferenceChangeListener(changeListener);
        peakFrequencyPref.setEntries(account.getPollFrequencyLabels());
        peakFrequencyPref.setEntryValues(account.getPollFrequencyValues());

        pollFrequencyPref = (HtcPreference) preferenceScreen
                .findPreference("account_detail_poll_frequency_value");

        // The schedule item's summary is the day and time range text. It stays null if building
        // that text failed.
        pollFrequencyPref.setSummary(getPollFrequencyDescription());

        offPeakFrequencyPref = (HtcListPreference) findPreference("frequency_off_peak_time");
        offPeakFrequencyPref.setOnPreferenceChangeListener(changeListener);
        offPeakFrequencyPref.setEntries(account.getPollFrequencyLabels());
        offPeakFrequencyPref.setEntryValues(account.getPollFrequencyValues());

        // Runs last, because it uses all three frequency preference fields assigned just above.
        updateScheduleEnabledState();
    }

    /**
     * Returns null when the account is missing, has a delete flag of 1, or has no default mailbox
     * list. The first name is always included, whatever its selected flag says.
     */
    final String getMailboxSummary()
    {
        String result = null;
        if (account != null && account.getDeleteFlag() != 1) {
            // Generate the folder's to sync summary.
            Mailboxs list = account.getMailboxsDefault();
            if (list != null) {
                result = list.getNames()[0];
                Integer folderCount = 0;
                final int size = list.getNames().length;
                final boolean[] selectedArray = list.getSelected();
                // Starts at index 1 and appends each selected name. Example: names Inbox, A, B, C
                // with only A and C selected gives "Inbox, A, C" and a count of 2.
                for (int i = 1; i < size; i++) {
                    if (selectedArray[i]) {
                        result += ", " + list.getNames()[i];
                        folderCount++;
                    }
                }
                // With three or more extra selections the list is replaced by the first name plus
                // the formatted "and other folders" text. Example: Inbox with A, B and C selected
                // formats the count 3.
                if (folderCount >= 3) {
                    result = list.getNames()[0]
                            + String.format(Locale.US, getString(R.string.and_other_folders)
                                    .toString(), folderCount);
                }
            }
        }
        return result;
    }

    /**
     * Maps fetch-days index 0 to 5 onto the fetch_mail_by_day_1, 3, 7, 14, 30 and 0 strings. Any
     * other index gives an empty label.
     */
    void updateDownloadDaysSummary(int mDownloadDays) {
        String new_summary = "";
        switch (mDownloadDays) {
            case 0:
                new_summary =
                        getText(R.string.fetch_mail_by_day_1).toString();
                break;
            case 1:
                new_summary =
                        getText(R.string.fetch_mail_by_day_3).toString();
                break;
            case 2:
                new_summary =
                        getText(R.string.fetch_mail_by_day_7).toString();
                break;
            case 3:
                new_summary =
                        getText(R.string.fetch_mail_by_day_14).toString();
                break;
            case 4:
                new_summary =
                        getText(R.string.fetch_mail_by_day_30).toString();
                break;
            case 5:
                new_summary =
                        getText(R.string.fetch_mail_by_day_0).toString();
                break;
            default:
                new_summary = "";
                break;
        }

        // For accounts that are not POP/IMAP, the English text " and up to 100 messages" is
        // appended. Example: index 2 shows the fetch_mail_by_day_7 text followed by that suffix.
        if (!account.isPopOrImap()) {
            new_summary += " and up to " + "100" + " messages";

            preferenceScreen.findPreference("hux_account_detail_download_days")
                    .setSummary(new_summary);

            ((HtcListPreference) preferenceScreen.findPreference("hux_account_detail_download_days"))
                    .setValueIndex(mDownloadDays);
        }
    }

    /**
     * Returns a summary text for the current account's peak time schedule
     * (days and time range).
     */
    private String getPollFrequencyDescription() {
        String schedule = null;
        try {
            if (daysOfWeek == null)
                daysOfWeek = context.getResources().getStringArray(R.array.days_of_week_short);

            StringBuilder sb = new StringBuilder();

            // Either shows the "everyday" label, or groups runs of consecutive selected days into
            // ranges.
            WeekDays weeks = new WeekDays(account.getPeakDays(context));
            if (weeks.isEveryday())
            {
                sb.append(context.getResources().getString(R.string.eas_setting_label_everyday));
            } else {
                boolean[] days = weeks.getDays();
                int length = days.length;
                int start = -1;
                int end = -1;
                // Trace with flags F,T,T,T,F,T,F: index 1 opens a run, 2 and 3 extend it, 4 closes
                // it as "day1 - day3", 5 opens a run, and 6 closes it as ", day5". A run still
                // open at the last index is closed by the i == length - 1 test.
                for (int i = 0; i < length; i++) {
                    if (days[i]) {
                        if (start == -1)
                        {
                            start = i;
                            end = i;
                        }
                        if (end == i - 1)
                            end = i;
                    }
                    if ((!days[i] || i == length - 1) && start != -1) {
                        if (sb.length() != 0)
                            sb.append(", ");
                        // A run of one day prints a single name instead of a range.
                        if (start != end)
                        {
                            sb.append(daysOfWeek[start]).append(" - ").append(daysOfWeek[end]);
                        } else
                            sb.append(daysOfWeek[start]);

                        start = -1;
                        end = -1;
                    }
                } // for

            } // else

            // Start and end are minutes from midnight, split into hour and minute. Example: 510
            // becomes 8:30 and 1050 becomes 17:30, each formatted with formatTime.
            int starttime = account.getPeakTimeStart(context);
            int endtime = account.getPeakTimeEnd(context);

            sb.append(", ")
                    .append(formatTime(starttime / 60, starttime % 60))
                    .append(" - ")
                    .append(formatTime(endtime / 60, endtime % 60));
            schedule = sb.toString();

        } catch (Exception e) {
            schedule = null;
            e.printStackTrace();
        }
        return schedule;
    }

    /**
     * Sets the sync fetch type and disconnects the account.
     *
     * @param fetchAll
     */
    private void saveFetchType(boolean fetchAll)
    {
        // Save the fetch type.
        account.setFetchEnabled(fetchAll);
        account.disconnect();
    }

    /**
     * peak true changes the peak frequency and false changes the off-peak one. In both cases the
     * counter first records the new value alongside the other frequency's current value.
     */
    void setSyncSchedule(final boolean peak, final int selected)
    {
        if (MailSettings.debugLog)
            Logger.log(logTag, "setSyncSchedulePeak> peakFrequencyPref:" + peak
                    + ", selectedSchedule:" + selected);

        if (peak)
        {
            try {
                new BiMailCounter(context).recordSchedule(account.getAccountId(), selected, account.getPeakOffFrequency(context));

                // The account is written only when the value actually changes. The summary is
                // refreshed either way.
                if (account.getPeakOnFrequency(context) != selected)
                {
                    account.setPeakOnFrequency(selected);
                }

                updatePeakFrequencySummary();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                new BiMailCounter(context).recordSchedule(account.getAccountId(), account.getPeakOnFrequency(context), selected);

                if (account.getPeakOffFrequency(context) != selected)
                {
                    account.setPeakOffFrequency(selected);
                }

                updateOffPeakFrequencySummary();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The refresh-on-open item depends on the frequency currently in effect, so it is
        // re-evaluated after either change.
        updateRefreshPreference(context, account);
    }

    private void updatePeakFrequencySummary()
    {
        // convertPollFrequencyIndex turns the stored frequency into a list position. The summary
        // then shows the entry at that position, so entries must already be set.
        peakFrequencyPref.setValueIndex(account.convertPollFrequencyIndex(account.getPeakOnFrequency(context)));
        peakFrequencyPref.setSummary(peakFrequencyPref.getEntry());
    }

    private void updateOffPeakFrequencySummary()
    {
        // Mirrors updatePeakFrequencySummary for the off-peak list.
        offPeakFrequencyPref.setValueIndex(account.convertPollFrequencyIndex(account.getPeakOffFrequency(context)));
        offPeakFrequencyPref.setSummary(offPeakFrequencyPref.getEntry());
    }

    /**
     * Enables or disables sync schedule preference controls according to the
     * global and account-specific sync schedule settings.
     */
    private void updateScheduleEnabledState() {
        // Update disabled setting preference lines.
        // Also update the sync frequency based upon the account settings.

        if (!MailUtils.isAutoSyncEnabled(context)) {
            // If the global auto-sync setting is disabled, then all sync
            // settings must be disabled.
            final String disabled_msg = getText(R.string.disabled_setting_auto_sync_msg).toString();
            // In the disabled cases the peak and off-peak summaries show the reason, while the
            // schedule item keeps its description and is only greyed out.
            peakFrequencyPref.setSummary(disabled_msg);
            offPeakFrequencyPref.setSummary(disabled_msg);

            peakFrequencyPref.setEnabled(false);
            pollFrequencyPref.setEnabled(false);
            offPeakFrequencyPref.setEnabled(false);
            peakFrequencyPref.setSelectable(false);
            pollFrequencyPref.setSelectable(false);
            offPeakFrequencyPref.setSelectable(false);

        } else if (!MailUtils.isAccountAutoSyncEnabled(context, account)) {
            // If the auto-sync setting for this account is disabled, the peak
            // or off-peak pollfrequency setting should be disabled.

            final String disabled_msg = getText(R.string.disabled_account_auto_sync_msg).toString();
            peakFrequencyPref.setSummary(disabled_msg);
            offPeakFrequencyPref.setSummary(disabled_msg);

            peakFrequencyPref.setEnabled(false);
            pollFrequencyPref.setEnabled(false);
            offPeakFrequencyPref.setEnabled(false);
            peakFrequencyPref.setSelectable(false);
            pollFrequencyPref.setSelectable(false);
            offPeakFrequencyPref.setSelectable(false);

        } else {

            // Otherwise, all sync-related settings must be enabled.
            updatePeakFrequencySummary();
            updateOffPeakFrequencySummary();

            peakFrequencyPref.setEnabled(true);
            pollFrequencyPref.setEnabled(true);
            offPeakFrequencyPref.setEnabled(true);
            peakFrequencyPref.setSelectable(true);
            pollFrequencyPref.setSelectable(true);
            offPeakFrequencyPref.setSelectable(true);

        }
        return;
    }

    /**
     * Enable or disable refresh on Mailbox open.
     *
     * @param enable {@code true} to enable.
     */
    private void setRefreshPreferenceEnabled(boolean enable)
    {
        // The key must exist. This is only reached from updateRefreshPreference, which returns
        // early for accounts that are not POP/IMAP, the ones that keep this item.
        HtcCheckBoxPreference preference = (HtcCheckBoxPreference) preferenceScreen
                .findPreference("account_refresh_mail_when_open_folder");
        if (enable)
        {
            preference.setEnabled(true);
            preference.setSelectable(true);
            preference.setChecked(account.isRefreshWhenOpen(context));

        } else {
            // When disabled the box is forced to checked. Re-enabling restores the account's
            // stored isRefreshWhenOpen value.
            preference.setEnabled(false);
            preference.setSelectable(false);
            preference.setChecked(true);
        }
    }

    private String formatTime(int hour, int minute)
    {
        // Only hour and minute are set. The formatter prints just the time of day, in the device's
        // 12- or 24-hour setting.
        Time t = new Time();
        t.hour = hour;
        t.minute = minute;
        return DateFormat.getTimeFormat(context).format(Long.valueOf(t.toMillis(true)));
    }

    @Override
    public void onActivityResult(int requestCode, int currentResultCode, Intent data) {
        if (MailSettings.debugLog)
            Logger.log(logTag, "onActivityResult(), requestCode: " + requestCode
                    + ", resultCode: " + currentResultCode + ", intent: " + data);

        // Request 3003 only needs the refresh-on-open item re-evaluated.
        if (requestCode == 3003) {
            updateRefreshPreference(context, account);

        } else if (requestCode == 3004) {
            // Request 3004 contributes extras only with result 2009 and non-null data.
            if (currentResultCode == 2009
                    && data != null) {
                boolean changed = data.getBooleanExtra("fetchMailType", false);
                // The flag is only ever set to true in resultIntent and never cleared by a later
                // result.
                if (changed)
                    resultIntent.putExtra("fetchMailType", true);

                TreeSet<Long> changedMailboxId =
                        (TreeSet<Long>) data
                                .getSerializableExtra("mailboxIdList");
                if (changedMailboxId != null) {
                    TreeSet<Long> mailboxList;
                    mailboxList =
                            (TreeSet<Long>) resultIntent
                                    .getSerializableExtra("mailboxIdList");
                    // The first set of changed ids is stored as is. Later ones are added to the
                    // set read back from resultIntent, so {1,2} followed by {2,5} gives {1,2,5}.
                    if (mailboxList == null)
                        resultIntent.putExtra("mailboxIdList", changedMailboxId);
                    else
                        mailboxList.addAll(changedMailboxId);
                }
                if (MailSettings.verboseCharsetLog) {
                    Logger.log(logTag, "fetchTypeChanged: " + changed + ", changedMailboxId: "
                            + changedMailboxId);
                }
                if (MailSettings.verboseCharsetLog) {
                    Logger.log(logTag,
                            "setResult fetchTypeChanged: "
                                    + resultIntent
                                            .getBooleanExtra("fetchMailType",
                                                    false)
                                    + ", changedMailboxId: "
                                    + (TreeSet<Long>) resultIntent
                                            .getSerializableExtra("mailboxIdList"));
                }
            }

        } else if (requestCode == 3010) {

            // Request 3010 applies the pending schedule choice only when the result is RESULT_OK.
            if (currentResultCode == Activity.RESULT_OK)
            {
                // updated time of peak time description
                setSyncSchedule(peakFlag, scheduleIndex);
            }
        }


        // Every result, including unhandled request codes, is OR-ed in. Example: 0 then 2009 gives
        // 2009, and any RESULT_OK makes it -1.
        resultCode |= currentResultCode;
        getActivity().setResult(resultCode, resultIntent);
    }

    /**
     * Saves changes to any user controlled settings.
     */
    private final void gatherPreferenceValues() {
        // Writes go to this freshly looked-up instance, while the conditions below are read from
        // the cached this.account.
        Account account = AccountPool.accountLookup.getAccountById(context, accountId);

        if (account == null) {
            if (MailSettings.debugLog)
                Logger.log(logTag, "gatherValues> account is null");
            return;
        }

        // Save other settings.
        if ((this.account.isNotProtocolSix()) &&
                (alwaysBccMyselfPref != null))
        {
            // Writes the always-BCC checkbox as 1 or 0.
            account.setConnectionTimeout(alwaysBccMyselfPref.isChecked() ? 1 : 0);
        }

        if (this.account.isIncoming()) {
            // syncWithServerPref exists whenever the account is incoming, even though for accounts
            // that are not POP/IMAP it is no longer on the screen.
            account.setSyncWithServer(syncWithServerPref.isChecked() ? 1 : 0);
        }
        String lables = ((HtcListPreference) preferenceScreen.findPreference("account_detail_mailsize_value"))
                .getValue();

        // findIndexOfValue returns -1 when the current value is not among the entry values.
        account.setMailSizeIndex(((HtcListPreference) preferenceScreen.findPreference("account_detail_mailsize_value"))
                .findIndexOfValue(lables));

        if (!Account.isLocalType(this.account.getProtocol())) {
            lables = ((MailDLAttachPreference) preferenceScreen.findPreference("mail_download_attach_sizes"))
                    .getValue();

            account.setAttachSizeIndex(((MailDLAttachPreference) preferenceScreen
                    .findPreference("mail_download_attach_sizes")).findIndexOfValue(lables));

            // commitChanges is only called here, for non-local accounts, after the size indexes
            // are set.
            account.commitChanges();
        }

        // Process peak & offpeak rules.
        if (MailUtils.usesPeakSchedule(context, account))
        {
            account.setPollInterval(this.account.getPeakOnFrequency(context));

        } else {
            account.setPollInterval(this.account.getPeakOffFrequency(context));
        }

        if (!this.account.isEasType())
        {

            if (this.account.supportsDeleteMailOnServer())
            {
                account.setDeleteMailFlag(deleteMailPref.isChecked() ? 1 : 0);
            } else {
                // Accounts without server-side deletion always store a delete flag of 1.
                account.setDeleteMailFlag(1);
            }
            if (((HtcCheckBoxPreference) preferenceScreen.findPreference("account_reply_with_text_value"))
                    .isChecked()) {
                account.setReplyWithText(1);
            } else
            {
                account.setReplyWithText(0);
            }

            // The auto-download item is written only when it is on the screen. When onResume
            // removed it, the account's value is left as it was.
            if (null != ((HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_auto_download_message")))
            {
                if ((((HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_auto_download_message"))
                        .isChecked()))
                {
                    account.setAutoDownloadMessage(true);
                } else
                {
                    account.setAutoDownloadMessage(false);
                }
            }
        }

        // Written only when the checkbox was created, that is for non-EAS, push-capable accounts.
        if (this.account.isPushCapable() && forwardWithAttachPref != null)
        {
            if (forwardWithAttachPref.isChecked())
            {
                account.setForwardAttach(true);
            } else
            {
                account.setForwardAttach(false);
            }
        }
    }

    /**
     * Connect any user actions on preference items to the appropriate handling
     * methods.
     */
    private void setupPreferenceListeners() {

        // POP/IMAP accounts get a click handler on the fetch-type item, and other accounts a
        // change handler on download days. Each key must still be on the screen, or this throws.
        if (account.isPopOrImap()) {
            preferenceScreen.findPreference("account_detail_fetch_type")
                    .setOnPreferenceClickListener(new FolderSyncSettingsClickListener(this));
        } else {
            preferenceScreen.findPreference("hux_account_detail_download_days")
                    .setOnPreferenceChangeListener(new SyncPeriodChangeListener(this));
        }

        // Every account type gets the peak-time click handler on the schedule item.
        preferenceScreen.findPreference("account_detail_poll_frequency_value")
                .setOnPreferenceClickListener(new PeakTimeClickListener(this));
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Returning false reports the key event as not handled by this fragment.
        return false;
    }

    public ListView findListView()
    {
        return (ListView) getActivity().findViewById(android.R.id.list);
    }

    private void updateRefreshPreference(Context context, Account account)
    {
        // Returns early when a parameter is null, an upgrade is pending, or the account is not
        // POP/IMAP, since only POP/IMAP accounts keep the refresh-on-open item.
        if (context == null || account == null || MailUtils.needsUpgrade(this.context) != 0
                || !this.account.isPopOrImap()) {
            return;
        }

        // The frequency checked is the one in effect: peak when the peak schedule applies,
        // off-peak otherwise. A value of 10 locks the item in its checked state.
        if (MailUtils.usesPeakSchedule(context, account))
        {
            if (this.account.getPeakOnFrequency(context) == 10) {
                setRefreshPreferenceEnabled(false);
            } else
            {
                setRefreshPreferenceEnabled(true);
            }

        } else {
            if (this.account.getPeakOffFrequency(context) == 10) {
                setRefreshPreferenceEnabled(false);
            } else
            {
                setRefreshPreferenceEnabled(true);
            }
        }
    }

    @Override
    public void onCheckStateChanged(boolean state)
    {
        // Called by the attachment preference when its checkbox changes. The flag is written to
        // the cached account right away rather than in saveChanges.
        account.setAutoDownloadFlag(state);
    }
}
