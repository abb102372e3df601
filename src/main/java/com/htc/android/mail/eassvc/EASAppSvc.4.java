package com.htc.android.mail.eassvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.AccountSetup;
import com.htc.android.mail.eassvc.core.CalendarSyncSource;
import com.htc.android.mail.eassvc.core.CalendarSyncSource2;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.EasRequest;
import com.htc.android.mail.eassvc.core.SyncOperation;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.core.RequestController;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.Cache;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class EASAppSvc extends Service
{
    // for debug
    final static boolean DEBUG = EasLog.isDebug;    
    static Context appContext;

    private com.htc.android.mail.eassvc.binder.EasAppBinder accountBinder = null;

    RequestController syncManager = null;    

    private SyncFlags busyFlags = new SyncFlags();

    boolean started = false;

    SyncCallback callback = null;
    
    /**
     * Email addresses of accounts still being added, which count as duplicates during setup. The
     * lookups pass lower-case addresses.
     */
    private static Vector<String> accountEmails = new Vector<String>();
    
    
    public static boolean screenOffEnabled = true;
    public static boolean autoSyncEnabled = true;
    
    /**
     * This list is shared by all instances. Most methods use it without a null check, so it must
     * be set before they are called.
     */
    static com.htc.android.mail.eassvc.account.ExchangeAccountList accountList = null;
    
    public enum ConfirmState{
        NOT_CONFIRMED,CONFIRMED, OOBE_NOT_SHOW_CONFIRM
    }
    

    public boolean syncTask2(long accountId, boolean blocking,Bundle parameter) 
    {

        boolean ret = true;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> syncTask()" + (blocking ? " Blocking":""));
 
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "< syncTask(): Error, Cannot find accountId:" + accountId);
            return false;
        }
        
        if (blocking)
        {
            ConditionVariable cond = new ConditionVariable(false);
            // A null worker means the request was never queued. The method returns before
            // blocking, so it cannot wait on a condition that nobody will open.
            EasRequest worker = queueDoSync2(exchangeList, 4, 
                    true, cond, parameter);

            if (worker == null) 
            {
                return false;
            }

            // Blocks the caller until the worker opens the condition. Do not call this from a
            // thread that the queued request needs in order to finish.
            cond.block();

            // A null result counts as failure, and a result code of 1 is the only code that counts
            // as failure when a result is present. Any other code returns true.
            ret = (worker.result == null) ? false :
                    worker.result.code != 1;

        }
        else 
        {
            queueDoSync2(exchangeList, 4, 
                    true, null, parameter);
            // Non-blocking calls always return false, even when the request was queued. A false
            // here does not mean the sync failed.
            ret = false; // Does not wait for the sync result.
            
        }

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< syncTask()");

        return ret;
    }
    


    public boolean syncMail2(long accountId) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "syncMail");

        return syncMailWith(accountId, (Bundle)null);
    }

    public boolean syncMailWith(long accountId, Bundle params)
    {
        boolean ret = false;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> sycMailWith");

        ConditionVariable cond = new ConditionVariable(false);

        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.command = 10;
        request.syncSources = accountList.getAccountById(request.accountId);
        if (request.syncSources == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "syncMail(): Error, Cannot find accountId:" + request.accountId);
            return ret;
        }
        
        request.priority = 3;
        request.condition = cond;
        request.params = params;

        syncManager.enqueueRequest(request);

        // Waits until the request controller opens the condition for this request. The result is
        // read only after this returns.
        cond.block();

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< sycMailWith");

        // A missing result is reported as false, and so is a result code of 1. Every other code is
        // reported as true.
        ret = request.result != null? (request.result.code == 1 ? false:true) : false;

        return ret;
    }
    
    private boolean getOptionSyncWhileRoaming(long accountId){
        
        boolean result = false;
        if(accountList!= null){
            ExchangeSyncSources exSyncSource = accountList.getAccountById(accountId);
            if(exSyncSource != null){
                if(exSyncSource.option != null){
                    result = exSyncSource.option.syncWhileRoaming;
                }else{
                    EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming>: exSyncSource.option == null");
                }
            }else{
                EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming>: exSyncSource == null");
                // Dumps every known account to the log to help find the requested id.
                accountList.printAccountInformation();
            }
        }else{
            EasLog.warn("EASAppSvc", accountId, "getOptionSyncWhileRoaming> sExchangeList is null");
        }
        return result;
    }
    // ---------------------------------------------------------------------------
    // Synchronization Operation (Individual Mailbox)
    // ---------------------------------------------------------------------------

    public boolean isAllowToSyncWhenRoaming(long accountId, boolean isManualSync) { 
        if(DEBUG) EasLog.debug("EASAppSvc", accountId, "isAllowToSyncWhenRoaming>");
        
        // Falls back to false when the account list, the account or its option is missing. An
        // unknown account is then treated as not allowed to sync while roaming.
        boolean optionSyncWhileRoaming = getOptionSyncWhileRoaming(accountId);
        
        // Automatic sync is cancelled when the roaming policy does not allow it.
        boolean isNeedToCancel = !isManualSync && !Cache.isSyncAllowed(appContext,optionSyncWhileRoaming);
        
        if(isNeedToCancel){
            EasLog.info("EASAppSvc", accountId, "isAllowToSyncWhenRoaming: "
               +"Abort Sync, isManualSync:"+isManualSync );
            return false;
        }else{
            if(DEBUG) EasLog.debug("EASAppSvc", accountId, "isAllowToSyncWhenRoaming: Continue to sync");
            return true;
        }
    }
                
    public boolean syncMailbox2(long accountId, String collectionId, Bundle bundle) 
    {     
        
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "syncMailbox: collectionId=" + collectionId);

        // A manual sync is allowed even when the roaming policy forbids sync.
        boolean isManualSync = true;
        boolean isDirectpush = false;
        long currentMailboxId = -1L;
        if(bundle != null){
            // A bundle without the key gives false. Passing any bundle therefore turns an implicit
            // manual sync into an automatic one, which is then subject to the roaming check.
            isManualSync = bundle.getBoolean("isManualSync");
            isDirectpush = bundle.getBoolean("extra.isDirectpush", false);
            Object obj = bundle.get("Mailbox");
            if(obj != null){
                final Mailbox mailbox = (Mailbox)obj;
                currentMailboxId = mailbox.getMailboxId();
            }
        }
        if(!isAllowToSyncWhenRoaming(accountId, isManualSync)){
            if (DEBUG) EasLog.warn("EASAppSvc", accountId, "syncMailbox: Abort Sync due to Roaming Policy");
            return false;
        }
        
        boolean ret = true;

        ConditionVariable cond = new ConditionVariable(false);

        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.command = 10;
        request.syncSources = accountList.getAccountById(request.accountId);
        if (request.syncSources == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "syncMailbox(): Error, Cannot find accountId:" + request.accountId);
            return false;
        }
        
        // The caller's bundle is copied into a new one, so the keys added below never change the
        // caller's bundle. They do override any of the caller's entries under the same keys.
        request.params = new Bundle();
        if(bundle != null){
            request.params.putAll(bundle);
        }
        request.params.putString("parameter.collection_id", collectionId);
        // -1 marks "no mailbox given", so the key is left out rather than stored as -1.
        if(currentMailboxId != -1L){
            request.params.putLong("parameter.current_mailbox_id", currentMailboxId);
        }
        request.params.putBoolean("extra.isDirectpush", isDirectpush);
        
        request.priority = 3;
        request.condition = cond;

        syncManager.enqueueRequest(request);

        cond.block();
        ret = request.result != null? (request.result.code == 1 ? false:true) : false;

        return ret;
    }

    public boolean syncMailboxes(long accountId, String[] collectionIdList, Bundle bundle) 
    {  
        boolean ret = false;

        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "> syncMailboxs: " + Arrays.toString(collectionIdList));

        boolean isManualSync = true;
        boolean isDirectpush = false;
        if(bundle != null){
            // The rules are the same as in syncMailbox2. A bundle without "isManualSync" makes
            // this an automatic sync.
            isManualSync = bundle.getBoolean("isManualSync");
            isDirectpush = bundle.getBoolean("extra.isDirectpush", false);
        }
        if(!isAllowToSyncWhenRoaming(accountId, isManualSync)){
            if (DEBUG) EasLog.warn("EASAppSvc", accountId, "syncMailboxs: Abort Sync due to Roaming Policy");
            return ret;
        }else{
            ConditionVariable cond = new ConditionVariable(false);
    
            EasRequest request = new EasRequest();
            request.accountId = accountId;
            request.type = 3;
            request.command = 10;
            request.syncSources = accountList.getAccountById(request.accountId);
            if (request.syncSources == null)
            {
                if (DEBUG) EasLog.debug("EASAppSvc", "syncMailboxs(): Error, Cannot find accountId:" + request.accountId);
                return ret;
            }
            
            request.params = new Bundle();
            if(bundle != null){
                request.params.putAll(bundle);
            }
            request.params.putStringArray("parameter.collection_id_list", collectionIdList);
            request.params.putBoolean("extra.isDirectpush", isDirectpush);
            
            request.priority = 3;
            request.condition = cond;
    
            syncManager.enqueueRequest(request);
            cond.block();
            if (DEBUG) EasLog.debug("EASAppSvc", accountId, "< syncMailboxs");
            
            // This reads the result after the condition has been opened. A code of 1 means
            // failure.
            ret = (request.result.code == 1) ? false:true;
        }

        return ret;
    }

    public void cancelSync2(long accountId) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- cancelSync()");
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSync(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSync(exchangeList);            
    }

    public void cancelSyncSource2(long accountId ,int syncType) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- cancelSyncSource: " + syncType);
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSyncSource(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSyncSource(exchangeList, syncType);    
    }

    public void cancelSyncSourceByMode2(long accountId, int eas_request_modes, int retry_type) 
    {
        if (DEBUG) EasLog.debug("EASAppSvc", accountId, "cancelSyncSourceByMode: " + eas_request_modes + "," + retry_type);
        
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            EasLog.error("EASAppSvc", accountId, "< cancelSyncSourceByMode(): Error, Cannot find accountId");
            return;
        }
        
        syncManager.cancelSyncSourceByMode(exchangeList, eas_request_modes, retry_type);    
    }

    public Bundle verifyServer(String server, String emailAddress, String user, String password, String domain) 
    {          
        if (DEBUG) EasLog.debug("EASAppSvc", "> verifyServer: try autoDiscover");
        Bundle resultData = autoDiscover(emailAddress, user, password, domain);
        if (resultData == null)
        {
            EasLog.error("EASAppSvc", "verifyServer: autoDiscover result is null");
            return null;
        }

        // A missing "return" key reads as 0, which takes the error branch.
        int autodiscResult = resultData.getInt("return");

        // The server is tested only after autodiscovery succeeds with 1. The test result is added
        // to the same bundle under "test_server_return".
        if (autodiscResult == 1)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "verifyServer: autoDiscover OK, try testServer");

            // Try final configuration again
            ExchangeAccount account = AccountBuilder.buildAccount(server, resultData);

            if (account == null) 
            {
                EasLog.error("EASAppSvc", "verifyServer: getEndAutodiscoverAccount is null");
                return null;
            }

            // -1 makes testServer apply the duplicate and account-limit checks, as for an account
            // that is not yet added.
            int testResult = testServer(account, -1L);
            resultData.putInt("test_server_return", testResult);

            if (DEBUG) EasLog.debug("EASAppSvc", "< verifyServer: " + testResult);
        }
        else
        {            
            if (DEBUG) EasLog.debug("EASAppSvc", "verifyServer: autoDiscover error code: " + autodiscResult);
        }

        return resultData;
    }


    AccountSetup.AutoDiscoverTask accountListener = null;
    public Bundle autoDiscover(String emailAddress, String user, String password, String domain) 
    { 
        ExchangeSyncSources matchingSyncSource = accountList.getAccountByName(emailAddress);
        boolean matchPendingEmail = accountEmails.contains(emailAddress.toLowerCase());        
        
        // Returns -20 when the address belongs to an account whose status is not 1, or to an
        // address still pending in accountEmails. The pending list is matched in lower case, so
        // the address is lower-cased before the lookup.
        if ((matchingSyncSource != null && matchingSyncSource.account.status != 1) || matchPendingEmail)
        {
            // Already added, return error.
            Bundle resultData = new Bundle();
            resultData.putInt("return", -20);
            return resultData;
        }        

        // Both duplicate checks run before the limit check, so a duplicate address reports -20
        // even when the limit is also reached.
        if (accountList.isAccountLimitReached())
        {
            Bundle resultData = new Bundle();
            resultData.putInt("return", -21);
            return resultData;
        }
        
        Bundle resultData = null;
        
        // This flag is raised only while discovery runs, and getBusyState reports it as 3. The
        // finally block clears it even if discover throws.
        busyFlags.calendarEnabled = true;
        try 
        {
            accountListener = new AccountSetup.AutoDiscoverTask(appContext);            
            resultData = accountListener.discover(emailAddress, user, password, domain);
        } 
        catch (Exception ex) 
        {
            // A failed discovery leaves resultData null, and callers treat null as an error.
            ex.printStackTrace();
        } 
        finally 
        {
            busyFlags.calendarEnabled = false;
        }
        
        // A task cancelled by the user is reported as -11 whatever it returned. A null result
        // stays null. The listener is kept after a cancel and cleared in every other case.
        if (accountListener.isCancelled() && resultData != null 
                && resultData.getInt("return") != -11)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", "Auto discover cancel by user.");
            resultData = new Bundle();
            resultData.putInt("return", -11);
        }
        else
        {
            accountListener = null;
        }
        
        return resultData;
    }

    public void cancelAutoDiscover() 
    {
        // Only has an effect while discovery is in progress, because accountListener is null
        // otherwise.
        if (accountListener != null) accountListener.cancel();
    }
    
    public int testServer(ExchangeAccount account, long accountId) 
    {
        busyFlags.contactsEnabled = true;

        try 
        {
            // The server host replaces the email address before matching. The duplicate checks
            // below therefore compare against the host, not the address the user typed.
            account.emailAddress = account.serverHost;
            ExchangeSyncSources matchingSyncSource = accountList.findMatchingAccount(account);
            boolean matchPendingEmail = accountEmails.contains(account.emailAddress.toLowerCase());        

            // A negative id stands for an account being created. Only then are the duplicate (-20)
            // and limit (-21) checks applied. An existing account skips them so that it can be
            // retested.
            if (accountId < 0)
            {
                if ((matchingSyncSource != null && matchingSyncSource.account.status != 1) || matchPendingEmail)
                {
                    // Already added, return error.
                    return -20;
                }
        
                if (accountList.isAccountLimitReached())
                {
                    return -21;
                }                
            }
            
            accountState = new AccountSetup.TestServerTask(appContext);
            return accountState.test(account);
        } 
        finally 
        {
            // The finally block clears the busy flag and the task on every path, including the
            // early -20 and -21 returns.
            busyFlags.contactsEnabled = false;
            accountState = null;
        }
    }

    AccountSetup.TestServerTask accountState = null;

    public void cancelTestServer() 
    {
        // accountState is null except while test() runs, so a cancel outside that window does
        // nothing.
        if (accountState != null) accountState.cancel();
    }

    private void notifyFavoriteChange()
    {
        Intent intent = new Intent("com.htc.intent.action.FAVORITE_CHANGE");
        appContext.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------
    // Internal handler
    // ---------------------------------------------------------------------------    
    public int getBusyState()
    {
        // When several flags are set, the first one wins: inProgress 1, foreground 2,
        // calendarEnabled 3, contactsEnabled 4. If none is set, the state is 0.
        return busyFlags.inProgress ? 1 : 	
        	busyFlags.foreground ? 2 : 
        		busyFlags.calendarEnabled ? 3 :
        			busyFlags.contactsEnabled ? 4 : 0;
    }
                    




    // ---------------------------------------------------------------------------
    // Account Operations
    // ---------------------------------------------------------------------------


    public long getAccountId2(String name)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountByName(name);
        if (exchangeList == null) 
        {
            // The account name is logged only when private logging is on.
            if (EasLog.showPrivate) EasLog.info("EASAppSvc", "- getAccountId(): Error, cannot find account:" + name); 
            else EasLog.info("EASAppSvc", "- getAccountId(): Error, cannot find account"); 
            // -1 means no account has that name.
            return (long)-1;
        }

        return exchangeList.account.accountId;
    }

    public ExchangeAccount getAccountInfo2(long accountId)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            return exchangeList.account;
        }
        
        EasLog.info("EASAppSvc", accountId, "- getAccountInfo(): Error, cannot find account");
        return null;
    }
    
    public int getAccountCount()
    {
        return accountList.getActiveAccountCount();
    }
    
    public EASAccountInfo getExchangeAccountInfo(long accountId)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null)
        {
            if (DEBUG) EasLog.debug("EASAppSvc", accountId, "- getExchangeAccountInfo: Error, cannot find account");
            return null;
        }
        
        if (DEBUG) EasLog.verbose("EASAppSvc", accountId, "> getExchangeAccountInfo");


        EASAccountInfo info = new EASAccountInfo();
        info.serverHost = exchangeList.account.serverHost;
        info.domain = exchangeList.account.domain;
        info.userName = exchangeList.account.userName;
        info.password = exchangeList.account.password;
        info.displayName = exchangeList.account.displayName;
        info.useSsl = exchangeList.account.useSsl;
        // This dereferences option and the mail, calendar and contact sources without null checks,
        // so the account must have all of them.
        info.syncWindow = exchangeList.mailSource.getSyncWindow();
        info.accountType = exchangeList.account.accountType;
        info.syncMode = exchangeList.option.syncMode;
        // Always true, because unknown accounts have already returned null above.
        info.available = true;
        info.calendarState = exchangeList.calendarSource.isCancelled();
        info.contactState = exchangeList.contactSource.isCancelled();
        info.mailState = exchangeList.mailSource.isCancelled();
        
        if (DEBUG) EasLog.verbose("EASAppSvc", accountId, "< getExchangeAccountInfo");

        return info;
    }
    

    public List<EASLastSyncInfo> getLastSyncInfo2(long accountId)
    {
        List<EASLastSyncInfo> ret = new ArrayList<EASLastSyncInfo>();

        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            // There is one entry per sync source, in the account's order. An unknown account gives
            // an empty list, not null.
            for (SyncOperation source : exchangeList.syncSources)
            {
                EASLastSyncInfo info = source.getLastSyncInfo();

                ret.add(info);
            }            
        }
        else
        {
            EasLog.info("EASAppSvc", accountId, "- getLastSyncInfo(): Error, cannot find account");
        }

        return ret;
    }

    public boolean isSyncSourceEnabled2 (long accountId, int syncType)
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList != null)
        {
            for (SyncOperation source : exchangeList.syncSources)
            {
                if (source.getRetryCount() == syncType) 
                {
                    return source.isCancelled();
                }
            }
        }
        else
        {
            EasLog.info("EASAppSvc", accountId, "- isSyncSourceEnabled(): Error, cannot find account");
        }

        // False is also returned when the account is unknown or no source matches the type.
        return false;
    }


    public boolean isSupportSearchOnServer2(long accountId) 
    {
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);
        if (exchangeList == null || exchangeList.account == null)
        {
            EasLog.info("EASAppSvc", accountId, "- isSupportSearchOnServer(): Error, cannot find account");
            // An unknown account reports true, so search stays offered.
            return true;
        }

        // Search on server needs 12.0 or later
        if (exchangeList.account.timeZoneOffset < 12.0)
        {
            return false;
        }

        // The command check runs only once the version check above has passed.
        return exchangeList.isCommandSupported("Search", true);
    }

    public boolean runSyncSource(long accountId, int syncType)
    {
        // This is a throwaway account that carries only the id, used to build the source below.
        ExchangeAccount testAccount = new ExchangeAccount();
        testAccount.accountId = accountId;
        
        SyncOperation syncOperation;

        // Types 1, 2 and 4 map to calendar, contact and task sources. Every other value falls back
        // to CalendarSyncSource2.
        switch (syncType)
        {
            case 1:
                syncOperation = new CalendarSyncSource (appContext, testAccount, null, callback);
                break;
            case 2:
                syncOperation = new ContactSyncSource (appContext, testAccount, callback);
                break;
            case 4:
                syncOperation = new TaskSyncSource (appContext, testAccount, null, callback);
                break;                
            default:
                syncOperation = new CalendarSyncSource2 (appContext, testAccount, null, callback);
        }

        return syncOperation.isCancelled();
    }

    
    public boolean prepareAttachment (long accountId, String fileReference)
    {
        EasRequest request = new EasRequest();
        request.accountId = -1L;
        request.type = 3;
        request.command = 33;
        request.syncSources = accountList.getAccountById(request.accountId);
        request.params = new Bundle();
        request.params.putString ("parameter.attach.file_ref", fileReference);
        request.priority = 3;

        if(syncManager != null) syncManager.enqueueRequest(request);
        // Reads returnValue right after enqueueing. The value is false unless it was set by then,
        // and also when syncManager is null.
        return request.returnValue != null ? ((Boolean) request.returnValue).booleanValue() : false;     
    }
    
    /** 
     * Retrieves an EAS attachment.
     * @return an integer indicating the result
     */
    public int getAttachment2(long accountId, long messageId, long partId, String fileReference, String fileName, boolean backgroundPriority, int attachType, int estimateSize) 
    {
        // Check the EAS policy first
        ExchangeSyncSources exchangeList = accountList.getAccountById(accountId);

        // Without an account, a provision or a policy, the policy checks are skipped and the
        // request is still queued.
        if (exchangeList != null && exchangeList.provision != null && exchangeList.provision.policy != null)
        {
            // A missing AttachmentsEnabled value counts as allowed. A policy that disallows
            // attachments returns 311 before any size check.
            if (!ProvisionUtil.getBoolean(exchangeList.provision.policy.AttachmentsEnabled, true)) 
            {
                EasLog.info("EASAppSvc", accountId, "getAttachment(): Policy Not Allow");
                return 311;
            }

            // Without a parseable MaxAttachmentSize there is no limit. A parse error is printed
            // and the limit stays at MAX_VALUE.
            int maxAttachmentSize = Integer.MAX_VALUE;                
            try 
            {
                if (exchangeList.provision.policy.MaxAttachmentSize != null)
                {
                    maxAttachmentSize = Integer.parseInt(exchangeList.provision.policy.MaxAttachmentSize);                    
                }
                else
                {
                    EasLog.info("EASAppSvc", accountId, "getAttachment(): MaxAttachmentSize is null");
                }
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
    
            // Only the caller's estimate is compared. An attachment exactly at the limit passes,
            // and anything larger returns 309.
            if (estimateSize > maxAttachmentSize)
            {
                EasLog.info("EASAppSvc", accountId, "getAttachment(): exceed policy limitation." + "size(estimate):" + estimateSize + ", policy limitation:" + maxAttachmentSize);
                return 309;
            }         
        }

        // Create and queue the request
        EasRequest request = new EasRequest();
        request.accountId = accountId;
        request.type = 3;
        request.syncSources = exchangeList;
        request.command = 30;
        request.params = new Bundle();
        request.params.putString("parameter.attach.file_ref", fileReference);
        request.params.putString("parameter.attach.file_name", fileName);
        request.params.putLong("parameter.mail.message_id", messageId);
        request.params.putLong("parameter.attach.part_id", partId);
        request.params.putBoolean("parameter.attach.global", backgroundPriority);
        request.params.putInt("parameter.attach.attachtype", attachType);
        request.priority = 3;

        if(syncManager != null) syncManager.enqueueRequest(request);

        if (request.returnValue != null)
        {
            try
            {
                // A returnValue that is not an Integer is printed and falls through to 306.
                return (Integer) request.returnValue;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        // 306 covers both "no return value" and "unreadable return value".
        return 306;
    }
    
    /**
     * Holds the sync thread so that a screen-off event can post request 37 to it.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        private SyncThread syncThread;

        public ScreenOffReceiver(SyncThread syncThread) {
            this.syncThread = syncThread;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Broadcasts may still arrive after the service is destroyed, so they are ignored
            // then.
            if (isDestroyed()) {
                EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                return;
            }

            if (EasLog.isDebug) EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);

            // Acts only on SCREEN_OFF, and only while screenOffEnabled is set. The foreground push
            // checker is stopped before the request is posted.
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction()) && screenOffEnabled)
            {
                stopForegroundPushChecker();
                if (syncThread != null) syncThread.addRequestByWhat(37);                   
            }
        }
    }

}
