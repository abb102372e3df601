/*
 * Builds and holds the widgets of the save-settings step, where the account gets a name and
 * description, and turns the collected setup data into ContentValues for the account provider.
 * initViews must run first: it inflates the layout, looks up every view and wires the listeners,
 * and the other methods assume those fields are set. Text changes in both fields go to a
 * SaveSettingsTextWatcher. postButtonState and postTitleUpdate hand UI work to FooterStateUpdater
 * and SaveSettingsTitleUpdater on the UI thread. buildValues and addAccountTypeValues merge the
 * form fields with the AccountEditIntent values, and checkAccountExists starts an
 * AccountInsertThread.
 */
package com.htc.android.mail.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemSingleText;

public class SaveSettingsView {
	
    /**
     * Copied from DebugFlags once when the class loads; the helper classes in this package read it
     * too.
     */
    static boolean debugLog = DebugFlags.debugLog;
	
	public HtcAutoCompleteTextView descField;
	public HtcAutoCompleteTextView nameField;
	public HtcCheckBox defaultAccountCheck;
	public HtcListItem defaultAccountItem;
	public HtcListItemSingleText defaultAccountText;
	public View defaultAccountDivider;
	public HtcFooterButton previousButton;
	public HtcFooterButton nextButton;
	public ScrollView scrollView;
	public MailOverLapLayout overlapLayout;
	
	/**
	 * Common external input 
	 */
	Activity activity;
	/**
	 * Supplies the server, protocol and credential values written by buildValues; missing extras
	 * arrive as an empty string or -1 and are stored as they come.
	 */
	AccountEditIntent accountSource;
	
	/**
	 * Common inner variables 
	 */
    private Context appContext = null;
    /**
     * Null until initViews runs setupActionBar, so setTitle needs initViews first.
     */
    private MailActionBarExt actionBarHelper = null;
	
	//==============================================================================
	//	Public API
	//==============================================================================
	public SaveSettingsView(Activity activity,AccountEditIntent accountSource){
		this.activity = activity;
		this.accountSource = accountSource;
	}
	
    public boolean initViews(){
		
		// Returns false before touching any field when there is no activity, so the caller knows
		// no views exist.
		if(activity == null)
			return false;
    	
        appContext = activity.getApplicationContext();

		// The layout must be set before the findViewById lookups below, or they find nothing.
		activity.setContentView(R.layout.main_ec_edit_account_save_settings);

		setupActionBar();

		overlapLayout = (MailOverLapLayout)activity.findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);

		scrollView = (ScrollView)activity.findViewById(R.id.scrollView);
		nameField = (HtcAutoCompleteTextView)activity.findViewById(R.id.name);
		// Names capitalise each word and descriptions capitalise sentences; both turn off
		// suggestions.
		nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		descField = (HtcAutoCompleteTextView)activity.findViewById(R.id.desc);
		descField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		MailFooterBar footerBar = (MailFooterBar) activity.findViewById(R.id.mailFooterBar);
		footerBar.setButtonCount(2);
		footerBar.setDividerEnabled(true);
		previousButton = footerBar.getButton(0);
		nextButton = footerBar.getButton(1);
		// Next starts disabled and unfocusable until FooterStateUpdater sees both fields filled.
		nextButton.setEnabled(false);
		nextButton.setFocusable(false);

		TextWatcher textWatcher = new SaveSettingsTextWatcher(this);
		nameField.addTextChangedListener(textWatcher);
		descField.addTextChangedListener(textWatcher);

		defaultAccountCheck = (HtcCheckBox)activity.findViewById(R.id.default_account);
		defaultAccountCheck.setOnCheckedChangeListener(defaultCheckListener);
		defaultAccountItem = (HtcListItem)activity.findViewById(R.id.default_account_listitem);
		defaultAccountItem.setLastComponentAlign(true);
		defaultAccountItem.setOnClickListener(itemClickListener);
		defaultAccountText = (HtcListItemSingleText)activity.findViewById(R.id.ec_default_account);
		defaultAccountText.setText(R.string.ec_default_account);
		defaultAccountDivider = activity.findViewById(R.id.default_account_divider);

		// The default-account row shows only when canAddAccount allows it, an account with this id
		// exists and its reply mode is 0; the box then starts checked only for one fixed email
		// domain. Otherwise the row is hidden and the box forced on, so buildValues still writes
		// _defaultaccount = 1.
		Account mAccount = AccountPool.AccountLookup.getAccountById(appContext,accountSource.getAccountId());
		if (EcAccountUtil.canAddAccount(appContext, false) && mAccount!=null && mAccount.getReplyMode() == 0) {
					defaultAccountItem.setVisibility(View.VISIBLE);
					defaultAccountDivider.setVisibility(View.VISIBLE);
			
			if(EcAccountUtil.getEmailDomain(accountSource.getEmailAddress()).equals("189.cn"))
				defaultAccountCheck.setChecked(true);
			else
				defaultAccountCheck.setChecked(false);

		} else {// hide  
				defaultAccountItem.setVisibility(View.GONE);
				defaultAccountDivider.setVisibility(View.GONE);
			defaultAccountCheck.setChecked(true);
		}
		
		return true;
	}
	
	/**
	 * runOnUiThread runs the updater at once on the UI thread and posts it from any other thread,
	 * so this may be called from background work.
	 */
	public void postButtonState(){
		activity.runOnUiThread(new FooterStateUpdater(this));
	}
	
    void setTitle(int resId){
    	actionBarHelper.setPrimaryText(resId);
    }
    
	public void postTitleUpdate(){
		activity.runOnUiThread(new SaveSettingsTitleUpdater(this));
	}

	/**
	 * "_defaultaccount" is only ever written as 1: enabled and checked gives 1, enabled and
	 * unchecked leaves the key out, and disabled gives 1. Protocol, ports and security types pass
	 * through as read, including -1 when unset. With updateAccount true both password columns get
	 * Account.scrambleString of getPassword; with false that password is stored as given.
	 */
	public ContentValues buildValues(boolean updateAccount){
		ContentValues values = new ContentValues();
		// A disabled checkbox always makes this the default account
		if(defaultAccountCheck.isEnabled())
		{ 
			if(defaultAccountCheck.isChecked() )
			{
				values.put("_defaultaccount", 1);
			}
		}
		else
		{
			values.put("_defaultaccount", 1);
		}
		
		values.put("_protocol", accountSource.getInProtocol());		
		values.put("_inserver", accountSource.getInServer());
		values.put("_inport", accountSource.getInServerPort());
		values.put("_outserver", accountSource.getOutServer());
		values.put("_outport", accountSource.getOutServerPort());
		values.put("_name", nameField.getText().toString());
		values.put("_emailaddress", accountSource.getEmailAddress());
		values.put("_desc", descField.getText().toString());
		values.put("_provider", accountSource.getProvider());
		values.put("_useSSLin", accountSource.getInSecurityType());
		values.put("_useSSLout", accountSource.getOutSecurityType());
		values.put("_smtpauth", accountSource.getRequireLogin());
		values.put("_username", accountSource.getUserName());
		values.put("_outusername", accountSource.getOutUserName());
		if (updateAccount) {
			values.put("_password", Account.scrambleString(accountSource.getPassword()));
			values.put("_outpassword", Account.scrambleString(accountSource.getPassword()));
		} else {
			values.put("_password", accountSource.getPassword());
			values.put("_outpassword", accountSource.getPassword());
		}
		
		return values;
	}
	
	/**
	 * Adds the provider group and the account type that Account.getAccountPackage derives from
	 * protocol, provider and group; it uses appContext, so initViews must have run.
	 */
	public void addAccountTypeValues(ContentValues values){
		
        values.put("_providerGroup", accountSource.getProviderGroup());
        
		values.put("_accountType", Account.getAccountPackage(appContext,accountSource.getInProtocol(),accountSource.getProvider(),accountSource.getProviderGroup()));		
	}
	
	//==============================================================================
	//	Listeners
	//==============================================================================
	
	private CompoundButton.OnCheckedChangeListener defaultCheckListener = new DefaultAccountCheckListener(this);
	
	/**
	 * Built together with the checkbox listener above when the object is constructed, and attached
	 * to the default-account row in initViews.
	 */
	private View.OnClickListener itemClickListener = new DefaultCheckboxToggleListener(this);
	
	//==============================================================================
	//	Inner methods
	//==============================================================================	
	
    private void setupActionBar(){

		// setTitle writes through this helper, which wraps the activity's own action bar.
		actionBarHelper = new MailActionBarExt(activity, activity.getActionBar());
		actionBarHelper.configureActionBar();
    }
    
    /**
     * A null or empty address is ignored. Otherwise each call starts its own AccountInsertThread
     * and returns without waiting for the query or insert.
     */
    public void checkAccountExists(String emailAddress){
		
		if(emailAddress == null || "".equals(emailAddress))
			return;
		
        new AccountInsertThread(this,emailAddress).start();
	}
}
