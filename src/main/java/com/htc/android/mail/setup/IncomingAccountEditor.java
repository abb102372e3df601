/*
 * Drives the incoming-server page of the account edit flow: it builds the form, fills it from an
 * AccountEditIntent, tracks edits and starts server verification. initViews must run first,
 * because it binds every view field and creates the handler; loadAccount or restoreState then fill
 * the form. startVerify packs the form into a Bundle and runs a CheckIncomingAccountTask that is
 * given the handler, and IncomingHandler calls saveSettings on code 102. saveSettings copies the
 * form back into the same intent and opens the outgoing edit screen. The intent is the shared
 * state: hasChanges compares against it and saveSettings overwrites it.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.CertificateErrorNotification;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.AccountLoginFailedNotification;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.SmtpAccountErrorNotifier;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;

public class IncomingAccountEditor {

    public HtcRimButton securityButton;
    /**
     * Created in initViews and handed to each verify task; it stays null until initViews has run.
     */
    private EcAccountUtil.AccountHandler handler;
    public HtcListItemLabeledLayout serverLabel;
    private TextView descriptionView;
    private MailActionBarExt actionBarHelper = null;
    public HtcFooterButton discardButton;
    public HtcFooterButton nextButton;
    public ScrollView scrollView;
    /**
     * Application context set by initViews; PickerClickListener and ProtocolChoiceListener read
     * it, so they rely on initViews having run.
     */
    Context context = null;
    Activity activity;
    /**
     * Set once by initActionBar; it decides whether setDescriptionRes writes into an inflated stub
     * or into the action bar.
     */
    private boolean wizardMode = false;
    private RequestController.AccountChecker mailboxCallback;
    /**
     * Holds the task most recently started by startVerify.
     */
    EcAccountUtil.CheckIncomingAccountTask verifyTask;
    /**
     * Holds the saved account values; loadAccount and hasChanges read it and saveSettings
     * overwrites it.
     */
    private AccountEditIntent intent;
    /**
     * Looked up once in the constructor; when null, initViews treats the account as a non-OAuth2
     * account.
     */
    private Account account;
    public HtcAutoCompleteTextView serverField;
    public HtcAutoCompleteTextView emailField;
    public HtcAutoCompleteTextView usernameField;
    public HtcAutoCompleteTextView passwordField;
    public HtcAutoCompleteTextView portField;
    public HtcRimButton protocolButton;
    public MailFooterBar footerBar;
    public MailOverLapLayout overlapLayout;

    /**
     * Instance field initializers, including the listeners declared further down, run before this
     * body, so each listener and dialogCallback already exists when initViews wires them.
     */
    public IncomingAccountEditor(Activity activity, AccountEditIntent intent) {
        this.activity = activity;
        this.intent = intent;
        this.account = AccountPool.AccountLookup.getAccount(this.activity, this.intent.getAccountId());
    }
    private View.OnFocusChangeListener emailFocusListener = new EmailFocusListener2(this);
    
    /**
     * Returns false and touches nothing when there is no activity. The layout must be set before
     * any findViewById. For OAuth2 accounts the email, username and protocol controls are disabled
     * and the password row and its divider are hidden.
     */
    public boolean initViews() {
        boolean init = false;
        if (null != activity) {
            boolean isOauth2Account = false;
            if ( null != this.account) {
                isOauth2Account = this.account.isOAuth2Password();
            }
            context = activity.getApplicationContext();
            activity.setContentView(R.layout.main_ec_edit_account_incoming);

            handler = new IncomingHandler(context, activity, dialogCallback);

            // Must come before any setDescriptionRes call, because it creates actionBarHelper and
            // sets wizardMode.
            initActionBar();

            overlapLayout = (MailOverLapLayout)activity.findViewById(R.id.overlap);
            overlapLayout.setInsetActionBar(true);
            overlapLayout.setFitsSystemWindows(true);

            scrollView=(ScrollView)activity.findViewById(R.id.scrollView);

            serverLabel = (HtcListItemLabeledLayout)activity.findViewById(R.id.server_label);
            serverField = (HtcAutoCompleteTextView)activity.findViewById(R.id.server);
            serverField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            emailField = (HtcAutoCompleteTextView)activity.findViewById(R.id.in_emailaddr);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.setOnFocusChangeListener(emailFocusListener);
            if(isOauth2Account){
                emailField.setEnabled(false);
            }

            usernameField = (HtcAutoCompleteTextView)activity.findViewById(R.id.in_username);
            usernameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            usernameField.setOnFocusChangeListener(usernameFocusListener);
            if(isOauth2Account){
                usernameField.setEnabled(false);
            }

            HtcListItem in_password_block = (HtcListItem)activity.findViewById(R.id.password_block);
            if(isOauth2Account){
                in_password_block.setVisibility(View.GONE);
            }

            passwordField = (HtcAutoCompleteTextView)activity.findViewById(R.id.in_password);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

            View in_password_divider = activity.findViewById(R.id.in_password_divider);
            if(isOauth2Account){
                in_password_divider.setVisibility(View.GONE);
            }
            protocolButton = (HtcRimButton)activity.findViewById(R.id.protocol);
            protocolButton.setOnClickListener(pickerClickListener);
            if(isOauth2Account){
                protocolButton.setEnabled(false);
            }
            EcAccountUtil.initSecurityLabels(activity);
            securityButton = (HtcRimButton)activity.findViewById(R.id.security_in);
            securityButton.setOnClickListener(pickerClickListener);

            // Sets the server label from whatever protocol text the layout starts with;
            // loadAccount and restoreState repeat this after they change the button.
            EcAccountUtil.setLabelForProtocol(context, serverLabel, EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));

            portField = (HtcAutoCompleteTextView)activity.findViewById(R.id.port);
            // Decimal input is allowed, which is why the port parsers below fall back to Float.
            portField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

            footerBar = (MailFooterBar)activity.findViewById(R.id.mailFooterBar);
            footerBar.setButtonCount(2);
            footerBar.setDividerEnabled(true);
            footerBar.updateBackgroundStyle(context);
            // Footer buttons are taken by position, index 0 then index 1; showIncomingSettings
            // gives them their labels.
            discardButton = footerBar.getButton(0);
            nextButton = footerBar.getButton(1);
            // the button starts disabled, so it is not focusable either until all fields are filled
            nextButton.setEnabled(false);
            nextButton.setFocusable(false);
            // One watcher instance serves all five fields.
            FieldTextWatcher watcher = new FieldTextWatcher(this);
            emailField.addTextChangedListener(watcher);
            serverField.addTextChangedListener(watcher);
            passwordField.addTextChangedListener(watcher);
            usernameField.addTextChangedListener(watcher);
            portField.addTextChangedListener(watcher);

            init=true;
        }

        return init;
    }
    /**
     * Enables Next only when all five fields have text, and keeps focusability in step with the
     * enabled state. Every field except the username is trimmed first, so a username of only
     * spaces counts as filled while a password of only spaces does not.
     */
    public void updateNextButton() {
        String email = emailField.getText().toString().trim();
        String server = serverField.getText().toString().trim();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString().trim();
        String port = portField.getText().toString().trim();

        boolean next = (email != null) && (email.length() > 0) &&
                (server != null) && (server.length() > 0) &&
                (username != null) && (username.length() > 0) &&
                (password != null) && (password.length() > 0) &&
                (port != null) && (port.length() > 0);

        if (next) {
            nextButton.setEnabled(true);
            nextButton.setFocusable(true);
        } else {
            nextButton.setEnabled(false);
            nextButton.setFocusable(false);
        }
    }

    /**
     * Compares the form with the values held in the intent and returns true if any of them differ.
     * Email, username and server are compared after trimming, the password exactly. A port that is
     * not a whole number counts as changed: "993.0" fails parseInt, so portChanged is true even
     * when the stored port is 993. Security is compared as an index into securityNames, rebuilt
     * from the stored type and allow-all flag by adjustProtocolIndex.
     */
    public boolean hasChanges() {
        boolean result = false;
        boolean portChanged;
        try {
            portChanged = Integer.parseInt(portField.getText().toString().trim())!=this.intent.getInServerPort();
        } catch (NumberFormatException nfe) {
            portChanged = true;
        }
        if (!emailField.getText().toString().trim().equals(this.intent.getEmailAddress())||
                !usernameField.getText().toString().trim().equals(this.intent.getUserName())||
                !passwordField.getText().toString().equals(this.intent.getPassword())||
                !serverField.getText().toString().trim().equals(this.intent.getInServer())||
                portChanged||
                EcAccountUtil.indexOfString(EcAccountUtil.protocolNames,
                     protocolButton.getText().toString())!=this.intent.getInProtocol()||
                EcAccountUtil.indexOfString(EcAccountUtil.securityNames,
                     securityButton.getText().toString())!=EcAccountUtil.adjustProtocolIndex(
                             this.intent.getInSecurityType(),this.intent.isInSecurityAllowAll())) {
            result = true;
        }
        return result;
    }
    /**
     * In wizard mode the description stub is inflated on first use and the TextView is kept,
     * because a ViewStub replaces itself when inflated and cannot be found again; otherwise the
     * text goes to the action bar.
     */
    void setDescriptionRes(int description) {
        if (wizardMode) {
            if (descriptionView == null) {
                descriptionView = (TextView)((ViewStub)activity.findViewById(R.id.setup_wizard_desc_stub)).inflate();
            }
            descriptionView.setText(description);
        } else {
            actionBarHelper.setPrimaryText(description);
        }
    }
    private void initActionBar() {
        actionBarHelper = new MailActionBarExt(activity , activity.getActionBar());
        wizardMode = actionBarHelper.configureForWizard(intent.getCallingActivity());
    }
    /**
     * Fills the form from the intent, not from the account, so values already written by
     * saveSettings are shown. The stored protocol is used directly as an index into protocolNames.
     * The security text is the securityNames entry that adjustProtocolIndex picks from the stored
     * type and allow-all flag. It then clears this account's notifications and requests a resync.
     */
    public void loadAccount() {
        setDescriptionRes(R.string.editAccount);
        String tempEmail =this.intent.getEmailAddress().trim();
        emailField.setText(tempEmail == null ? "" : tempEmail);
        protocolButton.setText(EcAccountUtil.protocolNames[this.intent.getInProtocol()]);
        serverField.setText(this.intent.getInServer());
        passwordField.setText(this.intent.getPassword());
        usernameField.setText(this.intent.getUserName());
        securityButton.setText(EcAccountUtil.securityNames[EcAccountUtil.adjustProtocolIndex(this.intent.getInSecurityType(),this.intent.isInSecurityAllowAll())]);
        portField.setText(String.valueOf(this.intent.getInServerPort()));
        EcAccountUtil.setLabelForProtocol(context, serverLabel, EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
        refreshAccountData();
        notifyAccountChanged();
    }
    /**
     * Cancels the outgoing-error, certificate-error and login-failed notifications for this
     * account id.
     */
    private void refreshAccountData() {
        SmtpAccountErrorNotifier saen = new SmtpAccountErrorNotifier(activity);
        saen.clearNotification(this.intent.getAccountId());

        CertificateErrorNotification cen = new CertificateErrorNotification(activity);
        cen.cancelNotification(this.intent.getAccountId());

        AccountLoginFailedNotification lfn = new AccountLoginFailedNotification(activity);
        lfn.cancelAccountNotification(this.intent.getAccountId());
    }

    /**
     * Asks the shared RequestController to resync this account by its id.
     */
    private void notifyAccountChanged() {
        RequestController.getInstance(context).resyncAccount(this.intent.getAccountId());
    }
    
    /**
     * Focuses the email field when it is enabled and holds text; otherwise it moves to the
     * username field if that is enabled. For an OAuth2 account both fields are disabled, so
     * nothing gets focus.
     */
    public void showIncomingSettings() {
        setDescriptionRes(R.string.incoming_setting);
        discardButton.setText(R.string.discard_chg);
        nextButton.setText(R.string.common_next);

        if (null != emailField && emailField.isEnabled()){
            if(!TextUtils.isEmpty(emailField.getText().toString())) {
                focusView(emailField);
                return;
            } else {
                if(DebugFlags.debugLog) Logger.debug("EcEditAccountIncomingUI", "mInEmailAddress get the String is empty");
            }
        }
        if (null != usernameField && usernameField.isEnabled()){
            focusView(usernameField);
        }
    }
    /**
     * PickerClickListener reads this field and protocolListener from the editor and hands them to
     * the picker dialogs.
     */
    DialogInterface.OnClickListener securityListener= new SecurityChoiceListener(this);

    DialogInterface.OnClickListener protocolListener=new ProtocolChoiceListener(this);

    private View.OnFocusChangeListener usernameFocusListener = new UsernameFocusListener(this);

    private View.OnClickListener pickerClickListener=new PickerClickListener(this);

    /**
     * Given to the handler and to each picker dialog, so both build their dialogs through
     * EcAccountUtil.createCheckDialog.
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogCallback = new IncomingDialogCallback(this);

    /**
     * Restores only the two picker buttons and the server label; the text fields are not touched
     * here. A missing key reads as 0 from Bundle.getInt, which selects the first name in each
     * array.
     */
    public void restoreState(Bundle reloadState) {
        protocolButton.setText(EcAccountUtil.protocolNames[reloadState.getInt("InProtocol")]);
        securityButton.setText(EcAccountUtil.securityNames[reloadState.getInt("InSecurityType")]);
        EcAccountUtil.setLabelForProtocol(context, serverLabel, EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
    }

    /**
     * Packs the current form into the Bundle that CheckIncomingAccountTask verifies. _id is fixed
     * at -1, protocol and security are indexes derived from the button text, and the OAuth fields
     * come from the intent rather than from the form.
     */
    private Bundle buildAccountBundle() {
        Bundle acctBundle = new Bundle();

        acctBundle.putInt("_id", -1);
        int protocol = EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString());
        acctBundle.putInt("_protocol", protocol);
        acctBundle.putString("_inserver",
                serverField.getText().toString().trim());

        try {
            acctBundle.putInt("_inport",Integer.parseInt(portField.getText().toString().trim()));
        } catch (NumberFormatException nfe) {
            // A decimal port such as "993.5" fails parseInt, is parsed as a float and cast to 993,
            // which drops the fraction.
            acctBundle.putInt("_inport", (int) Float.parseFloat(portField.getText().toString().trim())); //convert port to int.
        }

        String emailAddress = emailField.getText().toString().trim();

        String emailDomain = EcAccountUtil.getEmailDomain(emailAddress);
        String finalAddress = emailAddress;
        // For the two listed domains the address sent for verification is rebuilt as the trimmed
        // username plus a fixed domain; the email field itself is left unchanged.
        if (emailDomain.equals("tao.corp.example") || emailDomain.equals("tpe.corp.example")) {
            finalAddress = usernameField.getText().toString().trim()+"@corp.example";
        }
        acctBundle.putString("_emailaddress", finalAddress);
        acctBundle.putString("_provider", intent.getProvider());
        acctBundle.putString("_providerGroup", intent.getProviderGroup());
        acctBundle.putString("_username", usernameField.getText().toString().trim());
        acctBundle.putString("_password",
                passwordField.getText().toString());
        acctBundle.putInt("_useSSLin", EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));

        //oauth info
        acctBundle.putString("_accessToken", this.intent.getAccessToken());
        acctBundle.putString("_refreshToken", this.intent.getRefreshToken());
        acctBundle.putLong("_expiresDate", this.intent.getExpiresDate());
        acctBundle.putString("_tokenType", this.intent.getTokenType());
        return acctBundle;
    }
    /**
     * Writes the form back into the intent, splitting the single security choice into a type index
     * and an accept-all flag. It then starts EcEditAccountOutgoing under request code 52, using an
     * intent built from these values by createIntentFor. From then on hasChanges compares against
     * the new values.
     */
    public void saveSettings() {
        // Update the account
        intent.setIncomingCheck(true);
        intent.setEmailAddress(emailField.getText().toString().trim());
        intent.setUserName(usernameField.getText().toString().trim());
        intent.setPassword(passwordField.getText().toString());
        intent.setInServer(this.serverField.getText().toString().trim());
        // As in buildAccountBundle, a decimal port is converted to int.
        try {
            intent.setInServerPort(Integer.parseInt(portField.getText().toString().trim()));
        } catch (NumberFormatException nfe) {
            intent.setInServerPort((int) Float.parseFloat(portField.getText().toString().trim()));
        }
        intent.setInProtocol(EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
        intent.setInSecurityType(EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
        intent.setInSecurityAllowAll(EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString()));
        if (DebugFlags.debugLog) Logger.info("EcEditAccountIncomingUI", "verify pop3 ok>");
        if(DebugFlags.debugLog) Log.d("EcEditAccountIncomingUI", "[ATS][com.htc.android.mail][verify_IMAP_setting][successful]");

        // Launch outgoing setup activity
        Intent chooseOutgoing = this.intent.createIntentFor(activity, EcEditAccountOutgoing.class);
        activity.startActivityForResult(chooseOutgoing, 52);
    }
    /**
     * Starts a CheckIncomingAccountTask with the account Bundle and with the delete flag from the
     * intent, which DiscardChangesListener sets to true before calling here. The RequestController
     * checker is built from this.context, while the task gets the context argument. The accept-all
     * flag is worked out from the security text and passed to execute.
     */
    public void startVerify(Context context) {
        mailboxCallback = new RequestController.AccountChecker(this.context);
        boolean doDeleteCurrAcct = intent.isDeleteCurrentAccount();
        String emailAddress = emailField.getText().toString().trim();
        verifyTask = new EcAccountUtil.CheckIncomingAccountTask(context, doDeleteCurrAcct,
                emailAddress, intent, buildAccountBundle(), mailboxCallback, handler);

        boolean isAcceptAll = EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString());
        verifyTask.execute(isAcceptAll);
    }
    /**
     * Also sets the window's soft input state to visible, so the keyboard is shown along with the
     * focused field.
     */
    private void focusView(View editText) {
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    /**
     * Receives the verify task's messages; the base class handles each one first, then this class
     * acts on codes 102 and 103 while the host activity is still alive.
     */
    private class IncomingHandler extends EcAccountUtil.AccountHandler {
        public IncomingHandler(Context context, Activity activity, DialogUtil.AppDialogFragment.DialogHook dialogCallback) {
            super(context, activity, dialogCallback);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Returns early when the activity is gone, because every case below touches its views
            // or starts an activity.
            Activity hostActivity = this.getActivity();
            if (null == hostActivity || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                if(DebugFlags.debugLog) Logger.debug("EcEditAccountIncomingUI", "activity is finishing");
                return;
            }

            switch (msg.what) {
            case 102:
                saveSettings();
                break;

            case 103:
                // arg1 is the pressed dialog button, arg2 the setting that failed
                int dlgid = msg.arg1;
                switch (msg.arg2) {
                case 100:
                case 101:
                    // A button cannot take focus in touch mode on its own, so
                    // focusable-in-touch-mode is switched on just long enough to move focus to it
                    // and then switched off again.
                    securityButton.setFocusableInTouchMode(true);
                    securityButton.requestFocus();
                    securityButton.setFocusableInTouchMode(false);
                    break;

                case 102:
                    usernameField.requestFocus();
                    break;

                case 103:
                    // The positive button saves the settings without checking again; any other
                    // button sends the user back to the server field.
                    if (dlgid == DialogInterface.BUTTON_POSITIVE) {
                        saveSettings();
                    } else {
                        serverField.requestFocus();
                    }
                    break;

                case 104:
                    protocolButton.setFocusableInTouchMode(true);
                    protocolButton.requestFocus();
                    protocolButton.setFocusableInTouchMode(false);
                    break;

                case 105:
                    // Flips the accept-all choice on the security button, then runs verification
                    // again with the new setting.
                    EcAccountUtil.toggleAcceptAll(securityButton);
                    startVerify(IncomingAccountEditor.this.context);
                    break;
                }
                break;
            }
        }
    }
}
