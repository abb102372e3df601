/*
 * Exposes the EAS application service to bound clients by implementing the EasPimService stub.
 * Each incoming call becomes a call on one shared EASAppSvc reference. Most methods first pass one
 * of two gates. checkServiceAvailability requires a non-null service whose waitForInitComplete
 * returns true, and checkServiceAvailabilityWithPermission puts a SYNC permission check in front
 * of that. When the gate fails, no service work runs and the method returns a fixed fallback or
 * does nothing. After release clears the reference, every gated call takes that fallback path.
 */
package com.htc.android.mail.eassvc.binder;

import android.os.Bundle;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EASGalSearchResult;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMailSearchResult;
import com.htc.android.mail.eassvc.pim.EASMailbox;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.EASOofRequest;
import com.htc.android.mail.eassvc.pim.EASOofResult;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.util.SchedulePolicy.SchedulingStatus;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;

import java.util.ArrayList;
import java.util.List;

public class EasAppBinder extends EasPimService.Stub {

	/**
	 * Target of all forwarding calls. The constructor sets it and release nulls it, and a null
	 * value makes both gates report unavailable.
	 */
	private EASAppSvc appService;
	
	/**
	 * Stores the reference without checking it, so a null service here makes every gated call fall
	 * back from the start.
	 */
	public EasAppBinder(EASAppSvc service){
		if (EasLog.enabled) EasLog.debug("EASBinder", "EASBinder");
		appService = service;
	}
	
	/**
	 * Drops the service reference; any call arriving afterwards fails its gate and returns that
	 * method's fallback value.
	 */
	public void release(){
		if (EasLog.enabled) EasLog.debug("EASBinder", "release");
		appService = null;
	}
	
	@Override
	public long getAccountId(String type) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "getAccountId");
		
		// Uses only the availability gate, so no SYNC permission is required to look up an id; an
		// unavailable service yields -1.
		return checkServiceAvailability() ? appService.getAccountId2(type) : -1;
	}

	@Override
	public List<EASLastSyncInfo> getLastSyncInfos(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getLastSyncInfo");
		
		// Returns an empty list rather than null when the gate fails, so callers can iterate the
		// result without a null test.
		return checkServiceAvailabilityWithPermission() ? appService.getLastSyncInfo2(accountId) : new ArrayList<EASLastSyncInfo>();
	}

	@Override
	public boolean isSyncSourceEnabled(long accountId, int type) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isSyncSourceEnabled: type="+type);
		
		boolean bReturn = false;
		if(checkServiceAvailabilityWithPermission()){
			// When the service says it is not yet initialized, the answer comes from runSyncSource
			// instead of isSyncSourceEnabled2; the log marks this as the from-file path.
			if (!appService.isInitialized()) {
				if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isSyncSourceEnabled: from file");
				bReturn = appService.runSyncSource(accountId, type);
			} else {
				bReturn = appService.isSyncSourceEnabled2(accountId, type);
			}
		}
		return bReturn;
	}

	@Override
	public boolean isSupportSearchOnServer(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isSupportSearchOnServer");
		// The fallback here is true, so an unavailable service reports server search as supported,
		// unlike most methods, which fall back to false.
		return checkServiceAvailability() ? appService.isSupportSearchOnServer2(accountId) : true;
	}

	@Override
	public Bundle autoDiscover(String username, String password, String type, String serverUrl) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "autoDiscover");
		// A failed gate still gives the caller a non-null Bundle, with -11 stored under "return";
		// verifyServer builds the same fallback.
		Bundle bReturn = null;
		if(checkServiceAvailabilityWithPermission()){
			bReturn = appService.autoDiscover(username,password,type, serverUrl);
		}
		else{
			bReturn = new Bundle();
			bReturn.putInt("return", -11);
		}
		return bReturn;
	}

	@Override
	public void stopAutoDiscover() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "stopAutoDiscover");
		
		if(checkServiceAvailabilityWithPermission()){			
			appService.cancelAutoDiscover();
		}		
	}

	@Override
	public int testServer(ExchangeAccount account, long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "testServer");
		// Starts at -3 and keeps that value when the gate fails; otherwise the service's result
		// replaces it.
		int iretVal =  -3;
		if(checkServiceAvailabilityWithPermission()){			
			iretVal = appService.testServer(account, accountId);
		}
		return iretVal;
	}

	@Override
	public void stopTestServer() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "stopTestServer");
		
		if(checkServiceAvailabilityWithPermission()){			
			appService.cancelTestServer();
		}		
	}

	@Override
	public Bundle verifyServer(String username, String password, String type, String domain, String serverUrl) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "verifyServer");
		Bundle bReturn = null;
		if(checkServiceAvailabilityWithPermission()){
			bReturn = appService.verifyServer(username, password, type, domain, serverUrl);
		}
		else
		{
			bReturn = new Bundle();
			bReturn.putInt("return", -11);			
		}
		return bReturn;
	}

	@Override
	public ExchangeAccount getAccountInfo(long accountId) {
		if (EasLog.enabled) EasLog.error("EASBinder", accountId, "getAccountInfo");
		// Availability gate only, so reading an account needs no SYNC permission; null is returned
		// when the service is unavailable.
		return checkServiceAvailability() ? appService.getAccountInfo2(accountId) : null;
	}

	@Override
	public EASAccountInfo getExchangeAccountInfo(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getExchangeAccountInfo");

		return checkServiceAvailabilityWithPermission() ? appService.getExchangeAccountInfo(accountId) : null;
	}

	@Override
	public int getAccountCount() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "getAccountCount");
		
		int iAccount = 0;
		if(checkServiceAvailabilityWithPermission()){
			iAccount = appService.getAccountCount();
		}
		return iAccount;
	}

	@Override
	public int getProgressing() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "getProgressing");
		
		int error = 0;
		// The short-circuit order matters: isInitialized is only called after the gate has
		// confirmed appService is non-null. In every other case the result stays 0.
		if(checkServiceAvailability() && appService.isInitialized())
		{
			error = appService.getBusyState();
		}
		return error;
	}

	@Override
	public void startSync(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "startSync");

		if(checkServiceAvailabilityWithPermission()){
			appService.startSync3(accountId);
		}
	}

	@Override
	public boolean syncContacts(long accountId) {
		
		boolean bReturn = false;
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncContacts");
		if(checkServiceAvailabilityWithPermission()){
			// Contact sync needs the contacts permission on top of the SYNC permission checked by
			// the gate. Without it, the refusal is logged and false is returned before any sync
			// starts.
			if(EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_CONTACTS)){
				bReturn = appService.syncContacts2(accountId, true, null);
			}
			else{
				EasLog.debug("EASBinder", accountId, "syncContacts, no permission, return");
			}
		}
		return bReturn;
	}

	@Override
	public boolean syncContactsWith(long accountId, Bundle data) {
		
		boolean bReturn = false;
		if (EasLog.enabled) EasLog.error("EASBinder", accountId, "syncContactsWith");
		if(checkServiceAvailabilityWithPermission()){
			if(EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_CONTACTS)){
				// Same path as syncContacts, but it forwards the caller's Bundle instead of null.
				bReturn = appService.syncContacts2(accountId, true, data);
			}
			else{
				EasLog.debug("EASBinder", accountId, "syncContactsWith, no permission, return");
			}
		}
		return bReturn;
	}

	@Override
	public boolean syncCalendar(long accountId) {
		
		// Stays false unless the gate passes, the calendar permission is held and syncCalendar2
		// itself returns true.
		boolean bReturn = false;
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncCalendar");
		if(checkServiceAvailabilityWithPermission()){
			//check permission
			if (EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_CALENDAR)){
				bReturn = appService.syncCalendar2(accountId, true, null);							
			}
			else{
				EasLog.debug("EASBinder", accountId, "syncCalendar, no permission, return");
			}
		}
		return bReturn;
	}

	@Override
	public boolean syncCalendarWith(long accountId, Bundle data) {
		
		boolean bReturn = false;
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncCalendarWith");
		if(checkServiceAvailabilityWithPermission()){
			//check permission
			if (EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_CALENDAR)){
				// Same permission layering as syncCalendar, with the caller's Bundle forwarded
				// instead of null.
				bReturn = appService.syncCalendar2(accountId, true, data);
			}
			else{
				EasLog.debug("EASBinder", accountId, "syncCalendar, no permission, return");
			}
		}
		return bReturn;
	}

	@Override
	public boolean syncTasks(long accountId, boolean block) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncTasks: block="+block);
		// Unlike contacts and calendar, task sync checks only the SYNC permission; block is passed
		// through unchanged with null extra data.
		return checkServiceAvailabilityWithPermission() ? appService.syncTask2(accountId,block, null):false;
	}

	@Override
	public boolean syncTasksWith(long accountId, boolean block, Bundle data) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncTasksWith: block="+block);
		return checkServiceAvailabilityWithPermission() ? appService.syncTask2(accountId,block, data):false;
	}

	@Override
	public boolean syncMail(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncMail");
		return checkServiceAvailabilityWithPermission() ? appService.syncMail2(accountId) :false;
	}

	@Override
	public boolean syncMailWith(long accountId, Bundle data) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncMailWith");
		// The Bundle variant calls a separate service method, syncMailWith, rather than syncMail2
		// with extra data.
		return checkServiceAvailabilityWithPermission() ? appService.syncMailWith(accountId, data) :false;
	}

	@Override
	public boolean syncMailbox(long accountId, String collecitonId, Bundle data) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncMailbox: collectionId="+collecitonId);
		return checkServiceAvailabilityWithPermission() ? appService.syncMailbox2(accountId,collecitonId,data) :false;
	}

	@Override
	public boolean syncMailboxes(long accountId, String[] oids, Bundle data) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "syncMailboxs");
		return checkServiceAvailabilityWithPermission() ? appService.syncMailboxes(accountId,oids,data) :false;
	}

	@Override
	public void cancelSync(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "cancelSync");
		if(checkServiceAvailabilityWithPermission()){
			appService.cancelSync2(accountId);
		}
	}

	@Override
	public void cancelSyncSource(long accountId, int type) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "cancelSyncSource: type="+type);
		if(checkServiceAvailabilityWithPermission()){
			appService.cancelSyncSource2(accountId, type);
		}
	}
	
	@Override
	public void cancelSyncSourceByMode(long accountId, int type, int mode) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "cancelSyncSourceByMode:type="+type+",mode="+mode);
		// Also requires isInitialized, so an available but uninitialized service skips the cancel
		// without any log entry.
		if(checkServiceAvailabilityWithPermission() && appService.isInitialized())
			appService.cancelSyncSourceByMode2(accountId, type, mode);
	}

	@Override
	public boolean deleteExchangeRemainDatas() {
		EasLog.info("EASBinder", "deleteExchagneRemainDatas");
		
		return checkServiceAvailabilityWithPermission() ? appService.deleteAllExchangeAccount2() : false;
	}

	@Override
	public boolean deleteExchangeAccount(long accountId) {
		EasLog.info("EASBinder", accountId, "deleteExchangeAccount");
		
		// Passes false and null as the two trailing arguments; the result of
		// deleteExchangeAccount2 is returned as is.
		return checkServiceAvailabilityWithPermission() ? appService.deleteExchangeAccount2(accountId, false, null) : false;
	}

	@Override
	public boolean isAttachDownloading(long accountId, String collectionId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isAttachDownloading: "+ collectionId);
		return checkServiceAvailabilityWithPermission() ? appService.prepareAttachment(accountId, collectionId) : false;
	}

	@Override
	public void registerCallback(com.htc.android.mail.eassvc.pim.EASEventCallback callback) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "registerCallback");
		if(checkServiceAvailabilityWithPermission()){
			appService.registerEventCallback(callback);
		}
	}

	@Override
	public void unregisterCallback(com.htc.android.mail.eassvc.pim.EASEventCallback callback) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "unregisterCallback");
		if(checkServiceAvailabilityWithPermission()){		
			appService.unregisterEventCallback(callback);
		}
	}

	@Override
	public void applyPolicy(ExchangeAccount account) {
		EasLog.info("EASBinder", "applyPolicy");
		if(checkServiceAvailabilityWithPermission()){
			appService.applyPolicy3(account);
		}
	}

	@Override
	public int getErrorCode() {
		// Returns a constant without consulting the service or any gate.
		return 800;
	}

	@Override
	public String getErrorMessage(long accountId, int errorId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getErrorMessage: errorCode="+errorId);
		// Falls back to an empty string, not null, when the gate fails.
		return checkServiceAvailabilityWithPermission() ? appService.getAccountString(accountId, errorId) : "";
	}

	@Override
	public boolean isSyncSourceRunning(long accountId, int type) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isSyncSourceRunning: type="+type);
		return checkServiceAvailabilityWithPermission() ? appService.isFolderSyncing(accountId, type) : false;
	}

	@Override
	public void updateAccount(long accountId, ExchangeAccount accInfo) {
		EasLog.info("EASBinder", accountId, " updateAccountInfo");
		
		if(checkServiceAvailabilityWithPermission()){
			appService.updateAccountInfo2(accountId, accInfo);
		}
	}

	@Override
	public double getServerProtocol(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getServerProtocol");
		// Availability gate only; 2.5 is returned when the service is unavailable.
		return checkServiceAvailability() ? appService.getServerProtocol2(accountId): 2.5;
	}

	@Override
	public EASOptions getOptions(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getSyncOptions");
		
		return checkServiceAvailability() ? appService.getSyncOptions2(accountId) : null;
	}

	@Override
	public void setOptions(long accountId, EASOptions syncOptions) {
		EasLog.info("EASBinder", accountId, "setSyncOptions");
		
		// Writes options under the availability gate alone, without the SYNC permission check used
		// by most other state-changing calls here.
		if(checkServiceAvailability()){
			appService.setSyncOptions2(accountId, syncOptions);
		}
	}

	@Override
	public int getScheduleOption(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getScheduleOption");
		// Availability gate only, with 0 as the fallback.
		return checkServiceAvailability() ? appService.getSyncStatus(accountId) : 0;
	}

	@Override
	public int sendMail(long accountId, long msgId) {
		EasLog.info("EASBinder", accountId, "sendMail: messageId="+msgId);
		// -1 when the gate fails; otherwise the service's send result is returned unchanged.
		return checkServiceAvailabilityWithPermission() ? appService.sendMail(accountId, msgId) : -1;
	}

	@Override
	public boolean isSendingMail(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isSendingMail");
		return checkServiceAvailabilityWithPermission() ? appService.hasPendingSync(accountId) : false;
	}

	@Override
	public int getAttachment(long folderId, long messageId, long attachId, String collectionId, String dataUrl, boolean isSmart, int imgOption, int size) {
		// The data URL is logged only at verbose level; the normal log line keeps just the ids and
		// the size.
		if (EasLog.verbose) {
			EasLog.info("EASBinder", folderId, "getAttachment: msgId="+messageId+",partId="+attachId + "," + dataUrl  +", "+ size);
		} else {
			EasLog.info("EASBinder", folderId, "getAttachment: msgId="+messageId+",partId="+attachId + ", size = " + size);
		}
		return checkServiceAvailabilityWithPermission() ? appService.getAttachment2(folderId, messageId, attachId, collectionId, dataUrl, isSmart, imgOption, size) : 0;
	}

	@Override
	public int fetchMailItem(long accountId, String collection, String item, int type, long fetchId, int contentSize, boolean fetchAll) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "fetchMailItem: "+collection+", "+item);
		return checkServiceAvailabilityWithPermission() ? appService.fetchMailBody(accountId, collection, item,type, fetchId, contentSize, fetchAll) : 0;
	}

	@Override
	public void meetingResp(long accountId, String collection, String item, int respond) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "meetingResp: "+collection+","+item+","+respond);
		if(checkServiceAvailabilityWithPermission()){
			appService.respondMeeting(accountId, collection, item, respond);
		}
	}

	@Override
	public boolean moveItems(long accountId, EASMoveItems items) {
		EasLog.info("EASBinder", accountId, "moveMail");
		return checkServiceAvailabilityWithPermission() ? appService.moveItems(accountId, items) : false;
	}

	@Override
	public EASOofResult getOofStatus(long accountId, String bodyType) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getOof: type="+bodyType);
		return checkServiceAvailabilityWithPermission() ? appService.getOofSettings(accountId, bodyType) : null;
	}

	@Override
	public int submitOofRequest(long accountId, EASOofRequest oofSetting) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "setOof");
		return checkServiceAvailabilityWithPermission() ? appService.setOofSettings(accountId, oofSetting) : -1;
	}

	@Override
	public void cancelOof(long accountId) {
		EasLog.info("EASBinder", accountId, "cancelOof");
		if(checkServiceAvailabilityWithPermission()){
			appService.startSync2(accountId);
		}
	}

	@Override
	public EASMailSearchResult searchMail(EASMailSearchElement query) {
		// Stays null both when the gate fails and when query is null. The null-query test runs
		// only after the gate has passed.
		EASMailSearchResult result = null;
		if (EasLog.enabled) EasLog.debug("EASBinder", "searchGlobalMail");
		if(!checkServiceAvailabilityWithPermission()){
			EasLog.error("EASBinder", "searchGlobalMail: service error");
		} else if (query == null){
			EasLog.error("EASBinder", "searchGlobalMail: parameter is null");
		} else {
			result = appService.searchGlobalMail(query);
		}
		return result;
	}

	@Override
	public void cancelSearchGlobalMail(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "cancelSearchGlobalMail");
		if(checkServiceAvailabilityWithPermission()){
			appService.stopSync(accountId);
		}
	}

	@Override
	public void cancelGALSearch() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "cancelGALSearch");
		if(checkServiceAvailabilityWithPermission()){
			appService.flushPendingRequests();
		}
	}

	@Override
	public void emptyFolderContents(long accountId, String collectionId, boolean deleteContents) {
		EasLog.info("EASBinder", accountId, "EmptyFolderContents: " + collectionId);
		if(checkServiceAvailabilityWithPermission()){
			appService.emptyFolderContents(accountId,collectionId,deleteContents);
		}
	}

	@Override
	public Bundle getProvisionDoc(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getProvisionDoc");
		// Unlike getAggregatedProvisionDoc below, this needs only the availability gate.
		return checkServiceAvailability() ? appService.getPolicyDoc2(accountId) : null;
	}

	@Override
	public EASProvisionDoc getAggregatedProvisionDoc() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "getAggregatedProvisionDoc");
		return checkServiceAvailabilityWithPermission() ? appService.getServerProvisionDoc() : null;
	}

	@Override
	public boolean isBusy(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "isBusy");
		return checkServiceAvailabilityWithPermission() ? appService.isAccountIdle(accountId) : false;
	}
	
	@Override
	public Bundle getAllowSchedulingStatus(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "getAllowSchedulingStatus");
		Bundle data = null;
		// An unavailable service yields a Bundle whose "status" is SchedulingStatus.ALLOW rather
		// than null. Otherwise the Bundle from getAccountStatus is returned as is.
		if(!checkServiceAvailability()){
			data = new Bundle();
			data.putSerializable("status", SchedulingStatus.ALLOW);				
		}
		else{
			data = appService.getAccountStatus(accountId);
		}
		return data;
	}

	@Override
	public void cancelErrorNotification(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "cancelErrorNotification");
		// Availability gate only, so clearing an error notification needs no SYNC permission.
		if(checkServiceAvailability()){
			appService.cancelErrorNotification(accountId);
		}		
	}

	@Override
	public void cancelMailOperation(long folderId, int operation, String paras) {
		if (EasLog.enabled) EasLog.debug("EASBinder", folderId, "cancelMailOperation: option="+operation);
		if(checkServiceAvailabilityWithPermission()){
			appService.cancelMailOperation(folderId, operation,paras);
		}
	}

	@Override
	public String getMailboxRefreshing(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getMailboxRefreshing");
		String str = null;
		if(checkServiceAvailability()){
			// Returns null when the service exists but is uninitialized or destroyed, so
			// getMailboxRefreshing2 is only asked on an initialized, non-destroyed service.
			if(!appService.isInitialized() || appService.isDestroyed()){
				if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getMailboxRefreshing: uninited or destroyed");
			}
			else{
				str = appService.getMailboxRefreshing2(accountId);
			}
		}
		return str;
	}

	@Override
	public void setDefaultSyncMailbox(long accountId, String[] oids) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "setDefaultSyncMailbox");
		if(checkServiceAvailabilityWithPermission())
			appService.setDefaultSyncMailbox2(accountId, oids);
	}

	@Override
	public String[] getDefaultSyncMailboxes(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getDefaultSyncMailBoxs");
		return checkServiceAvailabilityWithPermission() ? appService.getDefaultSyncMailboxNames(accountId) : null;
	}

	@Override
	public EASMailbox[] getMailboxes(long accountId) {
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "getMailboxList");
		return checkServiceAvailabilityWithPermission() ? appService.getMailboxes(accountId) : null;
	}

	@Override
	public boolean isAnyAccountProvision() {
		if (EasLog.enabled) EasLog.debug("EASBinder", "isAnyAccountProvision");
		return checkServiceAvailabilityWithPermission() ? appService.isProvisioned() : false;
	}
	
	@Override
	public void applySSLCertificate(long accountId, String command)
	{
		if (EasLog.enabled) EasLog.debug("EASBinder", accountId, "applySSLCertificate");
		
		if(checkServiceAvailability()){
			// only the availability check runs here
		}
	}
	
	@Override
	public EASGalSearchResult searchGal(String lastName, String firstName) {
		if (EasLog.enabled) EasLog.debug("EASBinder", "searchGAL");
		// Calls searchGal with true as its third argument and converts the library result type
		// into the local EASGalSearchResult through transferResult.
		return checkServiceAvailabilityWithPermission() ? transferResult(appService.searchGal(lastName, firstName, true)) : null;
	}
	
	@Override
	public void resetDevicePolicy() {
		EasLog.info("EASBinder", "resetDevicePolicy");
		if(checkServiceAvailabilityWithPermission()){			
			appService.resetDevicePolicy();
		}
	}
	
	/**
	 * Copies status, range bounds, total and elements into a new local result. A null input gives
	 * a fresh object with default field values instead of null, and whatever getElements returns
	 * is stored as is.
	 */
	private EASGalSearchResult transferResult(com.htc.lib1.HtcEasPim.eas.EASGalSearchResult result){
		if (EasLog.enabled) EasLog.debug("EASBinder", "transferResult");
		EASGalSearchResult mResult = new EASGalSearchResult();
		if (result != null) {
			mResult.status = result.getStatus();
			mResult.rangeStart = result.getRangeStart();
			mResult.rangeEnd = result.getRangeEnd();
			mResult.total = result.getTotal();
			mResult.elements = result.getElements();
		}
		return mResult;
	}
	/**
	 * Fails when release has cleared the reference or when waitForInitComplete returns false,
	 * logging each case at error level. No permission is checked here.
	 */
	private boolean checkServiceAvailability() {
		boolean bReturn = false;
		if (appService == null) {
			EasLog.error("EASBinder", "checkServiceAvailability: mService is null");
		} else {
			if (appService.waitForInitComplete()) {
				bReturn = true;
			} else {
				EasLog.error("EASBinder", "checkServiceAvailability: waitForInitComplete failed");
			}
		}
		return bReturn;
	}
	
	/**
	 * Checks the SYNC permission first and only then calls checkServiceAvailability, so a caller
	 * without the permission is refused before initialization is consulted.
	 */
	private boolean checkServiceAvailabilityWithPermission() {
		// check the permission.
		boolean bReturn = false;
		if(!EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_SYNC)){
			EasLog.error("EASBinder", "checkServiceAvailabilityWithPermission: permission not grant");
		}
		else{
			bReturn = checkServiceAvailability();
		}
		return bReturn;
	}
}
