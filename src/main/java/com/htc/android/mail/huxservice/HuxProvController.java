/*
 * Wraps the provisioning server's REST calls and turns each reply into a RequestState for the
 * setup screens and for sync. Each request method builds a ProvisionRequest and sends one HTTP
 * method and path. It treats any 2xx status in the reply's type as success, and on success stores
 * the parsed data through Account and returns it in payload; on failure toErrorResult copies the
 * status, flags and note. The static pinHandler is set by getPin2 and read by smsPinReceived2, so
 * a PIN that arrives by SMS reaches the handler of the most recent getPin2 caller. syncHuxAccounts
 * compares server endpoints with local accounts; SyncHuxAccountsTask runs it off the main thread
 * and reports the outcome to a MailRequestHandler.
 */
package com.htc.android.mail.huxservice;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.common.ArrayCapacity;
import com.htc.android.mail.huxservice.HUXUTIL.AccountRecord;
import com.htc.android.mail.huxservice.HUXUTIL.NamePair;
import com.htc.android.mail.huxservice.HUXUTIL.ProfileInfo;
import com.htc.android.mail.huxservice.HUXUTIL.RequestState;
import com.htc.android.mail.huxservice.HUXUTIL.SncTag;
import com.htc.android.mail.huxservice.HUXUTIL.VerifyDeviceInfo;
import com.htc.android.mail.huxservice.HUXUTIL.userEndpointInfo;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HuxProvController {
    /*************           global data       *************/
    // handler used by getpin to receive the sms notification
    public static WeakReference<Handler> pinHandler = null;


	// handler that receives the asynchronous results
	public static abstract class HuxHandler extends Handler {
		boolean running = false;
		public HuxHandler() {
		}
		
		/**
		 * Ignores every message by default; subclasses override this to act on what the post
		 * methods send: 1 carries the PIN string in obj, 2 means done, and 3 carries a code in
		 * arg1 and a result in obj.
		 */
		@Override
		public void handleMessage(Message msg) {
			// do nothing
		}

		/**
		 * Queues what=1 with the PIN as obj to this handler's own thread; smsPinReceived2 calls
		 * it.
		 */
		public void postPin(String pin) {
			Message msg = obtainMessage(1);
			msg.obj = pin;
			msg.sendToTarget();
		}
		public void postDone() {
			Message msg = obtainMessage(2);
			msg.sendToTarget();
		}
		/**
		 * Sends what=3; arg1 carries the caller's code and obj any result object.
		 */
		public void postResult(int code, Object obj) {
			Message msg = obtainMessage(3);
			msg.arg1 = code;
			msg.obj = obj;
			msg.sendToTarget();
		}
		
		public void stop() {
			running = false;
		}
	}	

	/**
	 * A raw AsyncTask that must be executed with a Context and then a WeakReference to a
	 * MailRequestHandler, in that order. runSync casts both, so other argument types throw
	 * ClassCastException on the worker thread.
	 */
	public static class SyncHuxAccountsTask extends AsyncTask {		
		Context context = null;
		
		/**
		 * Held weakly; if the handler has been collected when the task ends, the result is only
		 * logged.
		 */
		WeakReference<MailRequestHandler> uiHandler = null;
			
		@Override
		public Object doInBackground(Object[] params) {
			return runSync(params);
		}
		
		@Override
		public void onPostExecute(Object result) {
			// Runs on the main thread; result is runSync's Boolean, autoboxed from
			// syncHuxAccounts' primitive boolean, so it is never null here.
			notifyResult((Boolean)result);
		}

		public void notifyResult(Boolean result) {
			if (uiHandler != null && uiHandler.get() != null) {
				uiHandler.get().accountSyncResult(result);
			}
			else {
				Logger.log("HuxProvController", "synHuxAccountsTask aWeakUIHandler == null");
			}
		}
		
		/**
		 * Keeps both arguments in fields so that notifyResult can reach the handler later;
		 * sendRequest returns each reply directly, which is why the sync runs here on the worker
		 * thread.
		 */
		public Boolean runSync(Object...args) {
			context = (Context) args[0];
			uiHandler = (WeakReference<MailRequestHandler>) args[1];
			return syncHuxAccounts(context);
		}
	}

	/*************           hux account controller  *************/

    static public RequestState updateProfile2(Context context, String bodyData) {
		if (DebugFlags.featureFlagB)
			Logger.log("HuxProvController", "updateProfile() body:" + bodyData);

		// POSTs the profile body. On any 2xx reply it sets the device flag through Account and
		// returns enabled with no payload; otherwise it returns the error result.
		ProvisionRequest rq = new ProvisionRequest(context);
		RequestState result = new RequestState();
		AccountRecord rc;

		rc = rq.sendRequest("POST", "/snc/user/authThree/provisioning/profile", bodyData);

		if (isSuccess(context, rc)) {
	        Account.setDeviceFlag(context, true);
			result.enabled  = true;
		}
		else {
			result = toErrorResult(rc);
		}
		return result;
    }

    /**
     * Parses a GET reply into ProfileInfo. The exchange settings are saved and returned as payload
     * only when server, user, email and domain are all non-null; a 2xx reply that lacks any of
     * them is still returned as a failure.
     */
    static public RequestState getProfile2(Context context)
    {
    	if (DebugFlags.debugLog)
    		Logger.log("HuxProvController", "getProfile()");
  	
    	ProvisionRequest rq = new ProvisionRequest(context);
    	RequestState result = new RequestState();
    	AccountRecord rc;
  		rc = rq.sendRequest("GET", "/snc/user/authThree/provisioning/profile", null);
    	if (isSuccess(context, rc)) {
		    ProfileInfo info = new ProfileInfo(rc.extra);
				
		    if (info.exchangeInfo.server == null || info.exchangeInfo.user == null || info.exchangeInfo.email == null || info.exchangeInfo.domain == null) {
		        if (DebugFlags.debugLog) {
		        	Logger.log("HuxProvController", "Does not contain enough exchange setting info");
		        }
		        // Here toErrorResult carries the 2xx status, so callers see enabled false together
		        // with a success code.
		        result = toErrorResult(rc);
		    }
		    else {
		        Account.saveExchangeSettings(context, info);
			    result.enabled  = true;
		        result.payload  = info;
		    }
		}
		else {
			result = toErrorResult(rc);
		}
		return result;
    }

    /**
     * POSTs the body to the token path and reads sncAuth:token and sncAuth:expiryDate from the
     * reply. The token is stored with setDefaultAccountName and the date with setDeviceToken, and
     * both are returned as a NamePair.
     */
    static public RequestState getRefreshToken2(Context context, String bodyData) {
		if (DebugFlags.debugLog)
			Logger.log("HuxProvController", "getRefreshToken()");

		ProvisionRequest rq = new ProvisionRequest(context);
		RequestState result = new RequestState();
		AccountRecord rc;

		rc = rq.sendRequest("POST", "/snc/user/authTwo/getToken", bodyData);

		if (isSuccess(context, rc)) {
			String token = XmlObjectUtil.getText(rc.extra, "sncAuth:token");
			String date = XmlObjectUtil.getText(rc.extra, "sncAuth:expiryDate");
			// Fails only when both are missing; if just one is null, that null is stored and
			// returned as is.
			if (token == null && date == null) {
				// error failed to parse token
				result = toErrorResult(rc);
			}
			else {
	        	Account.setDefaultAccountName(context, token);
	        	Account.setDeviceToken(context, date);
				
	        	NamePair pair = new NamePair(token, date);
				result.enabled  = true;
				result.payload = pair;
			}
		}
		else {
			result = toErrorResult(rc);
		}
		return result;
    }

    /**
     * Deletes one endpoint by appending its numeric id to the path, so id 42 gives
     * .../endpoints/42. A 2xx reply gives enabled true with no payload.
     */
    static public RequestState deleteEndpoint2(Context context, int endpointId) {
		if (DebugFlags.debugLog)
			Logger.log("HuxProvController", "deleteEndpoint()");

		ProvisionRequest rq = new ProvisionRequest(context);
		RequestState result = new RequestState();
		AccountRecord rc;

		rc = rq.sendRequest("DELETE", "/snc/user/authThree/endpoints/" + endpointId, null);

		if (isSuccess(context, rc)) {
			result.enabled  = true;
		}
		else {
			result = toErrorResult(rc);
		}
		return result;
    }
    
    /**
     * Same as postEndpoints2 except that it sends PUT to the same path.
     */
    static public RequestState putEndpoints(Context context, String bodyData) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "postEndpoints()");
    	}
    	
	    ProvisionRequest rq = new ProvisionRequest(context);
	    RequestState result = new RequestState();
	    AccountRecord rc;
	    
	    rc = rq.sendRequest("PUT", "/snc/user/authThree/endpoints", bodyData);
	    
	    if (isSuccess(context, rc)) {
	        result.enabled  = true;
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }

    /**
     * POSTs the body to the endpoints path; a successful result carries no payload.
     */
    static public RequestState postEndpoints2(Context context, String bodyData) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "postEndpoints()");
    	}
    	
	    ProvisionRequest rq = new ProvisionRequest(context);
	    RequestState result = new RequestState();
	    AccountRecord rc;
	    
	    rc = rq.sendRequest("POST", "/snc/user/authThree/endpoints", bodyData);
	    
	    if (isSuccess(context, rc)) {
	        result.enabled  = true;
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }
	
    /**
     * Collects the sncUserEndpoint nodes inside sncUserEndpoints and returns them as an
     * ArrayList<userEndpointInfo> payload. If parsing yields null, the 2xx status comes back as an
     * error result. deleteAccount2 and syncHuxAccounts both cast the payload to this list type.
     */
    static public RequestState getEndpoints2(Context context) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "getEndpoints()");
    	}
    	
	    ProvisionRequest rq = new ProvisionRequest(context);
	    RequestState result = new RequestState();
	    AccountRecord rc;

	    rc = rq.sendRequest("GET", "/snc/user/authThree/endpoints", null);

	    if (isSuccess(context, rc)) {
	        ArrayList<userEndpointInfo> infos = HUXUTIL.parseUserEndpointInfos(
	                XmlObjectUtil.findNode(XmlObjectUtil.findNode(rc.extra, "sncUserEndpoints"), "sncUserEndpoint"));
	        
	        if (infos == null) {
	        	result = toErrorResult(rc);
	        }
	        else {
	            result.enabled  = true;
	            result.payload = infos;
	        }
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }

    /**
     * Parses the masterEndpoints reply into VerifyDeviceInfo, saves it through Account and returns
     * it as payload.
     */
    static public RequestState getMasterEndpoint2(Context context) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "getMasterEndpoint()");
    	}
    	
	    ProvisionRequest rq = new ProvisionRequest(context);
	    RequestState result = new RequestState();
	    AccountRecord rc;

	    rc = rq.sendRequest("GET", "/snc/user/authThree/masterEndpoints", null);

	    if (isSuccess(context, rc)) {
		    VerifyDeviceInfo info = new VerifyDeviceInfo(rc.extra);
		    Account.saveVerifyDeviceInfo(context, info);
			
		    result.enabled  = true;
	        result.payload  = info;
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }

    /**
     * Handles the reply as getMasterEndpoint2 does, but for its own path, and also copies the HTTP
     * status into requestCode on success.
     */
    static public RequestState getVerifyDeviceInfo2(Context context) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "getVerifyDeviceInfo()");
    	}
    	
	    ProvisionRequest rq = new ProvisionRequest(context);
	    RequestState result = new RequestState();
	    AccountRecord rc;

	    rc = rq.sendRequest("GET", "/snc/user/authTwo/verifyDevice", null);

	    if (isSuccess(context, rc)) {
	        VerifyDeviceInfo info = new VerifyDeviceInfo(rc.extra);
	        Account.saveVerifyDeviceInfo(context, info);
			
	        result.enabled  = true;
	        result.requestCode = rc.type;
	        result.payload  = info;
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }

    /**
     * Stores the handler before sending, so a PIN delivered through smsPinReceived2 can reach it
     * even while this request is still running. Nothing is read from the reply body; success only
     * means a 2xx status, which is copied into requestCode.
     */
    static public RequestState getPin2(Context context, WeakReference<Handler> handler) {
    	if (DebugFlags.debugLog) {
    		Logger.log("HuxProvController", "getPin()");
    	}
	    ProvisionRequest rq = new ProvisionRequest(context);

		pinHandler = handler;
		AccountRecord rc;
	    RequestState result;
	    rc = rq.sendRequest("GET", "/snc/user/authOne/getPIN", null);

	    if (isSuccess(context, rc)) {
	    	result = new RequestState();
		    result.enabled  = true;
	        result.requestCode = rc.type;
	    }
	    else {
	        result = toErrorResult(rc);
	    }
	    return result;
    }

    /**
     * Fetches the endpoint list, finds the endpoint whose user name matches username and deletes
     * it on the server. If the fetch fails, its error result is returned. If no endpoint matches
     * (-1), the fetch result is returned unchanged, so the call still reports enabled true.
     */
    static public RequestState deleteAccount2(Context context, String username) {
		if (DebugFlags.debugLog) {
			Logger.log("HuxProvController", "deleteAccount()");
		}
	    RequestState result = HuxProvController.getEndpoints2(context);
	    
	    if (result.enabled == true) {            
	        @SuppressWarnings("unchecked")
			ArrayList<userEndpointInfo> userEndpointInfos = (ArrayList<userEndpointInfo>)result.payload;

	        int eId = HUXUTIL.matchUserEndpointId(userEndpointInfos, username);

	        if (eId == -1) {
	            Logger.log("HuxProvController", "Can't not find " + Account.scrambleString(username) + " on server, delete local account.");
	        }
	        else {
	            result = HuxProvController.deleteEndpoint2(context, eId);
	        }
	    }

	    return result;
    }

    /**
     * Saves the PIN with setDefaultAccountKey first, so it is kept even when no screen is waiting,
     * then posts it to the handler registered by getPin2 if that handler is still alive. The cast
     * requires getPin2 to have been given a HuxHandler.
     */
    static public void smsPinReceived2(Context context, String pin) {
    	if (DebugFlags.debugLog)
    		Logger.log("HuxProvController", "smsPinReceived()");
        Account.setDefaultAccountKey(context, pin);
		if (pinHandler != null && pinHandler.get() != null) {
			HuxHandler h = (HuxHandler)pinHandler.get();
			h.postPin(pin);
		}
    }

    /**
     * Acts only when a value is stored under the default account name, which getRefreshToken2
     * fills with the token. It raises the account sync flag and then broadcasts the sync action,
     * limited to receivers that hold the named permission.
     */
    static public void requestSync(Context context, String username) {
        if (Account.getDefaultAccountName(context) != null) {
            Account.setAccountSyncFlag(context, true);
			Intent intent = new Intent();
			intent.setAction("com.htc.mail.SYNC_HUX_ACCOUNT");
			context.sendBroadcast(intent, "com.htc.mail.SYNC_HUX_ACCOUNT_PERMISSION");
		}
    }
    
    // sync Hux accounts to local accounts
    static public synchronized boolean syncHuxAccounts(Context context) {
    	// synchronized on the class, so two sync runs cannot interleave their inserts. It returns
    	// false when the endpoint fetch fails or yields a null list, and true otherwise.
    	boolean ret = true;

    	Logger.log("HuxProvController", "syncHuxAccounts");
    	
    	RequestState result =  HuxProvController.getEndpoints2(context);

    	if (result.enabled == true) {
            AccountPool accountPool = AccountPool.AccountLookup.getInstance(context);
    		// Local accounts come from getAccounts with argument 6 and are matched to server
    		// endpoints by email address only.
    		Account[] accounts = accountPool.getAccounts(context, 6);    	
    		String[] userNames = new String[accounts.length];
    		for (int k = 0; k < accounts.length; k++) {
    			userNames[k] = accounts[k].getEmailAddress();
    		}

    		boolean firstAdd = false;
    		// firstAdd is decided from the account count at entry, before any insert; it controls
    		// whether a new account becomes the default below.
    		if (SharedPreferencesUtil.getAccountCount(context) == 0)
    			firstAdd = true;
    		else
    			firstAdd = false;
    		
    		ArrayList<userEndpointInfo> userEndpointInfos = (ArrayList<userEndpointInfo>)result.payload;
		
            if (null == userEndpointInfos) {
                if (DebugFlags.debugLog) {
                	Logger.log("HuxProvController", "syncHuxAccounts>> userEndpointInfos is null ");
                }
                ret = false;
                
                return ret;
            }       

            String[] userName = new String[userEndpointInfos.size()];

            // Runs on the full server list before any local insert.
            HUXUTIL.enableGoogleAuthenticator(context, userEndpointInfos);
            
            for (int i = 0; i < userEndpointInfos.size(); i++) {
                userName[i] = userEndpointInfos.get(i).userName;
            }
            
            // add accounts which are in the list, but not inserted into db 
			
			Uri u = null;
			long id = -1;
			boolean addingServer = false;
            // Each server user name with no local account of the same email is inserted, so server
            // names a and b against a local a insert only b. u and id keep the values of the last
            // successful insert.
            for (int i = 0; i < userName.length; i++) {
            	if(!ArrayCapacity.contains(userNames, userName[i])) {
            		
					if (DebugFlags.debugLog)		
						Logger.log("HuxProvController", "insertAccount():" + userName[i]);
				
	                u = HUXUTIL.insertHuxAccount(context, userEndpointInfos.get(i), null, null);

                    if ( null != u) {
                        addingServer = true;

                        // The new row id is written into the shared settingsStore right after a
                        // reset, so the committed store holds only this account's id.
                        id = ContentUris.parseId(u);
                        DebugFlags.updateServicesEnabled(context);
						DebugFlags.settingsStore.reset();
						DebugFlags.settingsStore.setAccountId(id);
						DebugFlags.settingsStore.commit(context);                        
                        HUXUTIL.insertSetupAccount(context, userName[i]);
                    }
                    else {
                    	if (DebugFlags.debugLog)
                    	Logger.log("HuxProvController", "syncHuxAccounts >>> uri return from HUXUTIL.insertAccount is null");
                    }
				
            	}
        	}
            
            // for first account setting
            if (firstAdd && id != -1) {
            	// Reached only when no accounts existed at entry and at least one insert
            	// succeeded; the last inserted account becomes the default.
            	Account account = AccountPool.AccountLookup.getAccount(context, id);            	
            	account.setAsDefault();
            	account.disconnect();
            }

    		ret = true;

            // remove accounts which are not in list, but have records in db 
            accounts = accountPool.getAccounts(context, 6);
        	// Re-reads the local list so that accounts inserted above are included in the
        	// comparison against the server list.
        	userNames = new String[accounts.length];
    		for (int j = 0; j < accounts.length; j++) {
    			userNames[j] = accounts[j].getEmailAddress();
    		}
        	
    		for (int l = 0; l < userNames.length; l++) {
				if(!ArrayCapacity.contains(userName, userNames[l])) {	
				    if (DebugFlags.debugLog)
				        Logger.log("HuxProvController", "deleteAccount():" + userNames[l]);
					accounts[l].isConnected();
				}
			}

			// Clears the flag that requestSync raised; when the endpoint fetch fails, the flag
			// stays set.
			Account.setAccountSyncFlag(context, false);

			// Only when at least one account was inserted: it raises the default-account flag and
			// starts MailService with a sync intent whose URI and checkAccountID carry the same
			// fixed id.
			if (addingServer) {
				Account.setDefaultAccountFlag(context, true);
				Intent i = new Intent("com.htc.android.mail.intent.action.MAIL_SERVICE_SYNC_MAIL", Uri
						.parse("content://mail/accounts/9223372036854775805"));

				i.setClassName("com.htc.android.mail",
						"com.htc.android.mail.mailservice.MailService");
				i.putExtra("checkAccountID", 9223372036854775805L);
				context.startService(i);
			}

			
         }
    	else {
    		ret = false;
    	}
    	return ret;
    }

    /**
     * GETs the tag list and leaves the status check and parsing to parseTags.
     */
    static public RequestState getTags(Context context)
    {
	    ProvisionRequest rq = new ProvisionRequest(context);
	    AccountRecord rc = rq.sendRequest("GET", "/snc/user/authThree/tags", null);
	    return parseTags(context, rc);
    }


    /******************    private function *********************/

	private static RequestState parseTags(Context context, AccountRecord rc)
	{
		// On a 2xx reply, whatever parseSncTags returns becomes the payload as is.
		RequestState result = new RequestState();
		if (isSuccess(context, rc)) {
		    ArrayList<SncTag> tags = HUXUTIL.parseSncTags(rc.extra);
		    result.enabled  = true;
		    result.payload  = tags;
		}
		else {
			result = toErrorResult(rc);
		}
        return result;
	}

	/**
	 * Success is any status from 200 to 299 in rc.type; for example, 204 passes while 302 and 401
	 * fail. rc must be non-null.
	 */
	private static boolean isSuccess(Context context, AccountRecord rc) {
		return(rc.type >= 200 && rc.type < 300);
	}

	/**
	 * Builds a failed result: requestCode gets the HTTP status from rc.type, resultCode gets
	 * rc.flags and message gets rc.note. It is also used for 2xx replies whose body could not be
	 * parsed, so callers must check enabled rather than requestCode.
	 */
	private static RequestState toErrorResult(AccountRecord rc) {
		RequestState result = new RequestState();
        result.enabled  = false;
        result.requestCode = rc.type;
        result.resultCode = rc.flags;
        result.message = rc.note;
		return result;
	}

}
