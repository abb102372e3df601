/*
 * Runs the Exchange or Windows Live server-settings screen, in one of two modes chosen by
 * setupStep. In SETTING mode it edits an existing account: reLayout loads the account from the
 * bound service, saveAccountToService writes it back, and a sync is then started. In
 * CREATE_FULL_SETTING mode it collects new-account details: the Next button runs testServer on a
 * background thread through onAccountOperation, and onSetupStarted saves the form to the
 * "EASSetupWizard" preferences and moves on to sync settings. The form can be filled from five
 * places, applied in reLayout in this order so that later ones win: the service account or intent
 * extras, then saved instance state, then the restore-flag path. The text boxes map crosswise onto
 * ExchangeAccount fields, and that one mapping is shared by reLayout, onAccountOperation and
 * saveAccountToService.
 */
package com.htc.android.mail.easclient;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcListItemSingleText;
import com.htc.lib1.popup.widget.HtcRimButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Setup and edit activity whose base class drives the service binding, handler and tab switching;
 * this subclass supplies the form, its validation and what is sent to the service.
 */
public class ExchangeFullSetting extends AbstractExchangeSetupActivity {

    /**
     * Label color used to clear the red error mark. It is static, so every instance shares it, and
     * initViews replaces it with the email label's own color.
     */
    private static int labelColor = 0xff666563;  // default color
    /**
     * Smaller screen side in pixels; -1 means not yet measured. Once set it is never reset here,
     * so later instances reuse the first measurement.
     */
    private static int cachedScreenSize = -1;

    protected HtcAutoCompleteTextView accountNameEdit;
    protected HtcAutoCompleteTextView serverEdit;
    protected HtcAutoCompleteTextView userNameEdit;
    protected HtcAutoCompleteTextView domainEdit;
    protected HtcCheckBox useSslCheckBox;

    /**
     * Root layout that is refreshed on configuration changes so its insets follow the new window.
     */
    public MailOverLapLayout overlapLayout;
    private HtcListItemSingleText useSslText;
    private HtcListItem useSslListItem;
    private HtcRimButton selectCertButton;
    private HtcImageButton removeCertButton;
    private com.htc.lib1.cc.widget.t actionBar;


    /**
     * Set from the "intent.eas.auth_fail" extra; in SETTING mode it moves the first focus to the
     * password box instead of the account name.
     */
    private boolean authFailed = false;
    /**
     * Defaults to true when the intent has no "intent.eas.mode.wizard" extra. When false and the
     * service reports state 1, the step is switched to CREATE_FULL_SETTING before sync settings
     * open.
     */
    private boolean wizardMode = true;
    /**
     * When true, onServiceReady leaves setupStep as readIntent set it, and reLayout copies the
     * auto discover extras into the form.
     */
    private boolean fromAutoDiscover = false;

    /**
     * Alias of the chosen client certificate; null or empty means none. updateCertificateView
     * shows either this alias or the select button.
     */
    String clientCertAlias = null;

    /**
     * Footer with two buttons: index 0 is the left (previous or discard) button and index 1 the
     * right (next or save) button.
     */
    private MailFooterBar footerBar = null;

    /**
     * Focus listener set on the email box in initViews.
     */
    View.OnFocusChangeListener emailFocusListener = new FocusLostValidator(this);
    /**
     * Attached to the whole SSL list item, so a tap anywhere on the row reaches it, not only on
     * the check box.
     */
    private View.OnClickListener sslClickListener = new SslToggleClickListener(this);

	@Override
	protected void onServiceReady() {
		// Any exception in this method is only logged, so a failure leaves the screen in whatever
		// state it reached.
		try {
			if (savedState != null) {
                // A recreated activity resumes the step it had, stored as the enum's name; valueOf
                // throws if the key holds an unknown name, and the outer catch absorbs that.
                setupStep = SetupStep.valueOf(savedState.getString("ProgressStatus"));
            } else {

            	if (!fromAutoDiscover) {
            	    setupStep = SetupStep.SETTING;
            	}

                try {
                	int curState = easService.getProgressing();

                	// State 4 restores the form with the values cached by testServer. State 1
                	// goes straight on to sync settings.
                	if(curState == 4) {
                        // The form is filled after this reLayout; the reLayout at the end of the
                        // method runs again over these values, and in CREATE_FULL_SETTING it only
                        // fills empty server or user boxes from the email address (auto discover
                        // extras aside).
                        setCurrentTab(2);
                        setupStep = SetupStep.CREATE_FULL_SETTING;
                        reLayout();

                		if (currentEmailAddr != null) {
                			emailAddrField.setText(currentEmailAddr);
                		}
                		if (currentServerAddr != null) {
                			serverEdit.setText(currentServerAddr);
                		}
                		// The boxes are filled crosswise to match how testServer stored the
                		// current* fields.
                		if (currentUserName != null) {
                			domainEdit.setText(currentUserName);
                		}
                		if (currentDomain != null) {
                			userNameEdit.setText(currentDomain);
                		}
                		if (currentPassword != null) {
                			passwordField.setText(currentPassword);
                		}
                		if (defaultFlag != null) {
                			useSslCheckBox.setChecked(defaultFlag);
                		}
                	}
                	else if(curState == 1) {
                	    if (!wizardMode)
                	        setupStep = SetupStep.CREATE_FULL_SETTING;
                		launchSyncSetting(true);
                	}
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }

            // Clears any error notification for this account once the service is available.
            easService.cancelErrorNotification(accountId);

    		setVisible(true);
    		reLayout();
            // serviceBound is cleared after the first layout pass.
            serviceBound = false;
        } catch (Exception e) {
        	EasLog.e(className, this.toString());
            e.printStackTrace();
        }
	}

	@Override
	protected void readIntent() {
		// Defaults used when the intent carries nothing: a new full setting with a sync schedule
		// of 1.
		setupStep = SetupStep.CREATE_FULL_SETTING;
        syncSchedule = 1;

        Intent intent = getIntent();
        if (intent != null) {
	        String status = intent.getStringExtra("progressStatus");
	        if (status != null) {
	        	// An explicit "progressStatus" extra replaces the default step and must name a
	        	// SetupStep constant, or valueOf throws.
	        	setupStep = SetupStep.valueOf(status);
	        }
	        authFailed = intent.getBooleanExtra("intent.eas.auth_fail", false);
	        wizardMode = intent.getBooleanExtra("intent.eas.mode.wizard", true);
	        fromAutoDiscover = intent.getBooleanExtra("IsFromAutoDiscoverSetting", false);
	        // if test server get logon error, check if request client certificate
	        int autodiscoverRetVal = intent.getIntExtra(
	                "autodiscover_retVal", 300);
	        int testServerRetVal = intent.getIntExtra(
	                "testserver_retVal", -3);
	        // Only this exact pair of results opens tab 34; the defaults 300 and -3 never match,
	        // so missing extras leave the tab alone.
	        if (autodiscoverRetVal == 1 &&
	        	testServerRetVal == -8) {
	            if (debug) EasLog.debug(className, "init: request client certificate");
	            setCurrentTab(34);
	        }
        }

        // The parent reads the intent after this class has set its own fields.
        super.readIntent();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Only four form fields and the alias are written here; reLayout reads these keys plus
		// AccountName, EmailAddr and Password from savedState.
		bundle.putString("SvrName", serverEdit.getText().toString());
		bundle.putString("UserName", userNameEdit.getText().toString());
		bundle.putString("Domain", domainEdit.getText().toString());
		bundle.putBoolean("UseSSL", useSslCheckBox.isChecked());
		// The alias is stored only when set; reLayout reads it back, and a missing key gives
		// null.
		if (clientCertAlias != null) bundle.putString("clientCert", clientCertAlias);
	}

    @Override
    public void onClick(View v) {
        // The saved state is dropped so that a later reLayout will not overwrite what the user
        // just entered with restored values.
        savedState = null;
        // Next or Save button. In SETTING, validation comes before the network check; in
        // CREATE_FULL_SETTING the network is checked first. isNextEnabled returns true when a
        // field is invalid, which shows an error tab and stops.
        if (v == footerButton) {
            if (setupStep == SetupStep.SETTING) {
                if (isNextEnabled(true)) {
                	setCurrentTab(31);
                	return;
                }
                else {
                    if (!checkNetwork()) {
                        return;
                    }
                	// The server test runs off the UI thread: the thread carries handler message
                	// 2, and tab 2 is shown while it runs.
                	MessageThread obj = new MessageThread();
                    Message msg = handler.obtainMessage(2);
                    obj.setMessage(msg);
                    obj.start();
                    setCurrentTab(2);
                }
            } else if (setupStep == SetupStep.CREATE_FULL_SETTING) {
                if (!checkNetwork()) {
                    return;
                }
                if (isNextEnabled(true)) {
                	setCurrentTab(30);
                    return;
                }
            }
            // Reached only in CREATE_FULL_SETTING after both checks passed; the SETTING branch
            // never falls through here because setupStep is unchanged.
            if (setupStep == SetupStep.CREATE_FULL_SETTING) {
                MessageThread obj = new MessageThread();
                Message msg = handler.obtainMessage(2);
                obj.setMessage(msg);
                obj.start();
                setCurrentTab(2);
            }
        } else if (v == footerButtonLeft) {
            // Previous button. From the full setting step the typed email and password go back to
            // the caller with RESULT_RETRY, so the earlier screen can be filled again; in all
            // other cases the activity just finishes.
            if (setupStep == SetupStep.CREATE_FULL_SETTING &&
                emailAddrField != null && emailAddrField.getText() != null &&
                passwordField != null && passwordField.getText() != null) {

                Intent intent = new Intent();
                intent.putExtra("emailAddr", emailAddrField.getText().toString());
                intent.putExtra("password", passwordField.getText().toString());
                setResult(ExchangeSvrSetting.RESULT_RETRY, intent);
                finish();
            }
            else if (setupStep == SetupStep.SETTING) finish();
            else finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (debug) EasLog.debug(className, accountId, "onKeyDown(): KeyEvent.back");

            // Same hand-back as the Previous button. super.onKeyDown is still called after finish,
            // so the default back handling also runs.
            if (setupStep == SetupStep.CREATE_FULL_SETTING &&
                emailAddrField != null && emailAddrField.getText() != null &&
                passwordField != null && passwordField.getText() != null) {

                Intent intent = new Intent();
                intent.putExtra("emailAddr", emailAddrField.getText().toString());
                intent.putExtra("password", passwordField.getText().toString());
                setResult(ExchangeSvrSetting.RESULT_RETRY, intent);
                finish();
            }

            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if (debug) EasLog.debug(className, accountId, "onActivityResult(" + requestCode + "," + resultCode + ")");

        // Results of the default request and of request 3002. Result 200 and REQUEST_CODE_RETRY
        // leave the screen as is. Result 101 passes the result on and reports the "account" extra
        // to the authenticator, or cancels it when that extra is absent. Any other result cancels,
        // passes the result on and finishes.
        if (requestCode == REQUEST_CODE_DEFAULT ||
            requestCode == 3002) {

            if (resultCode == 200) {
            } else if (resultCode == 101) {
                setResult(resultCode, intent);
                Account acct = (Account)intent.getParcelableExtra(
                        "account");
                if (acct == null) {
                    cancelAuthenticator();
                } else {
                    setAuthenticatorResult(acct);
                }
                finish();
            } else if (resultCode == REQUEST_CODE_RETRY) {
            } else {
                cancelAuthenticator();
                setResult(resultCode, intent);
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CLIENT_CERT) {
            // Request client certificate
        	if (resultCode == RESULT_OK) {
                // A missing intent or an empty alias returns early, keeping the old alias and
                // skipping the relayout below.
                if (intent == null) {
                    EasLog.e(className, "onActivityResult:intent null,request="+requestCode);
                    return;
                }

                String alias = intent.getStringExtra("CertificateRequestor.alias");

                if (TextUtils.isEmpty(alias)) {
                    EasLog.e(className, "onActivityResult: alias null or empty");
                    return;
                }
                // use certificate
                clientCertAlias = alias;
                updateCertificateView();
            }
        }

        // Every path that does not return early asks the main screen to lay out again, so shown or
        // hidden rows take effect.
        LinearLayout mainScreen;
        mainScreen = (LinearLayout)findViewById(R.id.mainScreen);
        mainScreen.requestLayout();
    }

	@Override
	protected void initViews() {
		setContentView(R.layout.main_server_setting);
		// Only the exact account type "WindowsLive" gets its own title and hints; every other
		// value uses the Exchange text.
		if ("WindowsLive".equals(accountType)) {
            setupActionBar(R.string.newWindowsliveAccount);
        } else {
            setupActionBar(R.string.newExchangeAccount);
        }
        overlapLayout = (MailOverLapLayout)findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        accountNameEdit = (HtcAutoCompleteTextView)findViewById(R.id.edt_accountname);
        accountNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailAddrField = (HtcAutoCompleteTextView)findViewById(R.id.edt_email_addr);
        serverEdit = (HtcAutoCompleteTextView)findViewById(R.id.edt_exchange_svr);
        userNameEdit = (HtcAutoCompleteTextView)findViewById(R.id.edt_user_id);
        passwordField = (HtcAutoCompleteTextView)findViewById(R.id.password);
        domainEdit = (HtcAutoCompleteTextView)findViewById(R.id.edt_domain_name);
        useSslCheckBox = (HtcCheckBox)findViewById(R.id.chk_use_ssl);
        useSslListItem = (HtcListItem)findViewById(R.id.chk_use_ssl_listitem);
        useSslListItem.setOnClickListener(sslClickListener);
        useSslListItem.setLastComponentAlign(true);
        useSslText = (HtcListItemSingleText)findViewById(R.id.use_ssl);
        useSslText.setText(R.string.mail_use_ssl);

        if ("WindowsLive".equals(accountType)) {
            serverEdit.setHint(getString(R.string.wl_server_name_hint));
            userNameEdit.setHint(getString(R.string.wl_user_name_hint));
        }

        // The initial SSL state comes from the inherited useSsl flag; restoreWizardState and
        // reLayout may replace it later.
        if (useSsl) useSslCheckBox.setChecked(true);
        else useSslCheckBox.setChecked(false);

        String s = getString(R.string.client_cert_label);
        s = com.htc.lib1.cc.d.a.a_2.a(this, s);
        ((TextView)findViewById(R.id.cert_label)).setText(s);

        selectCertButton = (HtcRimButton)findViewById(R.id.btn_select_cert);
        selectCertButton.setOnClickListener(
        	new ExchangeFullSettingClickListener(this));
        // With a button count of zero the remove button width is 14.7% of the smaller screen side;
        // for example, 1080 gives 158 pixels.
        int width = computeButtonWidth(this, 0);

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        removeCertButton = (HtcImageButton)findViewById(R.id.btn_remove_cert);
        removeCertButton.setLayoutParams(params);
        removeCertButton.setOnClickListener(
            new ClearClientCertClickListener(this));
        // restore saved wizard state
        restoreWizardState();

        HtcListItemLabeledLayout itemLayout = (HtcListItemLabeledLayout)findViewById(R.id.tv_email_addr);
        TextView tv = (TextView)itemLayout.getChildAt(0);
        // The label's current color for its present state becomes the shared labelColor, with 0 if
        // no color matches that state.
        labelColor = tv.getTextColors().getColorForState(tv.getDrawableState(), 0);

        footerBar = (MailFooterBar) findViewById(R.id.mailFooterBar);
        footerBar.setButtonCount(2);
        footerBar.setDividerEnabled(true);
        footerBar.updateBackgroundStyle(this);
        footerButtonLeft = footerBar.getButton(0);
        footerButton = footerBar.getButton(1);

        footerButtonLeft.setOnClickListener(this);
        footerButton.setOnClickListener(this);
        // The Next button starts disabled and unfocusable; updateNextButton, called at the end of
        // reLayout, sets its state from the fields.
        footerButton.setEnabled(false);
        footerButton.setFocusable(false);

        accountNameEdit.addTextChangedListener(textWatcher);
        emailAddrField.addTextChangedListener(textWatcher);
        serverEdit.addTextChangedListener(textWatcher);
        domainEdit.addTextChangedListener(textWatcher);
        userNameEdit.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        emailAddrField.setOnFocusChangeListener(emailFocusListener);

        emailAddrField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        // The server box gets a focus listener of its own, in addition to the text watcher.
        serverEdit.setOnFocusChangeListener(new SelectAllOnFocusListener(this));
        serverEdit.setInputType(2369);

        domainEdit.setInputType(2369);
	}

    private void setActionBarTitle(int titleId) {
        // Does nothing while the actionBar field is null.
        if (actionBar != null) {
            actionBar.setPrimaryText(titleId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlapLayout != null) overlapLayout.refreshLayout();
        if (footerBar != null) footerBar.updateBackgroundStyle(this);
    }

	/**
	 * Rebuilds the screen for the current step. It returns without changes if the activity is
	 * destroyed, any form widget is still null, or the service is not bound.
	 */
	@Override
	protected void reLayout() {

        // check if activity is destroyed, if so, return
        if (activityDestroyed) {
        	if (debug) EasLog.debug(className, accountId, "activity is destroyed");
            return;
        }

        Intent intent = getIntent();

        // init view
        if (emailAddrField == null || serverEdit == null ||
            userNameEdit == null || passwordField == null ||
            domainEdit == null || useSslCheckBox == null ||
            footerButtonLeft == null || footerButton == null) {
        	if (debug) EasLog.debug(className, accountId, "widget is null");
            return;
        }

        // Each labeled row keeps its label as child 0; these labels are shown and re-colored
        // below.
        HtcListItemLabeledLayout itemLayout = (HtcListItemLabeledLayout)findViewById(R.id.tv_email_addr);
        TextView emailAddrLabel = (TextView)itemLayout.getChildAt(0);

        itemLayout = (HtcListItemLabeledLayout)findViewById(R.id.tv_exchange_svr);
        TextView serverLabel = (TextView)itemLayout.getChildAt(0);

        itemLayout = (HtcListItemLabeledLayout)findViewById(R.id.tv_user_id);
        TextView userIdLabel = (TextView)itemLayout.getChildAt(0);

        itemLayout = (HtcListItemLabeledLayout)findViewById(R.id.tv_user_pwd);
        TextView passwordLabel = (TextView)itemLayout.getChildAt(0);

        ExchangeAccount acct = null;
        try {
            // check service binding
            if (easService == null) {
            	return;
            }
            else {
                // A RemoteException leaves acct null, so the SETTING-only branches are skipped and
                // the screen gets the Previous and Next labels.
                acct = easService.getAccountInfo(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        emailAddrLabel.setTextColor(labelColor);
        emailAddrLabel.setVisibility(View.VISIBLE);
        passwordLabel.setVisibility(View.VISIBLE);

        // init view state
        emailAddrField.setVisibility(View.VISIBLE);
        emailAddrField.setHint(getString(R.string.email_addr_hint));
        serverLabel.setVisibility(View.VISIBLE);

        serverEdit.setVisibility(View.VISIBLE);
        userIdLabel.setVisibility(View.VISIBLE);
        userNameEdit.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setHint(getString(R.string.password_hint));
        emailAddrField.setNextFocusDownId(serverEdit.getId());

        // The domain row is hidden when the stored value that fills the domain box (acct.password,
        // see below) is empty; the show-password row is always hidden when editing.
        if (setupStep == SetupStep.SETTING && acct != null) {
            if (acct.password == null || TextUtils.isEmpty(acct.password)) {
                findViewById(R.id.li_domain_name).setVisibility(View.GONE);
                findViewById(R.id.domain_divider).setVisibility(View.GONE);
            }
			findViewById(R.id.show_pwd_listitem).setVisibility(View.GONE);
            setActionBarTitle(R.string.editAccount);
            footerButtonLeft.setText(R.string.discard_chg);
            footerButton.setText(R.string.save);
        } else {
            findViewById(R.id.li_domain_name).setVisibility(View.VISIBLE);
            footerButtonLeft.setText(R.string.previous);
            footerButton.setText(R.string.common_next);
        }

        useSslListItem.setVisibility(View.VISIBLE);
        footerButtonLeft.setVisibility(View.VISIBLE);

        // In edit mode the account's stored values fill the form, and setFieldsEnabled(false) then
        // locks every box except account name and password.
        if (setupStep == SetupStep.SETTING && acct != null) {
        	//field
        	accountNameEdit.setVisibility(View.VISIBLE);
        	accountNameEdit.setText(acct.userName);
        	accountNameEdit.selectAll();
            // lastError holds the account's current name so that onSetupStarted can leave it out
            // of the name-in-use check.
            lastError = acct.userName;

            emailAddrField.setText(acct.serverHost);
            serverEdit.setText(acct.domain);
            domainEdit.setText(acct.password);
            userNameEdit.setText(acct.certificate);
            passwordField.setText(acct.syncKey);
            useSslCheckBox.setChecked(acct.useSsl);
            clientCertAlias = acct.inboxFolderId;
            if (authFailed) passwordField.requestFocus();
            else accountNameEdit.requestFocus();
            setFieldsEnabled(false);
        } else if (setupStep == SetupStep.CREATE_FULL_SETTING) {
        	// A new account has no account name row. Each auto discover extra is copied only when
        	// present, so absent ones keep what is already in the box.
        	findViewById(R.id.li_accountname).setVisibility(View.GONE);
            findViewById(R.id.account_name_divider).setVisibility(View.GONE);
            // values passed from auto discover setting
            if (fromAutoDiscover) {
                if (intent.hasExtra("emailAddr")) {
            	    emailAddrField.setText(intent.getStringExtra("emailAddr"));
                }
                if (intent.hasExtra("password")) {
            	    passwordField.setText(intent.getStringExtra("password"));
                }
                if (intent.hasExtra("serverAddr")) {
            	    serverEdit.setText(intent.getStringExtra("serverAddr"));
                }

                if (intent.hasExtra("username")) {
                    userNameEdit.setText(intent.getStringExtra("username"));
                }

                if (intent.hasExtra("domain")) {
                    domainEdit.setText(intent.getStringExtra("domain"));
                }

                if (intent.hasExtra("useSSL")) {
            	    useSslCheckBox.setChecked(intent.getBooleanExtra("useSSL", true));
                }

                if (intent.hasExtra("clientCert")) {
                    // use client certificate if has one
                    String alias = intent.getStringExtra("clientCert");
                    if (!TextUtils.isEmpty(alias)) {
                        clientCertAlias = alias;
                    }
                }
            }

            // Runs after the extras so it fills only the server and user name boxes that are still
            // empty.
            fillFromEmailAddress();
        }

        // Saved state is applied after the step-specific values and so overrides them; onClick
        // sets savedState to null, so a later reLayout skips this.
        if (savedState != null) {
            // restore saved instance state
            accountNameEdit.setText(savedState.getString("AccountName"));
            emailAddrField.setText(savedState.getString("EmailAddr"));
            serverEdit.setText(savedState.getString("SvrName"));
            userNameEdit.setText(savedState.getString("UserName"));
            passwordField.setText(savedState.getString("Password"));
            domainEdit.setText(savedState.getString("Domain"));
            useSslCheckBox.setChecked(savedState.getBoolean("UseSSL"));
            // use client certificate if has one
            clientCertAlias = savedState.getString("clientCert");
        }

        // The restore path runs last and writes only non-empty strings, except SSL, which is
        // always set.
        if (DebugFlags.isDeviceFlagOneSet() && !exchangeSaved &&
            accountInfo != null && HUXUTIL.isAddAccountResult(getIntent())) {
        	if (DebugFlags.debugLog) EasLog.debug(className, "account restore");

            if(!TextUtils.isEmpty(accountInfo.emailAddress))
                emailAddrField.setText(accountInfo.emailAddress);
            if(!TextUtils.isEmpty(accountInfo.serverName))
                serverEdit.setText(accountInfo.serverName);
            if(!TextUtils.isEmpty(accountInfo.userName))
                userNameEdit.setText(accountInfo.userName);
            if(!TextUtils.isEmpty(accountInfo.domain))
                domainEdit.setText(accountInfo.domain);
            useSslCheckBox.setChecked(accountInfo.useSsl);

            if (setupStep == SetupStep.AUTO_DISCOVER)
                passwordField.requestFocus();
        }

        // Both calls come last so they see the final alias and field values.
        updateCertificateView();

        updateNextButton();
	}

    /**
     * Only email, server, domain and user name are toggled; the account name and password boxes
     * stay as they are.
     */
    private void setFieldsEnabled(boolean enabled) {
        emailAddrField.setEnabled(enabled);
        emailAddrField.setClickable(enabled);
        emailAddrField.setFocusable(enabled);

        serverEdit.setEnabled(enabled);
        serverEdit.setClickable(enabled);
        serverEdit.setFocusable(enabled);

        domainEdit.setEnabled(enabled);
        domainEdit.setClickable(enabled);
        domainEdit.setFocusable(enabled);

        userNameEdit.setEnabled(enabled);
        userNameEdit.setClickable(enabled);
        userNameEdit.setFocusable(enabled);
    }

    final void fillFromEmailAddress() {
        if (emailAddrField==null || emailAddrField.getText()==null ||
            TextUtils.isEmpty(emailAddrField.getText().toString()))
            return;

        // Surrounding whitespace is removed and written back only when it changed, which avoids a
        // needless text-change event.
        String mailAddress = emailAddrField.getText().toString().trim();
        if(!mailAddress.equals(emailAddrField.getText().toString()))
            emailAddrField.setText(mailAddress);

        int pos = mailAddress.indexOf("@");

        if (pos >= 0) {
            String userName = com.htc.android.mail.eassvc.util.AccountBuilder.extractUserName(mailAddress);
            // The domain is everything after the first '@', so an address ending in '@' gives an
            // empty server name.
            String domainName = mailAddress.substring(pos +1,  mailAddress.length());

            if (userNameEdit.getText().length() == 0 && userName != null) {
                // user name is empty and extract user name from
                // e-mail is successful, set user name to edit box
                userNameEdit.setText(userName);
            }

            if (serverEdit.getText().length() == 0) {
                // server is empty, set domainName to it
                serverEdit.setText(domainName);
            }
        } else {
            // Without an '@' both derived boxes are cleared, even if the user typed them.
            serverEdit.setText("");
            userNameEdit.setText("");
        }
    }

    /**
     * Validates email address, password and, when editing an account, the account name.
     * Returns true if any of them is invalid.
     * */
    @Override
    protected final boolean isNextEnabled(boolean isInputFeedback) {
        // Each check runs even after an earlier one failed, so every invalid label turns red; the
        // last failing field takes focus.
        boolean bError = false;

        // verify email address
        bError |= checkEmailField(R.id.tv_email_addr, R.id.edt_email_addr, isInputFeedback);
        // verify password
        bError |= checkFieldEmpty(R.id.tv_user_pwd, R.id.password, isInputFeedback);
        if (setupStep == SetupStep.SETTING)
            bError |= checkFieldEmpty(R.id.tv_accountname, R.id.edt_accountname, isInputFeedback);

        return bError;
    }

    /**
     * Returns true when the box is empty, coloring the label red and focusing the box only when
     * feedback is asked for; a non-empty box always gets labelColor back.
     */
    private final boolean checkFieldEmpty(int intFieldId, int intTextEditId, boolean bSignFeedback) {
        boolean bError = false;
        HtcListItemLabeledLayout itemLyt = (HtcListItemLabeledLayout)findViewById(intFieldId);
        TextView v = (TextView)itemLyt.getChildAt(0);
        TextView tv = (TextView)findViewById(intTextEditId);
        if (tv.getText().length() == 0) {
            if (bSignFeedback) {
                v.setTextColor(Color.RED);
                tv.requestFocus();
            }
            bError = true;
        } else v.setTextColor(labelColor);
        return bError;
    }

    private final boolean checkEmailField(int intFieldId, int intTextEditId, boolean bSignFeedback) {
        boolean bError = false;
        HtcListItemLabeledLayout itemLyt = (HtcListItemLabeledLayout)findViewById(intFieldId);
        TextView v = (TextView)itemLyt.getChildAt(0);
        TextView tv = (TextView)findViewById(intTextEditId);
        String text = tv.getText().toString().trim();

        if (text.length() == 0) {
            if (bSignFeedback) {
                v.setTextColor(Color.RED);
                tv.requestFocus();
            }
            bError = true;
        } else {
            // The pattern is compiled again on every call.
            Pattern p = Pattern.compile("(.+)@(.+)");
            Matcher matcher = p.matcher(text);
            int lastAt = text.lastIndexOf('@');
            if (!matcher.find() || lastAt!=text.indexOf('@')) {
                if (bSignFeedback) {
                    v.setTextColor(Color.RED);
                    tv.requestFocus();
                }
                bError = true;
            } else v.setTextColor(labelColor);
        }
        return bError;
    }

    @Override
    protected String getServerAddress() {
        return userNameEdit.getText().toString();
    }

	@Override
	protected void onAccountOperation(EasPimService service, Message msg) {
		try {
            if (emailAddrField == null || serverEdit == null ||
                userNameEdit == null || passwordField == null ||
                domainEdit == null || useSslCheckBox == null ||
                emailAddrField.getText() == null || serverEdit.getText() == null ||
                userNameEdit.getText() == null || passwordField.getText() == null ||
                domainEdit.getText() == null || useSslCheckBox.getText() == null) {
                return;
            }

            // These cached copies are set only while testServer runs and are cleared after it;
            // onServiceReady reads them back when the service reports state 4.
            currentEmailAddr = emailAddrField.getText().toString();
            currentServerAddr = serverEdit.getText().toString();
            currentUserName = domainEdit.getText().toString();
            currentDomain = userNameEdit.getText().toString();
            currentPassword = passwordField.getText().toString();
            defaultFlag = useSslCheckBox.isChecked();

            // If no service is given, -11 is sent; any exception sends -3 instead. Either way the
            // handler message is always delivered with arg1 set.
            int retVal = -11;
            if (service != null) {
                // ExchangeAccount fields are filled from boxes whose names do not match the field
                // names. saveAccountToService and the SETTING branch of reLayout use the same
                // mapping, so all three must stay in step.
                ExchangeAccount acct = new ExchangeAccount();
                acct.accountId = accountId;
                acct.serverHost = emailAddrField.getText().toString();
                acct.domain = serverEdit.getText().toString();
                acct.password = domainEdit.getText().toString();
                acct.certificate = userNameEdit.getText().toString();
                acct.syncKey = passwordField.getText().toString();
                acct.useSsl = useSslCheckBox.isChecked();
                // An empty alias leaves inboxFolderId unset, so no certificate goes with the test.
                if (!TextUtils.isEmpty(clientCertAlias)) {
                    acct.inboxFolderId = clientCertAlias;
                }

                retVal = service.testServer(acct, accountId);
            }
            msg.arg1 = retVal;
            msg.sendToTarget();
        } catch (Exception e) {
        	EasLog.e(null, accountId, e.getMessage());
            msg.arg1 = -3;
            msg.sendToTarget();
        }

        // The caches are cleared on every path, including after an exception.
        currentEmailAddr = null;
        currentServerAddr = null;
        currentUserName = null;
        currentDomain = null;
        currentPassword = null;
        defaultFlag = null;
	}

	@Override
	protected void onArgumentsLoaded(Bundle b) {
		// Auto discover results arrive as a bundle; "account" fills the user name box.
		String emailaddr = b.getString("email");
		String server = b.getString("server");
		String domain = b.getString("domain");
		String userid = b.getString("account");
		String password = b.getString("password");
		String retServer = EasCommonUtil.getHostFromUrl(server);
		boolean defaultflag = false;

		if (debug) EasLog.debug(className, accountId, "---> autodiscover get server=" +
							server);
		if (server.startsWith("https")) defaultflag = true;

		// set returned value into the screen
		emailAddrField.setText(emailaddr);
		serverEdit.setText(retServer);
		useSslCheckBox.setChecked(defaultflag);
		userNameEdit.setText(userid);
		passwordField.setText(password);
		domainEdit.setText(domain);

		// save wizard state
		submitWizardAccount(emailaddr, retServer, userid, password, domain,
				            defaultflag);

		// Open dialogs are closed before moving on to sync settings.
		DialogUtil.dismissDialogs(getFragmentManager());

		// switch to sync setting
		launchSyncSetting(false);

	}

	@Override
	protected void onStateSaved(Bundle b) {
	    // After a save the form is rebuilt, focus moves to the server box, and the soft keyboard
	    // is asked for 300 ms later through the handler.
	    reLayout();
	    serverEdit.requestFocus();
		handler.postDelayed(new ShowSoftInputRunnable(this), 300);
	}

	@Override
	protected void onSetupStarted() {
        // New-account steps store the form for the wizard and go on; editing validates the account
        // name and then saves.
        if (setupStep == SetupStep.CREATE_FULL_SETTING ||
            setupStep == SetupStep.AUTO_DISCOVER) {

            submitWizardForm();
            launchSyncSetting(false);
        } else if (setupStep == SetupStep.SETTING) {
            // Check whether another account already uses the new account name
            if (MailUtils.isAccountNameInUse(this, accountNameEdit.getText().toString(), lastError)) {
                // lastError holds the account's old name, so keeping the same name does not count
                // as in use.
                setCurrentTab(29);
            } else if (!saveAccountToService()) {
                // the account was not updated: the edits stay on the screen
                setCurrentTab(30);
            } else {
                // After a successful update a sync is started for this account, a toast is posted
                // on the UI thread, and the screen closes.
                Intent startSyncIntent = EasCommon.intentForClassName("com.htc.android.mail.intent.startSync",
                        "com.htc.android.mail.eassvc.EASAppSvc");
                startSyncIntent.putExtra("accountId", accountId);
                startService(startSyncIntent);
                // account saved
                runOnUiThread(new AccountSavedToastRunnable(this));
                finish();
            }
        }
	}

    @Override
    protected void onSetupFinished() {
        // The finished setup goes back to tab 10 with focus on the server box.
        setCurrentTab(10);
        serverEdit.requestFocus();
    }

    /**
     * Stores the whole form, including the account name, under "EASSetupWizard"; the password is
     * encoded before storage and decoded by restoreWizardState. The alias is stored only when not
     * null.
     */
    private void submitWizardForm() {
        Bundle bAccount = new Bundle();
        Bundle bConnect = new Bundle();

        // create & submit account
        bAccount.putString("accountName", accountNameEdit.getText().toString());
        bAccount.putString("mailAddress", emailAddrField.getText().toString());
        bAccount.putString("serverName", serverEdit.getText().toString());
        bAccount.putString("userName", userNameEdit.getText().toString());
        bAccount.putString("password", com.htc.android.mail.eassvc.util.AccountBuilder.encodePassword(passwordField.getText().toString()));
        bAccount.putString("domain", domainEdit.getText().toString());

        // default ssl connection
        bConnect.putBoolean("useSSL", useSslCheckBox.isChecked());
        // use client certificate if has one
        if (clientCertAlias != null) {
            bAccount.putString("clientCertAlias", clientCertAlias);
        }
        // SSL goes in the separate connection bundle, the last argument.
        SharedPreferencesUtil.saveBundleValues(context, "EASSetupWizard", bAccount, null, null, null, bConnect);
        updatePublicAccount(emailAddrField.getText().toString());
    }

    /**
     * Same storage as submitWizardForm but from auto discover values; it stores no account name
     * and no certificate alias.
     */
    private void submitWizardAccount(String email, String server, String userId,
                                     String password, String domain, boolean defaultflag) {
        Bundle bAccount = new Bundle();
        Bundle bConnect = new Bundle();

        // create & submit account
        bAccount.putString("mailAddress", email);
        bAccount.putString("serverName", server);
        bAccount.putString("userName", userId);
        bAccount.putString("password", com.htc.android.mail.eassvc.util.AccountBuilder.encodePassword(password));
        bAccount.putString("domain", domain);

        // default ssl connection
        bConnect.putBoolean("useSSL", defaultflag);
        SharedPreferencesUtil.saveBundleValues(context, "EASSetupWizard", bAccount, null, null, null, bConnect);
        updatePublicAccount(email);
    }

    /**
     * Pre-fills both bundles with defaults, passes them to loadBundleValues, then reads the values
     * back out of the same bundles. The SSL default is the inherited useSsl flag.
     */
    private void restoreWizardState() {
        Bundle bAccount = new Bundle();
        Bundle bConnect = new Bundle();

        // default value
        bAccount.putString("accountName", "");
        bAccount.putString("mailAddress", "");
        bAccount.putString("serverName", "");
        bAccount.putString("userName", "");
        bAccount.putString("password", "");
        bAccount.putString("domain", "");
        bAccount.putString("clientCertAlias", ""); // client certificate alias
        bConnect.putBoolean("useSSL", useSsl);

        SharedPreferencesUtil.loadBundleValues(context, "EASSetupWizard", bAccount, null, null, null, bConnect);

        String accountName = bAccount.getString("accountName");
        String mailAddress = bAccount.getString("mailAddress");
        String serverName = bAccount.getString("serverName");
        String userName = bAccount.getString("userName");
        String password = com.htc.android.mail.eassvc.util.AccountBuilder.decodePassword(bAccount.getString("password"));
        String domain = bAccount.getString("domain");
        // The alias is taken even when the other values are not restored below.
        clientCertAlias = bAccount.getString("clientCertAlias");
        // default ssl connection
        Boolean defaultSSL = bConnect.getBoolean("useSSL");

        // The form is restored all or nothing: all six strings must be non-empty, so a stored
        // state with no account name is not shown.
        if ((!TextUtils.isEmpty(mailAddress)) &&
            (!TextUtils.isEmpty(serverName)) &&
            (!TextUtils.isEmpty(userName)) &&
            (!TextUtils.isEmpty(password)) &&
            (!TextUtils.isEmpty(accountName)) &&
            (!TextUtils.isEmpty(domain))) {
            // set value to UI
            accountNameEdit.setText(accountName);
            emailAddrField.setText(mailAddress);
            serverEdit.setText(serverName);
            userNameEdit.setText(userName);
            passwordField.setText(password);
            domainEdit.setText(domain);
            useSslCheckBox.setChecked(defaultSSL);

            // go on with the full setting step
            setupStep = SetupStep.CREATE_FULL_SETTING;
        }
    }

    /**
     * Writes the edited account to the service and then updates the local Account copy. Any
     * exception returns false, and onSetupStarted then shows tab 30.
     */
    private boolean saveAccountToService() {
        try {
            ExchangeAccount acct = new ExchangeAccount();
            // The account name goes into userName here, which reLayout reads back into the account
            // name box.
            acct.userName = accountNameEdit.getText().toString();
            acct.serverHost = emailAddrField.getText().toString();
            acct.domain = serverEdit.getText().toString();
            acct.password = domainEdit.getText().toString();
            acct.certificate = userNameEdit.getText().toString();
            acct.syncKey = passwordField.getText().toString();
            acct.useSsl = useSslCheckBox.isChecked();
            if (!TextUtils.isEmpty(clientCertAlias)) {
                acct.inboxFolderId = clientCertAlias;
            }

            easService.updateAccount(accountId, acct);

            // update account setting
            com.htc.android.mail.Account mAccount = AccountPool.Accounts.getAccount(this, accountId);
            // The local account takes the new name, the syncKey value as its identity, and SSL as
            // 1 or 0, then disconnects; when no local account is found, only the service copy is
            // updated.
            if (mAccount != null) {
                mAccount.setAccountName(acct.userName);
                mAccount.setIdentity(acct.syncKey);
                mAccount.setUseSsl(acct.useSsl? 1 : 0);
                mAccount.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An empty or null alias hides the alias row and shows the select button; otherwise the alias
     * is shown and the select button hidden.
     */
    final void updateCertificateView() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.show_cert_layout);
        HtcRimButton button = (HtcRimButton)findViewById(R.id.btn_cert_alias_cert);

        if (TextUtils.isEmpty(clientCertAlias)) {
            button.setText("");
            layout.setVisibility(View.GONE);
            selectCertButton.setVisibility(View.VISIBLE);
        } else {
            button.setText(clientCertAlias);
            layout.setVisibility(View.VISIBLE);
            selectCertButton.setVisibility(View.GONE);
        }
    }
    private int computeButtonWidth(Activity activity, int buttonCount) {
        // buttonCount takes two pixels off per button; the fraction is truncated toward zero by
        // the int cast.
        int width = (int)(getScreenMinDimension(activity) * 0.147) - 2 * buttonCount;
        return width;
    }
    private int getScreenMinDimension(Activity activity) {
        // Measures once and takes the smaller of width and height, so the value is the same in
        // portrait and landscape.
        if (cachedScreenSize == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            cachedScreenSize = displayMetrics.widthPixels < displayMetrics.heightPixels ?
                    displayMetrics.widthPixels : displayMetrics.heightPixels;
        }
        return cachedScreenSize;
    }
}
