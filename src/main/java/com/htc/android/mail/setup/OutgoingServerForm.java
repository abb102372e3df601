/*
 * Runs the outgoing mail server step of account editing: it builds the screen, fills it from an
 * AccountEditIntent, checks the server and passes the result on. initViews must run first, because
 * every other method uses the widgets it looks up; loadSettings then copies setupInfo into the
 * fields. verifySettings starts a CheckOutgoingAccountTask with arguments built from the fields.
 * Messages and dialog results come back through UiHandler, which may call saveAndNext. saveAndNext
 * writes the fields back into setupInfo and starts EcEditAccountSaveSettings, while the static
 * defaultPorts array is shared with SecurityTypeDialogListener.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcListItemSingleText;
import com.htc.lib1.popup.widget.HtcRimButton;

public class OutgoingServerForm {

	/**
	 * This is copied once, when the class is initialised, so later changes to DebugFlags.debugLog
	 * are not seen here.
	 */
	static boolean debugEnabled = DebugFlags.debugLog;
	/**
	 * SecurityTypeDialogListener reads these by index: [0] for choice 0, [1] for choices 1 and 2,
	 * and [2] for choices 3 and 4. The array is static and mutable, so all forms share it;
	 * resetPorts writes the starting values back.
	 */
	static String[] defaultPorts = new String[] {
			String.valueOf(25), String.valueOf(465), String.valueOf(25) };
	/**
	 * Holds the latest check started by verifySettings; each call replaces it.
	 */
	EcAccountUtil.CheckOutgoingAccountTask verifyTask;
	
	public ScrollView scrollView;
	public HtcAutoCompleteTextView outServerEdit;
	public HtcAutoCompleteTextView outPortEdit;
	public HtcFooterButton previousButton;
	public HtcFooterButton nextButton;
	public HtcListItemLabeledLayout userNameLabel;
	public HtcAutoCompleteTextView outUserNameEdit;
	public View userNameDivider;
	public HtcAutoCompleteTextView outPasswordEdit;
	public View passwordDivider;
	public HtcRimButton securityButton;
	public HtcCheckBox requireLoginCheckBox;
	public HtcListItem requireLoginItem;
	public HtcListItemSingleText requireLoginText;
	public HtcListItem userNameBlock;
	public HtcListItem passwordBlock;
	public MailOverLapLayout overlapLayout;
	public MailFooterBar footerBar;
	
	/**
	 * When this is null, initViews does nothing and returns false.
	 */
	Activity activity;
	AccountEditIntent setupInfo;
	Account account;
	private UiHandler handler;
	Context context = null ;
	private MailActionBarExt actionBarHelper = null;
	/**
	 * Set by initActionBar; it decides whether showDescription writes to the wizard text or to the
	 * action bar.
	 */
	private boolean useWizardDesc = false;
	/**
	 * Inflated from the wizard stub on first use, then reused.
	 */
	private TextView descText;
	private RequestController.AccountChecker serviceConfig;
	/**
	 * Looks up the stored account by the id in the intent. A null result is accepted, and
	 * initViews then treats the account as not OAuth2.
	 */
	public OutgoingServerForm(Activity activity, AccountEditIntent intent){
		this.activity = activity;
		this.setupInfo = intent;
		account = AccountPool.AccountPoolInstance.getAccount(this.activity, setupInfo.getAccountId());
	}
	private void resetPorts() {
		defaultPorts[0] = String.valueOf(25);
		defaultPorts[1] = String.valueOf(465);
		defaultPorts[2] = String.valueOf(25);
	}

	
	/**
	 * Returns false and sets up nothing if activity is null; otherwise it returns true. The layout
	 * must be set before any findViewById call, and the handler and action bar are created before
	 * the widgets are looked up.
	 */
	public boolean initViews() {
		boolean success = false;
		if (activity != null) {
			boolean oauth2 = false;
			if (account != null) {
				oauth2 = account.isOAuth2Password();
			}
			context = activity.getApplicationContext();

			activity.setContentView(R.layout.main_ec_edit_account_outgoing);

			// dialogCallback is already set at this point, because field initializers run before
			// the constructor body, wherever the field is declared.
			handler = new UiHandler(context, activity, dialogCallback);

			initActionBar();

			overlapLayout = (MailOverLapLayout) activity.findViewById(R.id.overlap);
			overlapLayout.setInsetActionBar(true);
			overlapLayout.setFitsSystemWindows(true);
			scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
			userNameBlock = (HtcListItem) activity.findViewById(R.id.out_username_block);
			userNameLabel = (HtcListItemLabeledLayout) activity
					.findViewById(R.id.out_username_label);
			outUserNameEdit = (HtcAutoCompleteTextView) activity
					.findViewById(R.id.out_username);
			outUserNameEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| EditorInfo.TYPE_CLASS_TEXT);

			// For OAuth2 accounts the user name is locked, and the password row and its divider
			// are hidden below.
			if (oauth2) {
				outUserNameEdit.setEnabled(false);
			}

			userNameDivider = activity.findViewById(R.id.out_username_divider);
			passwordBlock = (HtcListItem) activity.findViewById(R.id.out_password_block);
			if (oauth2) {
				passwordBlock.setVisibility(View.GONE);
			}

			outPasswordEdit = (HtcAutoCompleteTextView) activity
					.findViewById(R.id.out_password);
			outPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
			passwordDivider = activity.findViewById(R.id.out_password_divider);

			if (oauth2) {
				passwordDivider.setVisibility(View.GONE);
			}

			outServerEdit = (HtcAutoCompleteTextView) activity
					.findViewById(R.id.outbound_server);
			outServerEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| EditorInfo.TYPE_CLASS_TEXT);

			EcAccountUtil.initSecurityLabels(activity);

			requireLoginCheckBox = (HtcCheckBox) activity.findViewById(R.id.require_login);
			requireLoginCheckBox.setOnCheckedChangeListener(requireLoginCheckListener);
			requireLoginItem = (HtcListItem) activity
					.findViewById(R.id.require_login_listitem);
			requireLoginItem.setLastComponentAlign(true);
			requireLoginItem.setOnClickListener(requireLoginClickListener);

			requireLoginText = (HtcListItemSingleText) activity
					.findViewById(R.id.account_detail_require_login_text);
			requireLoginText.setText(R.string.account_detail_require_login_text);

			securityButton = (HtcRimButton) activity.findViewById(R.id.security_out);
			securityButton.setOnClickListener(securityClickListener);

			outPortEdit = (HtcAutoCompleteTextView) activity
					.findViewById(R.id.outbound_port);
			outPortEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

			footerBar = (MailFooterBar) activity.findViewById(R.id.mailFooterBar);
			footerBar.setButtonCount(2);
			footerBar.setDividerEnabled(true);

			footerBar.updateBackgroundStyle(context);

			previousButton = footerBar.getButton(0);

			nextButton = footerBar.getButton(1);
			// Next starts out disabled and unfocusable. One OutgoingTextWatcher is attached to all
			// four fields, so it is told of every edit.
			nextButton.setEnabled(false);
			nextButton.setFocusable(false);
			OutgoingTextWatcher watcher = new OutgoingTextWatcher(this);
			outServerEdit.addTextChangedListener(watcher);
			outPasswordEdit.addTextChangedListener(watcher);
			outUserNameEdit.addTextChangedListener(watcher);
			outPortEdit.addTextChangedListener(watcher);
			success = true;
		}
		return success;

	}

	/**
	 * Runs the base handling first, then ignores the message if the activity is finishing or
	 * destroyed. A what of 102 goes straight to saveAndNext. A what of 103 carries a dialog
	 * result, with the pressed button in arg1 and the dialog id in arg2.
	 */
	private class UiHandler extends EcAccountUtil.AccountHandler {
		public UiHandler(Context context, Activity activity,
				DialogUtil.AppDialogFragment.DialogHook hook) {
			super(context, activity, hook);
		}

		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			Activity activity = getActivity();
			if ((activity == null) || activity.isFinishing()
					|| activity.isDestroyed()) {
				if (DebugFlags.debugLog) {
					Logger.log("EcEditAccountOutgoingUI",
							"activity is finishing");
				}
				return;
			}
			switch (message.what) {
			case 102:
				saveAndNext();
				break;
			case 103:
				int result = message.arg1;
				switch (message.arg2) {
				case 105:
					// Switches the security label to its accept-all form, then checks the server
					// again.
					EcAccountUtil.toggleAcceptAll(securityButton);
					verifySettings(context);
					break;
				case 106:
					// BUTTON1 is the positive button, which goes on to save; any other button
					// sends focus back to the field to correct.
					if (result == DialogInterface.BUTTON1) {
						saveAndNext();
					} else {
						outUserNameEdit.requestFocus();
					}
					break;
				case 109:
					outUserNameEdit.requestFocus();
					break;
				case 111:
					if (result == DialogInterface.BUTTON1) {
						saveAndNext();
					} else {
						outServerEdit.requestFocus();
					}
					break;
				case 112:
				case 113:
					// A view that is not focusable in touch mode cannot take focus while the
					// device is in touch mode, so it is made focusable only for this requestFocus
					// call.
					securityButton.setFocusableInTouchMode(true);
					securityButton.requestFocus();
					securityButton.setFocusableInTouchMode(false);
					break;
				}
				break;
			}
		}
	}
	public void updateNextButton() {
		// runOnUiThread runs the updater at once when already on the UI thread, or posts it there
		// otherwise, so this may be called from another thread.
		activity.runOnUiThread(new NextButtonUpdater2(this));
	}

	public boolean hasChanges() {
		// Returns true if any field differs from setupInfo. User name, server and port are trimmed
		// before comparing, but the password is not. The security row compares the index of the
		// button label in securityNames with adjustProtocolIndex of the stored type and allow-all
		// flag. Integer.parseInt throws NumberFormatException if the port field is empty or not a
		// number. For example, a checked box (1) against a stored require-login of 0 returns true.
		return ((requireLoginCheckBox.isChecked() ? 1 : 0) != setupInfo
				.getRequireLogin())
				|| !outUserNameEdit.getText().toString().trim()
						.equals(setupInfo.getOutUserName())
				|| !outPasswordEdit.getText().toString()
						.equals(setupInfo.getOutPassword())
				|| !outServerEdit.getText().toString().trim()
						.equals(setupInfo.getOutServer())
				|| 
				(Integer.parseInt(outPortEdit.getText().toString().trim()) != setupInfo
						.getOutServerPort())
				|| ((EcAccountUtil.indexOfString(EcAccountUtil.securityNames, securityButton.getText().toString())) != 
						EcAccountUtil.adjustProtocolIndex(setupInfo.getOutSecurityType(), setupInfo.isOutSecurityAllowAll()));
	}

	void showDescription(int resId) {
		if (useWizardDesc) {
			// Inflating a stub replaces it with the inflated view, so a second findViewById for
			// the stub would find nothing; caching descText avoids that.
			if (descText == null) {
				ViewStub stub = (ViewStub) activity
						.findViewById(R.id.setup_wizard_desc_stub);
				descText = (TextView) stub.inflate();
			}
			descText.setText(resId);
		} else {
			actionBarHelper.setPrimaryText(resId);
		}
	}

	/**
	 * configureForWizard decides, from the calling activity, whether the wizard description stub is
	 * used instead of the action bar.
	 */
	private void initActionBar() {

		// Must run before showDescription, which reads actionBarHelper and useWizardDesc.
		actionBarHelper = new MailActionBarExt(activity,
				activity.getActionBar());
		useWizardDesc = actionBarHelper.configureForWizard(setupInfo
				.getCallingActivity());
	}

	public void prepareView() {
		// Restores the shared default ports before the screen is shown.
		resetPorts();

		showDescription(R.string.ec_outgoing_server_setting);

		String out = outServerEdit.getText().toString().trim();

		if (out == null) {
			outServerEdit.setText(out);
		}

	}

	public void loadSettings() {
		showDescription(R.string.ec_outgoing_server_setting);
		previousButton.setText(R.string.previous);
		nextButton.setText(R.string.common_next);
		// Require-login is stored as 1 or 0; any value other than 1 leaves the box unchecked.
		requireLoginCheckBox.setChecked(setupInfo.getRequireLogin() == 1);
		outUserNameEdit.setText(setupInfo.getOutUserName());
		outPasswordEdit.setText(setupInfo.getOutPassword());
		outServerEdit.setText(setupInfo.getOutServer());
		// adjustProtocolIndex turns the stored security type and allow-all flag into an index into
		// securityNames.
		securityButton.setText(EcAccountUtil.securityNames[EcAccountUtil
				.adjustProtocolIndex(setupInfo.getOutSecurityType(),
						setupInfo.isOutSecurityAllowAll())]);
		outPortEdit.setText(String.valueOf(setupInfo.getOutServerPort()));

		// The keyboard is shown only when the user name can be edited, which is not the case for
		// OAuth2 accounts.
		if (outUserNameEdit != null && outUserNameEdit.isEnabled()) {
			focusAndShowKeyboard(outUserNameEdit);
		}
	}

	public void restoreState(Bundle savedInstanceState) {
		// Expects the index of the security label under OutSecurityType; Bundle.getInt gives 0 if
		// the key is missing.
		securityButton.setText(EcAccountUtil.securityNames[savedInstanceState
				.getInt("OutSecurityType")]);
	}

	private Bundle buildArguments() {
		Bundle args = new Bundle();
		// These are the arguments for CheckOutgoingAccountTask, with an id of -1.
		args.putInt("_id", -1);
		args.putString("_outserver", outServerEdit.getText().toString().trim());
		// Throws NumberFormatException if the port field is empty.
		args.putInt("_outport", Integer.parseInt(outPortEdit.getText().toString().trim()));
		String emailAddress = setupInfo.getEmailAddress();
		String emailDomain = EcAccountUtil.getEmailDomain(emailAddress);

		// For the two listed domains, the address sent is rebuilt as the account user name at the
		// parent domain.
		if ((emailDomain.equals("branch-a.corp.example"))
				|| (emailDomain.equals("branch-b.corp.example"))) {
			emailAddress = setupInfo.getUserName() + "@corp.example";
		}

		args.putString("_emailaddress", emailAddress);
		args.putString("_provider", setupInfo.getProvider());
		args.putString("_providerGroup", setupInfo.getProviderGroup());
		args.putString("_outusername", outUserNameEdit.getText().toString().trim());
		// The outgoing password is sent untrimmed, as in saveAndNext, while server and user name
		// are trimmed.
		args.putString("_outpassword", outPasswordEdit.getText().toString());
		
		args.putString("_password", setupInfo.getPassword());
		args.putInt("_useSSLout",
				EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
		args.putInt("_smtpauth", requireLoginCheckBox.isChecked() ? 1 : 0);
		
		// Token fields are copied from setupInfo unchanged.
		args.putString("_accessToken", setupInfo.getAccessToken());
		args.putString("_refreshToken", setupInfo.getRefreshToken());
		args.putLong("_expiresDate", setupInfo.getExpiresDate());
		args.putString("_tokenType", setupInfo.getTokenType());

		

		return args;
	}

	private void saveAndNext() {
		if (debugEnabled) {
			Logger.log("EcEditAccountOutgoingUI", "smtp2>");
		}

		// Copies every field back into setupInfo, using the same trimming as buildArguments.
		setupInfo.setOutgoingCheck(true);

		if (requireLoginCheckBox.isChecked()) {
			setupInfo.setRequireLogin(1);
		} else {
			setupInfo.setRequireLogin(0);
		}

		setupInfo.setOutUserName(outUserNameEdit.getText().toString()
				.trim());

		setupInfo.setOutPassword(outPasswordEdit.getText().toString());

		setupInfo.setOutServer(outServerEdit.getText().toString()
				.trim());

		setupInfo.setOutServerPort(Integer.parseInt(outPortEdit
				.getText().toString().trim()));

		// Both the security type and the allow-all flag are derived from the label on the security
		// button.
		setupInfo.setOutSecurityType(EcAccountUtil
				.getSecurityIndex(securityButton.getText().toString()));

		setupInfo.setOutSecurityAllowAll(EcAccountUtil
				.isAcceptAllSecurity(securityButton.getText().toString()));

		if (debugEnabled) {
			Log.d("EcEditAccountOutgoingUI",
					"[ATS][com.htc.android.mail][verify_SMTP_setting][successful]");
		}

		Intent intent = setupInfo.createIntentFor(activity,
				EcEditAccountSaveSettings.class);
		// Request code 52 marks this launch when its result returns to the activity.
		activity.startActivityForResult(intent, 52);
	}
	public void verifySettings(Context context) {
		// The checker uses the application context saved by initViews, while the task gets the
		// context passed in.
		serviceConfig = new RequestController.AccountChecker(this.context);
		verifyTask = new EcAccountUtil.CheckOutgoingAccountTask(context,
				buildArguments(), serviceConfig, handler);

		// The single Boolean argument tells whether the current security label is an accept-all
		// choice.
		verifyTask.execute(new Boolean[] { EcAccountUtil
				.isAcceptAllSecurity(securityButton.getText().toString()) });
	}
	/**
	 * These listeners are built at construction, before initViews attaches them to the widgets.
	 */
	private View.OnClickListener securityClickListener = new SecurityTypeClickListener(
			this);
	DialogInterface.OnClickListener securityDialogListener = new SecurityTypeDialogListener(
			this);
	private CompoundButton.OnCheckedChangeListener requireLoginCheckListener = new EditAccountAdvancedToggleListener(
			this);
	private View.OnClickListener requireLoginClickListener = new CheckBoxToggleListener(
			this);

	@SuppressWarnings("deprecation")
	private void focusAndShowKeyboard(View view) {
		view.requestFocus();
		// SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard when it gains focus.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Passed both to UiHandler and to the security dialog as its hook.
	 */
	public DialogUtil.AppDialogFragment.DialogHook dialogCallback = new EditAccountOutgoingDialogListener(this);
}
