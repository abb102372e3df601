/*
 * Runs the shared part of the Exchange account setup screens. It reads the launch extras and the
 * customization data, binds to the EAS app service, and passes work to subclasses through abstract
 * hooks such as initViews, onServiceReady and onAccountOperation. onCreate calls readIntent, which
 * builds the views, starts InitSettingRunnable on a background thread and begins the bind.
 * EasServiceConnection then stores the service and calls onServiceReady. Server checks run on
 * TestConnectionThread, which posts its result Bundle through a Message. Errors appear as dialogs
 * chosen by number in setCurrentTab. setupStep is saved and restored across recreation and decides
 * when the account check and the Next button rule apply.
 */
package com.htc.android.mail.easclient;

import android.accounts.AccountAuthenticatorResponse;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.CustomizationProvider;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ErrorMessages;
import com.htc.android.mail.widget.AccountSetupPasswordItem;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;

/**
 * Base class for the Exchange account setup activities.
 */
public abstract class AbstractExchangeSetupActivity extends MailActivity implements View.OnClickListener {

	protected static final boolean debug = DebugFlags.debugBuild;
	
	/**
	 * Content URI of the public accounts table; updatePublicAccount queries it and inserts into
	 * it.
	 */
	protected static final Uri ACCOUNTS_URI = Uri.parse("content://com.htc.accounts/accounts");
	
	/**
	 * These fields are static, so every setup activity in the process shares them.
	 * TestConnectionThread sets the address and password only while a server check runs and resets
	 * both to null afterwards.
	 */
	protected static String currentEmailAddr = null;
	protected static String currentPassword = null;
	protected static String currentServerAddr = null;
	protected static String currentDomain = null;
	protected static String currentUserName = null;
	protected static Boolean defaultFlag = false;
	
	/**
	 * Request codes for startActivityForResult. REQUEST_CODE_DEFAULT is the fallback when the
	 * launching intent carries no activity_request_code.
	 */
	public static int REQUEST_CODE_DEFAULT = 100;
	public static int REQUEST_CODE_SERVER = 108;
	public static int REQUEST_CODE_SETTING = 110;
	public static int REQUEST_CODE_WIZARD = 111;
	public static int REQUEST_CODE_AUTH = 112;
	public static int REQUEST_CODE_RETRY = 113;
	public static int REQUEST_CODE_CONFIRM = 114;
	public static int REQUEST_CODE_CLIENT_CERT = 115;
	
	/**
	 * Stays -1 unless the launching intent has a data URI, whose trailing id is parsed into it.
	 */
	protected long accountId = -1;
	protected int callingActivity = -1;		// intent extra
	protected String fromWhere;				// intent extra
	protected String accountType;			// intent extra
	protected boolean useSsl = false;
	protected int syncSchedule;
	
	protected String className;
	protected Context context = null;

	protected Resources resources;
	protected ScrollView scrollView;
	protected HtcAutoCompleteTextView emailAddrField;
	protected HtcAutoCompleteTextView passwordField;
    protected AccountSetupPasswordItem passwordItem;

	protected HtcFooterButton footerButtonLeft;
	protected HtcFooterButton footerButton;

	/**
	 * Set to true before bindService is called so that onResume does not bind a second time. The
	 * service itself arrives only through the connection callback.
	 */
	protected boolean serviceBound = false;
	/**
	 * EasServiceConnection fills this once the bind completes and clears it on disconnect, and
	 * onDestroy also clears it. It may be null for any code that runs before onServiceReady.
	 */
	protected EasPimService easService;
	protected AutoDiscoverDialog setupHelper = null;
	/**
	 * Lets EasServiceConnection ignore a connection that arrives after onDestroy.
	 */
	protected boolean activityDestroyed = false;
	protected MailActionBarExt actionBarHelper = null;
	
	protected boolean exchangeSaved = false;
	protected EASAccountInfo accountInfo = null;
	
	/**
	 * Copy of the restored bundle kept for later use; it stays null on a fresh start.
	 */
	protected Bundle savedState = null;
	protected String lastError = null;
	private TextView setupWizardDescView;
	
	/**
	 * Current stage of the setup flow. It is saved by name under ProgressStatus and read back with
	 * valueOf, so renaming a constant breaks restoring state saved under the old name.
	 */
	protected SetupStep setupStep;
	enum SetupStep {
		AUTO_DISCOVER,
		CREATE_FULL_SETTING,
		SETTING,
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate(savedInstanceState);
		// The simple name of the concrete subclass is used as the log tag throughout.
		this.className = this.getClass().getSimpleName();
		
		if (debug) EasLog.info( className, "onCreate()" );
		
		// context must be assigned before readIntent, because initSyncSetting and the
		// saved-account lookups use it.
		context = this;
		readIntent();
	}
	
	protected void readIntent()
	{
		resources = getResources();
		
		Intent intent = getIntent();
		if (intent != null) {
			fromWhere = intent.getStringExtra("intent.eas.from_where");
			callingActivity = intent.getIntExtra("CallingActivity", -1);
			
			// The account id is taken from the trailing path segment of the data URI.
			Uri data = getIntent().getData();
			if (data != null)
				accountId = ContentUris.parseId(data);
			
			if (debug) EasLog.info( className, accountId, "mFromWhere: " + fromWhere );
			if (debug) EasLog.info( className, accountId, "mCallingActivity: " + Integer.toString(callingActivity) );
			
			accountType = intent.getStringExtra("extra.mail.eas.account_type");
			if (debug) EasLog.info(className, "account type: " + accountType);
			
			// EXCHANGE setting default
			if (TextUtils.isEmpty(accountType)) {
				accountType = "Exchange";
			}
		}

		// With device flag one set, the code checks whether an Exchange account was saved. It
		// loads saved account info only when nothing is saved yet and the intent is an add-account
		// result. launchSyncSetting forwards both values.
		if (DebugFlags.isDeviceFlagOneSet()) {
			exchangeSaved = Account.isExchangeSaved(context);
			if (!exchangeSaved && HUXUTIL.isAddAccountResult(intent)) {
				accountInfo = Account.getSavedEasAccountInfo(context);
			}
			if (DebugFlags.debugLog) EasLog.info(className, "isExchangeSaved:" + exchangeSaved + ", " + (accountInfo != null));
		}
		
		// A launch without intent.eas.from_where is treated as coming from this client.
		if (null == fromWhere) {
            fromWhere = "extra.eas.from.easc";
        }
		
		// This temporary ExchangeAccount only carries the useSsl value out of the customization
		// reading; nothing else of it is kept.
		ExchangeAccount account = new ExchangeAccount();
		initSyncSetting(account);
		if (!account.useSsl) {
            useSsl = false;
        } else {
            useSsl = true;
        }
		
		//initialize Views
		initViews();

        // Setting loading runs off the main thread, and the window stays hidden until something
        // makes it visible again.
        new Thread(new InitSettingRunnable(this)).start();
		setVisible(false);
        
		// If bindService returns false, the activity finishes instead of waiting for a connection
		// that will not come.
		serviceBound = true;
		boolean ok = getApplicationContext().bindService(
				EasCommon.intentForClass(getApplicationContext(), EASAppSvc.class), 
				serviceConnection, BIND_AUTO_CREATE);
		if (!ok) {
			if (debug) EasLog.e( className, accountId, "Fail to bind EAS AppSvc!" );
			finish();
		}
	}

	protected abstract void onArgumentsLoaded(Bundle savedInstanceState);
	
	/**
	 * Opens SynchronizationSetting for a result and passes along the launch extras and the sync
	 * schedule. Wizard mode uses an ACTION_MAIN intent and adds the wizard flag, and the
	 * saved-Exchange flag is sent only outside wizard mode. The incoming activity_request_code
	 * (100 if absent) is both put in the extras and used as the request code, so result handling
	 * must match that value.
	 */
	protected void launchSyncSetting(boolean wizardMode) {
		Intent intent = null;
		if ( wizardMode ) {
			intent = new Intent( Intent.ACTION_MAIN );
		}
		else {
			intent = new Intent();
		}

		intent.setClass( this, SynchronizationSetting.class );
		intent.putExtra( "intent.eas.from_where", fromWhere );
		intent.putExtra( "CallingActivity", callingActivity );
		intent.putExtra( "schedule", syncSchedule );
		intent.putExtra("extra.mail.eas.account_type", accountType);
	
		if (wizardMode) {
			intent.putExtra("intent.eas.mode.wizard", true);
		}
		if (DebugFlags.isDeviceFlagOneSet()) {
			if (!wizardMode) {
				intent.putExtra("mIsExchangeSaved", exchangeSaved);
			}
			if (accountInfo != null) {
				intent.putExtra("mEASAccountInfo", accountInfo);
			}
		}
		
		int reqCode = getIntent().getIntExtra("activity_request_code", REQUEST_CODE_DEFAULT);
		intent.putExtra("activity_request_code", reqCode);
		this.startActivityForResult(intent, reqCode);
	}
	
	/**
	 * Each instance gets its own connection holding a back reference; onDestroy unbinds it and
	 * then sets it to null.
	 */
	protected ServiceConnection serviceConnection = new EasServiceConnection(this);
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (debug) EasLog.info( className, accountId, "Exchange server setting destroy" );
		// This is set first so that a connection callback racing with destruction is dropped.
		activityDestroyed = true;
		
		//set to null on destroying;
		emailAddrField = null;
		
		// unbindService throws IllegalArgumentException when the connection is not bound, for
		// example after a failed bind, so the call is guarded.
		try {
			getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
			easService = null;
		} catch (Exception e) {
			EasLog.logException(className, "catch exception", e);
		}
		
	}
	
	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed = false;

	@Override 
	public void onResume()
	{
		super.onResume();
		resumed = true;
		
		EasCommonUtil.setPassCertificateExists(context, -1, false);
		
		// Binds again only if serviceBound is false, with the same finish-on-failure rule as
		// readIntent.
		if (!serviceBound )
		{ 
			serviceBound = true;
			boolean ok = getApplicationContext().bindService(
					EasCommon.intentForClass(getApplicationContext(), EASAppSvc.class), 
					serviceConnection, BIND_AUTO_CREATE);
			if (!ok) {
				if (debug) EasLog.e( className, accountId, "Fail to bind EAS AppSvc!" );
				finish();
			}
		}

		// In the SETTING step, an account that was deleted while this screen was away makes the
		// activity finish.
		if (!isAccountValid()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	/**
	 * Shows the title in the action bar. With device flag two and calling activity 94, the
	 * description stub is also inflated and given the same title. ViewStub.inflate works only
	 * once, so the inflated view is cached in setupWizardDescView.
	 */
	protected void setupActionBar( int title ) {
		actionBarHelper = new MailActionBarExt(this, getActionBar());
		actionBarHelper.showPrimaryText(title, callingActivity);
		
		if (DebugFlags.isDeviceFlagTwo() && callingActivity == 94) {
			if (setupWizardDescView == null) {
				setupWizardDescView = (TextView) (((ViewStub) findViewById(R.id.setup_wizard_desc_stub)).inflate());
			}
			setupWizardDescView.setText(title);
		}
	}
	
	/**
	 * The back-up listener is attached only after setupActionBar has run, and it is left off in
	 * the same flag-two, calling-activity-94 case.
	 */
	protected void setActionBarListener( View.OnClickListener l ) {
		if ( actionBarHelper != null) {
			if (!(DebugFlags.isDeviceFlagTwo()
					&& (callingActivity == 94))) {
				actionBarHelper.setBackUpListener(l);
			}
		}
	}
	
	/**
	 * Sends the created account's name and type to the AccountAuthenticatorResponse passed in the
	 * launch intent, if there is one, so the AccountManager caller receives its result.
	 */
	protected void setAuthenticatorResult(android.accounts.Account account) {
		Bundle result = new Bundle();
		result.putString("authAccount", account.name);
		result.putString("accountType", account.type);
		AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) getIntent().getParcelableExtra("accountAuthenticatorResponse");
		if (response != null) {
			response.onResult(result);
		}
	}
	
	/**
	 * Makes sure the account string has a row in the public accounts table. It queries for a
	 * matching _account and inserts a row only if the count is zero. A failed query leaves the
	 * cursor null, which counts as not found, so an insert is still tried. Null or empty input
	 * does nothing.
	 */
	protected void updatePublicAccount(String account) {
		if (debug) EasLog.info( className, accountId, "> updateEmailAddrToPublicAccount" );
		if (null!=account && account.length() > 0) {
			String[] projection = new String[] {"_account"};
			String selection = "_account"+"=?";
			String[] selectionArgs = new String[] {account};

			Cursor cursor = null;
			try {
				cursor = this.getContentResolver().query(ACCOUNTS_URI, projection, selection, selectionArgs, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean exists = false;
			if ( cursor != null )
				try {
					exists = cursor.getCount() > 0;
				} finally {
					cursor.close();
				}

			if ( !exists ) {
				ContentValues values = new ContentValues();
				values.put( "_account", account );
				Uri uri = null;
				try {
					uri = this.getContentResolver().insert( ACCOUNTS_URI, values );
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (debug) EasLog.info( className, accountId, "Inserted URI: " + uri );
			}

			if (debug) EasLog.info( className, accountId, "< updateEmailAddrToPublicAccount" );
		} else {
			if (debug) EasLog.info( className, accountId, "update email address: account is empty" );
		}
	}

	/**
	 * EasServiceConnection calls this on the main thread once easService is set, unless the
	 * activity has already been destroyed.
	 */
	protected abstract void onServiceReady();

	/**
	 * Without customization data, SSL defaults to on. Otherwise the customization bundle decides
	 * useSsl and may set syncSchedule.
	 */
	private void initSyncSetting(ExchangeAccount account)
	{
		if(debug) EasLog.info(className, "initSyncSetting");
		CustomizationProvider cust = new CustomizationProvider();
		Bundle bundle = cust.getMailCustomizationData(context);
		if(null != bundle)
		{
			readSyncSettingFromCustomization(bundle, account);
		}//if
		else
		{
			if(debug) EasLog.info(className, accountId, "initSyncSetting - getMailCustomizationData return null bundle");
			account.useSsl = true;
		}//else
	}    //initSyncSetting ()

	/**
	 * Reads plenty_set1 through plenty_setN from eas_sync_option, where N is that bundle's size,
	 * so later sets override values from earlier ones. For example, with two sets where the first
	 * has use_ssl 0 and the second has 1, SSL ends up on. An unparsable use_ssl counts as 1 and an
	 * unparsable syncSchedulePeakOn as 4. A missing or empty eas_sync_option forces SSL on.
	 */
	private void readSyncSettingFromCustomization(Bundle cust_bundle, ExchangeAccount account)
    {
        if(debug) EasLog.info(className, accountId, "getSyncSettingFromCustomization");

        if(null == cust_bundle || null == account)
        {
            if(debug) EasLog.info(className, accountId, "getSyncSettingFromCustomization: parameter is null, return");
            return;
        }

        // SSL stays on unless a set gives 0.
        int use_ssl = 1;
 
        try{
                Bundle easOption = cust_bundle.getBundle("eas_sync_option");
                if(null != easOption && easOption.size() > 0)
                {
                    for(int i = 0; i < easOption.size(); i ++)
                    {
                            Bundle plentyset = easOption.getBundle("plenty_set"+ (i+1));

                            if(!TextUtils.isEmpty(plentyset.getString("use_ssl")))
                            {
                                try{
                                    use_ssl = Integer.parseInt(plentyset.getString("use_ssl"));
                                }catch(Exception ex) {
                                    ex.printStackTrace();
                                    use_ssl = 1;
                                }
                            }

                            if(!TextUtils.isEmpty(plentyset.getString("syncSchedulePeakOn")))
                            {
                                try {
                                    this.syncSchedule = Integer.parseInt(plentyset.getString("syncSchedulePeakOn"));
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                    this.syncSchedule = 4;
                                }
                            }
                    }

                    // Any nonzero value enables SSL; only an explicit 0 disables it.
                    if(use_ssl !=0 )
                    {
                            account.useSsl = true;
                    }
                    else
                        account.useSsl = false;
                }
                else
                {
                    if(debug) EasLog.info(className, accountId, "getSyncSettingFromCustomization: Can't retrieve bundle, return");
                    account.useSsl = true;
                    return;
                }
        }catch(Exception ex) {
            ex.printStackTrace();
            use_ssl = 1;
        }

        if ( debug) EasLog.info( className, accountId, "Cust_EASOption :use_ssl>" + Integer.toString( use_ssl ) );
		if ( debug) EasLog.info( className, accountId, "Cust_EASOption :syncSchedulePeakOn>" + Integer.toString( syncSchedule ) );
    }
 	
	/**
	 * The check runs only in the SETTING step with a connected service. There, a null account info
	 * from the service marks the account as gone. Other steps and an unbound service count as
	 * valid, and a RemoteException counts as invalid.
	 */
	private boolean isAccountValid()
	{
		try {
			boolean valid = true;
			if(setupStep == SetupStep.SETTING && easService != null) {
				if(null == easService.getAccountInfo(accountId)) {
					valid = false;
					if (debug) EasLog.info(className, accountId, "account does NOT exist!!!!!");
				}
			}
			return valid;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * When offline, shows dialog case 26 of setCurrentTab and returns false so the caller can
	 * stop.
	 */
	protected boolean checkNetwork() {
		boolean available;
		if (!DeviceUtils.isNetworkAvailable(this)) {
			setCurrentTab(26);
			available = false;
		} else {
			available = true;
		}
		return available;
	}
	
	protected abstract boolean isNextEnabled(boolean doToast );
	
	/**
	 * The Next button is disabled only when input is incomplete and the step is CREATE_FULL_SETTING;
	 * in every other case it stays enabled.
	 */
	protected void updateNextButton() {
		if ( isNextEnabled(false) && setupStep == SetupStep.CREATE_FULL_SETTING ) {
			footerButton.setEnabled(false);
			footerButton.setFocusable(false);
		} else {
			footerButton.setEnabled(true);
			footerButton.setFocusable(true);
		}
	}

	protected abstract void reLayout();
	protected abstract String getServerAddress();
	protected abstract void initViews();
	protected abstract void onAccountOperation(EasPimService easService, Message msg);
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
    	// ProgressStatus, CallingActivity and schedule are read back in onRestoreInstanceState.
    	// EmailAddr and Password reach savedState only through its bundle copy.
    	outState.putString("EmailAddr", emailAddrField.getText().toString());
    	outState.putString("Password", passwordField.getText().toString());
    	outState.putString("ProgressStatus", setupStep.toString());
    	outState.putInt("CallingActivity", callingActivity);
    	outState.putInt("schedule", syncSchedule);
    	if (DebugFlags.isDeviceFlagOneSet()) {
    		outState.putBoolean("mIsExchangeSaved", exchangeSaved);
    	}
    	
    	// Any fragment state stored in the bundle is removed so that it is not restored from it.
    	if (outState.getParcelable("android:fragments") != null) {
    		outState.remove("android:fragments");
    	}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// A copy of the whole bundle, including the saved email and password, is kept for later
		// use.
		savedState = (Bundle) savedInstanceState.clone();
		
    	// valueOf throws if ProgressStatus is missing or is not a SetupStep name.
    	setupStep = SetupStep.valueOf(savedInstanceState.getString("ProgressStatus"));
    	callingActivity = savedInstanceState.getInt("CallingActivity");
    	syncSchedule = savedInstanceState.getInt("schedule"); 
    	
    	if (DebugFlags.isDeviceFlagOneSet()) {
	    	exchangeSaved = savedInstanceState.getBoolean("mIsExchangeSaved");
	    	// The account info is applied only when the bundle holds it.
	    	Parcelable p = savedInstanceState.getParcelable("mEASAccountInfo");
			if (p != null) {
	    		accountInfo = (EASAccountInfo) p;
			}
    	}
    	
    	// Subclasses rebuild their layout for the restored step.
    	reLayout();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	////// about dialog //////
	public DialogUtil.AppDialogFragment.DialogHook dialogHook = new ServerDialogProvider(this);
	public DialogInterface.OnClickListener settingsClickListener = new OpenSettingsClickListener(this);
	public DialogInterface.OnClickListener certClickListener = new RequestCertClickListener(this);
	
	protected TextWatcher textWatcher = new NextButtonWatcher(this);
	/**
	 * The handler is created when the activity object is built, so it runs on that thread's
	 * looper. Worker-thread messages are handled there.
	 */
	protected Handler handler = new ActivityMessageHandler(this);
	
	/**
	 * Runs onAccountOperation off the main thread, using the service captured when the thread
	 * object was created. setMessage must be called before start.
	 */
	protected class MessageThread extends Thread {
		EasPimService service = easService;
		private boolean running = false;
		Message message;
		
		@Override
		public void run() {
			running = true;
			onAccountOperation(service, message);
			running = false;
		}
		
		public void setMessage( Message newMessage ) {
			message = newMessage;
		}
	}

	/**
	 * Verifies the server off the main thread, using the entered address, password and
	 * getServerAddress. It then sends the result Bundle, which is null on any exception, through
	 * the message given to setMessage. setMessage must be called before start.
	 */
	protected class TestConnectionThread extends Thread {
		EasPimService service = easService;
		private boolean running = false;
		Message message;
		
		@Override
		public void run() {
			running = true;
			
			Bundle result = null;
			try {
				// The static fields expose the credentials only while verifyServer runs. They are
				// reset right after, including when the call fails.
				AbstractExchangeSetupActivity.currentEmailAddr = emailAddrField.getText().toString();
				AbstractExchangeSetupActivity.currentPassword = passwordField.getText().toString();
				result = easService.verifyServer(accountType, emailAddrField.getText().toString(), null, getServerAddress(), passwordField.getText().toString());
			} catch (Exception e) {
				EasLog.e( null, accountId, e.getMessage() );
			}       		
			AbstractExchangeSetupActivity.currentEmailAddr = null;
			AbstractExchangeSetupActivity.currentPassword = null;

			message.obj = result;
            message.sendToTarget();
            
            service = null;
            
            running = false;
		}
		
		public void setMessage( Message newMessage ) {
			message = newMessage;
		}
	}
	
		
	/**
	 * Tells the AccountManager caller that setup was canceled, with error code 400. Without a
	 * response in the intent, it only logs.
	 */
	protected void cancelAuthenticator()
	{
		AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) getIntent().getParcelableExtra("accountAuthenticatorResponse");
		if (response == null)
    	{
    	    EasLog.e(className, "No callback IBinder");
    	}
    	else
    	{
    	    response.onError(400, "User canceled");
    	}
	}

	/**
	 * Shows the dialog for the given case number. Cases that resolve a string reuse i for the
	 * string id, which ErrorMessages picks for the current account type. Cases 1 and 2 show dialog
	 * 1021 with their own cancel listeners, and plain errors use dialog 2024. Dialog 2025 carries
	 * actions: 26 uses settingsClickListener, 31 finishes the activity and 34 uses
	 * certClickListener. Any other number shows nothing.
	 */
	public void setCurrentTab(int i) {
		FragmentManager fragmentMgr = getFragmentManager();
		Bundle bundle = new Bundle();
		
		switch (i) {
		case 1:
			ServiceBCancelListener serviceBCancelListener = new ServiceBCancelListener(this);
			bundle.putInt("arg.dialog.id", i);
			DialogUtil.showDialogFragment(fragmentMgr, 1021, bundle, dialogHook, serviceBCancelListener, null);
			break;
		case 2:
			ServiceCCancelListener serviceCCancelListener = new ServiceCCancelListener(this);
			bundle.putInt("arg.dialog.id", i);
			DialogUtil.showDialogFragment(fragmentMgr, 1021, bundle, dialogHook, serviceCCancelListener, null);
			break;
		case 10:
        	i = ErrorMessages.resolveStringId( R.string.test_no_server, ErrorMessages.defaultAccountType, accountType );
        	bundle.putString("title", getString(R.string.error));
        	bundle.putString("message", getString(i));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
			break;
		case 11:
        	bundle.putString("title", getString(R.string.authentication_fail_title));
        	bundle.putString("message", getString(R.string.authentication_fail_message));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
			break;
		case 12:
        	i = ErrorMessages.resolveStringId( R.string.test_server_http_sc_403, ErrorMessages.defaultAccountType, accountType );
        	bundle.putString("title", getString(R.string.error));
        	bundle.putString("message", getString(i));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
        	
			break;
		case 13:
        	bundle.putString("title", getString(R.string.error));
        	bundle.putString("message", getString(R.string.test_abort));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
        	
			break;
		case 14:
        	i = ErrorMessages.resolveStringId( R.string.test_fail, ErrorMessages.defaultAccountType, accountType );
        	bundle.putString("title", getString(R.string.error));
        	bundle.putString("message", getString(i));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
        	
			break;
		case 15:
        	bundle.putString("message", getString(R.string.account_check_auth_failed));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
			break;
		case 26:
            bundle.putString("POSITIVE_BUTTON_TEXT", getString(R.string.settings_label));
            bundle.putString("title", getString(R.string.account_no_network_access_title));
            bundle.putString("message", getString(R.string.account_no_network_access));
            DialogUtil.showDialogFragment(fragmentMgr, 2025, bundle, null, settingsClickListener);
		    break;
		case 27:
            i = ErrorMessages.resolveStringId( R.string.message_account_exist, ErrorMessages.defaultAccountType, accountType );
            bundle.putString("title", getString(R.string.error));
            bundle.putString("message", getString(i));
            DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
		    break;
		case 28:
            bundle.putString("title", getString(R.string.error));
            bundle.putString("message", getString(R.string.message_ex_account_limit));
            DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
			break;
		case 29:
        	bundle.putString("message", getString(R.string.account_detail_same_account_warning));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
			break;
		case 30:
        	bundle.putString("title", getString(R.string.error));
        	bundle.putString("message", getString(R.string.accountConfigError));
        	DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
		    break;
		case 31:
            FinishClickListener okClickListener = new FinishClickListener(this);
            bundle.putString("title", getString(R.string.error));
            bundle.putString("message", getString(R.string.accountConfigError));
            DialogUtil.showDialogFragment(fragmentMgr, 2025, bundle, null, null, okClickListener);
		    break;
		case 32:
		    bundle.putString("message", getString(R.string.wrongPassword));
		    DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null);
		    break;
		case 33:
            bundle.putString("title", getString(R.string.error));
            bundle.putString("message", getString(R.string.dialog_client_cert_invalid));
            DialogUtil.showDialogFragment(fragmentMgr, 2024, bundle, null, null);
		    break;
		case 34:
            bundle.putString("title", getString(R.string.common_st_warning));
            bundle.putString("message", getString(R.string.request_client_certificate));
            DialogUtil.showDialogFragment(fragmentMgr, 2025, bundle, null, certClickListener);
		    break;
		default:break;
		}
	}

	protected abstract void onSetupStarted();
	protected abstract void onSetupFinished();
	protected abstract void onStateSaved(Bundle bundle);
	
	/**
	 * The layout id 0 is ignored because getView inflates its own row layout and fills only the
	 * primary text.
	 */
	protected class DropdownStringAdapter extends ArrayAdapter<String> {

    	private LayoutInflater inflater;
		public DropdownStringAdapter(Context context, String[] adapterList) {
			super(context, 0/*ignore*/, adapterList);
	    	inflater = (LayoutInflater) context.getSystemService(
	    	    Context.LAYOUT_INFLATER_SERVICE);
		}
		
    		
		@Override
		public final View getView(int position, View convertView, ViewGroup headerView) {
	    	// A recycled row is reused; a new one is inflated only when none is passed in.
	    	if ( convertView == null ) {
	    		convertView = inflater.inflate( R.layout.common_htc_list_item_simple_dropdown_item_1line, headerView, false );
	    	}
	    	
	    	String item = getItem( position );
    		if (convertView != null) {
    			HtcListItem2LineText titleView = (HtcListItem2LineText) convertView.findViewById( R.id.text );
        		if ( titleView != null ) {
        			titleView.setPrimaryText(item);
        			titleView.setSecondaryTextVisibility(View.GONE);
        		}
    		}
    		
    		return convertView;
    	}
	}
	

	/**
	 * Starts the certificate request screen; the result comes back with REQUEST_CODE_CLIENT_CERT.
	 */
	public void requestClientCert()
	{
		if (debug)	EasLog.info(className, "requestClientCert");
		Intent intent = new Intent("com.htc.android.mail.REQUEST_CERT");
		intent.setData(Uri.parse("eas://com.android.emailcommon/certrequest"));
		this.startActivityForResult(intent, REQUEST_CODE_CLIENT_CERT);
	}

}
