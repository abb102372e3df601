/*
 * Shows and edits one mail account's notification settings: a master email-notification checkbox,
 * a play-sound checkbox, a ringtone row and a vibrate checkbox. The host activity must implement
 * WidgetIntentProvider. onAttach reads the account id from it, and onCreateView inflates the
 * preference XML and calls bindAccount to load the account's values and attach change listeners.
 * Those listeners call back into this fragment to enable or disable dependent rows and to save
 * each value on the Account, each save ending with disconnect. A ringtone is chosen through
 * startSoundPicker, and onActivityResult receives the picked URI, updates the summary and stores
 * it.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;
import com.htc.lib1.cc.widget.preference.HtcPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

import java.lang.ref.WeakReference;

public class AccountDetailFragment2 extends HtcPreferenceFragment implements ActivityEventListener {

	/**
	 * Application context of the attaching activity, used for account lookups and ringtone titles.
	 */
	private Context mContext;
	/**
	 * The attaching activity cast to WidgetIntentProvider; onAttach throws ClassCastException if
	 * the activity does not implement it.
	 */
	private WidgetIntentProvider mHost;
	/**
	 * Package-private so the change listeners in this package can reach the checkbox rows; null
	 * until onCreateView runs.
	 */
	PreferenceScreen mPreferenceScreen;
	private String mLogTag = "MiscSettingsFragment";
	/**
	 * Stays -1 until onAttach reads the id from the host, so onAttach must run before bindAccount.
	 */
	private long mAccountId = -1L;
	/**
	 * Currently chosen ringtone as a string; null means silent, because every code path turns an
	 * empty string into null. It is also handed to both pickers as the current selection.
	 */
	private String mRingtoneUri = null;
	/**
	 * A compile-time constant, so it can serve as a case label in onActivityResult; both picker
	 * launches use it, and results with any other code are ignored.
	 */
	private final int mRequestCode = 101;

	@Override
	public void onAttach(Activity activity) {
		if (MailSettings.debugLog) Logger.log(mLogTag, "onAttach()");
		mContext = activity.getApplicationContext();
		// Registering this fragment with the host is what routes onNewIntent and onKeyEvent here.
		mHost = (WidgetIntentProvider) activity;
		mHost.setCallback(this);
		mAccountId = mHost.getAccountId();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (MailSettings.debugLog) Logger.log(mLogTag, "onCreateView()");

		// The preferences must be added before getPreferenceScreen, and every findPreference key
		// used in this class must exist in this XML or the casts get null.
		addPreferencesFromResource(R.xml.miscsettings);

		mPreferenceScreen = getPreferenceScreen();

		bindAccount();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// findListView searches the activity for android.R.id.list, so this relies on the list
		// already being in the activity's view tree.
		findListView().setDivider(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Re-reads the stored ringtone on every resume so the summary matches the account's current
	 * value.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// When isPendingDelete returns false the activity is finished and nothing is refreshed;
		// the same check guards bindAccount and onActivityResult.
		if (!Account.isPendingDelete(mContext, mAccountId)) {
			if (MailSettings.verboseLog) Logger.log(mLogTag, "onResume> account is null or unavailble");
			getActivity().finish();
		} else {
			Account account = AccountPool.AccountPoolInstance.getAccountById(mContext, mAccountId);
			mRingtoneUri = MailRingtoneUtil.getAccountRingtone(mContext, account, false);
			if (MailSettings.verboseLog) Logger.log(mLogTag, "onResume> get account ringtone:" + mRingtoneUri);
			// An empty string is handled like null: the summary shows the silent title and
			// mRingtoneUri is reset to null.
			if (mRingtoneUri != null && !mRingtoneUri.isEmpty()) {
				((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
						.setSummary(MailRingtoneUtil.getRingtoneTitle(mContext, mRingtoneUri));
			} else {
				mRingtoneUri = null;
				((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
						.setSummary(MailRingtoneUtil.getSilentNotificationTitle(mContext));
			}
		}
	}

	
	/**
	 * Enabled and selectable are switched together so a disabled row is both greyed out and
	 * ignores taps.
	 */
	void setPlaySoundEnabled(boolean boo)
	{
		((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_play_notify_sound")).setEnabled(boo);
		((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_play_notify_sound")).setSelectable(boo);
	}

	
	void setRingtoneEnabled(boolean boo)
	{
		((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound")).setEnabled(boo);
		((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound")).setSelectable(boo);
	}

	
	void setVibrateEnabled(boolean boo)
	{
		((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_notify_vibrate")).setEnabled(boo);
		((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_notify_vibrate")).setSelectable(boo);
	}

	
	/**
	 * Sets each row's starting state from the account and attaches a listener to each row. The
	 * three change listeners keep the Account object fetched here, so all later saves go to that
	 * instance.
	 */
	private final void bindAccount() {
		if (!Account.isPendingDelete(mContext, mAccountId)) {
			if (MailSettings.verboseLog) Logger.log(mLogTag, "bind> account is null or unavailble");
			getActivity().finish();
		} else {
			Account account = AccountPool.AccountPoolInstance.getAccountById(mContext, mAccountId);
			// The pool lookup can still return null after the pending-delete check, in which case
			// the activity finishes.
			if (account == null) {
				if (MailSettings.verboseLog) Logger.log(mLogTag, "bind> account is null");
				getActivity().finish();
			} else {
				// Any positive value counts as on; the save methods write back only 1 or 0.
				if (account.getEmailNotifications() > 0) {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_email_notifications")).setChecked(true);
					setPlaySoundEnabled(true);
					setRingtoneEnabled(true);
					setVibrateEnabled(true);
				} else {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_email_notifications")).setChecked(false);
					setPlaySoundEnabled(false);
					setRingtoneEnabled(false);
					setVibrateEnabled(false);
				}

				((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_email_notifications"))
						.setOnPreferenceChangeListener(new EmailNotifyChangeListener(this,  account));

				// This runs after the email-notification branch and sets the ringtone row again,
				// so that row ends up following getSound() alone. For example, notifications 0 and
				// sound 1 leave the ringtone row enabled, while the play-sound and vibrate rows
				// are disabled.
				if (account.getSound() > 0) {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_play_notify_sound")).setChecked(true);
					setRingtoneEnabled(true);
				} else {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_play_notify_sound")).setChecked(false);
					setRingtoneEnabled(false);
				}

				((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_play_notify_sound"))
						.setOnPreferenceChangeListener(new SoundNotifyChangeListener(this,  account));

				// Same null and empty handling as in onResume.
				mRingtoneUri = MailRingtoneUtil.getAccountRingtone(mContext, account, false);
				if (MailSettings.verboseLog) Logger.log(mLogTag, "bind> get account ringtone:" + mRingtoneUri);
				if (mRingtoneUri != null && !mRingtoneUri.isEmpty()) {
					((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
							.setSummary(MailRingtoneUtil.getRingtoneTitle(mContext, mRingtoneUri));
				} else {
					mRingtoneUri = null;
					((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
							.setSummary(MailRingtoneUtil.getSilentNotificationTitle(mContext));
				}

				((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
						.setOnPreferenceClickListener(new RingtoneClickListener(this));

				if (account.getVibrate() > 0) {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_notify_vibrate")).setChecked(true);
				} else {
					((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_notify_vibrate")).setChecked(false);
				}

				((HtcCheckBoxPreference) mPreferenceScreen.findPreference("account_detail_notify_vibrate"))
						.setOnPreferenceChangeListener(new VibrateChangeListener(this,  account));
			}
		}
	}

		
	/**
	 * Stores 1 for true and 0 for false, then calls account.disconnect(); savePlaySound and
	 * saveVibrate follow the same pattern.
	 */
	void saveEmailNotify(Account account, boolean enable) {
		account.setEmailNotifications	(enable?1:0);
		account.disconnect();
	}

		
	final void savePlaySound(Account account, boolean enable) {
		account.setPlaySound	(enable?1:0);
		account.disconnect();
	}

		
	final void saveVibrate(Account account, boolean enable) {
		account.setVibrateNotify	(enable?1:0);
		account.disconnect();
	}

		
	/**
	 * Receives null when silent was picked, and passes that null on to setAccountRingtone.
	 */
	private void saveRingtone(Context context, Account account, String notificationUri) {
		MailRingtoneUtil.setAccountRingtone(context, account, notificationUri);
		account.disconnect();
	}


	/**
	 * New intents delivered through the host are ignored.
	 */
	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Returns false for every key.
		return false;
	}

	public ListView findListView() {
		return (ListView) getActivity().findViewById(android.R.id.list);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or one that returns no data, leaves the stored ringtone unchanged.
		if (data != null && Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case mRequestCode:
					if (!Account.isPendingDelete(mContext, mAccountId)) {
						if (MailSettings.verboseLog) Logger.log(mLogTag, "onActivityResult> account is null or unavailble");
						getActivity().finish();
					} else {
						Account account = AccountPool.AccountPoolInstance.getAccountById(mContext, mAccountId);
						// The intent data URI is checked first, then the standard RingtoneManager
						// extra, so a result from either picker started in startSoundPicker is
						// read.
						Uri uri = data.getData();
						if (uri == null) {
							uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						}
						// A null URI, as returned when silent is chosen, becomes a null ringtone.
						if (uri == null) {
							mRingtoneUri = null;
						} else {
							mRingtoneUri = uri.toString();
						}
						if (MailSettings.verboseLog) Logger.log(mLogTag, "set account ringtone: " + mRingtoneUri);
						if (mRingtoneUri != null && !mRingtoneUri.isEmpty()) {
							((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
									.setSummary(MailRingtoneUtil.getRingtoneTitle(mContext , mRingtoneUri));
						} else {
							mRingtoneUri = null;
							((HtcPreference) mPreferenceScreen.findPreference("account_detail_notify_sound"))
									.setSummary(MailRingtoneUtil.getSilentNotificationTitle(mContext));
						}
						// Saves even when mRingtoneUri is null, so picking silent is written to
						// the account.
						saveRingtone(mContext, account, mRingtoneUri);
					}
					break;
			default:
				break;
			}
		}
	}

		
	/**
	 * Tries the vendor sound picker action first. On ActivityNotFoundException it falls back to
	 * the platform RingtoneManager picker, and if that is also missing it shows a toast. Both are
	 * started from targetPreferenceFragment with mRequestCode, so the result comes back to that
	 * fragment's onActivityResult.
	 */
	void startSoundPicker(PreferenceFragment targetPreferenceFragment) {
		try {
			Intent intent = new Intent("com.htc.soundpicker.SoundPicker");
			//set var to soundpicker intent
			Bundle var = new Bundle();
			// The same bundle is set as intent extras and also passed as the options argument of
			// startActivityForResult.
			var.putInt("SDMPickerType", 7);
			// Passes the current ringtone as the default selection; this is null when silent is
			// set.
			var.putString("SDMDefStrUri", mRingtoneUri);
			var.putBoolean("SDMSaveOrNot", false);
			var.putBoolean("SDMShowDefault", true); // show default ringtone item in the list of sound picker 
			intent.putExtras(var);
			targetPreferenceFragment.startActivityForResult(intent, mRequestCode, var);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			if (MailSettings.debugLog) Logger.log(mLogTag, "startSoundpicker> try android default ringtone picker");
			Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
			// The existing-URI extra is added only when a ringtone is set, so a silent account
			// opens with no preselection.
			if (mRingtoneUri != null) {
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneUri));
			}
			try {
				targetPreferenceFragment.startActivityForResult(i, mRequestCode);
			} catch (ActivityNotFoundException e1) {
				e1.printStackTrace();
				// Reached only when neither picker activity exists.
				Toast.makeText(targetPreferenceFragment.getContext(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
		
	/**
	 * Runnable handed to the host's requestPermission by RingtoneClickListener. It holds the
	 * fragment through a WeakReference, and its run method opens the sound picker for request code
	 * 11.
	 */
	class RingtonePickerTask extends PermissionUtils.ActionRunnable {
		/**
		 * Shadows the outer mRequestCode of 101; this value selects the action in run, while the
		 * picker itself is still started with the outer constant.
		 */
		private int mRequestCode = -1;
		private WeakReference<PreferenceFragment> mFragmentRef;

		public RingtonePickerTask(WeakReference<PreferenceFragment> weakPreferenceFragment, int requestCode) {
			super();
			mRequestCode = requestCode;
			mFragmentRef = weakPreferenceFragment;
		}

		@Override
		public void run() {
			if (mFragmentRef==null) {
				if (MailSettings.debugLog) Logger.log(mLogTag, "mWeakPerfenceFragment is null");
				return;
			}
			PreferenceFragment targetPreferenceFragment = mFragmentRef.get();
			// Does nothing when the fragment has been collected, is being removed or is detached,
			// because run may execute after the screen has closed.
			if (targetPreferenceFragment == null || targetPreferenceFragment.isRemoving() || targetPreferenceFragment.isDetached()) {
				if (MailSettings.debugLog) Logger.log(mLogTag, "targetpreferenceFragment is null");
				return;
			}
			// Only code 11, the code RingtoneClickListener passes, opens the picker; any other
			// code does nothing.
			switch (mRequestCode) {
				case 11:
					startSoundPicker(targetPreferenceFragment);
					break;
				default:
					break;
			}
		}
	}
}
