/*
 * Builds the per-account display settings screen and writes the choices back to the account. In
 * onAttach the fragment registers itself with the host and takes the account id; onCreateView then
 * loads the preferences, looks the account up and, through bindAccount, fills each preference from
 * it and attaches a listener object. The conversations and auto-download switches are written to
 * the account at once and followed by a disconnect. The other values stay in the preferences and
 * in scheduleIndex until the host calls saveChanges. onStorageChanged re-checks the storage card
 * both at bind time and when called back later.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.setting.MailFormatSettings;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.FontListPreference;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcListPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

/**
 * Display settings of one account (R.xml.displaysettings): font size, preview lines, conversations,
 * signature, automatic attachment download, where attachments are saved, and clearing the search
 * history. The account id comes from the host; the values are saved when the host pauses.
 */
public class AccountDetailFragment extends HtcPreferenceFragment implements MailFormatSettings.MailFormatCallback {

	Context context;
	Account account;
	/**
	 * Stays -1 until onAttach reads the id from the host, which happens before onCreateView looks
	 * the account up.
	 */
	long accountId = -1L;
	PreferenceScreen preferenceScreen;
	String tag = "AccountDetailFragment";
	String logTag = tag;
	/** Key of the signature text. */
	String detailKey = "account_detail_signature";
	/** Where attachments are saved: 1 the storage card, 2 the phone storage. */
	int scheduleIndex = 2;
	/**
	 * Set only when the download-message preference is taken off the screen: its checked state and
	 * its order as they were just before removal; the order stays -1 otherwise.
	 */
	boolean autoDownloadState;
	int autoDownloadOrder = -1;
	HtcCheckBoxPreference autoDownloadPref;

	@Override
	public void onAttach(Activity activity) {
		context = activity.getApplicationContext();
		// The host activity must implement WidgetIntentProvider, or the cast throws
		// ClassCastException.
		WidgetIntentProvider host = (WidgetIntentProvider) activity;
		host.setCallback(this);
		accountId = host.getAccountId();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.displaysettings);
		preferenceScreen = getPreferenceScreen();
		account = AccountPool.AccountLookup.getAccount(context, accountId);
		// With no account the host is finished and bindAccount is skipped, so account stays null
		// and saveChanges returns early.
		if (account == null) {
			if (DebugFlags.debugLog) Logger.debug(logTag, "bind> account is null");
			getActivity().finish();
		} else {
			bindAccount();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Account.isPendingDelete(context, accountId)) {
			getActivity().finish();
		}
	}

	private void bindAccount() {
		FontListPreference font = (FontListPreference) preferenceScreen.findPreference("account_detail_font_size");
		// The stored size is clamped first, so an out-of-range value still selects a valid entry.
		font.setValueIndex(fontSizeIndex(account.getNormalizedFontSize()));
		font.setOnPreferenceChangeListener(new FontSizePrefChangeListener(this));

		HtcListPreference preview = (HtcListPreference) preferenceScreen.findPreference("account_detail_preview_lines");
		// Clamped to a valid entry index: with 5 entries a stored 7 gives index 4, and a negative
		// value gives 0.
		int lines = Math.max(0, Math.min(account.getMaxPreviewLines(context), preview.getEntries().length - 1));
		preview.setValueIndex(lines);
		preview.setSummary(preview.getEntries()[lines]);
		preview.setOnPreferenceChangeListener(new ListPrefChangeListener(this));

		HtcCheckBoxPreference threaded = (HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_threaded_view");
		threaded.setChecked(account.isThreadedMail(context));
		threaded.setOnPreferenceChangeListener(new BooleanPrefChangeListener(this));

		HtcCheckBoxPreference useSignature = (HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_use_signature");
		useSignature.setChecked(account.getUseSignature() == 1);
		useSignature.setOnPreferenceChangeListener(new ToggleChangeListener(this));
		EditTextPreference signature = (EditTextPreference) preferenceScreen.findPreference(detailKey);
		// An account without a signature shows the default signature text, which saveChanges later
		// saves as the account's signature.
		signature.setText(account.getSignature() != null ? account.getSignature() : getString(R.string.default_signature));
		signature.setOnPreferenceClickListener(new PrefClickListener(this));
		// Runs after the checkbox is set, so the signature field starts enabled or disabled to
		// match it.
		applyToggle(useSignature.isChecked());

		HtcCheckBoxPreference autoDownload = (HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_auto_download");
		autoDownload.setChecked(account.isAutoDownloadAttach());
		autoDownload.setOnPreferenceChangeListener(new AutoDownloadChangeListener(this));
		HtcCheckBoxPreference downloadMessage = (HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_auto_download_message");
		downloadMessage.setChecked(account.isDownloadWhenScroll());
		// Removed unless this is an Exchange account with auto-download off. Once removed,
		// findPreference returns null for it, and saveChanges then leaves the download-message
		// setting alone.
		if (!account.isEasType() || autoDownload.isChecked()) {
			autoDownloadState = downloadMessage.isChecked();
			autoDownloadOrder = downloadMessage.getOrder();
			preferenceScreen.removePreference(downloadMessage);
		}

		// Any value of getEnableSdSave other than 1, including 0, maps to 2.
		scheduleIndex = account.getEnableSdSave() == 1 ? 1 : 2;
		HtcListPreference storage = (HtcListPreference) preferenceScreen.findPreference("account_detail_storage");
		storage.setValue(String.valueOf(scheduleIndex));
		storage.setOnPreferenceChangeListener(new SummaryUpdateChangeListener(this));
		// Runs after the stored value is set, so a missing card overrides it to 2 and the summary
		// matches the final value.
		onStorageChanged();

		preferenceScreen.findPreference("account_clear_search_history")
				.setOnPreferenceClickListener(new ClearSearchHistoryClickListener(this));
		// Must come after the signature text is set, because the summary copies that text.
		refreshState();
	}

	/** The entry of a font size level; the largest level is offered only where the device allows it. */
	static int fontSizeIndex(int fontSize) {
		// Example: a stored size of 4 gives index 4 when the device flag is set and index 3
		// otherwise.
		int largest = MailUtils.isDeviceFlagTwo() ? 4 : 3;
		return Math.max(0, Math.min(fontSize, largest));
	}

	/** The conversations switch takes effect at once. */
	static void applyBooleanPreference(AccountDetailFragment fragment, Boolean value) {
		// Needs a bound account; after the null-account path this call would throw
		// NullPointerException.
		fragment.account.setThreadedMail(value);
		fragment.account.disconnect();
	}

	/** The signature text can be edited only while a signature is added. */
	void applyToggle(Boolean useSignature) {
		preferenceScreen.findPreference(detailKey).setEnabled(useSignature);
	}

	/** Shows the signature as it now stands under its title. */
	void refreshState() {
		EditTextPreference signature = (EditTextPreference) preferenceScreen.findPreference(detailKey);
		// A null signature text leaves the summary empty.
		signature.setSummary(signature.getText());
	}

	/** Automatic attachment download takes effect at once, so that what to download is counted anew. */
	void updateAutoDownload(Boolean enabled) {
		account.setAutoDownload(enabled);
		account.disconnect();
	}

	@Override
	public void saveChanges() {
		// The host may call this before onCreateView has run or after the account lookup failed;
		// either way nothing is written.
		if (account == null || preferenceScreen == null) {
			return;
		}
		// The list values are parsed as integers, so every entry value in the XML must be numeric
		// or parseInt throws.
		account.setFontSize(Integer.parseInt(((FontListPreference) preferenceScreen.findPreference("account_detail_font_size")).getValue()));
		account.setPreviewLinesNumber(Integer.parseInt(((HtcListPreference) preferenceScreen.findPreference("account_detail_preview_lines")).getValue()));
		account.setUseSignature(((HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_use_signature")).isChecked() ? 1 : 0);
		account.setSignatureText(((EditTextPreference) preferenceScreen.findPreference(detailKey)).getText());
		// scheduleIndex is written rather than the list's value; onStorageChanged keeps the two
		// equal when there is no card.
		account.setEnableSdSave(scheduleIndex);
		HtcCheckBoxPreference downloadMessage = (HtcCheckBoxPreference) preferenceScreen.findPreference("account_detail_auto_download_message");
		// Null when bindAccount removed this preference, and the account's setting is then left
		// unchanged.
		if (downloadMessage != null) {
			account.setAutoDownloadMessage(downloadMessage.isChecked());
		}
		// As with the immediate switches, the account is disconnected after its settings change.
		account.disconnect();
	}

	/** Without a storage card, attachments can go only to the phone storage. */
	@Override
	public void onStorageChanged() {
		HtcListPreference storage = (HtcListPreference) preferenceScreen.findPreference("account_detail_storage");
		boolean card = StorageControl.isSdCardAvailable(context);
		if (!card) {
			// Both the field and the list are forced to phone storage, so saveChanges cannot save
			// card storage while no card is present.
			scheduleIndex = 2;
			storage.setValue("2");
		}
		storage.setEnabled(card);
		// The summary is the entry at the index storageIndexToCode gives for scheduleIndex, so the
		// entries' order must match that mapping.
		storage.setSummary(storage.getEntries()[StorageControl.storageIndexToCode(scheduleIndex)]);
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Returning false leaves every key to the host.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
