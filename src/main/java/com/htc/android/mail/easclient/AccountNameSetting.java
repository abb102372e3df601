/*
 * Screen for the last step of adding an Exchange-type account: it asks for a display name and
 * whether the account becomes the default, then registers the account with the system
 * AccountManager. It binds EASAppSvc in onCreate and unbinds it in onDestroy. The forward button
 * starts an AddAccountThread that reads the setup wizard's saved values from the "EASSetupWizard"
 * preferences and calls AccountManager.addAccount, under a static lock, with an
 * AccountSetupCallback. The activity result code comes from fromWhere and callingActivity.
 * onActivityResult and HuxBackupTask then lead either to the policy-confirm screen (request 11) or
 * to finish().
 */
package com.htc.android.mail.easclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemSingleText;

import java.util.ArrayList;

public class AccountNameSetting extends MailActivity
    implements View.OnClickListener {

    /**
     * Copied from MailSettings when the class is initialised; it only gates the verbose log lines.
     */
    static final boolean debugBuild = MailSettings.debugBuild;

    /**
     * Static, so it is shared by every instance; addAccount calls from the worker threads of any
     * instance run one at a time.
     */
    private static final Object addAccountLock = new Object();
    static boolean resultReceived = false;
    Context context = null;

    HtcListItem defaultListItem;
    HtcCheckBox defaultCheckBox;
    private HtcListItemSingleText defaultText;
    View defaultAccountDivider;
    HtcAutoCompleteTextView accountNameField;
    HtcFooterButton footerButton;

    private ScrollView scrollView;
    private HtcFooterButton footerButtonLeft;
    private TextView descView;

    /**
     * Stays -1 when the "CallingActivity" extra is absent; setIntentResult then starts the account
     * list screen and finishes.
     */
    private int callingActivity = -1;
    private String fromWhere;

    /**
     * Set after super.onDestroy() so that code running later can tell the screen is gone.
     */
    boolean activityDestroyed = false;
    /**
     * Set when request 10 returns result 5; onResume then dismisses the open dialogs once and
     * clears it.
     */
    boolean dismissOnResume = false;
    /**
     * Sent as the "provisionConfirm" extra of the add request; onActivityResult switches it to
     * CONFIRMED before retrying the add.
     */
    EASAppSvc.ConfirmState confirmState = EASAppSvc.ConfirmState.NOT_CONFIRMED;
    /**
     * Built in addSystemAccount from the wizard mail address; setResultValue puts it into the
     * result intent as "account" when it is not null.
     */
    Account newAccount = null;
    String accountType;

    // AddAccount worker
    AddAccountThread addAccountThread = null;

    private boolean confirmWaiting = false;

    // EAS Service
    EasPimService easService;
    /**
     * True only between onResume and onPause.
     */
    private boolean isResumed = false;

    /**
     * Both values are read from the intent only when device flag one is set; otherwise they keep
     * these defaults.
     */
    private boolean exchangeSaved = false;
    private EASAccountInfo accountInfo = null;
    private MailOverLapLayout overlapLayout;
    private MailFooterBar footerBar = null;

    /**
     * Created with the field so it already exists when onCreate binds; onDestroy nulls it after
     * unbinding.
     */
    private ServiceConnection serviceConnection = new AccountNameServiceConnection(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugBuild) {
            EasLog.info("AccountNameSetting", "onCreate()");
        }
        context = this;
        Intent intent = getIntent();
        if (null != intent) {
            fromWhere = intent.getStringExtra("intent.eas.from_where");
            callingActivity = intent.getIntExtra("CallingActivity", -1);
            accountType = intent.getStringExtra("extra.mail.eas.account_type");
            // A missing or empty type falls back to "Exchange"; setupViews and addSystemAccount
            // only test for "WindowsLive".
            if (TextUtils.isEmpty(accountType)) {
                accountType = "Exchange";
            }
            Uri uri = this.getIntent().getData();
            long accountId = -1;
            // The id from the data URI is used only for logging; ContentUris.parseId throws
            // NumberFormatException when the last path segment is not a number.
            if (uri != null) {
                accountId = ContentUris.parseId(uri);
            }
            if (debugBuild) {
                EasLog.info("AccountNameSetting", accountId, "mFromWhere: " + fromWhere + ", mCallingActivity: " + Integer.toString(callingActivity));
            }
            if (MailSettings.isDeviceFlagOneSet()){
                exchangeSaved = intent.getBooleanExtra("mIsExchangeSaved",false);
                accountInfo = intent.getParcelableExtra("mEASAccountInfo");
                if (MailSettings.debugLog) EasLog.info("AccountNameSetting","isExchangeSaved:"+exchangeSaved+", "+(accountInfo!=null));
            }
        }
        // Without the extra the screen acts as if launched from the EAS client, so setResultValue
        // never calls equals on null.
        if (null == fromWhere){
            fromWhere = "extra.eas.from.easc" ;
        }

        // ArrayList usedSuffix
        usedSuffixes = new ArrayList<Integer>();

        defaultAccountName = getString(R.string.exchange_default_account_name);

        // For example, with a default name "Exchange" the pattern matches "Exchange 7" (group 2 is
        // "7") and "Exchange " (group 2 is empty); "Exchange 123" does not match as a whole.
        accountNamePattern = "(" + defaultAccountName + " )(\\d{0,2})"; // numeric suffix of at most two digits

        // The views are built before the service is bound; setupViews already starts two
        // background loaders.
        setupViews();

        // Bound through the application context, and onDestroy unbinds through the same context.
        // If binding fails the screen finishes at once, before any account can be added.
        if (getApplicationContext().bindService(EasCommon.intentForClass(getApplicationContext(), EASAppSvc.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
        } else {
            EasLog.error("AccountNameSetting", "Fail to bind EAS AppSvc! ");
            finish();
            return;
        }

    }

    @Override
    public void onDestroy() {
        EasLog.info("AccountNameSetting", "onDestroy");
        // Open dialog fragments are dismissed before the activity is torn down.
        DialogUtil.dismissDialogs(getFragmentManager());
        super.onDestroy();
        activityDestroyed = true;

        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound;
            // the catch only prints it.
            this.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            easService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drop the saved fragment state so dialog fragments are not restored
        if (null != outState.getParcelable("android:fragments")) {
            outState.remove("android:fragments");
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both views are null-checked because this can run before setupViews has assigned them.
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
        if (footerBar != null) {
            footerBar.updateBackgroundStyle(this);
        }
    }

    private void setupViews() {

        setContentView(R.layout.main_easc_account_name);

        if ("WindowsLive".equals(accountType)){
            setupActionBar(R.string.newWindowsliveAccount); 
        } else {
            setupActionBar(R.string.newAccount); 
        }

        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
        
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        footerBar = (MailFooterBar) findViewById(R.id.mailFooterBar);
        footerBar.setButtonCount(2);
        footerBar.setDividerEnabled(true);
        footerBar.updateBackgroundStyle(this);
        footerButtonLeft = footerBar.getButton(0);
        footerButtonLeft.setOnClickListener(this);
        footerButtonLeft.setText(R.string.previous);
        footerButton = footerBar.getButton(1);
        footerButton.setOnClickListener(this);
        // The forward button starts disabled and not focusable; nothing in setupViews enables it.
        footerButton.setEnabled(false);
        footerButton.setFocusable(false);
        
        // Calling value 94 labels the forward button "Next"; every other caller gets "Done".
        if(callingActivity == 94){
            footerButton.setText(R.string.common_next);
        }
        else {
            footerButton.setText(R.string.mail_done);
        }

        String mailAddress = SharedPreferencesUtil.getStringValue(context, "EASSetupWizard", "mailAddress", null);

        if (MailSettings.isDeviceFlagOneSet() && !exchangeSaved && accountInfo != null && !TextUtils.isEmpty(accountInfo.emailAddress)){
            mailAddress = accountInfo.emailAddress;
        }

        accountNameField = ((HtcAutoCompleteTextView) findViewById(R.id.edt_account_name));
        accountNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                     | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The watcher is attached before startLoadMailAddress starts its background runnable.
        accountNameField.addTextChangedListener(textWatcher);

        // MailAddress lookup (after account name field be found)
        startLoadMailAddress();

        defaultCheckBox = (HtcCheckBox) findViewById(R.id.set_default);
        defaultListItem = (HtcListItem) findViewById(R.id.set_default_listitem);
        defaultListItem.setLastComponentAlign(true);
        defaultListItem.setOnClickListener(checkboxToggleListener);
        defaultText = (HtcListItemSingleText) findViewById(R.id.set_default_text);
        defaultText.setText(R.string.ec_default_account);
        defaultAccountDivider = findViewById(R.id.default_account_divider);

        // Started last, after the default-account checkbox, its list item and the divider have
        // been looked up.
        startAccountStateLoader();
    }

    /**
     * The title resource is shown in the action bar. On device flag two with caller 94, the same
     * text also goes into a description view, which is inflated from its stub only on first use.
     */
    private void setupActionBar(int titleResId) {

        MailActionBarExt actionBar = new MailActionBarExt(this, getActionBar());
        actionBar.showPrimaryText(titleResId,callingActivity);

        if (MailSettings.isDeviceFlagTwo()) {
            if (callingActivity == 94) {
                if (descView == null) {
                    ViewStub viewStub = (ViewStub)findViewById(R.id.setup_wizard_desc_stub);
                    descView = (TextView)viewStub.inflate();
                }
                descView.setText(titleResId);
            }
        }
    }

    // Set account name handling
    private String defaultAccountName = null;
    private String accountNamePattern = null;
    private ArrayList<Integer> usedSuffixes = null;

    @Override
    public void onClick(View v) {
        // Previous returns result 200, hides the keyboard and closes the screen.
        if (v == footerButtonLeft) {
            if (EasLog.debugEnabled) {
                EasLog.info("AccountNameSetting", "onClick: click previous button");
            }

            setResult(200);
            hideKeyboard();
            finish();
        } else if (v == footerButton) {
            // When the network check fails it has already shown its dialog; no thread is started.
            if(!checkNetwork()) {
                EasLog.warn("AccountNameSetting", "onClick: network is not available");
            } else { 
                if (EasLog.debugEnabled) {
                    EasLog.info("AccountNameSetting", "onClick: click next button");
                }

                // Each tap starts a new thread and replaces the stored reference. Progress dialog
                // 1021 reports its events to dialogHook.
                addAccountThread = new AddAccountThread();
                addAccountThread.start();

                DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogHook, false);
            }
        }
    }

    /**
     * Returns false after showing no-network dialog 2025, whose positive button ("settings") is
     * handled by dialogClickListener; returns true otherwise.
     */
    private boolean checkNetwork() {
        boolean isAvailable = true;
        if(!MailUtils.isNetworkAvailable(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.account_no_network_access_title));
            bundle.putString("message", getString(R.string.account_no_network_access));
            bundle.putString("POSITIVE_BUTTON_TEXT", getString(R.string.settings_label));
            DialogUtil.showDialogFragment(getFragmentManager(), 2025, bundle, null, dialogClickListener);
 
            isAvailable = false;
        }

        return isAvailable;
    }

    private boolean hasMailAddressPref() {
        // True whenever the wizard key exists, even if it holds an empty string.
        String mailAddress = SharedPreferencesUtil.getStringValue(context, "EASSetupWizard", "mailAddress", null);
        return (mailAddress != null) ? true : false;
    }

    private void setIntentData(long accountId, Intent intent) {
        if (intent == null) {
            EasLog.error("AccountNameSetting", accountId, "setIntentDataforResult: intent is null, return");
            return;
        }

        if (EasLog.debugEnabled) {
            EasLog.info("AccountNameSetting", accountId, "setIntentDataforResult");
        }

        // Example: account id 12 gives ACCOUNTS_URI with "/12" appended as the intent data.
        Uri.Builder bld = MailUris.ACCOUNTS_URI.buildUpon();
        bld.appendEncodedPath(Long.toString(accountId));
        intent.setData(bld.build());

        intent.putExtra("provider", accountType);
        // Protocol 4 is the same value onResume passes to AccountPool to find the account.
        intent.putExtra("protocol", 4);
        // The id is cast to int, so ids above Integer.MAX_VALUE are truncated in this extra.
        intent.putExtra("AccountId", (int) accountId);
        intent.putExtra("AccountName", accountType);
        if (debugBuild) {
            EasLog.info("AccountNameSetting", "EXCHG URI: " + bld.build().toString());
        }
    }

    void setResultValue(long accountId) {
        if (debugBuild) {
            EasLog.debug("AccountNameSetting", "setResultValue(): " + accountId);
        }
        Intent intent = new Intent();

        if (newAccount != null) {
            intent.putExtra("account", newAccount);
        }

        // Only the "from mail" path clears the task top and attaches the account URI and extras.
        // The EAS-client path returns 101 with just the account; any other fromWhere sets no
        // result here.
        if (fromWhere.equals("extra.eas.from.mail")) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setIntentData(accountId, intent);
            setIntentResult(intent);
        } else if (fromWhere.equals("extra.eas.from.easc")) {
            setResult(101, intent);
        }
    }

    private void setIntentResult(Intent intent) {
        if (intent == null) {
            EasLog.error("AccountNameSetting", "setIntentResult: intent is null, return");
            return;
        }
        if (EasLog.debugEnabled) {
            EasLog.info("AccountNameSetting", "setIntentResult");
        }

        // Result codes by caller: 91 or 92 give 106, 90 gives 103, 93 gives 107, 95 gives 109, 97
        // and 94 give RESULT_OK, and -1 opens the account list. Example: 97 on a device without
        // flag one skips its branch, matches neither 94 nor -1, and falls to the default 101.
        if (callingActivity == 91) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = ACCOUNT");
            }
            setResult(106, intent);
        } else if (callingActivity == 90) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = COMPOSE");
            }
            setResult(103, intent);
        } else if (callingActivity == 92) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = MAILLIST");
            }
            setResult(106, intent);
        } else if (callingActivity == 93 /* MAILWHEEL */) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = MAILWHEEL");
            }
            setResult(107, intent);
        } else if (callingActivity == 95 /*ACCOUNT_REAUTHORIZE*/) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = MAILWHEEL");
            }
            setResult(109, intent);
        }
        else if (callingActivity == 97 &&
                 MailSettings.isDeviceFlagOneSet()){
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = HUX_RESTORE_EXCHANGE_ACCT_CALLING");
            }
            if (MailSettings.debugLog) {
                EasLog.info("AccountNameSetting", "setIsExchangeSaved");
            }
            // The device flag is set only when the launching intent is an add-account result.
            if (HUXUTIL.isAddAccountResult(getIntent())) {
                com.htc.android.mail.Account.setDeviceFlag(context, true);
            }
            setResult(RESULT_OK, intent);
        }  else if (callingActivity == 94) {
            if (HUXUTIL.isAddAccountResult(getIntent())) {
                com.htc.android.mail.Account.setDeviceFlag(context, true);
            }
            setResult(RESULT_OK, intent);
        }  else if (callingActivity == -1) {
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "mCallingActivity = -1, to default - AccountListScreen");
            }
            // The same intent is both returned as the result and used to start the account list
            // screen.
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.MultipleActivitiesMain");
            setResult(ExchangeSvrSetting.RESULT_ACCOUNT_LIST, intent);
            startActivity(intent);
            finish();
        } else {
            // default
            if (debugBuild) {
                EasLog.info("AccountNameSetting", "setDefault: MAILLIST_NEW_ACCOUNT(" + callingActivity + ")");
            }
            setResult(101, intent);
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent) {
        boolean handled = false;
        // Back returns result 200 like the previous button but does not hide the keyboard; other
        // keys return false without calling super.
        if (i == KeyEvent.KEYCODE_BACK) {
            // back to chose screen or chose an exist account.
            setResult(200);
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugBuild) {
            EasLog.info("AccountNameSetting", "onResume()");
        }

        isResumed = true;

        // This defers the dismissal requested by request 10's result 5 until the screen is back in
        // front.
        if (dismissOnResume) {
            DialogUtil.dismissDialogs(getFragmentManager());
            dismissOnResume = false;
        }

        // There is no return after finish(); the lookup below is still skipped because the same
        // preference read yields null.
        if (!hasMailAddressPref()) {
            EasLog.info("AccountNameSetting", "onResume: preference does not exist");
            setResult(200);
            finish();
        }
        String mailAddress = SharedPreferencesUtil.getStringValue(context, "EASSetupWizard", "mailAddress", null);
        com.htc.android.mail.Account account = null;
        if (mailAddress != null) {
            account = AccountPool.AccountLookup.getAccount(context, mailAddress, 4);
        }

        // If an account with the wizard address and protocol 4 already exists, for example one
        // added while this screen was paused, its id is returned and the screen closes.
        if (account != null) {
            setResultValue(account.getAccountId());
            finish();
        }
    }

    // Registers the account with the system AccountManager using the values saved by the setup wizard
    private void addSystemAccount(Context context, AccountManagerCallback<Bundle> callback) {
        // Reached on AddAccountThread, so setResult and finish run off the main thread when the
        // wizard data is missing.
        if (!hasMailAddressPref()) {
            EasLog.info("AccountNameSetting", "addSystemAccount: preference does not exist");
            setResult(200);
            finish();
            return;
        }
        EasLog.info("AccountNameSetting", "> addSystemAccount");

        Bundle reqBundle = new Bundle();

        Bundle optionalBundle = new Bundle();
        Bundle schedule = new Bundle();

        // Each key is seeded with a null or true default, and the schedule with 1, before
        // loadBundleValues is called, so the keys and defaults are in place when it runs.
        reqBundle.putString("mailAddress", null);
        reqBundle.putString("serverName", null);
        reqBundle.putString("userName", null);
        reqBundle.putString("password", null);
        reqBundle.putString("domain", null);
        reqBundle.putString("clientCertAlias", null);

        optionalBundle.putBoolean("useSSL", true);
        optionalBundle.putBoolean("isContactChecked", true);
        optionalBundle.putBoolean("isCalendarChecked", true);
        optionalBundle.putBoolean("isMailChecked", true);
        optionalBundle.putBoolean("isTaskChecked", true);

        schedule.putInt("schedule", 1);

        SharedPreferencesUtil.loadBundleValues(context, "EASSetupWizard",
                                                       reqBundle,
                                                       schedule,
                                                       null, null, 
                                                       optionalBundle);

        String mailAddress = reqBundle.getString("mailAddress");
        String serverName = reqBundle.getString("serverName");
        String domain = reqBundle.getString("domain");
        String username = reqBundle.getString("userName");
        // The stored password is decoded before it is handed to AccountManager.
        String password = AccountBuilder.decodePassword(reqBundle.getString("password"));

        // Bundle.getString with a default returns "" when the key is missing or explicitly null.
        String clientCertAlias = reqBundle.getString("clientCertAlias", ""); 

        boolean isSSL = optionalBundle.getBoolean("useSSL"); // flags
        boolean isContactChecked = optionalBundle.getBoolean("isContactChecked");
        boolean isCalendarChecked = optionalBundle.getBoolean("isCalendarChecked");
        boolean isMailChecked = optionalBundle.getBoolean("isMailChecked");
        boolean isTaskChecked = optionalBundle.getBoolean("isTaskChecked");

        int PeakTime_Sync = schedule.getInt("schedule");

        if (debugBuild) {
            EasLog.info("AccountNameSetting", "addSystemAccount: schedule= " + PeakTime_Sync);
        }

        // The type only goes into the request bundle; the addAccount call and newAccount below
        // always use "com.htc.android.mail.eas".
        String type = "com.htc.android.mail.eas";
        if ("WindowsLive".equals(accountType)) {
            type = "com.htc.android.windowslive";
        }

        reqBundle = new Bundle();
        reqBundle.putString("emailAddr", mailAddress);
        reqBundle.putString("serverAddr", serverName);
        reqBundle.putString("domain", domain);
        reqBundle.putString("username", username);
        reqBundle.putString("password", password);
        reqBundle.putString("accountType", type);

        reqBundle.putString("clientCertAlias", clientCertAlias);

        reqBundle.putBoolean("useSSL", isSSL);
        reqBundle.putBoolean("syncContacts", isContactChecked);
        reqBundle.putBoolean("syncCalendar", isCalendarChecked);
        reqBundle.putBoolean("syncMail", isMailChecked);
        reqBundle.putBoolean("syncTasks", isTaskChecked);
        // The checkbox and the name field are read here on the worker thread, at the moment the
        // add runs.
        reqBundle.putBoolean("setDefaultAccount", defaultCheckBox.isChecked());
        reqBundle.putString("displayName", accountNameField.getText().toString());
        reqBundle.putInt("syncSchedule", PeakTime_Sync);

        // Add provisioned flag feature
        Bundle extra = new Bundle();
        // With caller 94 on a device that is not encrypted, the confirm state is forced to
        // OOBE_NOT_SHOW_CONFIRM; otherwise the current confirmState is sent, which is CONFIRMED
        // after a retry from request 10.
        if(callingActivity == 94 && !ProvisionUtil.isDeviceEncrypted(context)) {
        	extra.putSerializable("provisionConfirm", EASAppSvc.ConfirmState.OOBE_NOT_SHOW_CONFIRM);
        }
        else {
            extra.putSerializable("provisionConfirm", confirmState);
        }
        reqBundle.putParcelable("provisionConfirm", extra);

        newAccount = new Account(mailAddress, "com.htc.android.mail.eas");

        // addAccount returns at once; because no Handler is passed, AccountManager delivers the
        // callback on the main thread.
        synchronized (addAccountLock) {
            AccountManager am = AccountManager.get(context);
            am.addAccount("com.htc.android.mail.eas", null, null, reqBundle, null, callback, null);
        }
        EasLog.info("AccountNameSetting", "< addSystemAccount");
    }

    String accountName = null;

    /**
     * Created during construction on the main thread, so it posts to the main looper.
     */
    Handler handler = new SetupResultHandler(this);

    public DialogUtil.AppDialogFragment.DialogHook dialogHook = new AddAccountCallback(this);

    public DialogInterface.OnClickListener dialogClickListener = new DialogClickListener(this);

    private View.OnClickListener checkboxToggleListener = new CheckboxToggleListener(this);

    class AddAccountThread extends Thread {
        boolean running = false;
        final AccountNameSetting outer = AccountNameSetting.this;
        /**
         * Each thread has its own callback instance.
         */
        AccountManagerCallback<Bundle> callback = new AccountSetupCallback(this);

        private AddAccountThread() {}

        @Override
        public void run() {
            running = true;
            try {
                addSystemAccount(context, callback);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    boolean syncSupported = false;

    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
        if (inputManager != null ){
            // Uses the name field's window token, so it works only after setupViews has run.
            inputManager.hideSoftInputFromWindow(accountNameField.getApplicationWindowToken(), 0);
        }
    }

    private TextWatcher textWatcher = new AccountNameWatcher(this);

    /**
     * Loads the account state from the provider on a worker thread.
     */
    private void startAccountStateLoader() {
        new Thread(new AccountStateLoader(this)).start();
    }

    /**
     * Returns true when an account row's "_desc" matches the trimmed name with LIKE (for example
     * "Work " is looked up as "Work"), and also for a null name. Returns false when nothing
     * matches or the query returns null. A "%" or "_" in the name acts as a LIKE wildcard.
     */
    boolean isNameAvailable(String accountName) {
        if (null != accountName) {
            final ContentResolver resolver = getContentResolver();
            final Cursor cursor = resolver.query(MailProviderContract.accounts, new String[]{ "_id" }, "_desc like ?", new String[]{accountName.trim()}, null);

            if (cursor == null) {
                return false;
            }

            if (cursor.getCount() > 0) {
                cursor.close();

                return true;
            }

            cursor.close();

            return false;
        }

        return true;
    }

    private void startLoadMailAddress() {
        new Thread(new LoadMailAddressRunnable(this)).start();
    }

    void launchPolicyConfirm(long accountId) {
        try {
            // If easService is not connected this throws, and the catch only prints it, so no
            // confirm screen opens.
            EASProvisionDoc aggregatedProvisionDoc = easService.getAggregatedProvisionDoc();
            ExchangeAccount accountInfo = easService.getAccountInfo(accountId);

            if (debugBuild) {
                EasLog.info("AccountNameSetting", "start execute policy activity: " + accountId);
            }
            accountInfo.accountId = accountId;
            Intent i = new Intent();
            i.setClass(context, EASPolicyConfirmDialog.class);
            i.putExtra("accountInfo", accountInfo);
            i.putExtra("aggregatedProvisionDoc", aggregatedProvisionDoc);
            i.putExtra("execPolicy", true);
            // Request 11: onActivityResult finishes the screen whatever the result code is.
            startActivityForResult(i, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugBuild) {
            EasLog.info("AccountNameSetting", "onActivityResult(" + requestCode + "," + resultCode + ")");
        }

        switch (requestCode) {
            case 10:
                switch (resultCode) {
                    // Result 6 repeats the add with confirmState CONFIRMED and shows the progress
                    // dialog again.
                    case 6:
                        confirmState = EASAppSvc.ConfirmState.CONFIRMED;
                        addAccountThread = new AddAccountThread();
                        addAccountThread.start();

                        DialogUtil.showDialogFragment(getFragmentManager(), 1021, null, dialogHook);
                        break;
                    case RESULT_OK:
                        DialogUtil.dismissDialogs(getFragmentManager());
                        break;
                    case 5:
                        // Cancelled after system provisioning: dialogs are dismissed on the next resume
                        dismissOnResume = true;
                        break;
                }
                break;
            case 11:
                finish();
                break;
            default:
                break;
        }
    }

    // AsyncTask for backup Exchange to service
    class HuxBackupTask extends AsyncTask<Long, Void, HUXUTIL.RequestState> {
        EASAccountInfo accountInfo = null;
        long accountId = -1l;

        protected HUXUTIL.RequestState runBackup(Long... accountId) {
            // Only the first argument is used; it is kept so onBackupResult can pass it to
            // launchPolicyConfirm.
            this.accountId = accountId[0].longValue();
            try {
                accountInfo = easService.getExchangeAccountInfo(this.accountId);
                // A null result is turned into an exception so that both failure paths return a
                // RequestState with enabled false.
                if (accountInfo == null)
                    throw new Exception();
            } catch (Exception e) {
                if (debugBuild) {
                    EasLog.info("AccountNameSetting", "get easAccountInfo unsuccessful");
                }
                e.printStackTrace();
                HUXUTIL.RequestState rs = new HUXUTIL.RequestState();
                rs.enabled = false;
                return rs;
            }

            if (debugBuild) {
                EasLog.info("AccountNameSetting", "PostProfileTask()");
            }
            String reqStr = HUXUTIL.buildUpdateProfileRequest(AccountNameSetting.this.context, accountInfo);
            HUXUTIL.RequestState rs = HuxProvController.updateProfile2(AccountNameSetting.this.context, reqStr);
            return rs;
        }

        @Override
        protected HUXUTIL.RequestState doInBackground(Long... para) {
            return runBackup(para);
        }

        @Override
        protected void onPostExecute(HUXUTIL.RequestState result) {
            onBackupResult(result);
        }

        protected void onBackupResult(HUXUTIL.RequestState rs) {
            if (rs.enabled) {
                com.htc.android.mail.Account.setDeviceFlag(AccountNameSetting.this.context, true);
                String bkupExchangeMsg = accountInfo.accountName + " " + getText(R.string.hux_backup_exchange_done);
                Toast.makeText(AccountNameSetting.this.context, bkupExchangeMsg, Toast.LENGTH_SHORT).show();
            }
            // This branch runs even when the backup failed, so a confirmed account still reaches
            // the policy screen.
            if (AccountNameSetting.this.confirmState == EASAppSvc.ConfirmState.CONFIRMED) {
                launchPolicyConfirm(accountId);
            } else
                AccountNameSetting.this.finish();
        }
    }
} // end of class
