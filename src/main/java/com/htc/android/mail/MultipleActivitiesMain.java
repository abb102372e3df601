/*
 * Main mail-list screen, which picks an account and folder, builds the drawer and action bar, and
 * hosts a MailListTabFragment. onCreate checks free storage and the cached account count. It then
 * runs resolveAccount, which takes the account from the intent data, extras, the last entered
 * account or the pool default, and resolveMailbox, which picks the folder; only then does it build
 * the layout, register receivers and the account-list observer, and add the fragment. The drawer's
 * account and folder list is a cursor built off the UI thread by LoadDropListTask and rebuilt when
 * MainHandler gets message 2035 or AccountListObserver fires. Search state, back-key handling and
 * key events are shared with fragments through the host interfaces and a list of weakly held
 * listeners.
 */
package com.htc.android.mail;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.mail.activity.MailSlidingActivity;
import com.htc.android.mail.dialog.StorageFullDialog;
import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.util.AccountListCursorUtil;
import com.htc.android.mail.util.ActivityCallbacks;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.BackgroundHandler;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.SearchHistoryAdapter;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailListActionBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.lib1.autotest.middleware.CoworkInterfaceListener;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as host for the list fragments; they reach the current account, mailbox, search state and
 * action bar through the overridden getters and setters below.
 */
public class MultipleActivitiesMain extends MailSlidingActivity implements MailListFragment.MailListHost, MailListTabFragment.HostCallbacks {
    static String TAG = "MultipleActivitiesMain";
    static boolean DEBUG = DebugFlags.debugLog;
    /**
     * Built in setupActionBar; stays null on the onCreate paths that finish early.
     */
    MailListActionBar actionBar = null;

    private String mailboxName;
    /**
     * Read from the GO_TO_TAB extra in resolveAccount, where "tab_meeting" can switch the screen
     * to the Long.MAX_VALUE account id.
     */
    private String goToTab = null;	

    long accountId;
    /**
     * Set when resolveAccount had to fall back to the pool's default account; resolveMailbox then
     * ignores any requested mailboxId and uses the account's last or default mailbox.
     */
    boolean accountForced = false;

    private Uri dataUri;                // uri from intent's data
    Account account = null;                    // current account
    private Mailbox mailbox = null;            // current mailbox
    /**
     * Cache for getAccountCount; -1 means it has not been read yet, and onPause resets it so the
     * next read comes from preferences again.
     */
    private int accountCount = -1;
    SearchFilterAdapter tabHelper;
    private Intent launchIntent;

    /**
     * -1 means no count has been shown yet; refreshUnreadNumber does nothing until a real count of
     * 0 or more is stored.
     */
    private int unreadNumber = -1;
    /**
     * Runnables posted here close drop-list cursors that no live activity will use any more.
     */
    private Handler uiHandler = BackgroundHandler.getInstance();
    private SeparatorCursorAdapter dropListAdapter = null;

    /**
     * Only the most recent drop-list load is kept; refreshDropList cancels the previous one and
     * onDestroy cancels whatever is left.
     */
    private LoadDropListTask loadTask = null;
    private ContentResolver contentResolver;
    private AccountListObserver accountObserver = null;

    private boolean menuCreated;
    private MatrixCursor dropListCursor = null;

    /**
     * Changed only through setSearchMode, which refreshes the action bar only when the value
     * actually flips.
     */
    boolean searchMode = false;
    /**
     * When false, dispatchKeyEvent does not leave search on Back, so the key reaches onKeyDown
     * instead.
     */
    private boolean backEnabled = true;
    private boolean searchFocused = false;
    private String searchText = "";
    /**
     * Reported to the fragments through hasSelection and set through setSearchTextEmpty.
     */
    public boolean emptyFlag = false;

    /**
     * True only from the end of onResume until onPause; AccountListObserver rebuilds the drop list
     * at once only while it is true.
     */
    boolean resumed2 = false;
    /**
     * Set in onDestroy. MainHandler, LoadDropListTask and AccountListObserver check it so that
     * late callbacks do not touch a dead activity.
     */
    private boolean destroyed = false;
    /**
     * Set when the account list changes while the screen is paused; onResume then rebuilds the
     * drop list.
     */
    private boolean dropListStale = false;
    Context appContext;
    /**
     * Listeners are held weakly; collected entries are skipped when events go out but are never
     * removed from the vector.
     */
    Vector<WeakReference<ActivityEventListener>> listeners = new Vector(); 
	
	/**
	 * Must exist before AccountListObserver is built, because that observer passes it to
	 * ContentObserver as the handler its onChange runs on.
	 */
	MainHandler mainHandler;
	/**
	 * The same weak reference is registered with RequestController in onCreate, unregistered in
	 * onDestroy and passed to SyncHuxAccountsTask in onResume.
	 */
	WeakReference<Handler> mainHandlerRef;
	/**
	 * Created lazily on the first drawer open or the first addSearchHistory call; written to
	 * preferences in onPause.
	 */
	SearchHistoryAdapter<String> searchHistory = null;

	private SlidingMenu slidingMenu = null;	
	private MailOverLapLayout overlapLayout;
	int pendingState;
	private LinearLayout drawerTitle = null;
	private CoworkInterfaceListener coworkListener = null;

	/**
	 * Added to the drop-down container's view tree only once, however many times
	 * bindActionBarTitle runs.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Stores the filter per account, and asks BackupManager for a backup only for account types
	 * that Account.needsBackup accepts. accountId is unboxed, so a null Long throws here.
	 */
	void saveSearchFilter(Context context, Long accountId, int accountType, int searchFilter)
	{
		SharedPreferencesUtil.setSearchFilterPref(context, accountId.longValue(), searchFilter);
		if (Account.needsBackup(context, accountType)) {
			BackupManager.dataChanged("com.htc.android.mail");
		}
	}

	/**
	 * Any exception thrown while the view tree handles the touch is printed and swallowed, and the
	 * event is then reported as consumed (true).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(DEBUG) Logger.debug(TAG, "dispatchTouchEvent>"+ev);
		boolean res = true;
		
		try{
			res = super.dispatchTouchEvent(ev);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Started in onCreate, stopped in onPause and started again in onResume; the "getTitle_Block"
	 * entry is blacklisted before the first start.
	 */
	private void startCoworkListener() {
		coworkListener = new CoworkInterfaceListener(this);
		coworkListener.addToBlackList("getTitle_Block");
		coworkListener.start();	
	}	
	
	// permissions needed once at least one account exists
	@Override
	protected String[] getRequiredPermissions() {
		// Returns null when there is no account, so nothing is requested before setup. Otherwise
		// READ_CONTACTS is always included, and six more permissions are added when
		// requestAllPermissions is set. For example, two accounts with the flag off give a
		// one-element array.
		int count = getAccountCount();
		String[] permissions = null;
		
		if(count > 0) {
			ArrayList<String> tempPermission = new ArrayList<String>();

			tempPermission.add("android.permission.READ_CONTACTS");		

			if (BackgroundPermissionHelper.requestAllPermissions) {
				tempPermission.add("android.permission.WRITE_CONTACTS");
				tempPermission.add("android.permission.CALL_PHONE");
				tempPermission.add("android.permission.READ_CALENDAR");
				tempPermission.add("android.permission.WRITE_CALENDAR"); 
				tempPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				tempPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
	        permissions = tempPermission.toArray(new String[tempPermission.size()]);
		}

		return permissions;
    }	

	/**
	 * Builds exactly the same list as getRequiredPermissions, with the same null result when the
	 * account count is 0.
	 */
	@Override
	protected String[] getDesiredPermissions() {
		int count = getAccountCount();
		String[] permissions = null;
		
		if(count > 0) {
			ArrayList<String> tempPermission = new ArrayList<String>();

			tempPermission.add("android.permission.READ_CONTACTS");		
			if (BackgroundPermissionHelper.requestAllPermissions) {
				tempPermission.add("android.permission.WRITE_CONTACTS");
				tempPermission.add("android.permission.CALL_PHONE");
				tempPermission.add("android.permission.READ_CALENDAR");
				tempPermission.add("android.permission.WRITE_CALENDAR");	
				tempPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				tempPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);			
			}
	        permissions = tempPermission.toArray(new String[tempPermission.size()]);
		}

		return permissions;
    }

    /**
     * The order matters: storage and account checks, then account and mailbox resolution, then
     * super.onCreate, and only then layout and registrations. Every early return still calls
     * super.onCreate, since an Activity that skips it fails with an exception.
     */
    @Override
    public void onCreate(Bundle bundle) {
		if(DebugFlags.debugLog) Logger.debug(TAG,"onCreate()");
		appContext = getApplicationContext();
		launchIntent = getIntent();
		
		// On low storage the storage-full screen replaces this one and nothing else is set up, so
		// receiversRegistered stays false.
		if(DeviceUtils.isStorageLow(appContext, 1048576L)) {
			Intent intent = new Intent();
			intent.setClass(appContext, StorageFullDialog.class);
			startActivity(intent);
			this.finish();
			super.onCreate(bundle);
			return;
		}		
		
		// Shadows the field; getAccountCount fills the field cache from preferences on the first
		// call.
		int accountCount = getAccountCount();
		
		if(DEBUG) Logger.debug(TAG,"accountCount>"+accountCount);
		// With no account, the provider list is opened with CLEAR_TOP and SINGLE_TOP, and this
		// activity ends.
		if(accountCount == 0) {
			if(DEBUG) Logger.debug(TAG,"start ProviderListScreen>>"); 
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClass(appContext, ProviderListScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		
			this.finish();
			super.onCreate(bundle);
			return;	
		}
        // acquire account by accountId
        if(!resolveAccount(accountCount)){
        	// resolveAccount has already called finish or started another screen when it returns
        	// false.
        	super.onCreate(bundle);
        	return;
        }
        
        // acquire mailbox by mailboxId
        if(!resolveMailbox()){
        	// resolveMailbox returns false only after calling finish, when the account has no
        	// mailbox collection.
        	super.onCreate(bundle);
        	return;
        }	
        // From here on, account is a usable account and mailbox has been looked up, which
        // setupActionBar and the fragment tag depend on.
        super.onCreate(bundle);
		if(DebugFlags.debugLog) Logger.debug(TAG,"done super.onCreate()");
        setContentView(R.layout.main_fragment_container);
		setBehindLayout(R.layout.specific_frame_menu);	
			
		// The handler and its weak reference are created before the observer below, whose
		// constructor reads mainHandler.
		mainHandler = new MainHandler(appContext, this);
		mainHandlerRef = new WeakReference(mainHandler);
		// the drawer's folder switch comes back through the mail controller's handlers
		RequestController.getInstance(appContext).registerHandler(mainHandlerRef);
		contentResolver = appContext.getContentResolver();

		accountObserver = new AccountListObserver(this);
		// notifyForDescendants is false, so only a change to that exact URI triggers the observer.
		contentResolver.registerContentObserver(MailProviderContract.accountSwitcherChanged, false, accountObserver);
		startCoworkListener();

		// setup sliding menu and action bar
		setupSlidingMenu();
		// setupActionBar starts the first drop-list load with the resolved mailbox and sets the
		// title labels through closeSearch.
		setupActionBar();
		overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.intent.action.USER_PRESENT");
		// These four receivers are registered only on this full path, and onDestroy unregisters
		// them only when receiversRegistered is true.
		registerReceiver(userPresentReceiver, intentfilter);

		IntentFilter iF_newMail = new IntentFilter();
		iF_newMail.addAction("com.htc.mail.NOTIFY_NEW_MAIL");
		// Only senders that hold the com.htc.permission.APP_DEFAULT permission can deliver this
		// broadcast to newMailReceiver.
		registerReceiver(newMailReceiver, iF_newMail, "com.htc.permission.APP_DEFAULT", null);

		IntentFilter iF_conn = new IntentFilter();
		iF_conn.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(extraReceiver, iF_conn);
		registerReceiver(connectivityReceiver, new IntentFilter("com.htc.mail.SYNC_HUX_ACCOUNT"));
		// The flag keeps onDestroy from unregistering receivers that the early-return paths never
		// registered.
		receiversRegistered = true;
		
		// The fragment tag encodes the account: "CS" plus the remote id in CS mode, or else the
		// local id, so account 5 gives the tag "5".
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		MailListTabFragment fragment = new MailListTabFragment();
		
		if( DeviceUtils.isCsMode() ){		
			String fgName = "CS"+account.getRemoteId();
			if(DEBUG) Logger.debug(TAG, "fgName>id:"+account.getRemoteId()+",file:"+fgName);
			ft.add(R.id.fragmentContainer, fragment, fgName);
		}else{
			ft.add(R.id.fragmentContainer, fragment, String.valueOf(account.getId()));
		}
		ft.commit();


		// The startup dialog is shown last, after the fragment transaction has been committed.
		if(DebugFlags.needsStartupDialog(appContext)){
			DeviceUtils.showStartupDialog(this, false, 3010);
		}
	}

    // saved fragments are dropped so they are not restored on recreation
    @Override
    protected void onSaveInstanceState(Bundle outState){
        Parcelable p = outState.getParcelable("android:fragments");
        if(p!=null){
            outState.remove("android:fragments");
        }
    }
    
    /**
     * Stops the cowork listener and clears the account-count cache, so onResume reads a fresh
     * count. Search history is saved only if its adapter was ever created.
     */
    @Override
    protected void onPause() {
		coworkListener.stop();
		if(DebugFlags.debugLog) Logger.debug(TAG, "onPause()");
        resumed2 = false;
        resetAccountCount();
        if (searchHistory != null){
        	saveSearchHistory();
        }
        super.onPause();
    }
 
    /**
     * Marks the activity destroyed first, then releases everything onCreate registered. Cursor
     * closing is posted to uiHandler rather than done inline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // mainHandlerRef is null when onCreate returned early, so there is nothing to unregister
        // then.
        if (mainHandlerRef != null)
        	RequestController.getInstance(appContext).unregisterHandler(mainHandlerRef);
        if (accountObserver != null){
        	contentResolver.unregisterContentObserver(accountObserver);
       		accountObserver = null;
        }
        
        if(DebugFlags.debugLog) Logger.debug(TAG, "onDestroy()");
		if (receiversRegistered) {		
	        unregisterReceiver(userPresentReceiver);
	        unregisterReceiver(newMailReceiver);
	        unregisterReceiver(extraReceiver);       
	        unregisterReceiver(connectivityReceiver);
	        receiversRegistered = false;
		}
        
        // A cancelled task does not run onPostExecute, so its cursor is not installed into the
        // adapter.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        
        // swapCursor(null) detaches the current cursor without closing it; tempCursor stays null
        // when the adapter was never created.
        MatrixCursor tempCursor = null;
        if( dropListAdapter != null )
        	tempCursor = (MatrixCursor)dropListAdapter.swapCursor(null);
        
        uiHandler.post(new CursorCloseRunnable(this, tempCursor));
    }
    
    boolean receiversRegistered = false;
    /**
     * Rejects the -1 placeholder id, ids the account pool does not know, and accounts whose status
     * is 1.
     */
    private boolean isAccountUsable(long accountId) {
        if (accountId == -1L){ 
    		return false;
        }

        Account account = AccountPool.AccountLookup.getAccount(appContext, accountId);
        if (account == null){ 
    		return false;
        }

        if (account.getStatus() == 1){ 
    		return false;
        }
        
        return true;
    }
    
    /**
     * Returns true only when the account field holds an account found in the pool whose status is
     * not 1. The id comes from a content URI if there is one; otherwise it tries the accountId
     * extra, then the last entered account, then the pool default. The chosen URI is written back
     * to the launch intent.
     */
    private boolean resolveAccount(int accountCount) {
    	if(DebugFlags.debugLog) Logger.debug(TAG, "setAccount()");
    	dataUri = launchIntent.getData();
        // Without a data URI, each candidate id is tested with isAccountUsable in turn, and the
        // pool default is used without testing.
        if (dataUri == null) {
            if (DEBUG) Logger.debug(TAG, "mUri> null");
            accountId = launchIntent.getLongExtra("accountId", -1L);
            if (!isAccountUsable(accountId)){
            	accountId = SharedPreferencesUtil.getLastAccountEnter(appContext);
				if (DEBUG) Logger.debug(TAG, " try get last entered account>" + accountId);
				
            	if (!isAccountUsable(accountId)){
            		if (DEBUG) Logger.debug(TAG, " try get default entered account>" + accountId);
            		if (AccountPool.AccountLookup.getPool(appContext) == null) {
            			if (DEBUG)Logger.debug(TAG, " Account Pool Null !!!");
            			this.finish();
            			return false;
            		}
            		accountId = AccountPool.AccountLookup.getPool(appContext).getDefaultAccountId(appContext);
            	}
            }
            // The URI is rebuilt from the chosen id, for example accounts URI + "/7" for id 7.
            dataUri = Uri.withAppendedPath(MailProviderContract.accounts, ""+accountId);
        } else {
            if (DEBUG) Logger.debug(TAG,"mUri not null>"+dataUri);
            // A data URI outside the accounts tree ends the activity; otherwise the numeric last
            // path segment becomes the account id.
            if (!dataUri.toString().startsWith(MailProviderContract.accounts.toString())) {
                this.finish();
                return false;
            }

            accountId = ContentUris.parseId(dataUri);
        }
         
        // The go-to-tab value is read only once, here.
        goToTab = launchIntent.getStringExtra("GO_TO_TAB");       
        // set when launched from the calendar
        boolean mIsFromCalender = launchIntent.getBooleanExtra("mIsFromCalender", false);      

        // A calendar launch into the meeting tab with more than one account uses the
        // Long.MAX_VALUE id. In that case the last-entered account preference is not updated.
        if(null!=goToTab&& goToTab.equals("tab_meeting") && mIsFromCalender && accountCount >1){
        	if(DEBUG) Logger.debug(TAG, "mIsFromCalender>"+mIsFromCalender);	
            accountId = Long.MAX_VALUE;
            dataUri = Uri.parse("content://mail/accounts/"+accountId);
            if(DEBUG) Logger.debug(TAG, "Meeting force to all account>"+accountId+","+dataUri);
        }else{
        	// dont_set_last_acct_entry also stops the chosen account from being remembered as the
        	// last entered one.
        	boolean noSave = launchIntent.getBooleanExtra("dont_set_last_acct_entry", false);  
        	if(!noSave)
            	SharedPreferencesUtil.setLastAccountEnter(appContext, accountId);
        }
        
        // Later getIntent and getIntent2 callers see the resolved account URI, not the one the
        // screen was launched with.
        launchIntent.setData(dataUri);
		
		// fall back to the default account when this one is missing or being deleted
		account = AccountPool.AccountLookup.getAccount(this, accountId);
        // An id that passed the checks above can still fail here, because the pool default is
        // never checked and the calendar path forces Long.MAX_VALUE.
        if (account == null || (account != null && account.getStatus() == 1)) {
        	if(DEBUG) Logger.debug(TAG,"setAccouont fail>"+dataUri);
            AccountPool pool = AccountPool.AccountLookup.getPool(appContext);
            if (pool == null) {
            	if(DEBUG) Logger.debug(TAG," Account Pool Null !!!");
            	this.finish();
            	return false;
            }
            accountId = pool.getDefaultAccountId(appContext);
            dataUri = Uri.withAppendedPath(MailProviderContract.accounts, ""+accountId);
            account = AccountPool.AccountLookup.getAccount(appContext, accountId);
            if(account != null && account.getStatus() == 1){
            	if(DEBUG) Logger.debug(TAG,"Account deleting>"+dataUri);
            	SharedPreferencesUtil.setAccountCount(appContext, -1);
            }
        	// Marks the fallback, so resolveMailbox ignores a mailboxId that belonged to the
        	// account that was asked for.
        	accountForced = true;	
            // If even the default account is missing or has status 1, the stored account count is
            // cleared to -1 and the user is sent to the provider list.
            if ((account == null) || (account != null && account.getStatus() == 1)) {
            	this.finish();
         		SharedPreferencesUtil.setAccountCount(appContext, -1);
             		
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setClass(appContext, ProviderListScreen.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
            	return false;
            }	      
        }               
		if(DebugFlags.verboseLog)	Logger.debug(TAG,"mAccountId = " + accountId + " mAccount = " + account);
		return true;
    }

    /**
     * Picks the mailbox for the resolved account: the requested mailboxId if it exists, or else
     * the last used one, falling back to the account's default. It fails, after calling finish,
     * only when the account has no mailbox collection.
     */
    private boolean resolveMailbox() {
    	Mailboxs mailboxs = null;
    	if (account != null)
    		mailboxs = account.getMailboxs();
    	else {
    		if(DebugFlags.debugLog) Logger.debug(TAG, "setMailbox>> mAccount is null");
    	}
    	
    	if (mailboxs == null) {
    		if(DEBUG)Logger.debug(TAG,"mailboxs null, finish.");
    		finish();
    		return false;
    	} else {
        	long reqMailboxId = launchIntent.getLongExtra("mailboxId", -1L);
    	
        	// A requested id of -1, or a forced default account, switches to the account's last
        	// used mailbox.
        	if (reqMailboxId == -1L || accountForced) {
            	long lastMailboxId = account.getLastMailboxId();
            	mailbox = mailboxs.getMailbox(lastMailboxId);
            	
            	if(DEBUG) Logger.debug(TAG,"try last access mailbox :"+lastMailboxId);
            	if (mailbox == null) {
            		Logger.debug(TAG, "change to get default mailbox");
            		mailbox = mailboxs.getDefaultMailbox();
            	}
        	} else {
        		mailbox = mailboxs.getMailbox(reqMailboxId);
        		if (mailbox == null) {
        			Logger.debug(TAG, "change to get default mailbox");
        			mailbox = mailboxs.getDefaultMailbox();
        		}
        	}
     
        	// This value is only logged here.
        	boolean fromNotification = launchIntent.getBooleanExtra("dont_set_last_acct_entry", false);        
			if(DEBUG) Logger.debug(TAG, "setMailbox> fromNotification: " + fromNotification + ", reqMailboxId:" + reqMailboxId);
			return true;
        }
    }

	/**
	 * Recovers when accounts changed while paused. No accounts leads to the provider list; a
	 * vanished account, or a combined account with only one real account left, leads to a relaunch
	 * with the default account.
	 */
	@Override
	protected void onResume() {
		coworkListener.start();
    	super.onResume();
		if(DebugFlags.debugLog) Logger.debug(TAG, "onResume()>"+accountId);

    	// The cache was cleared in onPause, so this count is read fresh from preferences.
    	int accountCount = getAccountCount();
		if(accountCount == 0) {
			Logger.info(TAG,"resume no account>"); 
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClass(this, ProviderListScreen.class);
			startActivity(intent);
			
			this.finish();
		} else {
			Account currentAccount = AccountPool.AccountLookup.getAccount(getApplicationContext(), accountId);
			if (currentAccount == null) {
				Logger.info(TAG, "resume, account null>" + accountId);
				DeviceUtils.relaunchWithAccount(this, MailProviderUtil.getDefaultAccountId(appContext), false);
			} else if (currentAccount.isCombinedAccount() && accountCount == 1) {
				Logger.info(TAG, "Re-launch from All Account to Default.");
				DeviceUtils.relaunchWithAccount(this, MailProviderUtil.getDefaultAccountId(appContext), false);
			}	
		}
		
		// When the device flag and the account sync flag are both set and accounts can be synced,
		// dialog 1007 is shown with permissionCallback and the sync task is started with the
		// handler reference.
		if (DebugFlags.isDeviceFlagOne() && Account.isAccountSyncFlag(appContext)) {
	    	if( DeviceUtils.canSyncAccounts(appContext) ){
				DialogUtil.showDialogFragment(getFragmentManager(), 1007, null, permissionCallback);
				new HuxProvController.SyncHuxAccountsTask().execute(
	    			    new Object[] { appContext,
	    			    	    mainHandlerRef
				});
	    	}
		}        
		// rebuild the drop list if the account list changed meanwhile
		if(dropListStale){
			refreshDropList();
		}
       
      // Set last, so the account observer refreshes immediately only after resume work is done.
      resumed2 = true;		
    } 
	    
	/**
	 * Every live listener gets the new intent. getIntent still returns the original launch intent,
	 * since setIntent is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (listeners != null) {
			for (WeakReference<ActivityEventListener> ref : listeners) {
	            ActivityEventListener listener = ref.get();
	            if (listener != null) {
	            	listener.onNewIntent(intent);
	            }
			}
		}
	}

	/**
	 * Held through a WeakReference, so the caller must keep the listener reachable; adding the
	 * same listener twice delivers each event twice.
	 */
	@Override
	public void addEventListener(ActivityEventListener listener) {
		listeners.add(new WeakReference(listener));
	}
	
    /**
     * When Back ends search here, result stays true and super is not called, so the key never
     * reaches onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {    	
    	boolean result  = true;
    	// Back leaves search first, but only when search is active and focused. Otherwise normal
    	// handling applies. setBackEnabled can disable this by clearing backEnabled.
    	if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && backEnabled) {
    		if (isSearchActive()){
    			RequestController.getInstance(appContext).setSearchMode(false);
        	} else {
        		result = super.dispatchKeyEvent(keyEvent);
        	}        	     		
        		
        } else {
        	result = super.dispatchKeyEvent(keyEvent);
        }
    	return result;
    }
    
    /**
     * The search key toggles search mode through RequestController. Back is handled here only when
     * dispatchKeyEvent passed it on during search. Other keys go to the listeners first, and to
     * the framework only if none consumes them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	if(DEBUG) Logger.debug(TAG, "onKeyDown>"+keyCode+","+keyEvent);
    	boolean result = false;
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (!searchMode) {
	   			RequestController.getInstance(appContext).setSearchMode(true);
			} else {
				RequestController.getInstance(appContext).setSearchMode(false);
			}
			result = true;
		} else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && searchMode) {
			// Leaving search also re-enables Back handling that setBackEnabled may have turned
			// off.
			RequestController.getInstance(appContext).setSearchMode(false);
			backEnabled = true;
			result = true;
		} else {
			// Enter in search hides the soft keyboard, but the key still goes on to the listeners.
			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER  && searchMode && actionBar.searchTextView != null) {
				InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actionBar.searchTextView.getWindowToken(), 0);
			}
			if (dispatchKeyToReceivers(keyCode, keyEvent)) {
				if(DEBUG) Logger.debug(TAG, "broadcastOnKeyDown ok>"+keyCode+","+keyEvent);
				result = true;
	        } else {
	        	if(DEBUG) Logger.debug(TAG, "onKeyDown<<"+keyCode+","+keyEvent);
	    		result = super.onKeyDown(keyCode, keyEvent);
	        } 
		}
    	return result;
 	} 
    
	/**
	 * Results from started activities are dropped, and super is not called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
    	
    /**
     * Rotation changes the screen width, so the drawer width and the overlap layout are
     * recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if(DEBUG) Logger.debug(TAG, "onConfigurationChanged>"+newConfig);
    	super.onConfigurationChanged(newConfig);
		updateSlidingWidth(newConfig.orientation);
		if (overlapLayout != null){
			overlapLayout.refreshLayout();
		}
    }

	@Override
	public MailActionBarExt getWidget() {
		return actionBar;
	}

	@Override
	public boolean isSearchMode() {
		return searchMode;
	}
	
	/**
	 * Returns -1 when no mailbox is set, including after closeSearch or refreshAccountLabel find
	 * the mailbox gone.
	 */
	@Override
	public long getMailboxId() {
		return mailbox != null ? mailbox.getMailboxId() : -1;
	}

	@Override
	public long getAccountId() {
		return accountId;
	}
    
	/**
	 * Returns the flag set by setSearchTextEmpty.
	 */
	@Override
	public boolean hasSelection() {
		return emptyFlag;
	}

	/**
	 * The action bar is refreshed only on a real change, so repeated calls with the same value do
	 * nothing.
	 */
	@Override
	public void setSearchMode(boolean b)
	{
		if(searchMode != b){
			searchMode = b;
			actionBar.refreshSearchMode();
		}
	}
	
	@Override
	public void setBackEnabled(boolean b) {
		backEnabled = b;
	}
	
	@Override
	public void setSearchTextEmpty(boolean b) {
		emptyFlag = b;
	}

	@Override
	public void setSearchFocused(boolean b) {
		searchFocused = b;
	}

	@Override
	public String getSearchText(){
		return searchText;
	}
	
	@Override
	public void setSearchText(String s){
		searchText = s;
	}

	/**
	 * Queued rather than run inline; message 2035 reaches refreshDropList only if the activity is
	 * still alive when MainHandler handles it.
	 */
	@Override
	public void postDropListUpdate() {
		mainHandler.obtainMessage(2035, -1, -1).sendToTarget();
	}

	/**
	 * Message 2058 leads to refreshAccountLabel, which rereads the mailbox and redraws its title
	 * with the stored unread count.
	 */
	@Override
	public void postRefreshHistory() {
		mainHandler.obtainMessage(2058, -1, -1).sendToTarget();
	}

	/**
	 * After resolveAccount, the data of this intent is the resolved account URI.
	 */
	@Override
	public Intent getIntent2() {
		return getIntent();
	}

	/*-----------------------------------------------------------------------------*
     *------------------------------MENU Implementation----------------------------*
     *-----------------------------------------------------------------------------*/

	private boolean[] menuFlags;
	
	@Override
	public void setSearchFilter(int searchFilter) {
		// menuFlags stays null until the first search filter is set. isFilterOptionChecked before that
		// throws. option must be 0 to 3.
		if (menuFlags == null)
			menuFlags = new boolean[4];
		menuFlags[0] = SearchFilterAdapter.isFilterBit1(searchFilter);
		menuFlags[1] = SearchFilterAdapter.isFilterBit2(searchFilter);
		menuFlags[2] = SearchFilterAdapter.isFilterBit4(searchFilter);
		menuFlags[3] = SearchFilterAdapter.isSearchInAll(searchFilter);
	}

	/**
	 * Index 0 to 3 follows the order that setSearchFilter fills menuFlags in.
	 */
	@Override
	public boolean getHighlightParam(int option) {
		return menuFlags[option];
	}
    
	@Override
	public boolean isSearchActive() {
		return searchMode && searchFocused;
	}

	/**
	 * Every live listener gets the key, even after an earlier one consumed it; the result is true
	 * if any listener returned true. For example, listeners returning false, true, false are all
	 * called, and the method returns true.
	 */
	private boolean dispatchKeyToReceivers(int i, KeyEvent keyevent) {
		Iterator iterator = listeners.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			ActivityEventListener src = (ActivityEventListener) ((WeakReference) iterator.next()).get();
			if (src != null)
				if (flag) {
					src.onKeyEvent(i, keyevent);
				} else {
					flag = src.onKeyEvent(i, keyevent);
				}
		}

		return flag;
	}

	/**
	 * Inflates the drawer content and binds dropListAdapter only once, guarded by menuCreated; the
	 * adapter has to exist already, as setupActionBar creates it.
	 */
	final void setupDropList() {
    		if( !menuCreated ){
		
			LinearLayout menuContainer = (LinearLayout)findViewById(R.id.sliding_menu);
			getLayoutInflater().inflate(R.layout.common_frame_menu_content, menuContainer);
			
			HtcListView listView = (HtcListView)findViewById(R.id.listview);		
			listView.setAdapter(dropListAdapter);
			listView.setDividerController(new SectionDividerFilter(this));
			listView.setOnItemClickListener(new DropListItemClickListener(this));
		
			menuCreated = true;
    		}
	}

	/**
	 * Runs after each drop-list load. It returns early while the action bar has no drop-down
	 * container, and it registers the global layout listener only the first time.
	 */
	private void bindActionBarTitle() {
		if( actionBar == null || actionBar.dropDownContainer == null )
			return;
		
		actionBar.mainBar.setUpdatingViewClickListener(titleClick);
		actionBar.mainBar.setOnClickListener(titleClick);
		drawerTitle = (LinearLayout)findViewById(R.id.drawer_title);
		drawerTitle.setBackgroundColor(this.getResources().getColor(R.color.dark_secondaryfont_color));
		drawerTitle.setMinimumHeight(ListItemUtil.getTranslucentHeight(this));
		drawerTitle.setOnClickListener(titleClick);
		
		if( layoutListener == null ){
			layoutListener = new ActivityLayoutListener(this);
			actionBar.dropDownContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}
	
	/**
	 * The adapter is created before the task starts, because the task uses it directly. The
	 * current mailbox is passed so the loaded list can mark that folder.
	 */
	private void setupActionBar() {
		actionBar = new MailListActionBar(this, getActionBar());
		if (dropListAdapter == null){
			dropListAdapter = new SeparatorCursorAdapter(null, this);
		}
		
		boolean fromNotification = false;
		if ( launchIntent != null ) {
			fromNotification = launchIntent.getBooleanExtra("dont_set_last_acct_entry", false);
		}
		
		// dont_set_last_acct_entry becomes the task's defaultAccount argument.
		loadTask = new LoadDropListTask(this, fromNotification, mailbox);
		loadTask.execute(new Void[0]);
		
		// setup contents
		actionBar.setUpDropDown(account, mailboxClick, accountClick, composeClick, syncClick, settingsClick, new AccountActions());
		actionBar.setMenuMode(false);
		updateProviderIcon();
		 // Sets the account name and the mailbox label with no unread count prefix.
		 closeSearch();
	}

	/**
	 * The drawer width is set from the current orientation at creation and recomputed in
	 * onConfigurationChanged.
	 */
	private void setupSlidingMenu(){

		slidingMenu = obtainSlidingMenu();

		// The width is set before the listener and modes, so the drawer has a size from the start.
		updateSlidingWidth(getResources().getConfiguration().orientation);
		slidingMenu.setFadeDegree(0.5f);
		slidingMenu.setMode(0);
		slidingMenu.setTouchModeAbove(0);
		slidingMenu.setOnOpenedListener(new SlidingMenuCloseListener(this));
	}

	/** Opens the drawer of accounts and folders, or closes it. */
	void toggleDrawer() {
		if (slidingMenu != null)
			slidingMenu.toggle(true);
	}

	@Override
	public SlidingMenu getSlidingMenu(){
		return slidingMenu;
	}

	/**
	 * Only listeners that also implement ActivityCallbacks get onResume2; plain event listeners
	 * are skipped.
	 */
	public void notifyAccountListeners()
	{
		for (WeakReference<ActivityEventListener> ref : listeners) {
            ActivityEventListener listener = ref.get();
            if (listener != null){
            	if(listener instanceof ActivityCallbacks){
            		ActivityCallbacks callbacks = (ActivityCallbacks)listener;
					callbacks.onResume2();
            	}
        	}

		}
	}

	/**
	 * Keeps the current mailbox name and does not force, so a count equal to the one shown leaves
	 * the view untouched.
	 */
	@Override
	public void updateUnreadNumber(int count) {
		if (DebugFlags.debugLog)
			Logger.debug(TAG, "updateUnreadNumber");
		doUpdateUnreadNumber(mailboxName, count, false);

	}

	/**
	 * The icon is shown only when isDeviceFlagOneSetAgain is true. Protocol 6 accounts get an icon
	 * for four provider names; other protocols get one only for a Verizon provider, compared
	 * without regard to case. Every other case hides it. account must be non-null here.
	 */
	public void updateProviderIcon()
	{
		if (actionBar != null && actionBar.providerIcon != null ){		
					if (DebugFlags.isDeviceFlagOneSetAgain() )
					{
						if( account.getProtocol() == 6 ){		
							String provider = account.getProvider();
							actionBar.providerIcon.setVisibility(View.VISIBLE);
							if( "Yahoo".equals(provider) )
								actionBar.providerIcon.setImageResource(R.drawable.icon_launcher_yahoo);
							else if ("AOL".equals(provider) )
								actionBar.providerIcon.setImageResource(R.drawable.icon_launcher_aol_white);
							else if ("MSN".equals(provider) )
								actionBar.providerIcon.setImageResource(R.drawable.icon_launcher_hotmail);
							else if ("Google".equals(provider) )
								actionBar.providerIcon.setImageResource(R.drawable.icon_launcher_gmail);
							else
								actionBar.providerIcon.setVisibility(View.GONE);
						}else{
							if("Verizon".equalsIgnoreCase(account.getProvider())){
	        					actionBar.providerIcon.setVisibility(View.VISIBLE);
	        					actionBar.providerIcon.setImageResource(R.drawable.icon_launcher_verizon_net);        				
	        				}else{
	        					actionBar.providerIcon.setVisibility(View.GONE);
	        				}
						}
							
					}
					else
						actionBar.providerIcon.setVisibility(View.GONE);
		}else {
			if(DebugFlags.debugLog) Logger.debug(TAG, "mMailListActionBar is null or mMailProviderIcon is null");
		}
	}
		
	/**
	 * Rereads the mailbox from the account by id, sets the account name as the primary title and
	 * forces the mailbox label without a count. If the account no longer has that mailbox, the
	 * field becomes null and the labels stay as they were.
	 */
	@Override
	public void closeSearch()
	{
		if(DebugFlags.debugLog) Logger.debug(TAG, "setAccountLabel mAccount="+account+" mMailbox="+mailbox);
		
			if (account != null && mailbox != null ){
				String accountName = account.getDisplayName(appContext);
				// Replaces the mailbox with the account's current copy, so renamed folders show
				// their new short name.
				mailbox = account.getMailboxById(mailbox.getMailboxId());	
				
				if(DebugFlags.debugLog) Logger.debug(TAG, "setAccountLabel: mMailbox="+mailbox);
				if (mailbox != null){
				String mailboxDisplayName = mailbox.getShortDisplayName();
				actionBar.dropDownContainer.setPrimaryText(accountName);
				doUpdateUnreadNumber(mailboxDisplayName, -1, true);
				}
			}
	}
	
	/**
	 * Like closeSearch, but keeps the stored unread count and leaves the primary account text
	 * alone.
	 */
	private void refreshAccountLabel() { 
		if(DebugFlags.debugLog) Logger.debug(TAG, "setAccountLabel mAccount="+account+" mMailbox="+mailbox);
		if (account == null || mailbox == null)
			return;
		mailbox = account.getMailboxById(mailbox.getMailboxId());		
		if(DebugFlags.debugLog) Logger.debug(TAG, "setAccountLabel: mMailbox="+mailbox);
		if (mailbox != null){
			String mailboxDisplayName = mailbox.getShortDisplayName();
			doUpdateUnreadNumber(mailboxDisplayName, unreadNumber, true);
		}
	}
	
	
	/**
	 * Redraws the current label only once a real count (0 or more) is known, forcing the update.
	 */
	public void refreshUnreadNumber() {
		if(DebugFlags.debugLog) Logger.debug(TAG, "refreshUnreadNumber: mUnreadNumber="+unreadNumber);
		if (unreadNumber >= 0) {
			doUpdateUnreadNumber(mailboxName, unreadNumber, true);
		}
	}
	
	/**
	 * Stores the name and count, then writes "(n) name" into the secondary title. Without forced,
	 * an unchanged name and count return early, and a null name is ignored.
	 */
	private void doUpdateUnreadNumber(String mailboxName, int num, boolean forced) {
		if(DebugFlags.debugLog) Logger.debug(TAG, "doUpdateUnreadNumber: mailboxName=" + mailboxName + " num=" + num + " forceUpdate=" + forced +
				" mMailboxName="+this.mailboxName+" mUnreadNumber="+unreadNumber);
		if (mailboxName == null)
			return;
		
		// Compares against the stored values before they are overwritten on the next lines.
		if (!forced && mailboxName.equals(this.mailboxName) && num == this.unreadNumber)
			return;
		
		this.mailboxName = mailboxName;
		this.unreadNumber = num;

		MailListActionBar ml = (MailListActionBar)getWidget();
		// In CS mode with the action bar view active, the values are stored but no label is drawn.
		if (DeviceUtils.isCsMode() && ml.getActionBarView()){
		
		}else{			
			String tmp =  "";
			// A count of 0 or -1 gives no prefix, so num 3 with "Inbox" shows "(3) Inbox" and num
			// 0 shows "Inbox".
			if (num > 0) {
				String number = String.valueOf(num);
				// Large counts are capped in the text: 150000 is shown as "(99999+) ".
				String cnt = num > 99999 ? "99999+" : number;
				tmp = "(" + cnt + ") ";
			}
			TextView currentBoxView = ml.dropDownContainer.getSecondaryView();
			if (null != currentBoxView) {
				String displayName = currentBoxView.getText().toString();
				String displayNameTemp = tmp + mailboxName;
					
				// The text is set only when it is empty or differs from the new label, which
				// avoids needless redraws.
				if ( TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(displayName) && !displayName.equals(displayNameTemp)){						
					currentBoxView.setText(displayNameTemp);
				}
				ml.dropDownContainer.setSecondaryVisibility(View.VISIBLE);
			}
		}
	}

	// droplist management
	private void refreshDropList() {
		// Clears the stale flag, cancels any running load and starts a fresh one with no mailbox,
		// so the loaded list gets mailbox id -1.
		if (DEBUG) Logger.debug(TAG, "doUpdateDropList>");	
		dropListStale = false;
		if (dropListAdapter == null){
			dropListAdapter = new SeparatorCursorAdapter(null, this);
		}
		
		// After a cancel, the old task's onPostExecute does not run, so only the newest result
		// reaches the adapter.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
			loadTask = null;
			if (DEBUG) Logger.debug(TAG, "cancel early task>");
		}
		loadTask = new LoadDropListTask(this, false, null);
		loadTask.execute(new Void[0]);
    }	

	/**
	 * Reads the count from preferences only while the cache is negative; appContext must already
	 * be set, as onCreate does first.
	 */
	final int getAccountCount() {
		if (accountCount < 0)
			accountCount = SharedPreferencesUtil.getAccountCount(appContext);

		return accountCount;
	}
		
	/**
	 * Makes the next getAccountCount call go back to preferences.
	 */
	private void resetAccountCount() {
		accountCount = -1;
	}
	
	/**
	 * Loads the account and folder cursor off the UI thread and installs it into dropListAdapter.
	 * As an inner class it reads the activity's fields directly; activityRef is used only to check
	 * that the activity is still alive.
	 */
	class LoadDropListTask extends AsyncTask {
		private final WeakReference<MultipleActivitiesMain> activityRef;
		boolean defaultAccount = false;
		long mailboxId = -1;
		MatrixCursor resultCursor = null;
		
		public LoadDropListTask(MultipleActivitiesMain activity, boolean defAccount, Mailbox mailbox) {
			activityRef = new WeakReference<MultipleActivitiesMain>(activity);
			defaultAccount = defAccount;
			mailboxId = mailbox != null ? mailbox.getMailboxId() : -1;
		}
				
		/**
		 * The cursor is built for the activity's current accountId and the mailboxId captured when
		 * the task was made.
		 */
		protected Boolean doInBackground(Void... temp) {
			resultCursor = AccountListCursorUtil.getAccountListCursorWithFolder(getApplicationContext(), accountId, mailboxId);
			// When the result has exactly one row, the adapter is also asked to refresh.
			if (AccountListCursorUtil.getRowCount() == 1 ) {
				dropListAdapter.requestRefresh();
			}
			return true;
		}
		
		/**
		 * The raw AsyncTask type calls this Object overload; it forwards to the typed version
		 * above.
		 */
		@Override
		protected Object doInBackground(Object[] args){
			return doInBackground((Void[])args);
		}
		
		/**
		 * Installs the cursor and rebinds the title only if the activity is live. Otherwise the
		 * unused cursor is handed to uiHandler to be closed.
		 */
		protected void onPostExecute(Boolean result) {
			if( DEBUG ) Logger.debug(TAG, "onPostExecute>");	
			MultipleActivitiesMain activity = activityRef.get();
			if (activity != null && !activity.isFinishing()  && !activity.destroyed) {
				dropListCursor = resultCursor;
				dropListAdapter.changeCursor(dropListCursor);
				bindActionBarTitle();
			} else{
                final MatrixCursor cursor = resultCursor;
				uiHandler.post(new CursorCloser2(this, cursor));
			}	
		}
		
		/**
		 * Bridges the raw AsyncTask callback to the typed Boolean version.
		 */
		@Override
		protected void onPostExecute(Object result){
			onPostExecute((Boolean)result);
		}
	}

	/**
	 * Static and holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity alive. Every message is ignored once the activity is gone, finishing or destroyed.
	 */
	public static class MainHandler extends MailRequestHandler {

		private final WeakReference<MultipleActivitiesMain> activityRef;
		public MainHandler(Context context, MultipleActivitiesMain activity) {
			super(context);
			activityRef = new WeakReference<MultipleActivitiesMain>(activity);
		}
        
		/**
		 * Turns the boolean into message 2037 with arg1 set to 1 for success or -1 for failure,
		 * handled below.
		 */
		@Override
        public void accountSyncResult(boolean bResult) 
        {
            Message msg = obtainMessage(2037);
            msg.arg1 = bResult ? 1 : -1;
            msg.sendToTarget();
        }
        
		/** The list switches to the folder; the title shows it from now on. */
		@Override
		public void startDoChangeFolderByMailboxId(long accountId, long mailboxId) {
			// Switches the stored mailbox only for the activity's own account and only when that
			// account has the mailbox; other requests are ignored.
			MultipleActivitiesMain activity = activityRef.get();
			if (activity != null && activity.accountId == accountId && activity.account.getMailboxById(mailboxId) != null)
				activity.mailbox = activity.account.getMailboxById(mailboxId);
		}

        @Override
        public void handleMessage(Message msg) {
        	if(DEBUG) Logger.debug(TAG,"handleMessage>"+msg.what);
			MultipleActivitiesMain activity = activityRef.get();
			// The liveness check comes before super.handleMessage, so the base handler also skips
			// messages for a dead activity.
			if (activity == null || activity.isFinishing() || activity.destroyed) return;
			
			super.handleMessage(msg);
			
			switch(msg.what) {
			case 2035:
				if (DEBUG)Logger.debug(TAG, "UPDATE_DROPLIST_COUNT>");
				activity.refreshDropList();
				break;

			case 2058:
				activity.refreshAccountLabel();
				break;
			
			// On success the screen restarts through the relaunch intent; in both cases any open
			// dialogs are dismissed.
			case 2037:
				if (msg.arg1 > 0) {
					Intent intent = DeviceUtils.getRelaunchIntent(activityRef.get().getApplicationContext());
					activity.finish();			
					activity.startActivity(intent);
			    }
			    DialogUtil.dismissDialogs(activity.getFragmentManager());
				break;
			}
		}
	}

	/**
	 * Callbacks handed to the action bar's drop-down; they act on the activity's current account
	 * and mailbox.
	 */
	public final class AccountActions {
		/**
		 * Does anything only when the flag really changes. It saves the flag, updates the global
		 * copy and restarts the screen on the inbox tab of the same account, keeping the current
		 * mailbox when one is set.
		 */
		public void applyAccountSwitch(boolean b) {
			if( DebugFlags.displayFlag != b ){
				account.setDisplayFlag(b);
				account.save();
				DebugFlags.displayFlag = b;
				Intent intent = DeviceUtils.getAccountIntent(appContext, account.getId());
				intent.putExtra("provider", account.getProvider());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if( mailbox != null )
					intent.putExtra("mailboxId", mailbox.getMailboxId());
				intent.putExtra("GO_TO_TAB", "tab_inbox");
	            finish();			
				startActivity(intent);
			}
		}
		
		public boolean canSwitchAccount() {
			return account.canSwitch(appContext);
		}
		
		public boolean isSearchNotShown() {
			return !actionBar.hasResources();
		}
		
		/**
		 * Matches email addresses case-insensitively and returns the first matching account's
		 * getProtocol value, or -1 after a warning when none matches.
		 */
		public int getAccountIdByEmail(String email) {
			AccountPool accountPool = AccountPool.AccountLookup.getPool(appContext);
			for (Account account : accountPool.getAccounts(appContext)) {
				if (email.equalsIgnoreCase(account.getEmailAddress())) {
					return account.getProtocol();
				}
			}
			Logger.warn(TAG, "Cannot find account from emailAddress: " + email);
			return -1;
		}
	}

	/**
	 * Runs on mainHandler. It marks the drop list stale and rebuilds it at once only while the
	 * activity is resumed; otherwise onResume does the rebuild.
	 */
	private class AccountListObserver extends ContentObserver {
		WeakReference<MultipleActivitiesMain> activityRef;
		
		public AccountListObserver(MultipleActivitiesMain activity) {
			// Uses mainHandler, so the activity's handler must exist before this observer is
			// created.
			super(mainHandler);
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (DEBUG) Logger.debug(TAG, "AccountListChangeObserver onChange>"+selfChange);
        	MultipleActivitiesMain activity = activityRef.get();
        	if (activity != null && !activity.isFinishing() && !activity.destroyed) {
        		// The stale flag is set even when the rebuild happens at once; refreshDropList
        		// clears it again.
        		activity.dropListStale = true;
        		if( resumed2 )
        			activity.refreshDropList();
        	}
		}
    }
	
    /**
     * Field initializers run during construction, so these listeners exist before setupActionBar
     * passes them to the action bar.
     */
    private View.OnClickListener mailboxClick = new SearchFilterClickListener(this);

	private View.OnClickListener accountClick = new ClearIconClickListener(this);
    
	private View.OnClickListener composeClick = new ActivityBackUpClickListener(this);

	private View.OnClickListener syncClick = new SelectAllClickListener2(this);

	private View.OnClickListener settingsClick = new SelectNoneClickListener(this);

	/**
	 * Registered in onCreate only on the full setup path, and unregistered in onDestroy.
	 */
	private BroadcastReceiver userPresentReceiver = new UserPresentReceiver(this);;

	private BroadcastReceiver newMailReceiver = new NewMailReceiver(this);;

	private BroadcastReceiver connectivityReceiver = new HuxSyncReceiver(this);
	
	private BroadcastReceiver extraReceiver = new ConnectivityReceiver(this);

	/**
	 * Passed as the hook for dialog 1007, shown in onResume.
	 */
	DialogUtil.AppDialogFragment.DialogHook permissionCallback = new MainDialogFactory(this);

	private View.OnClickListener titleClick = new DrawerMenuClickListener(this);

	/**
	 * The first call, open or closed, creates the history adapter and wires the search field.
	 * Opening the drawer also queues IdleDropDownHandler to run when this thread's message queue
	 * goes idle.
	 */
	@Override
	public void setDrawerOpen(boolean b){
		
		if ( searchHistory == null ) {
			createSearchHistoryAdapter();
			setupSearchView(actionBar.searchTextView);
		}
		
		if( b )
			Looper.myQueue().addIdleHandler(new IdleDropDownHandler(this));
	}

	
	/**
	 * The separator string is read from resources each time an adapter is created.
	 */
	private void createSearchHistoryAdapter() {
		String divider = getText(R.string.search_history_separator).toString();
        
		searchHistory = new SearchHistoryAdapter<String>(this, com.htc.android.mail.R.layout.common_htc_list_item_simple_dropdown_item_1line, divider, 10);
	}

	private void setupSearchView(AutoCompleteTextView searchView){
		// A threshold of 1 lets history suggestions appear after the first typed character.
		searchView.setThreshold(1);
		searchView.setAdapter(searchHistory);
		searchView.setOnItemClickListener(new SuggestionItemClickListener(this));
		searchView.setOnClickListener(new SuggestionFieldClickListener(this));
		searchView.setOnKeyListener(new EnterKeyListener(this));
	}

	/**
	 * Records the query only in search mode, and only when the field text is not empty.
	 */
	@Override
	public void onItemTouched() {
		if (searchMode) {
			String searchText = actionBar.searchTextView.getText().toString();
			if( searchText.length() != 0 )
				addSearchHistory(searchText);
		}
	}

	/**
	 * Needs actionBar.searchTextView to exist. The drop-down is dismissed before the history
	 * changes.
	 */
	public void addSearchHistory(String queryText){
		if (searchHistory == null){
			createSearchHistoryAdapter();
		}

		// move the query to the top of the history, keeping at most 10 entries
        actionBar.searchTextView.dismissDropDown();
        // Removing first turns a repeated query into a move to the top without eviction. A new
        // query with 10 entries present drops the last one, so the size stays at 10.
        searchHistory.removeItem(queryText);
        int count = searchHistory.getHistorySize();
        if( count == 10 )
            searchHistory.removeItemAt(count-1);
        searchHistory.insertItem(queryText, 0);
	}

	/**
	 * Writes only when the history changed and has entries, so a history emptied to zero items is
	 * not written.
	 */
	private void saveSearchHistory() {
		if( searchHistory.hasChanges() ){
            int count = searchHistory.getHistorySize();
			if( count > 0 ){
				// Each item is followed by a comma, so ["a", "b"] is stored as "a,b,".
				String historyItems = "";
				for( int i = 0; i < count; ++i ){
                    String item = searchHistory.getHistoryItem(i);
					historyItems += item+',';
				}
				//save history in shared preference
				SharedPreferencesUtil.putStringValue(appContext, "Search_History", "Search_History_Key", historyItems);
			}
		}
	}

	/**
	 * The orientation argument is not read; the width comes from the current screen width.
	 */
	private void updateSlidingWidth(int orientation)
	{
		if (slidingMenu!= null) {
			int screenWidth = ListItemUtil.getScreenWidth(appContext);
			// The drawer takes 80 percent of the screen width, truncated, so a 1080-pixel screen
			// gives 864.
			slidingMenu.setBehindWidth((int)(screenWidth * 0.8));
		}
	}
}
