/*
 * Implements EasPimService locally by turning each call into a small task object that talks to the
 * bound Exchange service. onServiceBound stores the remote interface in the static remoteService,
 * and every task reads that field when it runs. Each method builds its task and hands it, with a
 * label, to bindWithName. When a method needs an answer, it calls waitForCompletion and then reads
 * result, which the task fills in. If result is still null, the method returns a fixed default
 * such as 0, false, true or null. Most void methods return straight after binding; setOptions,
 * emptyFolderContents and the callback pair also wait.
 */
package com.htc.android.mail.mailservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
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

import java.util.List;

public class ExchangeServiceProxy extends TimedServiceProxy implements EasPimService{
	/**
	 * Hands the superclass an explicit intent that names EASAppSvc within the given context.
	 */
	public ExchangeServiceProxy(Context ctx){
		super(ctx, new Intent(ctx, EASAppSvc.class));
	}
 
	@Override
	public void onServiceBound(IBinder boundService) {
				
		// Wraps the raw binder in the generated stub's proxy. Because the field is static, every
		// ExchangeServiceProxy instance and every task class shares the most recently bound
		// service.
		remoteService = EasPimService.EasPimServiceStub.asInterface(boundService);
	}

	@Override
	public boolean bindTask(Task task) {
		// Each call starts with no result, so a call that gets no reply yields the default.
		result = null;
		// Clearing before super.bindTask means a reply left over from an earlier call can't be
		// read back as this call's answer.
		return super.bindTask(task);
	}

	@Override
	public IBinder asBinder() {
		// Needed to satisfy the EasPimService interface. This proxy is not itself a binder, so it
		// has none to return.
		return null;
	}

	@Override
	public long getAccountId(String accountName) {
		bindWithName(new GetAccountIdCall(this, accountName), "getAccountId");
		waitForCompletion();
		// GetAccountIdCall stores a boxed Long. With no reply the id falls back to 0, so an id of
		// 0 also stands for "no reply".
		return result != null ? ((Long)result).longValue() : 0L;
	}

	@Override
	public int testServer(ExchangeAccount account, long accountId) {
		bindWithName(new TestServerCall(this, account, accountId), "testServer");
		waitForCompletion();
		// Unboxes the Integer that TestServerCall stored; a missing reply yields 0.
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public void stopTestServer() {
		// No waitForCompletion here: the caller returns as soon as the task is bound, and result
		// is never read.
		bindWithName(new ClearAllTask(this), "stopTestServer");
	}

	@Override
	public void stopAutoDiscover() {
		bindWithName(new FlushTask(this), "stopAutoDiscover");
	}

	@Override
	public boolean deleteExchangeRemainDatas() {
		bindWithName(new GetDefaultTask(this), "deleteExchangeRemainDatas");
		waitForCompletion();
		// A missing reply reads as false, the same value the service could return itself.
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean deleteExchangeAccount(long accountId) {
		bindWithName(new GetSettingsTask(this, accountId), "deleteExchangeAccount");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public String getErrorMessage(long accountId, int code) {
		bindWithName(new SetIntResultTask(this, accountId, code), "getErrorMessage");
		waitForCompletion();
		// Equivalent to a plain cast, since casting null to String gives null; a missing reply and
		// a null message look the same.
		return result != null ? (String)result : null;
	}

	@Override
	public int getErrorCode() {
		bindWithName(new GetGroupTask(this), "getDefaultErrorCode");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public boolean isSupportSearchOnServer(long accountId) {
		bindWithName(new GetBoxTask(this, accountId), "isSupportSearchOnServer");
		waitForCompletion();
		// Unlike the other boolean queries, a missing reply defaults to true here, so server-side
		// search is treated as supported.
		return result != null ? ((Boolean)result).booleanValue() : true;
	}

	@Override
	public boolean isSyncSourceEnabled(long accountId, int syncSource) {
		bindWithName(new IsSyncSourceEnabledCall(this, accountId, syncSource), "isSyncSourceEnabled");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public List<EASLastSyncInfo> getLastSyncInfos(long accountId) {
		bindWithName(new GetLastSyncInfoCall(this, accountId), "getLastSyncInfo");
		waitForCompletion();
		// Unchecked cast: the list's element type is not checked at runtime, so a mismatch would
		// only surface when an element is read.
		return result != null ? (List<EASLastSyncInfo>)result : null;
	}

	@Override
	public EASOptions getOptions(long accountId) {
		bindWithName(new GetSyncOptionsCall(this, accountId), "getSyncOptions");
		waitForCompletion();
		return result != null ? (EASOptions)result : null;
	}

	@Override
	public void setOptions(long accountId, EASOptions options) {
		bindWithName(new SetSyncOptionsCall(this, accountId, options), "setSyncOptions");
		// Waits although SetSyncOptionsCall stores nothing, so the caller stays blocked until
		// waitForCompletion returns instead of leaving the task pending.
		waitForCompletion();
	}

	@Override
	public int getScheduleOption(long accountId) {
		bindWithName(new GetScheduleOptionCall(this, accountId), "getScheduleOption");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public boolean isBusy(long accountId) {
		bindWithName(new IsBusyCall(this, accountId), "isBusy");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public int getProgressing() {
		bindWithName(new GetProgressingCall(this), "getProgressing");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public void startSync(long accountId) {
		// Fire-and-forget, like the cancel methods below: nothing is awaited or returned.
		bindWithName(new StartSyncCall(this, accountId), "startSync");
	}

	@Override
	public boolean syncContacts(long accountId) {
		bindWithName(new SyncContactsCall(this, accountId), "syncContacts");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncContactsWith(long accountId, Bundle bundle) {
		bindWithName(new SyncContactsWithCall(this, accountId, bundle), "syncContactsWith");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncCalendar(long accountId) {
		bindWithName(new SyncCalendarCall(this, accountId), "syncCalendar");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncCalendarWith(long accountId, Bundle bundle) {
		bindWithName(new SyncCalendarWithCall(this, accountId, bundle), "syncCalendarWith");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncTasks(long accountId, boolean flag) {
		bindWithName(new MailboxSync(this, accountId, flag), "syncTasks");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncTasksWith(long accountId, boolean flag, Bundle bundle) {
		bindWithName(new SyncTasksWithCall(this, accountId, flag, bundle), "syncTasksWith");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncMail(long accountId) {
		bindWithName(new SyncMailCall(this, accountId), "syncMail");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncMailWith(long accountId, Bundle bundle) {
		bindWithName(new FetchBundleTask(this, accountId, bundle), "syncMailWith");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncMailbox(long accountId, String mailbox, Bundle bundle) {
		bindWithName(new FetchStringBundleTask(this, accountId, mailbox, bundle), "syncMailbox");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public boolean syncMailboxes(long accountId, String[] mailboxes, Bundle bundle) {
		bindWithName(new FetchStringArrayBundleTask(this, accountId, mailboxes, bundle), "syncMailboxs");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public void cancelSync(long accountId) {
		// Returns right after binding, so the cancel request may still be pending when this method
		// returns.
		bindWithName(new ReleaseAccountTask(this, accountId), "cancelSync");
	}

	@Override
	public void cancelSyncSource(long accountId, int syncSource) {
		bindWithName(new ClearIfPresentTask(this, accountId, syncSource), "cancelSyncSource");
	}

	@Override
	public void cancelSyncSourceByMode(long accountId, int syncSource, int mode) {
		bindWithName(new RunIntPairTask(this, accountId, syncSource, mode), "cancelSyncSourceByMode");
	}

	@Override
	public void cancelErrorNotification(long accountId) {
		bindWithName(new ActivateAccountTask(this, accountId), "cancelErrorNotification");
	}

	@Override
	public void cancelMailOperation(long accountId, int operation, String value) {
		bindWithName(new RunIntStringTask(this, accountId, operation, value), "cancelMailOperation");
	}

	@Override
	public Bundle getAllowSchedulingStatus(long accountId) {
		bindWithName(new LoadAccountTask(this, accountId), "getAllowSchedulingStatus");
		waitForCompletion();
		return result != null ? (Bundle)result : null;
	}

	@Override
	public boolean isSendingMail(long accountId) {
		bindWithName(new LoadAccountByIdTask(this, accountId), "isSendingMail");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public EASMailSearchResult searchMail(EASMailSearchElement element) {
		bindWithName(new SearchTask(this, element), "searchGlobalMail");
		waitForCompletion();
		// Returns null both when the service gave no result and when no reply was stored.
		return result != null ? (EASMailSearchResult)result : null;
	}

	@Override
	public void cancelSearchGlobalMail(long accountId) {
		bindWithName(new PurgeAccountTask(this, accountId), "cancelSearchGlobalMail");
	}

	@Override
	public void cancelGALSearch() {
		bindWithName(new RefreshTask(this), "cancelGALSearch");
	}

	@Override
	public void cancelOof(long accountId) {
		bindWithName(new StopAccountTask(this, accountId), "cancelOof");
	}

	@Override
	public int submitOofRequest(long accountId, EASOofRequest request) {
		bindWithName(new OofRequestTask(this, accountId, request), "setOof");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public EASOofResult getOofStatus(long accountId, String value) {
		bindWithName(new LoadStringTask(this, accountId, value), "getOof");
		waitForCompletion();
		return result != null ? (EASOofResult)result : null;
	}

	@Override
	public int sendMail(long accountId, long messageId) {
		bindWithName(new LoadRangeTask(this, accountId, messageId), "sendMail");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public int getAttachment(long accountId, long id1, long id2,
			String text1, String text2, boolean flag, int value1, int value2) {
		// attachment downloads get a one hour timeout
		bindWithNameAndTimeout(new SyncRequestTask(this, accountId, id1, id2, text1, text2, flag, value1, value2), "getAttachment", 60*60);
		// Uses bindWithNameAndTimeout with 60*60 = 3600 in place of the timeout that bindWithName
		// applies to every other call.
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public int fetchMailItem(long accountId, String text1, String text2, int value1,
			long id, int value2, boolean flag) {
		bindWithName(new ComposeTask(this, accountId, text1, text2, value1, id, value2, flag), "fetchMailItem");
		waitForCompletion();
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public void meetingResp(long accountId, String text1, String text2, int response) {
		bindWithName(new SendMailTask(this, accountId, text1, text2, response), "meetingResp");
	}

	@Override
	public boolean moveItems(long accountId, EASMoveItems items) {
		bindWithName(new MoveItemsTask(this, accountId, items), "moveMail");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public void emptyFolderContents(long accountId, String mailbox, boolean flag) {
		bindWithName(new SetFlagTask(this, accountId, mailbox, flag), "EmptyFolderContents");
		// Waits for the task to finish even though the method returns nothing, just like
		// setOptions.
		waitForCompletion();
	}

	@Override
	public boolean isAttachDownloading(long accountId, String name) {
		bindWithName(new LoadNameTask(this, accountId, name), "isAttachDownloading");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public double getServerProtocol(long accountId) {
		bindWithName(new LoadKeyTask(this, accountId), "getServerProtocol");
		waitForCompletion();
		// The task must store a boxed Double; with no reply the protocol reads as 0.0.
		return result != null ? ((Double)result).doubleValue() : 0.0d;
	}

	@Override
	public Bundle verifyServer(String text1, String text2, String text3,
			String text4, String text5) {
		bindWithName(new SetFiveStringsTask(this, text1, text2, text3, text4, text5), "verifyServer");
		waitForCompletion();
		return result != null ? (Bundle)result : null;
	}

	@Override
	public Bundle autoDiscover(String text1, String text2, String text3,
			String text4) {
		bindWithName(new FourStringTask(this, text1, text2, text3, text4), "autoDiscover");
		waitForCompletion();
		return result != null ? (Bundle)result : null;
	}

	@Override
	public void applySSLCertificate(long accountId, String value) {
		bindWithName(new SetStringTask(this, accountId, value), "applySSLCertificate");
	}

	@Override
	public void registerCallback(EASEventCallback callback) {
		bindWithName(new EasItemTask(this, callback), "registerCallback");
		// Waits, so registration has been attempted before this returns and the caller can count
		// on later events being routed.
		waitForCompletion();
	}

	@Override
	public void unregisterCallback(EASEventCallback callback) {
		bindWithName(new EasItemDeleteTask(this, callback), "unregisterCallback");
		// Waits in the same way as registerCallback, so removal is attempted before the method
		// returns.
		waitForCompletion();
	}

	@Override
	public String getMailboxRefreshing(long accountId) {
		bindWithName(new GetAccountTask(this, accountId), "getMailboxRefreshing");
		waitForCompletion();
		return result != null ? (String)result : null;
	}

	@Override
	public void applyPolicy(ExchangeAccount account) {
		// Not awaited: the policy task is only bound, and the method returns at once.
		bindWithName(new ExchangeAccountTask(this, account), "applyPolicy");
	}

	@Override
	public boolean isSyncSourceRunning(long accountId, int syncSource) {
		bindWithName(new SetIntTask(this, accountId, syncSource), "isSyncSourceRunning");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public void updateAccount(long accountId, ExchangeAccount account) {
		// Not awaited either; the update runs whenever the bound task executes.
		bindWithName(new UpdateAccountTask(this, accountId, account), "updateAccountInfo");
	}

	@Override
	public ExchangeAccount getAccountInfo(long accountId) {
		bindWithName(new GetByIdTask(this, accountId), "getAccountInfo");
		waitForCompletion();
		return result != null ? (ExchangeAccount)result : null;
	}

	@Override
	public int getAccountCount() {
		bindWithName(new GetDefaultsTask(this), "getAccountCount");
		waitForCompletion();
		// No reply reads as a count of 0, the same value as having no accounts.
		return result != null ? ((Integer)result).intValue() : 0;
	}

	@Override
	public Bundle getProvisionDoc(long accountId) {
		bindWithName(new GetQueryTask(this, accountId), "getProvisionDoc");
		waitForCompletion();
		return result != null ? (Bundle)result : null;
	}

	@Override
	public EASProvisionDoc getAggregatedProvisionDoc() {
		bindWithName(new GetIdentityTask(this), "getAggregatedProvisionDoc");
		waitForCompletion();
		return result != null ? (EASProvisionDoc)result : null;
	}

	@Override
	public void setDefaultSyncMailbox(long accountId, String[] mailboxes) {
		bindWithName(new IdsTask(this, accountId, mailboxes), "setDefaultSyncMailbox");
	}

	@Override
	public String[] getDefaultSyncMailboxes(long accountId) {
		bindWithName(new GetVersionTask(this, accountId), "getDefaultSyncMailBoxs");
		waitForCompletion();
		// The stored value must be a String array; a missing reply gives null rather than an empty
		// array.
		return result != null ? (String[])result : null;
	}

	@Override
	public EASMailbox[] getMailboxes(long accountId) {
		bindWithName(new GetWindowTask(this, accountId), "getMailboxList");
		waitForCompletion();
		return result != null ? (EASMailbox[])result : null;
	}

	@Override
	public boolean isAnyAccountProvision() {
		bindWithName(new GetStatusTask(this), "isAnyAccountProvision");
		waitForCompletion();
		return result != null ? ((Boolean)result).booleanValue() : false;
	}

	@Override
	public EASGalSearchResult searchGal(String text1, String text2) {
		bindWithName(new TwoStringTask(this, text1, text2), "searchGAL");
		waitForCompletion();
		return result != null ? (EASGalSearchResult)result : null;
	}

	@Override
	public void resetDevicePolicy() {
		// Bound without waiting, so the reset may still be running when this returns.
		bindWithName(new CloseTask(this), "resetAdminPolicy");
	}

	@Override
	public EASAccountInfo getExchangeAccountInfo(long accountId) {
		bindWithName(new GetByIdValueTask(this, accountId), "getExchangeAccountInfo");
		waitForCompletion();
		return result != null ? (EASAccountInfo)result : null;
	}

	/**
	 * Holds the reply of the current call. The task's execute sets it, bindTask clears it, and the
	 * calling method reads it after waitForCompletion. One field serves every method, so its
	 * runtime type depends on which task ran last: Long, Integer, Boolean, Double, String, Bundle,
	 * arrays or EAS objects, with the caller's cast matching its own task.
	 */
	Object result = null;
	
	/**
	 * Public and static so the separate task classes can reach the bound interface without a
	 * reference back to the proxy. It is null until onServiceBound has run.
	 */
	public static EasPimService remoteService	= null;
}
