/*
 * Runs the incoming-server step of account setup on the given Activity, and initViews must come
 * first because it inflates the layout, binds every view field and creates the message handler.
 * loadDefaultsForDomain or restoreState then fill the form, prefilling from the provider-settings
 * table row matched by the email domain. Picking a protocol launches ProtocolChangeTask, which
 * queries that table off the UI thread and writes the result back into the fields. verifySettings
 * runs a check task whose outcome comes back as handler messages, and success leads to
 * saveAndNext, which copies the fields into the SmartLoginIntent and opens the outgoing step.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;

import java.lang.ref.WeakReference;

public class EcNewAccountIncomingScreen {
    public ScrollView scrollView;
    public HtcAutoCompleteTextView emailInput;
    public HtcAutoCompleteTextView usernameInput;
    public HtcAutoCompleteTextView passwordInput;
    public MailOverLapLayout overlapLayout;
    public HtcAutoCompleteTextView serverInput;
    public HtcAutoCompleteTextView portInput;
    public HtcRimButton protocolButton;
    public HtcRimButton securityButton;
    private TextView setupWizardDesc;
    public HtcListItemLabeledLayout serverLabel;
    public HtcFooterButton previousButton;
    public HtcFooterButton nextButton;

    /**
     * Receives the check-task and protocol-task messages; it is built in initViews, so it is null
     * before that call.
     */
    EcAccountUtil.AccountHandler handler;

    Context context = null;
    Activity activity;
    private MailActionBarExt actionBarHelper = null;
    private boolean wizardMode = false;
    /**
     * Provider name that saveAndNext stores in the account; it stays "Other" unless a domain
     * lookup finds a matching row.
     */
    private String providerName = "Other";
    /**
     * Supplies the defaults shown on screen and receives the edited values in saveAndNext.
     */
    SmartLoginIntent account;

    public MailFooterBar footerBar;

    public EcNewAccountIncomingScreen(Activity activity, SmartLoginIntent account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * Returns false without touching any view when no Activity was given; every other method reads
     * the view fields and so needs a prior true return.
     */
    public boolean initViews() {
        if (activity != null) {
            context = activity.getApplicationContext();
            activity.setContentView(R.layout.main_ec_new_account_incoming);
            // verifyCallback is already set here, because field initializers run during
            // construction, before this method.
            handler = new IncomingMessageHandler(context, activity, verifyCallback);
            // Must come before any setDescription call, since outside wizard mode that method
            // writes through actionBarHelper.
            initActionBarHelper();
            // init layout
            overlapLayout = (MailOverLapLayout) activity.findViewById(R.id.overlap);
            overlapLayout.setInsetActionBar(true);
            overlapLayout.setFitsSystemWindows(true);

            scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
            serverLabel = (HtcListItemLabeledLayout) activity.findViewById(R.id.server_label);
            serverInput = (HtcAutoCompleteTextView) activity.findViewById(R.id.server);
            serverInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput = (HtcAutoCompleteTextView) activity.findViewById(R.id.in_emailaddr);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput.setOnFocusChangeListener(emailFocusListener);
            usernameInput = (HtcAutoCompleteTextView) activity.findViewById(R.id.in_username);
            usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            usernameInput.setOnFocusChangeListener(usernameFocusListener);
            passwordInput = (HtcAutoCompleteTextView) activity.findViewById(R.id.password);
            protocolButton = (HtcRimButton) activity.findViewById(R.id.protocol);
            // The protocol starts at index 0; loadDefaultsForDomain, restoreState or the protocol
            // dialog can change it later.
            protocolButton.setText(EcAccountUtil.protocolNames[0]);
            protocolButton.setOnClickListener(choiceClickListener);
            // Runs before securityNames is first read on the next lines.
            EcAccountUtil.initSecurityLabels(activity);
            securityButton = (HtcRimButton) activity.findViewById(R.id.security_in);
            securityButton.setText(EcAccountUtil.securityNames[0]);
            securityButton.setOnClickListener(choiceClickListener);
            // Labels the server field for the protocol now on the button; the same call is
            // repeated wherever the protocol text changes.
            EcAccountUtil.setLabelForProtocol(context, serverLabel,
                    EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
            portInput = (HtcAutoCompleteTextView) activity.findViewById(R.id.port);
            // The decimal flag lets text such as "993.5" in, which is why buildBundle and
            // saveAndNext fall back to a float parse that truncates it to 993.
            portInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            footerBar = (MailFooterBar) activity.findViewById(R.id.mailFooterBar);
            footerBar.setButtonCount(2);
            footerBar.setDividerEnabled(true);
            footerBar.updateBackgroundStyle(context);

            previousButton = footerBar.getButton(0);

            nextButton = footerBar.getButton(1);

            // One watcher instance serves all five inputs.
            TextWatcher tw = new IncomingTextWatcher(this);
            emailInput.addTextChangedListener(tw);
            serverInput.addTextChangedListener(tw);
            passwordInput.addTextChangedListener(tw);
            usernameInput.addTextChangedListener(tw);
            portInput.addTextChangedListener(tw);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Enables Next and makes it focusable only when all five fields hold text. Email, server,
     * password and port are trimmed first but the username is not, so a username of only spaces
     * still counts, while a port of "  " keeps Next disabled.
     */
    public void updateNextButton() {
        String email = emailInput.getText().toString().trim();
        String server = serverInput.getText().toString().trim();
        String userName = usernameInput.getText().toString();
        String pwd = passwordInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();

        if (email != null && email.length() > 0
                && server != null && server.length() > 0
                && userName != null && userName.length() > 0
                && pwd != null && pwd.length() > 0
                && port != null && port.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setFocusable(true);
        } else {
            nextButton.setEnabled(false);
            nextButton.setFocusable(false);
        }
    }

    /**
     * Checks each field against the account in turn and returns false at the first difference.
     * Text fields are compared trimmed except the password, which must match exactly, so a
     * trailing space in the password counts as a change.
     */
    public boolean isAccountUnchanged() {
        // check protocol
        if (EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()) != account.getInProtocol()) {
            return false;
        }
        // check emailaddress
        if (!emailInput.getText().toString().trim().equals(account.getEmailAddress())) {
            return false;
        }
        // check name
        if (!usernameInput.getText().toString().trim().equals(account.getUserName())) {
            return false;
        }
        // check password
        if (!passwordInput.getText().toString().equals(account.getPassword())) {
            return false;
        }
        // check incoming server name
        if (!serverInput.getText().toString().trim().equals((account.getInServer()))) {
            return false;
        }
        // check incoming security
        if (EcAccountUtil.indexOfString(EcAccountUtil.securityNames, securityButton.getText().toString()) != EcAccountUtil.adjustProtocolIndex(
                account.getInSecurityType(), account.isInSecurityAllowAll())) {
            return false;
        }
        // check incoming port
        if (!portInput.getText().toString().trim().equals(String.valueOf(account.getInServerPort()))) {
            return false;
        }
        return true;
    }

    /**
     * Both focus listeners are built when the object is constructed, before initViews attaches
     * them.
     */
    private View.OnFocusChangeListener emailFocusListener = new EmailFocusSelectListener(this);

    private View.OnFocusChangeListener usernameFocusListener = new UsernameFocusFillListener(this);

    /**
     * set description text depending on wizard mode
     */
    void setDescription(int res) {
        if (wizardMode) {
            // A ViewStub can be inflated only once and is replaced in the hierarchy, so the
            // inflated view is cached and reused on later calls.
            if (setupWizardDesc == null) {
                setupWizardDesc = (TextView) ((ViewStub) activity.findViewById(R.id.setup_wizard_desc_stub)).inflate();
            }
            setupWizardDesc.setText(res);
        } else {
            actionBarHelper.setPrimaryText(res);
        }
    }

    private void initActionBarHelper() {
        actionBarHelper = new MailActionBarExt(activity, activity.getActionBar());
        // Wizard mode depends on the calling activity recorded in the account, and it decides
        // where setDescription writes.
        wizardMode = actionBarHelper.configureForWizard(account.getCallingActivity());
    }

    /**
     * When a provider-settings row matches the email's lowercased domain, the first row supplies
     * provider, server, protocol, security and port. Otherwise the server gets the email domain
     * and the provider becomes "Other". Username and email always get the trimmed address, and the
     * password is set only when the account has one.
     */
    public void loadDefaultsForDomain() {
        setDescription(R.string.newAccount);
        Cursor provider = null;
        String email = account.getEmailAddress().trim();
        if (email == null) {
            email = "";
        }
        String domain = EcAccountUtil.getEmailDomain(email).toLowerCase().trim();
        // An address with an empty domain part gets no lookup and goes to the fallback branch.
        if (domain != null && domain.length() > 0) {
            provider = activity.getContentResolver().query(MailProviderContract.providerSettings, null, "_domain like ?", new String[] { domain },
                    null);
        }
        if (provider != null && provider.getCount() > 0) {
            // Only the first matching row is read.
            provider.moveToNext();
            providerName = provider.getString(provider.getColumnIndexOrThrow("_provider"));
            serverInput.setText(provider.getString(provider.getColumnIndexOrThrow("_inserver")));
            // The stored _inprotocol value is used directly as an index into protocolNames.
            protocolButton.setText(EcAccountUtil.protocolNames[provider.getInt(provider.getColumnIndexOrThrow("_inprotocol"))]);
            // The click listener is cleared while the text changes and set back to
            // choiceClickListener right after; applyProtocolSettings repeats the same steps.
            securityButton.setOnClickListener(null);
            int securityType = provider.getInt(provider.getColumnIndexOrThrow("_useSSLin"));
            securityButton.setText(EcAccountUtil.securityNames[EcAccountUtil.adjustProtocolIndex(securityType, account.isInSecurityAllowAll())]);
            securityButton.setOnClickListener(choiceClickListener);
            portInput.setText(String.valueOf(provider.getInt(provider.getColumnIndexOrThrow("_inport"))));
            EcAccountUtil.setLabelForProtocol(context, serverLabel,
                    EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
        } else {
            // This domain is not lowercased, unlike the value used in the query.
            serverInput.setText(EcAccountUtil.getEmailDomain(email));
            providerName = "Other";
        }
        // The cursor is closed on both branches once its values have been copied.
        if (provider != null)
            provider.close();
        // email and username has identical default values
        usernameInput.setText(email);

        // password
        String password = account.getPassword();
        if (password != null) {
            passwordInput.setText(password);
        }
        // emailAddress
        emailInput.setText(email);
    }

    /**
     * show the incoming settings title and footer labels, then focus the username or the email field
     */
    public void showIncomingHint() {
        setDescription(R.string.incoming_setting);
        previousButton.setText(R.string.previous);
        nextButton.setText(R.string.common_next);
        String leadingText = emailInput.getText().toString();
        // Focus goes to the username when the email field already has text, otherwise to the email
        // field.
        if (leadingText != null && leadingText.length() > 0) {
            usernameInput.requestFocus();
        } else {
            emailInput.requestFocus();
        }
    }

    /**
     * Shared by the protocol and security buttons, and set again after every programmatic change
     * of the security text.
     */
    private View.OnClickListener choiceClickListener = new IncomingClickListener(this);

    DialogInterface.OnClickListener securityDialogListener = new SecurityDialogClickListener(this);

    DialogInterface.OnClickListener protocolDialogListener = new ProtocolDialogClickListener(this);

    @SuppressWarnings("rawtypes")
    ProtocolChangeTask protocolChangeTask;
    private RequestController.AccountChecker accountStore;

    @SuppressWarnings("rawtypes")
    public class ProtocolChangeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... args) {
            // Runs off the UI thread, so it only reads the provider table and returns a Bundle.
            return loadProtocolSettings((String[]) args);
        }

        @Override
        protected void onCancelled(Object result) {
            logCancelled((Bundle) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyProtocolSettings((Bundle) result);
        }

        /**
         * Weak references let the Activity and handler be collected while the task runs; each step
         * reads them again and skips UI work once the Activity is gone or finishing.
         */
        private WeakReference<Handler> handlerRef = null;
        private Activity activity = null;
        private WeakReference<Activity> activityRef = null;

        public ProtocolChangeTask(Handler handler, Activity activity) {
            handlerRef = new WeakReference<Handler>(handler);
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    Handler handler = handlerRef.get();
                    if (handler != null) {
                        // Message 105 is posted with a 200 ms delay, and only while the Activity
                        // is alive.
                        handler.sendEmptyMessageDelayed(105, 200L);
                    }
                } else {
                    if (DebugFlags.debugLog) {
                        Logger.debug("EcNewAccountScreen2UI", "activity is finishing");
                    }
                }
            }
        }

        /**
         * Always returns a Bundle holding at least inprotocol, which stays 0 when there are not
         * exactly two arguments or the index does not parse. With a non-empty domain and a live
         * Activity it queries rows matching both domain and protocol. A hit adds provider, server,
         * security and port, and a miss adds only providerStr "Other". For example, args {"host",
         * "1"} with no matching row give inprotocol 1 and providerStr "Other".
         */
        protected Bundle loadProtocolSettings(String... args) {
            Bundle settings = new Bundle();
            settings.putInt("inprotocol", 0);
            if (args == null || args.length != 2) {
                return settings;
            }
            String domain = args[0];
            int protocol = 0;
            try {
                protocol = Integer.parseInt(args[1]);
                settings.putInt("inprotocol", protocol);
            } catch (Exception e) {
                return settings;
            }
            if (domain == null || domain.isEmpty()) {
                return settings;
            }
            if (activityRef == null) {
                return settings;
            }
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (DebugFlags.debugLog) {
                    Logger.debug("EcNewAccountScreen2UI", "activity is finishing");
                }
                return settings;
            }
            Cursor provider = null;
            try {
                provider = activity.getContentResolver().query(MailProviderContract.providerSettings, null, "_domain like ? AND _inprotocol = ?",
                        new String[] { domain, String.valueOf(protocol) }, null);
                if (provider != null && provider.getCount() > 0 && provider.moveToNext()) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("EcNewAccountScreen2UI", "ChangeProtocolSettingTask setting found");
                    }
                    settings.putString("providerStr", provider.getString(provider.getColumnIndexOrThrow("_provider")));
                    settings.putString("inserver", provider.getString(provider.getColumnIndexOrThrow("_inserver")));
                    settings.putInt("inprotocol", provider.getInt(provider.getColumnIndexOrThrow("_inprotocol")));
                    settings.putInt("useSSLin", provider.getInt(provider.getColumnIndexOrThrow("_useSSLin")));
                    settings.putInt("inport", provider.getInt(provider.getColumnIndexOrThrow("_inport")));
                } else {
                    settings.putString("providerStr", "Other");
                }
            } catch (Exception e) {
                // A failed query is only printed; whatever went into the Bundle before the failure
                // is still returned.
                e.printStackTrace();
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (provider != null && !provider.isClosed()) {
                    provider.close();
                }
            }
            return settings;
        }

        /**
         * Writes the Bundle into the form only while the Activity is alive. Absent string keys
         * read as null and absent int keys as -1, and either leaves its field unchanged; the port
         * is the one exception, because it is then derived.
         */
        protected void applyProtocolSettings(Bundle settings) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (settings != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                    String providerStr = settings.getString("providerStr");
                    if (providerStr != null) {
                        providerName = providerStr;
                    }
                    String inserverStr = settings.getString("inserver");
                    if (inserverStr != null) {
                        serverInput.setText(inserverStr);
                    }
                    int inprotocol = settings.getInt("inprotocol", -1);
                    if (inprotocol != -1) {
                        protocolButton.setText(EcAccountUtil.protocolNames[inprotocol]);
                    }
                    securityButton.setOnClickListener(null);
                    int useSSLin = settings.getInt("useSSLin", -1);
                    if (useSSLin != -1) {
                        securityButton.setText(EcAccountUtil.securityNames[EcAccountUtil.adjustProtocolIndex(useSSLin, account.isInSecurityAllowAll())]);
                    }
                    securityButton.setOnClickListener(choiceClickListener);
                    int inport = settings.getInt("inport", -1);
                    if (inport != -1) {
                        portInput.setText(String.valueOf(inport));
                    } else {
                        // With no port from the table, the port is chosen by the security shown
                        // and the protocol. Security index 1 or 2 uses sslPorts and any other
                        // index uses plainPorts, each indexed by inprotocol 0 to 2. For example,
                        // no matching row, security index 2 and inprotocol 1 give sslPorts[1]; an
                        // inprotocol outside 0 to 2 leaves the port as it was.
                        switch (EcAccountUtil.indexOfString(EcAccountUtil.securityNames, securityButton.getText().toString())) {
                            case 1:
                            case 2:
                                if (inprotocol == 0) {
                                    portInput.setText(EcAccountUtil.sslPorts[0]);
                                } else if (inprotocol == 1) {
                                    portInput.setText(EcAccountUtil.sslPorts[1]);
                                } else if (inprotocol == 2) {
                                    portInput.setText(EcAccountUtil.sslPorts[2]);
                                }
                                break;
                            default:
                                if (inprotocol == 0) {
                                    portInput.setText(EcAccountUtil.plainPorts[0]);
                                } else if (inprotocol == 1) {
                                    portInput.setText(EcAccountUtil.plainPorts[1]);
                                } else if (inprotocol == 2) {
                                    portInput.setText(EcAccountUtil.plainPorts[2]);
                                }
                                break;
                        }
                    }
                    // The label is refreshed from the button text after any protocol change.
                    EcAccountUtil.setLabelForProtocol(activity, serverLabel,
                            EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
                    Handler handler = handlerRef.get();
                    if (handler != null) {
                        // Message 106 is sent only after all fields have been written.
                        handler.sendEmptyMessage(106);
                    }
                } else {
                    if (DebugFlags.debugLog) {
                        Logger.debug("EcNewAccountScreen2UI", "activity is finishing");
                    }
                }
            }
        }

        protected void logCancelled(Bundle result) {
            if (DebugFlags.debugLog) {
                Logger.debug("EcNewAccountScreen2UI", "ChangeProtocolSettingTask canceled");
            }
        }
    }

    /**
     * restore protocol and security type from a saved state
     */
    public void restoreState(Bundle state) {
        // The saved integers index the name arrays directly; Bundle.getInt returns 0 for an absent
        // key, so an absent value shows the first name.
        protocolButton.setText(EcAccountUtil.protocolNames[state.getInt("InProtocol")]);
        securityButton.setText(EcAccountUtil.securityNames[state.getInt("InSecurityType")]);
        EcAccountUtil.setLabelForProtocol(context, serverLabel,
                EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
    }

    /**
     * Builds the settings handed to the check task from the current field values, with _id fixed
     * at -1.
     */
    private Bundle buildBundle() {
        Bundle result = new Bundle();
        result.putInt("_id", -1);
        result.putInt("_protocol", EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
        result.putString("_inserver", serverInput.getText().toString().trim());
        try {
            // A port like "993.7" fails the integer parse and becomes 993 through the float parse.
            result.putInt("_inport", Integer.parseInt(portInput.getText().toString().trim()));
        } catch (NumberFormatException e) {
            result.putInt("_inport", (int) Float.parseFloat(portInput.getText().toString().trim()));
        }

        String email = emailInput.getText().toString().trim();
        String domain = EcAccountUtil.getEmailDomain(email);
        // For either of the two listed domains, the address sent is rebuilt as the trimmed
        // username plus a fixed domain suffix; any other domain sends the trimmed email as typed.
        result.putString("_emailaddress", (domain.equals("tao.corp.example") || domain.equals("tpe.corp.example"))
                ? usernameInput.getText().toString().trim() + "@corp.example" : email);
        result.putString("_provider", account.getProvider());
        result.putString("_username", usernameInput.getText().toString().trim());
        result.putString("_password", passwordInput.getText().toString());
        // Security is stored as the index that getSecurityIndex returns for the button text.
        result.putInt("_useSSLin", EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
        return result;
    }

    /**
     * process successful check, then check smtp settings
     */
    public void saveAndNext() {
        // Marks the incoming check as passed and copies the field values into the account before
        // launching the next screen. All values are trimmed except the password.
        account.setIncomingCheck(true);
        account.setProvider(providerName);
        account.setEmailAddress(emailInput.getText().toString().trim());
        account.setUserName(usernameInput.getText().toString().trim());
        account.setPassword(passwordInput.getText().toString());
        account.setInServer(serverInput.getText().toString().trim());
        // As in buildBundle, a decimal port falls back to a float parse.
        try {
            account.setInServerPort(Integer.parseInt(portInput.getText().toString().trim()));
        } catch (NumberFormatException e) {
            account.setInServerPort((int) Float.parseFloat(portInput.getText().toString().trim()));
        }
        account.setInProtocol(EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, protocolButton.getText().toString()));
        account.setInSecurityType(EcAccountUtil.getSecurityIndex(securityButton.getText().toString()));
        // The accept-all flag is stored apart from the security index, though both come from the
        // same button text.
        account.setInSecurityAllowAll(EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString()));

        if (DebugFlags.debugLog) {
            Logger.info("EcNewAccountScreen2UI", "verify incoming ok>");
        }
        if (DebugFlags.debugLog) {
            Log.d("EcNewAccountScreen2UI", "[ATS][com.htc.android.mail][verify_IMAP_setting][successful]");
        }
        Intent intent = account.createIntentFor(activity, EcNewAccountOutgoing.class);
        // Request code 51 tags the outgoing-settings result when it comes back to this Activity.
        activity.startActivityForResult(intent, 51);
    }

    EcAccountUtil.CheckIncomingAccountTask verifyTask;

    /**
     * Verify incoming
     */
    public void verifySettings(Context context) {
        // The checker gets the application context kept from initViews, while the task gets the
        // context passed in.
        accountStore = new RequestController.AccountChecker(this.context);
        String email = emailInput.getText().toString().trim();
        verifyTask = new EcAccountUtil.CheckIncomingAccountTask(context, true, email, account, buildBundle(), accountStore, handler);
        // The accept-all flag of the current security choice is the task's only execute argument.
        verifyTask.execute(new Boolean[] { EcAccountUtil.isAcceptAllSecurity(securityButton.getText().toString()) });
    }

    public DialogUtil.AppDialogFragment.DialogHook verifyCallback = new IncomingDialogCallbacks(this);

    /**
     * Acts on check results only after the base class has handled the message, and ignores them
     * once the Activity is gone or finishing.
     */
    private class IncomingMessageHandler extends EcAccountUtil.AccountHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (DebugFlags.debugLog) {
                    Logger.debug("EcNewAccountScreen2UI", "activity is finishing");
                }
                return;
            }

            switch (msg.what) {
                case 102:
                    saveAndNext();
                    break;
                case 103:
                    // arg1 holds the result code; only -1 together with arg2 103 goes on to
                    // saveAndNext instead of focusing the server field.
                    int result = msg.arg1;
                    // arg2 tells which setting to focus or how to go on
                    switch (msg.arg2) {
                        case 100:
                        case 101:
                            // Making the button focusable in touch mode just for requestFocus lets
                            // it take focus in touch mode; the setting is then turned off so later
                            // taps do not focus it.
                            securityButton.setFocusableInTouchMode(true);
                            securityButton.requestFocus();
                            securityButton.setFocusableInTouchMode(false);
                            break;
                        case 102:
                            usernameInput.requestFocus();
                            break;
                        case 103:
                            if (result == -1) {
                                saveAndNext();
                                break;
                            }
                            serverInput.requestFocus();
                            break;
                        case 104:
                            protocolButton.setFocusableInTouchMode(true);
                            protocolButton.requestFocus();
                            protocolButton.setFocusableInTouchMode(false);
                            break;
                        case 105:
                            // switch to the accept-all security type and verify again
                            EcAccountUtil.toggleAcceptAll(securityButton);
                            // buildBundle runs again, so the retry sends the toggled security
                            // choice.
                            verifySettings(EcNewAccountIncomingScreen.this.context);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        public IncomingMessageHandler(Context context, Activity activity, DialogUtil.AppDialogFragment.DialogHook hook) {
            super(context, activity, hook);
        }
    }

}
