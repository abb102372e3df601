/*
 * Drives the outgoing-mail step of account setup on a given Activity. It inflates and wires the
 * form, then prefills it from a provider-settings row matched by e-mail domain. It checks the
 * entered server through EcAccountUtil.CheckOutgoingAccountTask and, on success, copies the form
 * into the SmartLoginIntent and starts EcNewAccountSaveSettings. initViews must run first, because
 * every other method reads the views and context it sets. loadServerSettings has to precede
 * populateFields for a provider's smtpAuth to reach the checkbox. Results of the check arrive as
 * UiHandler messages, which decide whether to save, retry with accept-all security, or move focus.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.provider.MailProviderContract;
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

public class OutgoingSettingsScreen {
    /**
     * Read once when the class loads, so later changes to MailSettings.debugLog are not seen here.
     */
    static boolean DEBUG = MailSettings.debugLog;
    private RequestController.AccountChecker progressListener;
    private TextView descriptionView;
    /**
     * Application context, null until initViews sets it; dialog titles and the account checker
     * read it.
     */
    Context context;
    Activity activity;
    /**
     * Created in initViews and handed to each outgoing check, which reports its results through
     * it.
     */
    private UiHandler uiHandler;
    /**
     * View component
     */
    public ScrollView scrollView;
    public MailOverLapLayout overlapLayout;
    public HtcRimButton securityButton;
    public View outUsernameDivider;
    public HtcListItemLabeledLayout outUsernameLabel;
    public View outPasswordDivider;
    public HtcListItemLabeledLayout outPasswordLabel;
    public HtcCheckBox requireLoginCheckBox;
    public HtcListItem requireLoginItem;
    public HtcListItemSingleText requireLoginText;
    public HtcListItem outUsernameBlock;
    public HtcListItem  outPasswordBlock;
    public MailFooterBar footerBar;
    public HtcFooterButton nextButton;
    public HtcFooterButton previousButton;

    public HtcAutoCompleteTextView outboundServer;
    public HtcAutoCompleteTextView outUsername;
    public HtcAutoCompleteTextView outPassword;
    public HtcAutoCompleteTextView outboundPort;
    /**
     * Variable
     */
    SmartLoginIntent settings;
    /**
     * A value of 1 makes populateFields check the require-login box; loadServerSettings overwrites
     * it with the provider row's _smtpauth.
     */
    public int smtpAuth;
    /**
     * Port text per security group, shared by every instance because it is static;
     * resetDefaultPorts restores all three entries, loadServerSettings may replace one with a
     * provider's port, and SecurityDialogClickListener2 copies the entries into the port field.
     */
    static String DEFAULT_PORTS[] = {String.valueOf(25),String.valueOf(465),String.valueOf(25)};
    private MailActionBarExt actionBarHelper;
    private boolean wizardMode;
    /**
     * The most recent check started by verifySmtp; each call replaces it.
     */
    EcAccountUtil.CheckOutgoingAccountTask smtpTask;
    public int selectedSecurityIndex;


    /**
     * Listener
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogCallbacks;

    private View.OnClickListener securityClickListener;
    DialogInterface.OnClickListener securityDialogListener;
    private CompoundButton.OnCheckedChangeListener requireLoginCheckedListener;
    private View.OnClickListener requireLoginClickListener;

    /* Constructor goes here. */
    public OutgoingSettingsScreen(Activity activity, SmartLoginIntent info) {
        /* Initialize member. */
        this.context = null;
        this.smtpAuth = 1;
        this.actionBarHelper = null;
        this.wizardMode = false;
        this.selectedSecurityIndex = -1;
        /* Initialize listener. */
        this.securityClickListener = new SecurityClickListener(this);
        this.securityDialogListener = new SecurityDialogClickListener2(this);
        this.requireLoginCheckedListener = new RequireLoginCheckedListener(this);
        this.requireLoginClickListener = new RequireLoginClickListener(this);
        this.dialogCallbacks = new OutgoingDialogCallbacks(this);
        /* Initialize UI related data structure. */
        this.activity = activity;
        settings = info;
    }

    /**
     * Undoes a provider port stored in DEFAULT_PORTS by an earlier loadServerSettings call, on
     * this instance or another.
     */
    private void resetDefaultPorts() {
        DEFAULT_PORTS[0] = String.valueOf(25);
        DEFAULT_PORTS[1] = String.valueOf(465);
        DEFAULT_PORTS[2] = String.valueOf(25);
    }

	/**
     * Initialize view component
     */
    public boolean initViews() {
        // Returns false and leaves every view null when there is no activity; none of the other
        // methods can be used after that.
        if (activity == null) {
            return false;
        }
        context = activity.getApplicationContext();

        activity.setContentView(R.layout.main_ec_new_account_outgoing);
        // The handler receives dialogCallbacks, which the constructor already created.
        uiHandler = new UiHandler(context, activity, dialogCallbacks);

        // Sets actionBarHelper and wizardMode, both of which setDescription reads later.
        initActionBar();

        overlapLayout = (MailOverLapLayout)activity.findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        scrollView = (ScrollView)activity.findViewById(R.id.scrollView);

        outUsernameBlock = (HtcListItem)activity.findViewById(R.id.out_username_block);
        outUsernameLabel = (HtcListItemLabeledLayout) activity.findViewById(R.id.out_username_label);
        outUsername = (HtcAutoCompleteTextView) activity.findViewById(R.id.out_username);
        outUsername.setInputType(33);
        outUsernameDivider = activity.findViewById(R.id.out_username_divider);

        outPasswordBlock = (HtcListItem)activity.findViewById(R.id.out_password_block);
        outPasswordLabel = (HtcListItemLabeledLayout) activity.findViewById(R.id.out_password_label);
        outPassword = (HtcAutoCompleteTextView) activity.findViewById(R.id.password);
        outPasswordDivider = activity.findViewById(R.id.out_password_divider);
        outboundServer = (HtcAutoCompleteTextView)activity.findViewById(R.id.outbound_server);
        outboundServer.setInputType(33);

        // Runs before securityNames[0] is read below.
        EcAccountUtil.initSecurityLabels(activity);
        requireLoginCheckBox = (HtcCheckBox)activity.findViewById(R.id.require_login);
        requireLoginCheckBox.setOnCheckedChangeListener(requireLoginCheckedListener);

        requireLoginItem = (HtcListItem)activity.findViewById(R.id.require_login_listitem);
        requireLoginItem.setLastComponentAlign(true);
        requireLoginItem.setOnClickListener(requireLoginClickListener);

        requireLoginText = (HtcListItemSingleText)activity.findViewById(R.id.account_detail_require_login_text);
        requireLoginText.setText(R.string.account_detail_require_login_text);

        securityButton = (HtcRimButton)activity.findViewById(R.id.security_out);
        // The button shows the first security label until loadServerSettings or restoreState sets
        // another one.
        securityButton.setText(EcAccountUtil.securityNames[0]);
        securityButton.setOnClickListener(securityClickListener);

        outboundPort = (HtcAutoCompleteTextView)activity.findViewById(R.id.outbound_port);
        outboundPort.setInputType(8194);

        footerBar = (MailFooterBar)activity.findViewById(R.id.mailFooterBar);
        footerBar.setButtonCount(2);
        footerBar.setDividerEnabled(true);
        footerBar.updateBackgroundStyle(context);

        // Footer button 0 becomes previousButton and button 1 becomes nextButton.
        previousButton = footerBar.getButton(0);
        nextButton = footerBar.getButton(1);

        // One watcher covers exactly the four fields that NextButtonUpdater checks.
        OutgoingInputWatcher inputWatcher = new OutgoingInputWatcher(this);
        outboundServer.addTextChangedListener(inputWatcher);
        outPassword.addTextChangedListener(inputWatcher);
        outUsername.addTextChangedListener(inputWatcher);
        outboundPort.addTextChangedListener(inputWatcher);

        return true;
    }

    public void updateNextButton() {
        // Posting to the UI thread lets this be called from a text watcher or from any other
        // thread.
        activity.runOnUiThread(new NextButtonUpdater(this));
    }

    /**
     * Returns true only when all six form values equal what settings holds, and each local is true
     * on a match. The password is compared untrimmed while the others are trimmed. Security
     * compares indices: for example, a label at index 2 matches only when adjustProtocolIndex of
     * the stored type and accept-all flag also gives 2.
     */
    public boolean isSettingsUnchanged() {
        boolean requireLoginChanged = (requireLoginCheckBox.isChecked() ? 1 : 0) == settings.getRequireLogin();
        boolean outUsernameChanged = outUsername.getText().toString().trim().equals(settings.getOutUserName());
        boolean outPasswordChanged = outPassword.getText().toString().equals(settings.getOutPassword());
        boolean outServerChanged = outboundServer.getText().toString().trim().equals(settings.getOutServer());
        boolean outPortChanged = outboundPort.getText().toString().trim().equals(String.valueOf(settings.getOutServerPort()));
        boolean securityChanged = EcAccountUtil.indexOfString(EcAccountUtil.securityNames, securityButton.getText().toString()) == EcAccountUtil.adjustProtocolIndex(settings.getOutSecurityType(), settings.isOutSecurityAllowAll());
        return requireLoginChanged && outUsernameChanged && outPasswordChanged && outServerChanged && outPortChanged && securityChanged;
    }

    /**
     * In wizard mode the ViewStub is inflated on first use and its TextView is kept, because a
     * stub can be inflated only once; otherwise the text goes to the action bar.
     */
    void setDescription(int strId) {
        if (wizardMode) {
            if (descriptionView == null) {
                ViewStub wizardStub = (ViewStub) activity.findViewById(R.id.setup_wizard_desc_stub);
                descriptionView = (TextView) wizardStub.inflate();
            }
            descriptionView.setText(strId);
        } else {
            actionBarHelper.setPrimaryText(strId);
        }
    }

    private void initActionBar() {
        actionBarHelper = new MailActionBarExt(activity, activity.getActionBar());
        // configureForWizard decides wizardMode from the calling activity stored in settings.
        wizardMode = actionBarHelper.configureForWizard(settings.getCallingActivity());
    }

    /**
     * Fills server, security label, port and smtpAuth from the first provider-settings row whose
     * domain matches the e-mail's domain and whose incoming protocol matches settings. With no
     * matching row, or with an empty domain, only the server field is set, to the bare domain.
     */
    public void loadServerSettings() {
        // Ports are reset first, so a provider port from an earlier call does not carry over into
        // this one.
        resetDefaultPorts();
        setDescription(R.string.ec_outgoing_server_setting);

        String email = settings.getEmailAddress().trim();
        if(email == null) {
            email = "";
        }

        String domain = EcAccountUtil.getEmailDomain(email).toLowerCase();
        domain = domain.trim();

        Cursor c = null;
        String inprotocol = String.valueOf(settings.getInProtocol());
        // With an empty domain no query runs and c stays null, which leads to the else branch.
        if(domain != null && domain.length() > 0) {
            c = activity.getContentResolver().query(MailProviderContract.providerSettings, null, "_domain like ? AND _inprotocol = ?", new String[] { domain, inprotocol }, null);
        }

        if(c != null && c.getCount() > 0) {
            c.moveToNext();
            outboundServer.setText(c.getString(c.getColumnIndexOrThrow("_outserver")));
            // The security click listener is removed while the label is set and restored right
            // afterwards.
            securityButton.setOnClickListener(null);
            int outtype = c.getInt(c.getColumnIndexOrThrow("_useSSLout"));
            // The raw _useSSLout value goes through adjustProtocolIndex for the label, but it
            // indexes DEFAULT_PORTS directly below, so it has to lie between 0 and 2.
            securityButton.setText(EcAccountUtil.securityNames[EcAccountUtil.adjustProtocolIndex(outtype, settings.isOutSecurityAllowAll())]);
            securityButton.setOnClickListener(securityClickListener);
            String outport = String.valueOf(c.getInt(c.getColumnIndexOrThrow("_outport")));
            outboundPort.setText(outport);
            // Stores the provider's port as the default for its security group. For example,
            // _useSSLout 1 with _outport 587 makes DEFAULT_PORTS[1] "587", which the security
            // dialog then fills in for choices 1 and 2.
            DEFAULT_PORTS[outtype] = outport;

            smtpAuth = c.getInt(c.getColumnIndexOrThrow("_smtpauth"));
        } else {
            outboundServer.setText( EcAccountUtil.getEmailDomain(email));
        }
        // The cursor is closed on both branches once its values are copied.
        if(c != null) {
            c.close();
        }
    }

    /**
     * Username and password start from settings.getUserName and getPassword, not from the outgoing
     * values that settings also holds.
     */
    public void populateFields() {
        setDescription(R.string.ec_outgoing_server_setting);
        previousButton.setText(R.string.previous);
        nextButton.setText(R.string.common_next);
        // A change in the check state runs RequireLoginCheckedListener, which shows or hides the
        // credential rows.
        requireLoginCheckBox.setChecked(smtpAuth == 1);

        outUsername.setText(settings.getUserName());
        outPassword.setText(settings.getPassword());

        outUsername.requestFocus();
    }

    public void restoreState(Bundle b) {
        // A bundle without OutSecurityType gives 0 from getInt, and so the first label.
        securityButton.setText(EcAccountUtil.securityNames[b.getInt("OutSecurityType")]);
    }

    /**
     * Snapshot of the form for the outgoing check, keyed by the same column names that
     * loadServerSettings reads. The port text has to parse as an int, otherwise parseInt throws
     * NumberFormatException, while the Next check only makes sure it is non-empty.
     */
    private Bundle buildSettingsBundle() {
        Bundle b = new Bundle();
        b.putInt("_id", -1);
        b.putString("_outserver", outboundServer.getText().toString().trim());
        b.putInt("_outport", Integer.parseInt(outboundPort.getText().toString().trim()));

        String emailaddr = settings.getEmailAddress();
        String domain = EcAccountUtil.getEmailDomain(emailaddr);
        // For either of the two listed domains, the address that is sent is rebuilt from the user
        // name and a fixed domain.
        if ( domain.equals("corp-a.example") || domain.equals("corp-b.example")) {
            emailaddr = settings.getUserName() + "@corp.example";
        }

        b.putString("_emailaddress", emailaddr);
        b.putString("_provider", settings.getProvider());
        b.putString("_outusername", outUsername.getText().toString().trim());
        b.putString("_outpassword", outPassword.getText().toString());
        // Security is sent as the index that getSecurityIndex derives from the button label, the
        // same value saveAndReturn stores.
        b.putInt("_useSSLout", EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
        b.putInt("_smtpauth", requireLoginCheckBox.isChecked() ? 1 : 0);

        return b;
    }

    /**
     * Copies the form into settings, sets the outgoing-check flag and starts
     * EcNewAccountSaveSettings with request code 51. Every value is written to settings before
     * createIntentFor is called on it.
     */
    private void saveAndReturn() {
        if (DEBUG) {
            Logger.debug("EcNewAccountOutgoingUI", "smtp2>");
        }

        settings.setOutgoingCheck(true);

        if(requireLoginCheckBox.isChecked())
        {
            settings.setRequireLogin(1);
        } else {
            settings.setRequireLogin(0);
        }

        settings.setOutUserName(outUsername.getText().toString().trim());
        settings.setOutPassword(outPassword.getText().toString());
        settings.setOutServer(outboundServer.getText().toString().trim());
        settings.setOutServerPort(Integer.parseInt(outboundPort.getText().toString().trim()));
        // The label is split into a type index and an accept-all flag, the pair that
        // isSettingsUnchanged later compares through adjustProtocolIndex.
        settings.setOutSecurityType(EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
        settings.setOutSecurityAllowAll(EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString()));

        if (DEBUG) {
            Log.d("EcNewAccountOutgoingUI", "[ATS][com.htc.android.mail][verify_SMTP_setting][successful]");
        }

        Intent nextScreen = settings.createIntentFor(activity,EcNewAccountSaveSettings.class);
        activity.startActivityForResult(nextScreen, 51);
    }

    /**
     * Starts a check of the current form, whose results come back through uiHandler. The checker
     * is built with the stored application context, while the task uses the argument. The
     * accept-all flag derived from the security label is the task's execute parameter.
     */
    public void verifySmtp(Context context) {
        progressListener = new RequestController.AccountChecker(this.context);
        smtpTask = new EcAccountUtil.CheckOutgoingAccountTask(context, buildSettingsBundle(), progressListener, uiHandler);
        smtpTask.execute(EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString()));
    }

    /* Inner class goes here. */
    private class UiHandler extends EcAccountUtil.AccountHandler {

        public UiHandler(Context context, Activity activity, DialogUtil.AppDialogFragment.DialogHook dialogCallback) {
            super(context, activity, dialogCallback);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base class handles every message first; this class touches the form only if the
            // activity is still alive.
            super.handleMessage(msg);
            Activity current = getActivity();
            if (current==null || current.isFinishing() || current.isDestroyed()) {
                if (MailSettings.debugLog) {
                    Logger.debug("EcNewAccountOutgoingUI", "activity is finishing");
                }
                return;
            }
            switch(msg.what) {
                // Code 102 saves and continues with no further input.
                case 102:
                    saveAndReturn();
                    break;
                case 103:
                    // For 103, arg1 holds the dialog button that was pressed and arg2 selects the
                    // follow-up.
                    final int newMsgArg1 = msg.arg1;
                    switch(msg.arg2) {
                        case 105:
                            // Flips the accept-all state on the security button, then runs the
                            // check again with the new state.
                            final HtcRimButton root = securityButton;
                            EcAccountUtil.toggleAcceptAll(root);
                            verifySmtp(OutgoingSettingsScreen.this.context);
                            break;
                        case 106:
                            // Any button other than positive saves anyway, while positive sends
                            // the user back to the username.
                            if(newMsgArg1 != DialogInterface.BUTTON_POSITIVE) {
                                saveAndReturn();
                            } else {
                                outUsername.requestFocus();
                            }
                            break;
                        case 109:
                            outUsername.requestFocus();
                            break;
                        case 112:
                        case 113:
                            // The button is made focusable in touch mode just long enough to take
                            // focus, then set back.
                            securityButton.setFocusableInTouchMode(true);
                            securityButton.requestFocus();
                            securityButton.setFocusableInTouchMode(false);
                            break;
                        case 111:
                            // Here the roles are reversed: positive saves, and any other button
                            // returns to the server field.
                            if(newMsgArg1 != DialogInterface.BUTTON_POSITIVE)
                                outboundServer.requestFocus();
                            else
                                saveAndReturn();
                            break;
                    }
                    break;
            }

        }
    }

}
