/*
 * Wraps an Intent so the setup screens can read and write setup fields as typed extras under fixed
 * keys. String getters go through getExtra, which turns a missing extra into an empty string, so
 * callers can call equals on the result without a null check. Missing int extras come back as -1,
 * booleans as false and the expiry as 0. Setters write straight into the wrapped Intent, so every
 * holder of that Intent sees the change, while setIntent swaps in another Intent, such as one
 * returned by a child screen. createIntentFor copies the current extras into a new Intent aimed at
 * another screen class.
 */
package com.htc.android.mail.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class AccountSetupIntent {

	/**
	 * Content URI of the accounts provider; AccountInsertThread queries and inserts rows here.
	 */
	public static final Uri ACCOUNTS_URI = Uri.parse("content://com.htc.accounts/accounts");

	/**
	 * The constructor and setIntent store the intent as given, and every accessor dereferences it,
	 * so it must be non-null before any getter or setter is called.
	 */
	protected Intent intent;
	public AccountSetupIntent(Intent intent){
		this.intent = intent;
	}
	
	public void setIntent(Intent intent){
		this.intent = intent;
	}
	
	/**
	 * Maps an absent string extra to an empty string instead of null; a present extra is returned
	 * unchanged.
	 */
	protected String getExtra(String extra){
		String value = intent.getStringExtra(extra);
		if(value==null)
			value = "";
		return value;
	}
	
	/**
	 * Screens in this package compare the result with 94; -1 means no caller ever stored the
	 * extra.
	 */
	public int getCallingActivity(){
		return intent.getIntExtra("CallingActivity", -1);
	}
	
	public void setCallingActivity(int callingActivity){
		intent.putExtra("CallingActivity", callingActivity);
	}
	
	public String getProvider(){
		return getExtra("provider");
	}
	
	public void setProvider(String provider){
		intent.putExtra("provider", provider);
	}
	
	public String getProviderGroup(){
		return getExtra("providerGroup");
	}

	public void setProviderGroup(String providerGroup){
		intent.putExtra("providerGroup", providerGroup);
	}
	
	public String getEmailAddress(){
		return getExtra("emailAddress");
	}
	
	public void setEmailAddress(String emailAddress){
		intent.putExtra("emailAddress", emailAddress);
	}
	
	public String getPassword(){
		return getExtra("password");
	}
	
	public void setPassword(String password){
		intent.putExtra("password", password);
	}
	
	public String getUserName(){
		return getExtra("userName");
	}
	
	public void setUserName(String userName){
		intent.putExtra("userName", userName);
	}
	
	public String getOutUserName(){
		return getExtra("outUserName");
	}
	
	public void setOutUserName(String outUserName){
		intent.putExtra("outUserName", outUserName);
	}
	
	/**
	 * Protocol code 0 is POP and 2 is IMAP (1 is APOP). A missing extra gives -1, so both checks
	 * are false.
	 */
	public boolean isPop(){
		return getInProtocol() == 0;
	}
	
	public boolean isImap(){
		return getInProtocol() == 2;
	}
	
	public int getInProtocol(){
		return intent.getIntExtra("inProtocol", -1);
	}

	public void setInProtocol(int inProtocol){
		intent.putExtra("inProtocol", inProtocol);
	}
	
	public String getOutPassword(){
		return getExtra("outPassword");
	}
	
	public void setOutPassword(String outPassword){
		intent.putExtra("outPassword", outPassword);
	}
	
	public String getInServer(){
		return getExtra("inServer");
	}
	
	public void setInServer(String inServer){
		intent.putExtra("inServer", inServer);
	}
	
	public int getInSecurityType(){
		return intent.getIntExtra("inSecurityType", -1);
	}
	
	public void setInSecurityType(int inSecurityType){
		intent.putExtra("inSecurityType" , inSecurityType);
	}
	
	public boolean isInSecurityAllowAll(){
		return intent.getBooleanExtra("inSecurityAllowAll", false);
	}
	
	
	public void setInSecurityAllowAll(boolean inSecurityAllowAll){
		intent.putExtra("inSecurityAllowAll", inSecurityAllowAll);
	}
	
	public int getInServerPort(){
		return intent.getIntExtra("inServerPort", -1);
	}
	
	public void setInServerPort(int inServerPort){
		intent.putExtra("inServerPort", inServerPort);
	}
	
	public int getOutSecurityType(){
		return intent.getIntExtra("outSecurityType", -1);
	}

	public void setOutSecurityType(int outSecurityType){
		intent.putExtra("outSecurityType", outSecurityType);
	}
	
	public boolean isOutSecurityAllowAll(){
		return intent.getBooleanExtra("outSecurityAllowAll", false);
	}
	
	
	public void setOutSecurityAllowAll(boolean outSecurityAllowAll){
		intent.putExtra("outSecurityAllowAll", outSecurityAllowAll);
	}
	
	public int getOutServerPort(){
		return intent.getIntExtra("outServerPort", -1);
	}
	
	public void setOutServerPort(int outServerPort){
		intent.putExtra("outServerPort", outServerPort);
	}
	
	public int getRequireLogin(){
		return intent.getIntExtra("requireLogin", -1);
	}
	
	public void setRequireLogin(int requireLogin){
		intent.putExtra("requireLogin" , requireLogin);
	}
	
	public String getOutServer(){
		return getExtra("outServer");
	}
	
	public void setOutServer(String outServer){
		intent.putExtra("outServer", outServer);
	}
	
	public String getDesc(){
		return getExtra("desc");
	}
	
	public void setDesc(String desc){
		intent.putExtra("desc", desc);
	}
	
	public String getName(){
		return getExtra("name");
	}
	
	public void setName(String name){
		intent.putExtra("name", name);
	}
	
	/**
	 * Stored under "default_account"; this class has no matching getter.
	 */
	public void setDefaultAccount(int defaultAccount){
		intent.putExtra("default_account",defaultAccount);
	}
	
	public boolean isIncomingCheck(){
		return intent.getBooleanExtra("incomingCheck", false);
	}
	
	public void setIncomingCheck(boolean incomingCheck){
		intent.putExtra("incomingCheck",incomingCheck);
	}
	
	public boolean isOutgoingCheck(){
		return intent.getBooleanExtra("outgoingCheck",false);
	}
	
	public void setOutgoingCheck(boolean outgoingCheck){
		intent.putExtra("outgoingCheck",outgoingCheck);
	}
	
	public String getAccessToken(){
		return getExtra("accessToken");
	}
	
	public void setAccessToken(String accessToken){
		intent.putExtra("accessToken",accessToken);
	}
	
	public String getRefreshToken(){
		return getExtra("refreshToken");
	}
	
	public void setRefreshToken(String refreshToken){
		intent.putExtra("refreshToken",refreshToken);
	}
	
	/**
	 * Returns 0 when no expiry was stored.
	 */
	public long getExpiresDate(){
		return intent.getLongExtra("expiresDate",0);
	}
	
	public void setExpiresDate(long expiresDate){
		intent.putExtra("expiresDate",expiresDate);
	}
	
	public String getTokenType(){
		return getExtra("tokenType");
	}
	
	public void setTokenType(String tokenType){
		intent.putExtra("tokenType",tokenType);
	}
	
	/**
	 * "_domain" has no setter in this class, so the value comes only from whoever built the
	 * incoming Intent, and is an empty string otherwise.
	 */
	public String getDomain(){
		return getExtra("_domain");
	}
	
	public Intent getIntent(){
		return this.intent;
	}

	/**
	 * The Intent copy constructor copies the action, data, flags and extras at this moment, and
	 * setClass then retargets the copy, so later setters on this wrapper do not reach the new
	 * Intent.
	 */
	public Intent createIntentFor(Context context,Class<?> cls){
		Intent newIntent = new Intent(this.intent);
		newIntent.setClass(context, cls);
		return newIntent;
	}
	
	/**
	 * Android rejects FLAG_ACTIVITY_FORWARD_RESULT on an intent started with a request code, so
	 * callers strip it here before startActivityForResult. A null intent is ignored and all other
	 * flags are kept.
	 */
	public static void clearIntentFlag(Intent intent){
		if(intent == null)
			return;
	    int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
	    	// XOR clears the bit only because the test above has proved it is set; without that
	    	// test it would switch the flag on instead.
	    	flags = flags ^ Intent.FLAG_ACTIVITY_FORWARD_RESULT;//remove flags
	    	intent.setFlags(flags);
        }
	}
}
