/*
 * Builds and drives the first screen of new-account setup: an email field with suggestions, a
 * password field and a two-button footer. setupLayout must run first, because it inflates the
 * layout, creates mSetupHandler and the action-bar helper, and starts an async query whose rows
 * fill the email suggestions. validateInput checks the typed address and password. checkAccount
 * wraps a data bundle in an Account and runs a verification task that reports to mSetupHandler,
 * whose message codes lead to startSaveSettings, startManualSetup or another check. Both exits
 * copy the collected values into the shared SmartLoginIntent and open the next activity with
 * request code 51.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.AccountSetupPasswordItem;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UI elements of EC new account creation first screen.
 */
public class AccountSetupScreen {
	/**
	 * Owning activity, through which layout, view lookups, dialogs and next-step launches all go;
	 * when it is null, setupLayout returns false before anything is built.
	 */
	EcNewAccountSetup activity = null;
	/**
	 * Shared setup state: read for the provider, domain and calling activity, and written by
	 * startManualSetup and startSaveSettings before the next activity's intent is created from it.
	 */
	SmartLoginIntent setupInfo = null;

	// Layout and content related
	public ScrollView scrollView;
	public MailOverLapLayout overlapLayout;
	public MailFooterBar footerBar;
	/**
	 * Footer buttons 0 and 1, assigned in setupLayout after the footer is set to two buttons;
	 * updateContent sets their texts and enables them.
	 */
	public HtcFooterButton manualSetupButton;
	public HtcFooterButton nextButton;
	public HtcAutoCompleteTextView emailEdit;
	public AccountSetupPasswordItem passwordItem;

	/**
	 * Created in initActionBar and null until setupLayout runs, so outside the wizard the title
	 * methods need setupLayout first.
	 */
	private MailActionBarExt actionBarHelper = null;
	/**
	 * True when the helper is configured for the wizard from the calling activity; titles then go
	 * to a description view instead of the action bar.
	 */
	private boolean isSetupWizard = false;
	/**
	 * Inflated from its ViewStub on the first wizard title update and reused afterwards, since a
	 * ViewStub can be inflated only once.
	 */
	private TextView wizardDescView;

	/**
	 * Token passed to startQuery; onQueryComplete receives it back but does not branch on it.
	 */
	private static final int ECTRANS_GET_ACCOUNT_LIST_BY_EMAILADDRESS = 18;

	/**
	 * Verification task for the current mAccount, replaced by a new one on each verifyAccount
	 * call.
	 */
	EcAccountUtil.CheckSmartAccountTask mCheckAccountTask;
	// SetupHander
	public SetupHandler mSetupHandler;
	// Callback functions for Dialog
	public DialogUtil.AppDialogFragment.DialogHook mDialogCallback = new NewAccountDialogCallback(this);
	private RequestController.AccountChecker mAccountChecker;

	/**
	 * Runs the account-name query off the UI thread; its result becomes the suggestion adapter.
	 */
	private AccountQueryHandler mQueryHandler;

	/**
	 * Provider written into setupInfo by startManualSetup and, for non-OAuth2 accounts, by
	 * startSaveSettings; it starts as "Other".
	 */
	String providerName = "Other";
	/**
	 * Set by checkAccount and read by verifyAccount and startSaveSettings, so both need a prior
	 * checkAccount.
	 */
	private Account mAccount = null;
	private AccountSuggestionAdapter mSuggestionAdapter = null;
	Context appContext = null;
	/**
	 * Passed to the verification task and copied into both security allow-all flags by
	 * startSaveSettings; checkAccount resets it to false, and handler case 105 sets it to true
	 * before verifying again.
	 */
	private boolean skipVerify = false;
	/**
	 * Completes the address with the default domain when the email field loses focus.
	 */
	private View.OnFocusChangeListener emailFocusListener = new EmailFocusListener(this);
	/**
	 * Installed as the action bar's back/up listener, and only outside the wizard.
	 */
	private View.OnClickListener nextClickListener = new BackUpClickListener(this);

	/**
	 * Builds a fresh checker and task from the application context on each call and hands the task
	 * mSetupHandler, whose handleMessage reacts to the codes it receives; this needs mSetupHandler
	 * from setupLayout and mAccount from checkAccount.
	 */
	private void verifyAccount(Context context) {
		mAccountChecker = new RequestController.AccountChecker(appContext);
		mCheckAccountTask = new EcAccountUtil.CheckSmartAccountTask(appContext, mAccountChecker, mSetupHandler, mAccount);
		// skipVerify is the task's only argument, so a retry after case 105 runs the same account
		// with skipVerify true.
		mCheckAccountTask.execute(skipVerify);
	}

	/**
	 * Does nothing; all setup happens in setupLayout.
	 */
	public void init() {

	}

	public AccountSetupScreen(EcNewAccountSetup activity, SmartLoginIntent setupInfo) {
		this.activity = activity;
		this.setupInfo = setupInfo;
	}

	/**
	 * Inflates the layout and wires every view. It returns false only when no activity was given,
	 * and true after the footer buttons are assigned.
	 */
	public boolean setupLayout() {
		if (activity == null)
			return false;
		appContext = activity.getApplicationContext();
		// Init layout
		activity.setContentView(R.layout.specific_ec_new_account_setup);

		// Handler
		mSetupHandler = new SetupHandler(appContext, activity, mDialogCallback);

		// Must run before any title call, since it sets actionBarHelper and isSetupWizard.
		initActionBar();

		overlapLayout = (MailOverLapLayout) activity.findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);

		// Initiate account name suggestions for account input
		final String[] projectionIn = { "_account" };
		// Asks for the _account column of every row at ACCOUNTS_URI; the rows arrive in
		// AccountQueryHandler.onQueryComplete and become the email suggestions.
		mQueryHandler = new AccountQueryHandler(activity.getContentResolver());
		mQueryHandler.startQuery(ECTRANS_GET_ACCOUNT_LIST_BY_EMAILADDRESS, null, AccountSetupIntent.ACCOUNTS_URI, projectionIn, null, null, null);

		scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
		emailEdit = (HtcAutoCompleteTextView) activity.findViewById(R.id.emailaddress);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailEdit.setOnFocusChangeListener(emailFocusListener);

		// Provider names are compared ignoring case; a matching provider gets its own hint, and
		// any other provider keeps the layout's hint.
		if ("Correo iTelcel".equalsIgnoreCase(setupInfo.getProvider())) {
			emailEdit.setHint(R.string.account_hint_itelcel);
		} else if ("Correo iClaro".equalsIgnoreCase(setupInfo.getProvider()) || "iClaro".equalsIgnoreCase(setupInfo.getProvider())) {
			emailEdit.setHint(R.string.account_hint_iclaro);
		}

		passwordItem = (AccountSetupPasswordItem) activity.findViewById(R.id.email_password);
		HtcAutoCompleteTextView tempEdit = (HtcAutoCompleteTextView) passwordItem.findViewById(R.id.password);
		// The password field inside the custom item gets the listener that checks for duplicates
		// and may start OAuth when focus arrives.
		tempEdit.setOnFocusChangeListener(new PasswordFocusListener(this));

		// Footer
		footerBar = (MailFooterBar) activity.findViewById(R.id.mailFooterBar);
		// The footer must be set to two buttons before getButton(0) and getButton(1) are read; 0
		// is manual setup and 1 is next.
		footerBar.setButtonCount(2);
		footerBar.setDividerEnabled(true);
		footerBar.updateBackgroundStyle(appContext);
		manualSetupButton = footerBar.getButton(0);
		nextButton = footerBar.getButton(1);
		return true;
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
	 * Same routing as showTitleResource, for a literal string.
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
	 * Sets the title and footer texts, enables both footer buttons and puts focus in the email
	 * field; it needs setupLayout first.
	 */
	public void updateContent() {

		// Action bar
		String provider = setupInfo.getProvider();
		// On devices where isDeviceFlagOne is true and the provider is not "Other", the title is
		// built from the provider, e.g. provider "Foo" gives "Foo - Sign in"; otherwise the
		// newAccount string is shown.
		if (DebugFlags.isDeviceFlagOne() && !"Other".equalsIgnoreCase(provider)) {
			showTitleText(provider + " - Sign in");
		} else {
			showTitleResource(R.string.newAccount);
		}

		// Footer button
		manualSetupButton.setText(R.string.ec_manual_setup);
		nextButton.setText(R.string.common_next);

		nextButton.setEnabled(true);
		nextButton.setFocusable(true);
		manualSetupButton.setEnabled(true);
		manualSetupButton.setFocusable(true);

		// UX: auto focus
		emailEdit.requestFocus();
	}

	/**
	 * Creates the helper, asks it whether to use wizard mode for the calling activity, and
	 * attaches the back/up listener only outside the wizard.
	 */
	private void initActionBar() {
		actionBarHelper = new MailActionBarExt(activity, activity.getActionBar());
		isSetupWizard = actionBarHelper.configureForWizard(setupInfo.getCallingActivity());
		if (!isSetupWizard)
			actionBarHelper.setBackUpListener(nextClickListener);
	}

	/**
	 * Returns true only when the trimmed, domain-completed address has exactly one '@' with at
	 * least one character on each side and the password is non-empty; each failure shows dialog
	 * 2024 with the wrongPassword message and returns false.
	 */
	public boolean validateInput() {
		String email = emailEdit.getText().toString().trim();
		email = completeAddress(emailEdit, email, setupInfo.getDomain());
		Pattern p = Pattern.compile("(.+)@(.+)");
		int lastATOffset = email.lastIndexOf('@');
		int firstATOffset = email.indexOf('@');
		// Comparing the first and last '@' positions rejects more than one '@': "a@b@c" has first
		// 1 and last 3, so it fails here.
		if (email == null || ((lastATOffset < 0) || (lastATOffset != firstATOffset))) {
			// null or invalid email address.
			Bundle args = new Bundle();
			args.putString("message", appContext.getString(R.string.wrongPassword));
			DialogUtil.showDialogFragment(activity.getFragmentManager(), 2024, args, mDialogCallback);
			return false;
		}
		String password = passwordItem.passwordField.getText().toString();
		if (email == null || password == null) {
			Bundle args = new Bundle();
			args.putString("message", appContext.getString(R.string.wrongPassword));
			DialogUtil.showDialogFragment(activity.getFragmentManager(), 2024, args, mDialogCallback);
			return false;
		}

		Matcher m = p.matcher(email);
		// The pattern catches an '@' at either end: "@b" passes the single-'@' check above but has
		// nothing before the '@', so find() fails; an empty password also fails here.
		if (!m.find() || password.length() < 1) {
			Bundle args = new Bundle();
			args.putString("message", appContext.getString(R.string.wrongPassword));
			DialogUtil.showDialogFragment(activity.getFragmentManager(), 2024, args, mDialogCallback);
			return false;
		}

		return true;
	}

	/**
	 * Wraps the extras in a new Account, clears skipVerify and starts verification; the handler
	 * calls it again with a message's data bundle.
	 */
	public void checkAccount(Context context, Bundle extra) {
		mAccount = new Account(context, extra);
		skipVerify = false;
		verifyAccount(context);
	}

	/**
	 * Leaves the automatic path: clears the smart-login check, copies providerName, the trimmed
	 * typed address and the password, and starts the manual incoming-settings activity with
	 * request code 51.
	 */
	void startManualSetup() {
		/* continue #4 save new account */
		setupInfo.setSmartLoginCheck(false);
		setupInfo.setProvider(providerName);
		setupInfo.setEmailAddress(emailEdit.getText().toString().trim());
		setupInfo.setPassword(passwordItem.passwordField.getText().toString());
		Intent intent = setupInfo.createIntentFor(activity, EcNewAccountIncoming.class);
		AccountSetupIntent.clearIntentFlag(intent);
		activity.startActivityForResult(intent, 51);
	}

	/**
	 * Copies the verified account into setupInfo and opens the save-settings activity with request
	 * code 51; it needs mAccount from checkAccount.
	 */
	private void startSaveSettings() {
		setupInfo.setSmartLoginCheck(true);
		// OAuth2 accounts take the provider, address and password from the Account; others take
		// providerName and the typed fields.
		if (mAccount.isOAuth2Password()) {
			setupInfo.setProvider(mAccount.getProvider());
			setupInfo.setEmailAddress(mAccount.getEmailAddress());
			setupInfo.setPassword(mAccount.getPassword());
		} else {
			setupInfo.setProvider(providerName);
			setupInfo.setEmailAddress(emailEdit.getText().toString().trim());
			setupInfo.setPassword(passwordItem.passwordField.getText().toString());
		}
		setupInfo.setUserName(mAccount.getUserName());
		setupInfo.setOutUserName(mAccount.getOutUsername());
		// Both allow-all flags follow skipVerify, so they are true only after a retry through
		// handler case 105.
		setupInfo.setInSecurityAllowAll(skipVerify);
		setupInfo.setOutSecurityAllowAll(skipVerify);
		setupInfo.setAccessToken(mAccount.getAccessToken());
		setupInfo.setRefreshToken(mAccount.getRefreshToken());
		setupInfo.setExpiresDate(mAccount.getExpiresDate());
		setupInfo.setTokenType(mAccount.getTokenType());
		Intent intent = setupInfo.createIntentFor(activity, EcNewAccountSaveSettings.class);
		AccountSetupIntent.clearIntentFlag(intent);
		activity.startActivityForResult(intent, 51);
	}

	/**
	 * Appends the default domain when the address has no domain part.
	 */
	public static String completeAddress(EditText edit, String address, String domain) {
		if (domain != null && domain.length() != 0 && address != null && address.length() != 0 && edit != null) {
			if (address.indexOf('@') == -1) {
				address = address + "@" + domain;
				edit.setText(address);
			} else if (address.indexOf('@') == address.length() - 1) {
				address = address + domain;
				edit.setText(address);
			}
		}
		return address;
	}

	/**
	 * Handler given to the verification task; its base class handles each message first, then this
	 * subclass picks the next step.
	 */
	class SetupHandler extends EcAccountUtil.AccountHandler {
		public SetupHandler(Context context, Activity activity, DialogUtil.AppDialogFragment.DialogHook callback) {
			super(context, activity, callback);
		}

		/**
		 * Once the activity is gone or finishing, only the base handling runs. Code 102 saves, 108
		 * opens manual setup and unlisted codes stop; for 103, arg2 chooses: 105 verifies again
		 * with skipVerify true, 106 saves only on the positive button, and 107 saves.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				switch (msg.what) {
				case 102:
					startSaveSettings();
					return;
				case 103: {
					// arg1 holds a DialogInterface button constant, which only case 106 compares.
					int choice = msg.arg1;
					switch (msg.arg2) {
					case 105: {
						skipVerify = true;
						verifyAccount(appContext);
						return;
					}
					case 106:
						if (choice == DialogInterface.BUTTON_POSITIVE)
							startSaveSettings();
						break;
					case 107:
						startSaveSettings();
						break;
					default:
						break;
					}
					break;
				}
				// Outer 107 and every 103 branch except 105 fall through to re-run checkAccount with the
				// message data, when it has any.
				case 107:
					break;
				case 108:
					if (DebugFlags.debugLog)
						Logger.log("EcNewAccountSetupUI", "cannot find pre-define provider>");
					startManualSetup();
					return;
				default:
					return;
				}
				// Reached only through the breaks above; without a data bundle nothing more
				// happens.
				Bundle extra = msg.getData();
				if (extra != null) {
					checkAccount(appContext, extra);
				}
			} else {
				if (DebugFlags.debugLog)
					Logger.log("EcNewAccountSetupUI", "activity is finishing");
			}
		}
	}

	/**
	 * Turns the account-name rows into the email field's suggestion adapter once the query
	 * finishes.
	 */
	private class AccountQueryHandler extends AsyncQueryHandler {
		public AccountQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Only a live activity gets the adapter; otherwise the cursor is just closed.
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				ArrayList<String> strArray = new ArrayList<String>();
				try {
					// Reads column 0, the only projected column, from every row; a null or empty
					// cursor gives an empty list.
					if (cursor != null && cursor.moveToFirst()) {
						do {
							String str = cursor.getString(0);
							if (DebugFlags.featureFlagB) {
								Logger.log("EcNewAccountSetupUI", "Get account: " + str);
							}
							strArray.add(str);
						} while (cursor.moveToNext());
					}

				} finally {
					// Closes the cursor even if reading throws.
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}

				String[] mStringArray = strArray.toArray(new String[0]);
				mSuggestionAdapter = new AccountSuggestionAdapter(activity.getApplicationContext(), mStringArray);
				emailEdit.setAdapter(mSuggestionAdapter);
				// Suggestions appear after one typed character.
				emailEdit.setThreshold(1);
			} else {
				if (DebugFlags.debugLog)
					Logger.log("EcNewAccountSetupUI", "activty finished");
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Shows each suggestion as the primary text of an inflated list item, with the secondary line
	 * hidden.
	 */
	private class AccountSuggestionAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;

		public AccountSuggestionAdapter(Context context, String[] list) {
			// Resource 0 is passed because getView inflates its own layout instead of using the
			// base class's view creation.
			super(context, 0, list);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused; a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.common_htc_list_item_simple_dropdown_item_1line, parent, false);
			}

			String accountStr = getItem(position);
			if (convertView != null) {
				HtcListItem2LineText item = (HtcListItem2LineText) convertView.findViewById(R.id.text);
				if (item != null) {
					item.setPrimaryText(accountStr);
					item.setSecondaryTextVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Uses appContext, so it needs setupLayout first; with no email field nothing is hidden.
	 */
	public void hideSoftInput() {
		final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (emailEdit != null)
			imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
	}
}
