/*
 * Builds the last screen of new-account setup, where the user names the account, sets its
 * description and chooses whether it becomes the default. setupLayout must run first: it inflates
 * the views, attaches one text watcher to both fields and sets up the default-account row from
 * EcAccountUtil.canAddAccount. updateNextButton and updateContent post SaveButtonUpdater and
 * ScreenContentUpdater to the UI thread. buildAccountValues turns the fields and the shared
 * SmartLoginIntent into ContentValues for a new account, and saveAccountName adds a name to the
 * same ACCOUNTS_URI list that the first screen reads for suggestions.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemSingleText;

/**
 * UI elements of EC new account creation last screen.
 */
public class NewAccountSaveScreen {

	/**
	 * Read once when the class loads; this screen's listeners and runnables check it before
	 * logging.
	 */
	static boolean debugLog = DebugFlags.debugLog;

	/**
	 * Needed for every view lookup and UI-thread post; setupLayout returns false when it is null.
	 */
	Activity activity = null;
	/**
	 * Source of the provider, address, servers and credentials that buildAccountValues copies.
	 */
	SmartLoginIntent setupInfo = null;

	// Layout and content related
	public ScrollView scrollView;
	public MailOverLapLayout overlapLayout;
	public MailFooterBar footerBar;
	public HtcFooterButton previousButton;
	public HtcFooterButton nextButton;
	public HtcAutoCompleteTextView nameEdit;
	public HtcAutoCompleteTextView descEdit;

	public View defaultAccountDivider;
	/**
	 * Its enabled and checked states decide _defaultaccount in buildAccountValues.
	 */
	public HtcCheckBox defaultAccountCheckBox;
	public HtcListItemSingleText defaultAccountText;
	public HtcListItem defaultAccountItem;

	private Context appContext = null;
	private MailActionBarExt actionBarHelper = null;
	private boolean isSetupWizard = false;
	private TextView wizardDescView; // SetupWizard specific UI

	/**
	 * Both listeners hold this screen; the row listener flips the checkbox, which then fires the
	 * check listener.
	 */
	private CompoundButton.OnCheckedChangeListener defaultCheckListener = new DefaultCheckedListener(this);
	private View.OnClickListener defaultClickListener = new DefaultItemClickListener(this);

	public NewAccountSaveScreen(Activity activity, SmartLoginIntent info) {
		this.activity = activity;
		this.setupInfo = info;
	}

	/**
	 * Does nothing; layout work is in setupLayout.
	 */
	public void init() {
	}

	/**
	 * Inflates and wires the views and returns false only without an activity. The footer must be
	 * set to two buttons before button 0 (previous) and button 1 (next) are read.
	 */
	public boolean setupLayout() {
		if (activity == null)
			return false;
		appContext = activity.getApplicationContext();

		// Init layout
		activity.setContentView(R.layout.main_ec_new_account_save_settings);
		initActionBar();
		overlapLayout = (MailOverLapLayout) activity.findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);
		scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
		nameEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.name);
		// The name field capitalises words and shows no suggestions; the description field below
		// capitalises sentences.
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		descEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.desc);
		descEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Footer
		footerBar = (MailFooterBar) activity.findViewById(R.id.mailFooterBar);
		footerBar.setButtonCount(2);
		footerBar.setDividerEnabled(true);
		footerBar.updateBackgroundStyle(appContext);
		previousButton = footerBar.getButton(0);
		nextButton = footerBar.getButton(1);

		// One watcher instance serves both fields.
		InputTextWatcher watcher = new InputTextWatcher(this);
		nameEdit.addTextChangedListener(watcher);
		descEdit.addTextChangedListener(watcher);

		defaultAccountCheckBox = (HtcCheckBox) activity.findViewById(R.id.default_account);
		defaultAccountCheckBox.setOnCheckedChangeListener(defaultCheckListener);
		defaultAccountItem = (HtcListItem) activity.findViewById(R.id.default_account_listitem);
		defaultAccountItem.setLastComponentAlign(true);
		defaultAccountItem.setOnClickListener(defaultClickListener);
		defaultAccountText = (HtcListItemSingleText) activity.findViewById(R.id.ec_default_account);
		defaultAccountText.setText(R.string.ec_default_account);
		defaultAccountDivider = activity.findViewById(R.id.default_account_divider);

		/*
		 * If no further account can be added, the default account item is
		 * hidden and the default account checkbox is checked.
		 */
		boolean canAdd = EcAccountUtil.canAddAccount(appContext, true);
		if (canAdd) {
			defaultAccountItem.setVisibility(View.VISIBLE);
			defaultAccountDivider.setVisibility(View.VISIBLE);
			String tail = EcAccountUtil.getEmailDomain(setupInfo.getEmailAddress());
			if (tail.equals("189.cn")) {
				defaultAccountCheckBox.setChecked(true);
			} else {
				defaultAccountCheckBox.setChecked(false);
			}
		} else {
			defaultAccountItem.setVisibility(View.GONE);
			defaultAccountDivider.setVisibility(View.GONE);
			defaultAccountCheckBox.setChecked(true);
		}
		return true;
	}

	/**
	 * Enables the next button only when both name and description are filled
	 * in.
	 */
	public void updateNextButton() {
		// The check runs later on the UI thread, so this can be called from any thread.
		activity.runOnUiThread(new SaveButtonUpdater(this));
	}

	/**
	 * Shows the title in the action bar, or in the setup wizard's description
	 * view.
	 */
	void showTitleResource(int resId) {
		if (isSetupWizard) {
			// SetupWizard has no ActionBar, so update desc text is another
			// thing...
			if (wizardDescView == null) {
				wizardDescView = (TextView) ((ViewStub) activity.findViewById(R.id.setup_wizard_desc_stub)).inflate();
			}
			wizardDescView.setText(resId);
		} else {
			actionBarHelper.setPrimaryText(resId);
		}
	}

	/**
	 * Shows the title in the action bar, or in the setup wizard's description
	 * view.
	 */
	void showTitleText(String desc) {
		if (isSetupWizard) {
			// SetupWizard has no ActionBar, so update desc text is another
			// thing...
			if (wizardDescView == null) {
				wizardDescView = (TextView) ((ViewStub) activity.findViewById(R.id.setup_wizard_desc_stub)).inflate();
			}
			wizardDescView.setText(desc);
		} else {
			actionBarHelper.setPrimaryText(desc);
		}
	}

	/**
	 * Asks the helper whether to use wizard mode for the calling activity; unlike the first
	 * screen, this attaches no back/up listener.
	 */
	private void initActionBar() {
		actionBarHelper = new MailActionBarExt(activity, activity.getActionBar());
		isSetupWizard = actionBarHelper.configureForWizard(setupInfo.getCallingActivity());
	}

	/**
	 * Posts the content refresh to the UI thread; if the activity is finishing by the time it
	 * runs, it does nothing.
	 */
	public void updateContent() {
		activity.runOnUiThread(new ScreenContentUpdater(this));
	}

	/**
	 * Collects every column for the new account from the two fields, the checkbox and setupInfo.
	 * canAdd decides whether DeviceUtils.applyDefaults is applied last, to the values filled so
	 * far.
	 */
	public ContentValues buildAccountValues(boolean canAdd) {
		/* Save account data into Content values */
		ContentValues values = new ContentValues();

		/*
		 * A disabled default account checkbox always makes the new account
		 * the default one.
		 */
		if (!defaultAccountCheckBox.isEnabled())
			values.put("_defaultaccount", 1);
		else {
			// An enabled, unchecked box leaves _defaultaccount out of the values rather than
			// writing 0.
			if (defaultAccountCheckBox.isChecked())
				values.put("_defaultaccount", 1);
		}

		values.put("_name", nameEdit.getText().toString());
		values.put("_desc", descEdit.getText().toString());

		values.put("_protocol", setupInfo.getInProtocol());
		values.put("_inserver", setupInfo.getInServer());
		values.put("_inport", setupInfo.getInServerPort());
		values.put("_outserver", setupInfo.getOutServer());
		values.put("_outport", setupInfo.getOutServerPort());

		values.put("_emailaddress", setupInfo.getEmailAddress());
		values.put("_provider", setupInfo.getProvider());
		values.put("_providerGroup", setupInfo.getProviderGroup());

		// The account package is derived from the protocol, provider and provider group together.
		values.put("_accountType",
				Account.getAccountPackage(appContext, setupInfo.getInProtocol(), setupInfo.getProvider(), setupInfo.getProviderGroup()));

		values.put("_flags", 0);

		values.put("_useSSLin", setupInfo.getInSecurityType());
		values.put("_useSSLout", setupInfo.getOutSecurityType());

		values.put("_smtpauth", setupInfo.getRequireLogin());

		values.put("_username", setupInfo.getUserName());
		// Both passwords are stored through Account.scrambleString, not as typed.
		values.put("_password", Account.scrambleString(setupInfo.getPassword()));
		values.put("_outusername", setupInfo.getOutUserName());
		values.put("_outpassword", Account.scrambleString(setupInfo.getOutPassword()));

		if (canAdd) {
			DeviceUtils.applyDefaults(values, activity);
		}
		return values;
	}

	/**
	 * Holds only the name and description columns, read from the two fields.
	 */
	public ContentValues buildNameValues() {
		/* Save account data into Content values */
		ContentValues values = new ContentValues();
		values.put("_name", nameEdit.getText().toString());
		values.put("_desc", descEdit.getText().toString());
		return values;
	}

	/**
	 * Adds desc to the ACCOUNTS_URI list, whose _account column feeds the first screen's
	 * suggestions, unless desc is null, empty or already there.
	 */
	public void saveAccountName(String desc) {
		/* Insert account's name into the account names table if it isn't there yet */
		Uri newAccountUri = null;
		if (desc != null && !"".equals(desc)) {
			String[] projection = new String[] { "_account" };
			String selection = "_account=?";
			String[] selectionArgs = new String[] { desc };
			Cursor cursor = null;
			boolean isExists = false;
			try {
				// Exact match on _account; any returned row counts as existing, so saving the same
				// text twice inserts it once.
				cursor = activity.getContentResolver().query(AccountSetupIntent.ACCOUNTS_URI, projection, selection, selectionArgs, null);
				isExists = cursor != null && cursor.getCount() > 0;

			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			if (isExists == false) {
				ContentValues accountNameUri = new ContentValues();
				accountNameUri.put("_account", desc);
				// An insert failure is printed and swallowed, and the log line then shows a null
				// newAccountUri.
				try {
					newAccountUri = activity.getContentResolver().insert(AccountSetupIntent.ACCOUNTS_URI, accountNameUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (debugLog) {
					Logger.log("EcNewAccountScreen4UI", "Inserted URI: " + newAccountUri);
				}
			}
		}
	}

	/**
	 * Returns true when any existing account's description equals desc exactly, case included; a
	 * null desc returns false without loading accounts.
	 */
	public boolean hasAccountDescription(String desc) {
		boolean hasAccount = false;
		if (desc != null) {
			/*
			 * Check if an existing account already uses this description.
			 */
			AccountPool accounts = AccountPool.AccountPoolInstance.getInstance(activity);
			Account[] mAccounts = accounts.getAccounts(activity);
			for (Account account : mAccounts) {
				if (desc.equals(account.getDescription())) {
					hasAccount = true;
					break;
				}
			}
		}
		return hasAccount;
	}
}
