package com.htc.android.mail.eassvc;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.MailSyncSource;
import com.htc.android.mail.eassvc.core.EasRequest;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.core.SyncOperation;
import com.htc.android.mail.eassvc.core.request.RequestFactory;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMailSearchResult;
import com.htc.android.mail.eassvc.pim.EASMailbox;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.EASOofRequest;
import com.htc.android.mail.eassvc.pim.EASOofResult;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasNotifications;
import com.htc.android.mail.eassvc.util.EasSettings;
import com.htc.lib1.HtcEasPim.eas.EASGalSearchResult;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class EASAppSvc extends Service {
	
    /**
     * OOBE_NOT_SHOW_CONFIRM is a separate state from NOT_CONFIRMED and CONFIRMED.
     */
    public enum ConfirmState {
        NOT_CONFIRMED, CONFIRMED, OOBE_NOT_SHOW_CONFIRM
    }
	
	static final boolean DEBUG = EasLog.DEBUG;	
    private SyncThread mainHandler = null;
    
    private SyncManager policyChecker = null;       
    RequestController syncManager = null;
    SyncManager.AutoDiscoverTask accountListener = null;
                
    static Context appContext;
    public static boolean screenOffEnabled = true;
	public static boolean autoSyncEnabled = true;
	
    private static ScreenOffReceiver screenOffReceiver;
    
    static ExchangeAccountList accountList = null;
    /**
     * The static lock and accountList are shared by every instance of the service in the process.
     */
    private static Object lock = new Object();

    public int fetchMailBody(long accountId, String collectionId, String serverUid, int type, long truncationSize, int allOrNone, boolean includeAttachment) {
    	EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.type = 3;
		request.command = 40;
		request.params = new Bundle();
		request.params.putString("parameter.collection_id", collectionId);
		request.params.putString("parameter.mailbody.uid", serverUid);
		request.params.putInt("parameter.mailbody.type", type);
		request.params.putInt("parameter.mailbody.all_or_none", allOrNone);
		request.params.putLong("parameter.mailbody.truncation_size", truncationSize);
		request.params.putBoolean("parameter.mailbody.global", includeAttachment);
		request.origin = 3;
		if(syncManager != null)
			syncManager.enqueueRequest(request);

		// The response is read right after enqueueRequest returns, with no wait. A value is seen
		// only if the controller filled it in during that call. Otherwise the method returns 0,
		// and a response that is not an Integer also ends in 0 after the stack trace.
		if(request.response != null) {
			try {
				return (Integer) request.response;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
    }

   	public void registerCertEvent(final EASEventCallback callback) {
		syncManager.addEventCallback(callback);
    }

    public void unregisterCertEvent(final EASEventCallback callback) {
		syncManager.removeEventCallback(callback);
    }

    // When waitForResult is set, blocks until the folder sync request has completed.
    public int updateFolderHierarchy(long accountId, boolean waitForResult, boolean updateSyncInfo, boolean directPush) {
    	int result = 0;
    	ConditionVariable completion = new ConditionVariable(false);
    	EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.command = 12;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.origin = 3;
		if (waitForResult) {
			request.completion = completion;
		}
		request.params = new Bundle();
		request.params.putBoolean("extra.isDirectpush", directPush);
		if (!updateSyncInfo) {
			request.params.putBoolean("parameter.update_sync_info", false);
		}
		if (syncManager != null) {
			syncManager.enqueueRequest(request);
		}
		// If syncManager is null nothing is queued, so block() here never returns. Callers asking
		// for a result rely on the controller being present.
		if (waitForResult) {
			if (DEBUG) EasLog.debug("EASAppSvc", "updateFolderHierarchy: block");
			completion.block();
			if (DEBUG) EasLog.debug("EASAppSvc", "updateFolderHierarchy: block released");
			// The response is read only after the block is released, so it holds the worker's
			// result. A null response leaves the result at 0.
			if (request.response != null) {
				result = (Integer) request.response;
			}
		}
		return result;
    }

    public void applyPolicy3(final ExchangeAccount set) {
		if (DEBUG) EasLog.debug("EASAppSvc", set, "applyPolicy");
		if (set == null) {
        	EasLog.error("EASAppSvc", set, "applyPolicy(): Error, ExchangeAccount set is null.");
        	return;
        }
		ExchangeSyncSources syncSources = accountList.getAccountById(set.accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", set, "applyPolicy(): Error, cannot find this account");
			return;
		}
		try {
			// Only a result of 0 clears the policy error notification and requests a manual sync
			// for each active source. Global info and the policy document are written whatever
			// checkPolicy returns, unless it throws.
			int result = policyChecker.checkPolicy(accountList, syncSources);
			if ( result == 0 ) {
				EasNotifications.cancelPolicyErrorNotification2(appContext);
				Account acct = EasCommonUtil.toAndroidAccount(set);
				Bundle bundle = new Bundle();
				// The SYNC_EXTRAS_MANUAL extra marks each requestSync as user-initiated for the
				// platform sync framework.
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				for (SyncOperation so : syncSources.getActiveSyncSources()) {
					appContext.getContentResolver().requestSync(acct, so.getSyncKey(), bundle);
				}
			}
			syncSources.writeGlobalInfo();
			syncSources.writePolicyDoc2();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public Bundle getPolicyDoc2(final long accountId) {
		Bundle bundle = null;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getPolicyDoc(): Error, cannot find account id");
		}
		else {
			bundle = ProvisionUtil.toBundle(syncSources.provisionSettings.doc);
		}
		return bundle;
	}
	
	public EASProvisionDoc getServerProvisionDoc() {
		// The provision documents of all accounts are merged into one, which is returned.
		return ProvisionUtil.mergeProvisionDocs(accountList.getProvisionDocs());
	}
    
    public String getAccountString(final long accountId, final int nErrorId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		String pkgName = (syncSources != null) ? syncSources.account.packageName : null;
		return SyncException.getErrorString(appContext, nErrorId, pkgName);
    }

    public boolean isFolderSyncing(long accountId, int group) {
    	return syncManager.hasRequestOfType(accountId, group);
    }

    public void updateAccountInfo(final long accountId, final ExchangeAccount set) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "updateAccountInfo(): error! cannot find account");
			return;
		}
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "updateAccountInfo");

		// These fields are copied onto the stored account object in place, so other holders of
		// syncSources.account see the new values at once.
		syncSources.account.userName = set.userName;
		syncSources.account.serverHost = set.serverHost;
		syncSources.account.password = set.password;
		syncSources.account.certificate = set.certificate;
		syncSources.account.certPw = set.certPw;
		syncSources.account.domain = set.domain;
		syncSources.account.useSsl = set.useSsl;
		syncSources.account.inboxFolderId = set.inboxFolderId;
		try {
			// The encode and the save share one try block, so an encoding failure also skips
			// saveAccount. resetAccountData still runs in either case.
			syncSources.account.taskFolderId = URLEncoder.encode(set.certificate, "UTF-8");
			EasSettings.saveAccount(appContext, syncSources.account);
		} catch (Exception e) {
			EasLog.info("EASAppSvc", accountId, e);
		}

		syncSources.resetAccountData();
    }

	public double getServerProtocol2(long accountId) {
		double server_protocol = 0;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getServerProtocol(): error! cannot find account");
			// A missing account yields 2.5 rather than 0.
			server_protocol = (double)2.5;
		}
		else {
			server_protocol = syncSources.account.timeZoneOffset;
		}
		return server_protocol;
	}

	public EASOptions getSyncOptions2(final long accountId) {
		EASOptions option = null;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getSyncOptions(): error! cannot find account");
			// A missing account gets a new EASOptions built with -1.0 instead of null, so callers
			// always receive an object.
			option = new EASOptions(-1.0);
		}
		else {
			option = syncSources.options;
		}
		return option;
	}

	public void setSyncOptions2(final long accountId, final EASOptions recv_options) {
		if (DEBUG) EasLog.info("EASAppSvc", accountId, "- setSyncOptions()");
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "setSyncOptions(): Error, cannot find account");
		}
		else if (syncSources.options.isSameAs(recv_options)) {
			if (DEBUG) EasLog.info("EASAppSvc", accountId, "setSyncOptions(): New options is the same as old one, skip.");
		}
		else {
			// keep the account id of the current options
			int tmpAcctId = syncSources.options.accountId;
			syncSources.options = recv_options;
			syncSources.options.accountId = tmpAcctId;
			// The write happens before the broadcast and notifyChange, so listeners that react
			// read the new options from storage.
			syncSources.writeSyncOptions2(true);
			EasEventBroadcaster.broadcastOptionChange(appContext);
			syncSources.syncNotifier.notifyChange();
		}
	}
	
    public int getSyncStatus(final long accountId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		// A missing account reports status 4.
		return syncSources == null ? 4 : syncSources.syncNotifier.getSyncStatus();
    }

    public int sendMail(final long accountId, final long draftId) {
		int ret = 1;
		if(accountList == null) {
			EasLog.error("EASAppSvc", accountId, "sendMail ERROR! sExchangeList null");
			return -1;
		}
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if(syncSources == null) {
			EasLog.error("EASAppSvc", accountId, "sendMail ERROR! ExchangeSyncSources null");
			return -1;
		}
		
		// The send request's completion comes from RequestFactory. The thread waits only when it
		// is non-null, so the result may be either the worker's reply or the default 1.
		EasRequest req = RequestFactory.createSendMailRequest(syncSources, draftId, true, true, 3);
		syncManager.enqueueRequest(req);
		if (req.completion != null) {
			EasLog.debug("EASAppSvc", accountId, "sendMail: block, id=" + draftId);
			req.completion.block();
			EasLog.debug("EASAppSvc", accountId, "sendMail: block release, id=" + draftId);
		}
		// No response keeps ret at 1. A missing account list or account returns -1 before anything
		// is queued.
		if (req.response != null) {
			ret = (Integer) req.response;
			EasLog.debug("EASAppSvc", accountId, "sendMail: id=" + draftId + ", return " + ret);
		}
		else
			EasLog.debug("EASAppSvc", accountId, "sendMail: id=" + draftId + ", return");
		return ret;
    }
	
	public void respondMeeting2(final long accountId, final String collectionId, final String requestId, final int response) {
		EasRequest meetingResponseRequest = RequestFactory.createMeetingResponseRequest(
				accountList.getAccountById(accountId),
				collectionId, requestId, response);
        // Nothing is queued if the factory returned null or there is no controller, and one error
        // is logged for both cases.
        if (syncManager != null && meetingResponseRequest != null) {
        	syncManager.enqueueRequest(meetingResponseRequest);
        }
		else {
			EasLog.error("EASAppSvc", accountId, "meetingResp: request or request is null");
		}
	}
	
	public boolean moveItems(long accountId, EASMoveItems items) {
		ConditionVariable completion = new ConditionVariable(true);
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 52;
		request.params = new Bundle();
		request.params.putParcelable("parameter.mail.movemail.item", items);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		completion.block();
		boolean response = false;
		if (request.response != null)
			response = (Boolean) request.response;
		return response;
	}

	public EASOofResult getOofSettings(long accountId, String mimeType) {
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 53;
		request.params = new Bundle();
		request.params.putString("parameter.mail.oof.body_type", mimeType);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		EASOofResult result = null;
		if (request.response != null)
			result = (EASOofResult) request.response;
		return result;
	}

	public int setOofSettings(long accountId, EASOofRequest easReq) {
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 54;
		request.params = new Bundle();
		request.params.putParcelable("parameter.mail.oof.request", easReq);
		request.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(request);
		int result = -1;
		if (request.response != null)
			result = (Integer) request.response;
		return result;
	}

	public void startSync2(long accountId) {
		// No origin or params are set on this request, unlike the other requests built here.
		EasRequest request = new EasRequest();
		request.accountId = accountId;
		request.type = 3;
		request.syncSources = accountList.getAccountById(request.accountId);
		request.command = 59;
		if(syncManager!=null)
			syncManager.enqueueRequest(request);
	}

	public EASMailSearchResult searchGlobalMail(EASMailSearchElement element) {
		EASMailSearchResult result = null;
		if (null == element) {
			EasLog.error("EASAppSvc", "searchGlobalMail: searchElement is null");
		} else {
			EasRequest request = new EasRequest();
			request.accountId = element.accountId;
			request.type = 3;
			request.syncSources = accountList.getAccountById(request.accountId);
			request.command = 55;
			request.params = new Bundle();
			request.params.putParcelable("parameter.search.mail.element", element);
			request.origin = 3;
			if (syncManager != null) {
				syncManager.enqueueRequest(request);
			}
			if (request.response != null) {
				result = (EASMailSearchResult) request.response;
			}
		}
		return result;
	}

	public void stopSync(long accountId) {
		EasRequest reqest = new EasRequest();
		reqest.accountId = accountId;
		reqest.type = 3;
		reqest.syncSources = accountList.getAccountById(reqest.accountId);
		reqest.command = 56;
		reqest.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(reqest);
	}

    public void flushPendingRequests() {
		// The flush request carries no account id or sync sources. It applies to the controller's
		// queue as a whole.
		EasRequest reqest = new EasRequest();
		reqest.type = 3;
		reqest.command = 60;
		reqest.origin = 3;
		if (syncManager != null)
			syncManager.enqueueRequest(reqest);
    }
    
	public void emptyFolderContents(long accountId, String folderId, boolean isHard) {
    	EasLog.debug("EASAppSvc", accountId, "EmptyFolderContents: " + folderId);
    	EasRequest emptyFolderRequest = RequestFactory.createEmptyFolderRequest(accountList.getAccountById(accountId), folderId);
        if (syncManager != null && emptyFolderRequest != null) {
        	syncManager.enqueueRequest(emptyFolderRequest);
        }
		else {
			EasLog.error("EASAppSvc", accountId, "EmptyFolderContents: controller or request null");
		}
	}

	public EASGalSearchResult searchGal(String displayName, String keyword, boolean searchForCompose) {
		EASGalSearchResult result = null;

		EasRequest request = new EasRequest();
		request.syncSources = accountList.getAccountByName(displayName);
		if ( request.syncSources == null ) {
			// The display name is put in the log only when debug logging is on.
			if ( EasLog.debugEnabled ) {
				EasLog.error("EASAppSvc", "searchGAL(" + displayName + "): Error, cannot find account");
			}
			else {
				EasLog.error("EASAppSvc", "searchGAL(): Error, cannot find account");
			}
			return result;
		}
		request.accountId = request.syncSources.account.accountId;
		// GAL search and recipient resolution use type -2 and look the account up by display name,
		// not by id. The id is then copied from the account found.
		request.type = -2;
		request.command = 15;
		request.params = new Bundle();
		request.params.putString("parameter.gal.query_string", keyword);
		request.params.putBoolean("parameter.gal.query_from_compose_string", searchForCompose);
		request.origin = 3;
		if (syncManager != null) {
			syncManager.enqueueRequest(request);
		}
		if (request.response != null) {
			result = (EASGalSearchResult) request.response;
		}

		return result;
	}

	public EASResolveRecipientsResult resolveRecipients(String displayName, String[] accounts, long fromUtcTime, long toUtcTime){
		EASResolveRecipientsResult result = null;

		EasRequest request = new EasRequest();
		request.syncSources = accountList.getAccountByName(displayName);
		if ( request.syncSources == null ) {
			if ( EasLog.debugEnabled ) {
				EasLog.error("EASAppSvc", "retrievingFreeBusyData(" + displayName + "): Error, cannot find account");
			}
			else {
				EasLog.error("EASAppSvc", "retrievingFreeBusyData(): Error, cannot find account");
			}
			return result;
		}
		request.accountId = request.syncSources.account.accountId;
		request.type = -2;
		request.command = 16;			
		request.params = new Bundle();			
		request.params.putStringArray("accounts", accounts);
		request.params.putLong("from", fromUtcTime);
		request.params.putLong("to", toUtcTime);			
		request.origin = 3;
		// Unlike the other entry points, this call assumes syncManager is non-null.
		syncManager.enqueueRequest(request);					
		if (request.response != null) {
			result = (EASResolveRecipientsResult) request.response;
		}

		return result;
	}

	public int setMailFlagStatus(long accountId, long messageId, int status, Bundle bundle) {
		int ret = -1;
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		// The flag is set only when both the account and its calendarSource exist. Otherwise, or
		// if setMailFlag throws, the method returns -1. The bundle argument is not used.
		if(syncSources != null && syncSources.calendarSource!=null){
			try{
				ret = syncSources.calendarSource.setMailFlag(messageId, status);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			EasLog.error("EASAppSvc", "setMailFlagStatus ERROR: syncSources null");
		}
		return ret;
	}

    public boolean hasPendingSync(long accountId) {
    	return syncManager.hasMailRequest(accountId);
    }

    public boolean isAccountIdle(long accountId) {
		return syncManager.isAccountIdle(accountId);
    }

	public String getMailboxRefreshing2(final long accountId){
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- getMailboxRefreshing()");			
		String ret = null;
        // Only the current request of sync type 3 is inspected, and only when it belongs to this
        // account. The plain collection id is preferred, with the running collection id used when
        // the first is empty.
        EasRequest request = syncManager.getRequestBySyncType(3);
        if (request != null && request.accountId == accountId && request.params != null) {
        	ret = request.params.getString("parameter.collection_id");
        	if (TextUtils.isEmpty(ret)) {
        		ret = request.params.getString("parameter.collection_id_running");
			}
	    }
		return ret;
	}

	public void cancelMailOperation(final long accountId, int cancelCode, String fileId){
		if (DEBUG) EasLog.debug("EASAppSvc", accountId, "cancelMailOperation: option=" + cancelCode);			
        EasRequest reqest = new EasRequest();
        reqest.accountId = accountId;
        reqest.type = 3;
        reqest.syncSources = accountList.getAccountById(reqest.accountId);
        // The account is looked up before the controller check, so a missing account is logged
        // ahead of a missing controller.
        if (reqest.syncSources == null) {
        	EasLog.error("EASAppSvc", accountId, "cancel operation error: request.exSyncSources is null.");
			return;
		}
        reqest.origin = 3;
		reqest.params = new Bundle();
		   
		if ( syncManager == null ) {
			EasLog.error("EASAppSvc", accountId, "cancel operation error: mEasReqController is null.");
			return;		
		}
		
		// Codes 100 and the default both cancel an attachment by part id, and 101 cancels a mail
		// body fetch by server uid. Each needs a non-empty fileId, or nothing is queued.
		switch (cancelCode) {
		case 100:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 32;
			// Long.parseLong throws NumberFormatException if fileId is not a decimal number, and
			// that exception reaches the caller.
			reqest.params.putLong("parameter.attach.part_id", Long.parseLong(fileId));
			syncManager.enqueueRequest(reqest);
			break;
			
		case 101:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 41;
			reqest.params.putString("parameter.mailbody.uid", fileId);
			syncManager.enqueueRequest(reqest);
			break;

		default:
			if (TextUtils.isEmpty(fileId)) {
				EasLog.error("EASAppSvc", "cancel operation error: parameter is null");
				return;
			}
			reqest.command = 32;
			reqest.params.putLong("parameter.attach.part_id", Long.parseLong(fileId));
			syncManager.enqueueRequest(reqest);
			break;
		}
	}

	public void setDefaultSyncMailbox2(final long accountId, final String[] mailboxNameList) {
    	if (DEBUG) EasLog.debug("EASAppSvc", accountId, "setDefaultSyncMailbox()" +Arrays.toString(mailboxNameList));
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "setDefaultSyncMailbox(): Error, cannot find account.");
			return;
		}
		// The default mailboxes are stored through calendarSource. This assumes calendarSource is
		// non-null for any account found in the list.
		syncSources.calendarSource.setDefaultMailboxes(mailboxNameList);
		
		// restart the schedule when the account syncs automatically
		if (syncSources.syncNotifier.getSyncState() == 1) {
			syncSources.syncNotifier.startSchedule();
			syncSources.syncNotifier.scheduleNext();
		}
    }

	public String[] getDefaultSyncMailbox2(final long local_id) {
    	ExchangeSyncSources syncSources = accountList.getAccountById(local_id);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", local_id, "getDefaultSyncMailbox(): Error, cannot find account.");
			return null;
		}
        return syncSources.calendarSource.getDefaultMailboxNames();
	}

	public EASMailbox[] getMailboxes(long accountId) {
		ExchangeSyncSources syncSources = accountList.getAccountById(accountId);
		if ( syncSources == null ) {
			EasLog.error("EASAppSvc", accountId, "getDefaultSyncMailbox(): Error, cannot find account.");
			return null;
		}
		ArrayList<EASMailbox> list = new ArrayList<EASMailbox>();
		// Each MailboxInfo is copied field by field into a new EASMailbox, so the returned array
		// does not share objects with the sync source. An account with no mailboxes gives an empty
		// array, and a missing account gives null.
		for( MailSyncSource.MailboxInfo mbox : syncSources.calendarSource.getMailboxInfos() ) {
			EASMailbox easMailbox = new EASMailbox();
			easMailbox.id = mbox.id;
			easMailbox.serverId = mbox.serverId;
			easMailbox.parentId = mbox.parentId;
			easMailbox.displayName = mbox.displayName;
			easMailbox.type = mbox.type;
			easMailbox.syncKey = mbox.syncKey;
			easMailbox.syncLookback = mbox.syncLookback;
			easMailbox.syncInterval = mbox.syncInterval;
			easMailbox.flags = mbox.flags;
			list.add(easMailbox);
		}
		EASMailbox[] easMailboxes = list.toArray(new EASMailbox[0]);
		return easMailboxes;
	}
}
