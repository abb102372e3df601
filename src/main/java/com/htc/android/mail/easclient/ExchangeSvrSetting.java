/*
 * Drives the first step of adding an Exchange or WindowsLive account: the user types an email
 * address and password, and the screen either starts an automatic setup or hands off to
 * ExchangeFullSetting for manual server entry. The Next footer button validates both fields, then
 * either fills the account field from a known AutoDiscoverInfo entry and starts a MessageThread,
 * or starts a TestConnectionThread; each thread reports back through the handler.
 * onAccountOperation runs a server test against the PIM service and posts its code in msg.arg1,
 * and onStateSaved forwards auto-discover results to ExchangeFullSetting. Entered credentials are
 * kept in the EASSetupWizard preferences so initViews can refill them, and result codes from the
 * child screen decide whether this activity finishes or stays for a retry.
 */
package com.htc.android.mail.easclient;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.setup.AccountSetupScreen;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.AccountSetupPasswordItem;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;

import java.util.regex.Pattern;

/**
 * Fields used here but not declared here (emailAddrField, passwordField, the footer buttons,
 * setupStep, savedState, easService, the current* values) are inherited from
 * AbstractExchangeSetupActivity, which also calls the overridden hooks below.
 */
public class ExchangeSvrSetting extends AbstractExchangeSetupActivity {

    /** ExchangeFullSetting backed out to this screen, handing back the email and password. */
    static final int RESULT_RETRY = 113;
    /** The account was made and the main list started in place of the caller. */
    static final int RESULT_ACCOUNT_LIST = 102;

    /**
     * Set only by the Next button when AutoDiscoverInfo knows the address; onAccountOperation,
     * onSetupStarted and saveWizardAccount read it without a null check, so they depend on that
     * path having run first.
     */
    private ExchangeAccount account = null;

    /**
     * Labels from R.array.select_services, indexed by ServiceDialogListener with the chosen
     * position; these service views are looked up only for WindowsLive accounts, in
     * setupServiceSelector.
     */
    protected String[] serviceNames = null;
    protected HtcListItem serviceItem = null;
    protected HtcListItemLabeledLayout serviceLabel = null;
    protected HtcRimButton serviceButton = null;
    protected View serviceDivider = null;

    private MailOverLapLayout overlapLayout;
    private MailFooterBar footerBar = null;

    /**
     * Package-visible so onClick can call it directly with hasFocus false on the email field
     * before a connection test.
     */
    View.OnFocusChangeListener focusListener = new ServerFocusChangeListener(this);

    private View.OnClickListener clickListener = new BackUpClickListener(this);

    /**
     * Runs once the EAS service is available; it chooses the starting step and may jump to a
     * different tab depending on the service's progress state.
     */
    @Override
    protected void onServiceReady()
    {
        try
        {
            if (savedState != null)
            {
                // A restored instance resumes the step stored under ProgressStatus; valueOf throws
                // on an unknown or null name, which the outer catch only logs.
                setupStep = SetupStep.valueOf(savedState.getString("ProgressStatus"));
            }
            else
            {
                setupStep = SetupStep.AUTO_DISCOVER;
                try
                {
                    // Asks the service for setup already in progress so a re-created screen can
                    // pick up where it was; states other than 1, 3 and 4 leave the screen on
                    // AUTO_DISCOVER.
                    int state = easService.getProgressing();

                    if(state == 3) 
                    {
                        setCurrentTab(1);
                        if (currentEmailAddr != null)
                        {
                            emailAddrField.setText(currentEmailAddr);
                        }
                        if (currentPassword != null)
                        {
                            passwordField.setText(currentPassword);
                        }
                    }
                    else if(state == 4) 
                    {
                        setCurrentTab(2);
                        // State 4 switches to CREATE_FULL_SETTING and relayouts first, so the
                        // shared current* values are written into the fields after reLayout has
                        // run.
                        setupStep = SetupStep.CREATE_FULL_SETTING;
                        reLayout();
                        if (currentEmailAddr != null)
                        {
                            emailAddrField.setText(currentEmailAddr);
                        }
                        if (currentPassword != null)
                        {
                            passwordField.setText(currentPassword);
                        }
                    }
                    else if(state == 1) 
                    {
                        // State 1 goes straight to sync settings without refilling the fields.
                        launchSyncSetting(true);
                    }
                }
                catch (RemoteException ex)
                {
                    ex.printStackTrace();
                }
            }

            // cancelErrorNotification runs on both the restored and the fresh path, even after the state query
            // has failed.
            easService.cancelErrorNotification(accountId);

            setVisible(true);
            
            reLayout();

            // Reset this variable
            serviceBound = false;
        }
        catch (Exception e)
        {
            EasLog.error(className, toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void readIntent()
    {
        // These defaults, including a schedule of 10, are set before super.readIntent runs.
        setupStep = SetupStep.AUTO_DISCOVER;
        syncSchedule = 10;

        AccountBuilder.clearWizardAccount(context);

        // Outside debug mode the window is marked FLAG_SECURE, keeping the screen that shows the
        // password out of screenshots and non-secure displays.
        if (!EasLog.debugMode)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        super.readIntent();
    }

    /**
     * Only replaces the stored intent; onResume reads it, so a new intent's fromAurora extra is
     * acted on at the next resume.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Update intent in this activity
        setIntent(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Intent intent = getIntent();
        // An intent carrying fromAurora and emailAddr prefills the address and empties the
        // password so it must be typed again.
        if (intent != null && intent.hasExtra("fromAurora"))
        {
            if (intent.hasExtra("emailAddr"))
            {
                emailAddrField.setText(intent.getStringExtra("emailAddr"));
                // clear the password and request focus to it
                passwordField.setText("");
                passwordField.requestFocus();
            }

            // handle this extra only once
            intent.removeExtra("fromAurora");
        }
    }

    @Override
    public void onClick(View view)
    {
        // Any click drops the saved state, so reLayout no longer restores fields from it.
        savedState = null;

        if (view == footerButton)
        {
            if (checkNetwork())
            {
                // isNextEnabled returns true when validation found an error, so this branch is the
                // failure path and only moves to tab 32.
                if (isNextEnabled(false)) 
                {
                    setCurrentTab(32);
                } 
                else 
                {
                    String emailAddr = emailAddrField.getText().toString();
                    // Looks up preset server data for the typed address and account type; a hit
                    // skips the connection test thread.
                    AutoDiscoverInfo adi = AutoDiscoverInfo.find(emailAddr,
                            ExchangeSyncSources.getPackageName(accountType));
                    
                    if (adi != null)
                    {
                        // Fills the account in a crossed pairing that onAccountOperation and
                        // saveWizardAccount read back the same way: certificate holds the user
                        // name, domain the server name, password the domain, serverHost the email
                        // and syncKey the typed password.
                        account = new ExchangeAccount();
                        account.certificate = AutoDiscoverInfo.getUserName(emailAddr, adi);
                        account.domain = adi.serverName;
                        account.password = adi.domain;
                        account.useSsl = adi.useSsl;
                        account.serverHost = emailAddrField.getText().toString();
                        account.syncKey = passwordField.getText().toString();

                        MessageThread mt = new MessageThread();
                        // The handler gets message 2 when the thread finishes; the screen moves to
                        // tab 2 at once without waiting for it.
                        mt.setMessage(handler.obtainMessage(2));
                        mt.start();

                        setCurrentTab(2);
                    }
                    else
                    {
                        // Runs the email field's focus-lost handling by hand before the connection
                        // test starts.
                        focusListener.onFocusChange(emailAddrField, false);

                        // Without preset data the address is tested by TestConnectionThread, which
                        // reports as message 1, and the screen moves to tab 1.
                        TestConnectionThread tct = new TestConnectionThread();
                        tct.setMessage(handler.obtainMessage(1));
                        tct.start();

                        setCurrentTab(1);
                    }
                }
            }
        }
        else if (view == footerButtonLeft)
        {
            // For WindowsLive the left button reads Previous (see reLayout) and just returns 200
            // to the caller.
            if (!TextUtils.isEmpty(accountType) && accountType.equals("WindowsLive"))
            {
                setResult(200);
                finish();
            }
            else
            {
                // Otherwise it opens manual setup, passing the typed address, password and any
                // server extras this activity was started with.
                Intent intent = new Intent();
                intent.setClass(this, com.htc.android.mail.easclient.ExchangeFullSetting.class);
                intent.putExtra("intent.eas.from_where", fromWhere);
                intent.putExtra("IsFromAutoDiscoverSetting", true);
                intent.putExtra("CallingActivity", callingActivity);
                intent.putExtra("schedule", syncSchedule);
                intent.putExtra("extra.mail.eas.account_type", accountType);
                intent.putExtra("emailAddr", emailAddrField.getText().toString().trim());
                intent.putExtra("password", passwordField.getText().toString());

                // Save information we collect from the intent
                Intent i = getIntent();
                if (i != null)
                {
                    if (i.hasExtra("serverAddr"))
                    {
                        intent.putExtra("serverAddr", i.getStringExtra("serverAddr"));
                    }
                    if (i.hasExtra("username"))
                    {
                        intent.putExtra("username", i.getStringExtra("username"));
                    }
                    if (i.hasExtra("domain"))
                    {
                        intent.putExtra("domain", i.getStringExtra("domain"));
                    }
                    if (i.hasExtra("useSSL"))
                    {
                        // useSSL is copied with true as the fallback value.
                        intent.putExtra("useSSL", i.getBooleanExtra("useSSL", true));
                    }
                }

                // Save current step to new activity
                intent.putExtra("progressStatus", SetupStep.CREATE_FULL_SETTING.toString());
                intent.putExtra("intent.eas.mode.wizard", false);

                // Call Activity Startup
                int requestCode = REQUEST_CODE_DEFAULT;
                // With device flag one set, the caller's activity_request_code is reused and
                // forwarded; onActivityResult only acts on REQUEST_CODE_DEFAULT and 3002, so
                // results under other codes only trigger the relayout there.
                if(MailSettings.isDeviceFlagOneSet() && getIntent() != null)
                {
                    requestCode = getIntent().getIntExtra("activity_request_code", REQUEST_CODE_DEFAULT);
                    intent.putExtra("activity_request_code", requestCode);
                }
                startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Back cancels the whole setup with result 200, then still passes the key on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (debug) {
                    EasLog.debug(className, accountId, "onKeyDown(): KeyEvent.back");
                }

                cancelSetup();

                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Configuration changes are handled in place, so the overlap layout and footer background are
     * refreshed rather than rebuilt; both are null until initViews has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        if (overlapLayout != null)
        {
            overlapLayout.refreshLayout();
        }
        if (footerBar != null)
        {
            footerBar.updateBackgroundStyle(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (debug) {
            EasLog.debug(className, accountId,
                    "onActivityResult(" + requestCode + "," + resultCode + ")");
        }

        // Results under other request codes skip straight to the relayout at the end.
        if (requestCode == REQUEST_CODE_DEFAULT || requestCode == 3002)
        {
            if (resultCode != 200)
            {
                // 101 carries an account parcel: a present one is handed to the authenticator, an
                // absent one cancels it, and either way the result is forwarded and this screen
                // closes.
                if (resultCode == 101)
                {
                    setResult(resultCode, intent);
                    Account account = intent.getParcelableExtra("account");
                    if (account == null) {
                        cancelAuthenticator();
                    } else {
                        setAuthenticatorResult(account);
                    }
                    finish();
                }
                else if (resultCode == RESULT_RETRY) { // go back to account info page
                    // RESULT_RETRY keeps this screen open at AUTO_DISCOVER and refills whichever
                    // fields ExchangeFullSetting sent back.
                    setupStep = SetupStep.AUTO_DISCOVER;
                    String emailAddr = intent.getStringExtra("emailAddr");
                    if (emailAddr != null)
                    {
                        emailAddrField.setText(emailAddr);
                    }
                    String password = intent.getStringExtra("password");
                    if (password != null)
                    {
                        passwordField.setText(password);
                    }
                } 
                else
                { 
                    // Any other code except 200 cancels the authenticator and passes the result
                    // up; 200 leaves this screen open.
                    cancelAuthenticator();
                    setResult(resultCode, intent);
                    finish();
                }
            }
        }

        // Runs for every result, including ignored request codes.
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainScreen);

        layout.requestLayout();
    }

    @Override
    protected void initViews()
    {
        setContentView(R.layout.specific_server_setting_atuodiscover);
        if("WindowsLive".equals(accountType)) 
        {
            setupActionBar(R.string.newWindowsliveAccount);
        } 
        else 
        {
            setupActionBar(R.string.newExchangeAccount);
        }
        // The action bar shares clickListener with no footer button; the footer buttons use this
        // activity's onClick.
        setActionBarListener(clickListener);
        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        passwordItem = (AccountSetupPasswordItem) findViewById(R.id.email_password);
        passwordField = passwordItem.passwordField;

        // Must be assigned before restoreWizardAccount, which writes into both fields.
        emailAddrField = (HtcAutoCompleteTextView) findViewById(R.id.edt_email_addr);

        // Restore wizard account
        restoreWizardAccount();

        footerBar = (MailFooterBar) findViewById(R.id.mailFooterBar);
        footerBar.setButtonCount(2);
        footerBar.setDividerEnabled(true);
        footerBar.updateBackgroundStyle(this);
        
        // Button 0 is the left manual-setup or Previous button and button 1 is Next; onClick tells
        // them apart by identity.
        footerButtonLeft = footerBar.getButton(0);
        footerButton = footerBar.getButton(1);
        footerButtonLeft.setOnClickListener(this);
        footerButton.setOnClickListener(this);
        // Next starts disabled and unfocusable; reLayout ends with updateNextButton.
        footerButton.setEnabled(false);
        footerButton.setFocusable(false);

        // One textWatcher watches both fields.
        emailAddrField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        emailAddrField.setOnFocusChangeListener(focusListener);
        emailAddrField.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**
     * Guards against being called after destroy or before initViews has assigned the widgets, and
     * returns without changes in either case.
     */
    @Override
    protected void reLayout()
    {
        if (activityDestroyed)
        {
            if (debug)
            {
                EasLog.debug(className, accountId, "activity is destroyed");
            }
            return;
        }

        if (emailAddrField == null || passwordField == null || footerButtonLeft == null || footerButton == null)
        {
            if (debug)
            {
                EasLog.debug(className, accountId, "widget is null");
            }
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)emailAddrField.getLayoutParams();
        emailAddrField.requestFocus();
        emailAddrField.setVisibility(View.VISIBLE);
        emailAddrField.setHint(getString(R.string.email_addr_label));

        passwordField.setVisibility(View.VISIBLE);
        passwordField.setHint(getString(R.string.password_label));
        
        // WindowsLive shows the service selector and a Previous button; other types get the manual
        // setup button.
        if(accountType != null && accountType.equals("WindowsLive")) {
            footerButtonLeft.setText(R.string.previous);
            setupServiceSelector();
        }
        else
            footerButtonLeft.setText(R.string.ec_manual_setup);

        footerButton.setText(R.string.common_next);

        emailAddrField.setNextFocusDownId(passwordField.getId());

        // Values saved across re-creation overwrite anything restoreWizardAccount put in the
        // fields; onClick clears savedState, so this repeats only until the first click.
        if (savedState != null)
        {
            passwordField.setText(savedState.getString("Password"));
            emailAddrField.setText(savedState.getString("EmailAddr"));
        }

        // Ready mail account restore
        if (MailSettings.isDeviceFlagOneSet() && !exchangeSaved && accountInfo != null  
                && HUXUTIL.isAddAccountResult(getIntent()))
        {
            // Runs only when device flag one is set, no Exchange account was saved yet,
            // accountInfo exists and the intent is an add-account result; a non-empty saved
            // address is filled in and focus moves to the password.
            if (MailSettings.debugLog)
            {
                EasLog.debug(className, "account restore");
            }

            if(!TextUtils.isEmpty(accountInfo.emailAddress))
                emailAddrField.setText(accountInfo.emailAddress);
            passwordField.requestFocus();
        }

        updateNextButton();
    }

    /**
     * Shows the service row, wires its button to a dialog listener, then applies the listener's
     * current index, 0 for a new listener, so the button label and email domain start from the
     * first service.
     */
    private void setupServiceSelector(){

        serviceNames = getResources().getStringArray(R.array.select_services);

        serviceItem = (HtcListItem)findViewById(R.id.li_service);
        serviceItem.setVisibility(View.VISIBLE);

        serviceLabel = (HtcListItemLabeledLayout)findViewById(R.id.tv_service);

        serviceButton = (HtcRimButton)findViewById(R.id.btn_service);
        serviceDivider = findViewById(R.id.divider_service);
        serviceDivider.setVisibility(View.VISIBLE);

        ServiceDialogListener listener = new ServiceDialogListener();
        serviceButton.setOnClickListener(new ServiceSelectClickListener(this, listener));
        listener.applyService(listener.getSelectedIndex());
    }

    /**
     * The non-short-circuit | makes both validators always run, so both can move focus when
     * triggerError is set; with an empty address and an empty password both return true and the
     * password, asked last, ends up focused.
     */
    @Override
    protected final boolean isNextEnabled(boolean triggerError)
    {
        // true if any of the fields has an error
        return (validateEmail(R.id.edt_email_addr, triggerError) | validatePassword(triggerError));
    }

    /**
     * Returns true only for an empty password; any non-empty text passes, spaces included.
     */
    private final boolean validatePassword(boolean triggerError)
    {
        boolean hasError = false;
        TextView password = passwordField;
        if (password.getText().length() == 0)
        {
            hasError = true;
            if (triggerError)
            {
                password.requestFocus();
            }
        }

        return hasError;
    }

    private final boolean validateEmail(int id, boolean triggerError)
    {
        boolean hasError = false;
        TextView emailAddrView = (TextView) findViewById(id);
        String email = emailAddrView.getText().toString().trim();
        if (email.length() == 0)
        {
            hasError = true;
            if (triggerError)
            {
                emailAddrView.requestFocus();
            }
        }
        else
        {
            Pattern emailPattern = Pattern.compile("(.+)@(.+)");
            final int arobasePosition = email.lastIndexOf('@');

            if ((!emailPattern.matcher(email).find())// if doesn't match the regex
                 || ((arobasePosition != email.indexOf('@')))) // or if @ isn't unique
            {
                hasError = true;
                if (triggerError)
                {
                    emailAddrView.requestFocus();
                }
            }
        }

        return hasError;
    }

    @Override
    protected String getServerAddress()
    {
        String emailAddress = emailAddrField.getText().toString();
        String serverAddrName = null;
        int pos = emailAddress.indexOf("@");
        if (pos >= 0)
        {
            serverAddrName = emailAddress.substring(0, pos);
            return serverAddrName;
        }
        return null;
    }

    @Override
    protected void onAccountOperation(EasPimService pimService, Message msg)
    {
        // Copies the account's crossed fields into the shared current* values for the duration of
        // testServer. All of them are cleared again below, whether the call succeeds or throws.
        currentEmailAddr = account.serverHost;
        currentServerAddr = account.domain;
        currentUserName = account.password;
        currentDomain = account.certificate;
        currentPassword = account.syncKey;
        defaultFlag = account.useSsl;

        // Reported as -11 when no PIM service is bound, so the handler always receives a result,
        // even when testServer is never called.
        int msgReturn = -11;

        try
        {
            if (pimService != null)
            {
                // Stamps this screen's accountId on the account before the test; the same id is
                // also passed as a separate argument.
                account.accountId = accountId;
                msgReturn = pimService.testServer(account, accountId);
            }
            msg.arg1 = msgReturn;
            msg.sendToTarget();
        } catch (Exception e) {
            EasLog.error(null, accountId, e.getMessage());
            msg.arg1 = -3;
            msg.sendToTarget();
        }

        currentEmailAddr = null;
        currentServerAddr = null;
        currentUserName = null;
        currentDomain = null;
        currentPassword = null;
        defaultFlag = null;
    }

    /**
     * Applies auto-discover arguments: builds an account from the bundle, fills the fields,
     * persists the wizard account, closes open dialogs and moves on to sync settings. A null
     * account is only logged and the screen stays as it is.
     */
    @Override
    protected void onArgumentsLoaded(Bundle savedArguments) 
    {
        if (debug)
        {
            EasLog.debug(className, "processEndAutoDiscoverSuccess");
        }

        ExchangeAccount exchangeAccount = AccountBuilder.createAccount(accountType, savedArguments);
        if (exchangeAccount == null)
        {
            EasLog.error(className, "processEndAutoDiscoverSuccess: ERROR!! account is null");
        }
        else
        {
            emailAddrField.setText(exchangeAccount.serverHost);
            passwordField.setText(exchangeAccount.syncKey);

            // Passes the account's fields in the same crossed pairing as the Next path: domain as
            // server name, certificate as user name, password as domain. The stored password is
            // read from passwordField, which was set to syncKey just above.
            saveWizardAccountFrom(exchangeAccount.serverHost, 
                                  exchangeAccount.domain,
                                  exchangeAccount.certificate,
                                  exchangeAccount.syncKey,
                                  exchangeAccount.password,
                                  exchangeAccount.useSsl);

            DialogUtil.dismissDialogs(getFragmentManager());

            launchSyncSetting(false);
        }
    }
    
    /**
     * Opens ExchangeFullSetting with the typed credentials and, when given a bundle, the
     * auto-discover and server-test return codes, defaulting to 300 and -3 when absent.
     */
    @Override
    protected void onStateSaved(Bundle savedState)
    {
        // Call ExchangeFullSetting with status as CREATE_FULL_SETTING
        Intent fullSetting = new Intent();
        fullSetting.setClass(this, ExchangeFullSetting.class);
        fullSetting.putExtra("intent.eas.from_where", fromWhere);
        fullSetting.putExtra("IsFromAutoDiscoverSetting", true);
        fullSetting.putExtra("CallingActivity", callingActivity);
        fullSetting.putExtra("schedule", syncSchedule);
        fullSetting.putExtra("emailAddr", emailAddrField.getText().toString().trim());
        fullSetting.putExtra("password", passwordField.getText().toString());

        // Save current step to new activity
        fullSetting.putExtra("progressStatus", SetupStep.CREATE_FULL_SETTING.toString());
        fullSetting.putExtra("intent.eas.mode.wizard", false);

        // Call Activity Startup
        int requestCode = REQUEST_CODE_DEFAULT;
        if(MailSettings.isDeviceFlagOneSet() && getIntent() != null)
        {
            requestCode = getIntent().getIntExtra("activity_request_code", REQUEST_CODE_DEFAULT);
            fullSetting.putExtra("activity_request_code", requestCode);
        }
        if(savedState != null) 
        {
            int autoDiscover_retVal = savedState.getInt("return", 300);
            int testServer_retVal = savedState.getInt("test_server_return", -3);

            if (debug)
            {
                EasLog.debug(className, "processEndAutoDiscoverCreateFullSettingEnd: ad=" + autoDiscover_retVal + "testServer=" + testServer_retVal);
            }

            // If the test succeed, then we use the value return from AutoDiscover
            fullSetting.putExtra("autodiscover_retVal", autoDiscover_retVal);
            fullSetting.putExtra("testserver_retVal", testServer_retVal);

            // Only an auto-discover result of 1 copies server data: the host taken from the server
            // URL, a non-empty domain, the account name as username, and SSL from the URL scheme.
            if(autoDiscover_retVal == 1) 
            {
                String server = savedState.getString("server");
                String server_host = EasCommonUtil.getHostFromUrl(server);
                if(!TextUtils.isEmpty(server_host))
                    fullSetting.putExtra("serverAddr", server_host);

                String domain = savedState.getString("domain");
                if(!TextUtils.isEmpty(domain)) 
                {
                    fullSetting.putExtra("domain", domain);
                }

                String account = savedState.getString("account");
                // username is added whenever a host was found, whatever the account value is.
                if(!TextUtils.isEmpty(server_host))
                    fullSetting.putExtra("username", account);

                // From auto discover, if contains "https" , that must UseSsl is true
                boolean useSsl = TextUtils.isEmpty(server) || !server.startsWith("https") ? false : true;
                // A plain prefix check: a server beginning with https gives true, while one
                // beginning with http, or a null or empty server, gives false.
                fullSetting.putExtra("useSSL", useSsl);
            }
        }

        startActivityForResult(fullSetting, requestCode);
    }
    
    /**
     * Persists the entered credentials before moving to sync settings; this reads the account
     * field set on the Next path.
     */
    @Override
    protected void onSetupStarted() 
    {
        // Save wizard mode information
        saveWizardAccount();
        
        launchSyncSetting(false);
    }
    
    @Override
    protected void onSetupFinished()
    {
        // Completion only switches to tab 10.
        setCurrentTab(10);
    }

    /**
     * Writes the address, the encoded password and the server fields to the EASSetupWizard
     * preferences that restoreWizardAccount reads back; the password comes from the field, not
     * from account.syncKey.
     */
    private void saveWizardAccount()
    {
        Bundle stringData = new Bundle();
        Bundle booleanData = new Bundle();

        // Save wizard account info
        stringData.putString("mailAddress",	emailAddrField.getText().toString());
        stringData.putString("serverName", 	account.domain);
        stringData.putString("userName",		account.certificate);
        stringData.putString("password",		AccountBuilder.encodePassword(passwordField.getText().toString()));
        stringData.putString("domain",			account.password);

        booleanData.putBoolean("useSSL",		account.useSsl);

        SharedPreferencesUtil.saveBundleValues(context, "EASSetupWizard", stringData, null, null, null, booleanData);

        updatePublicAccount(emailAddrField.getText().toString());
    }

    /**
     * The stored password is taken from passwordField, not from the syncKey argument.
     */
    private void saveWizardAccountFrom(String mailAddr, String serverName, String username, String syncKey, String domain, boolean useSsl)
    {
        Bundle stringData = new Bundle();
        Bundle booleanData = new Bundle();

        // Save wizard account info
        stringData.putString("mailAddress",	mailAddr);
        stringData.putString("serverName", 	serverName);
        stringData.putString("userName",		username);
        stringData.putString("password",		AccountBuilder.encodePassword(passwordField.getText().toString()));
        stringData.putString("domain",			domain);

        booleanData.putBoolean("useSSL",		useSsl);

        SharedPreferencesUtil.saveBundleValues(context, "EASSetupWizard", stringData, null, null, null, booleanData);

        updatePublicAccount(mailAddr);
    }

    /**
     * Default values are placed in the bundle before loading; the fields are filled only when both
     * the stored address and the decoded password are non-empty, so a half-saved entry leaves the
     * fields as they were.
     */
    private void restoreWizardAccount()
    {
        Bundle stringData = new Bundle();

        stringData.putString("mailAddress",	"");
        stringData.putString("password",		"");
        SharedPreferencesUtil.loadBundleValues(context, "EASSetupWizard", stringData, null, null, null, null);

        String mailAddress = stringData.getString("mailAddress");
        String password = AccountBuilder.decodePassword(stringData.getString("password"));

        if(!TextUtils.isEmpty(mailAddress) && !TextUtils.isEmpty(password))
        {
            emailAddrField.setText(mailAddress);
            passwordField.setText(password);
        }
    }    

    /**
     * Common exit for Back: result 200, authenticator cancelled, activity finished, in that order.
     */
    final void cancelSetup()
    {
        setResult(200);
        cancelAuthenticator();
        finish();
    }

    /**
     * Keeps the chosen service index across dialog clicks; setupServiceSelector reads it to apply
     * the initial service.
     */
    class ServiceDialogListener implements DialogInterface.OnClickListener {

        int selectedIndex = 0;

        private ServiceDialogListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (debug) {
                EasLog.debug(className, "which="+which);
            }
            // Stores the choice so getSelectedIndex reports it afterwards, then applies it and
            // closes the dialog.
            selectedIndex = which;
            applyService(which);
            dialog.dismiss();
        }

        public int getSelectedIndex(){
            return selectedIndex;
        }


        /**
         * Sets the button label, then rewrites the email field so its domain part follows the
         * chosen service; which must be a valid index into serviceNames.
         */
        private void applyService(int which) {

            String selected = serviceNames[which];
            serviceButton.setText(selected);

            String emailAddress = emailAddrField.getText().toString().trim();

            // An empty address, or one starting with @, becomes @ plus the service label, so a
            // label x gives @x.
            if(TextUtils.isEmpty(emailAddress) || emailAddress.indexOf("@")==0) {
                emailAddress = "@" + selected;
            }

            // Writes only when the text differs, which keeps textWatcher from firing for an
            // unchanged value.
            if(!emailAddress.equals(emailAddrField.getText().toString())) {
                emailAddrField.setText(emailAddress);
            }

            // completeAddress receives the local part: the whole text when there is no @, or what
            // precedes the first @; for @x that is an empty string.
            final int atPos = emailAddress.indexOf('@');
            if (atPos == -1) {
                AccountSetupScreen.completeAddress(emailAddrField, emailAddress, selected);
            } else {
                AccountSetupScreen.completeAddress(emailAddrField, emailAddress.substring(0, atPos), selected);
            }
        }


    }

}
