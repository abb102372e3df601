/*
 * Holds the per-account Exchange sync state: four sync source objects, a lazily created HTTP
 * client, provisioning records, and two XML files in the account directory, one for sync options
 * and one for global keys. The constructor loads global info, then the provisioning policy and
 * record, then the sync options, and only after that creates the sources, so option parsing can
 * consult the provisioning document. Options are read with parseSyncOptions and saved by
 * writeSyncOptions2, which also pushes schedule and body settings into the pooled mail Account.
 * Most bulk operations loop over syncSources and identify each source by the integer from
 * getRetryCount, which the code compares with the Contact, Task, Event and Mail constants.
 */
package com.htc.android.mail.eassvc.account;

import android.app.backup.BackupManager;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.xml.FastXmlSerializer;
import com.htc.android.mail.xml.XmlUtils;
import com.htc.android.mail.easdp.Common;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.core.CalendarSyncSource;
import com.htc.android.mail.eassvc.core.CalendarSyncSource2;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.SyncOperation;
import com.htc.android.mail.eassvc.core.SyncSource;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionManager;
import com.htc.android.mail.eassvc.provision.ProvisionRecord;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.eassvc.util.SyncStateStore;
import com.htc.android.mail.CustomizationProvider;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.client.methods.HttpPost;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements LogContext so log calls can get the account id through logAccountId.
 */
public class ExchangeSyncSources implements EasLog.LogContext {
    /**
     * Gates the verbose trace, debug and warn calls throughout the class.
     */
    private static final boolean                        debugEnabled = EasLog.DEBUG;
    static final public String   LOGTAG   = "ExchangeSyncSources";
    /**
     * Type codes 1 to 4. getSyncSource, enableSyncSources, setSourcePaused and
     * buildDirectpushItems compare them with each source's getRetryCount value, while stopSource
     * and setSourceOption map them to the named source fields.
     */
    static public final int                        Contact                = 1;
    static public final int                        Task                   = 2;
    static public final int                        Event                  = 3;
    static public final int                        Mail                   = 4;
    /**
     * Name of the sync options XML file, resolved inside the account directory by
     * getSyncOptionsFile, readSyncOptions2 and loadSyncOptions.
     */
    final private static String PREFS_OPTION_FILE  = "eas_opt.prefs";
    /**
     * Written as the version element of both XML files; neither reader here has a branch for that
     * tag, so it is skipped on load.
     */
    private static final int       VersionNo1  = 1;
    /**
     * Cached lazily by readSyncOptions2 and writeSyncOptions2, and null until the first of them
     * runs.
     */
    private File syncOptionsFile = null;
    /**
     * Created on demand by getHttpClient and set back to null by closeHttpClient.
     */
    private AndroidHttpClient httpClient;
    private final Context context;    
    public ExchangeAccount account;
    final public Object syncLock                           = new Object();  
    final public Object optionsLock                        = new Object();
    /**
     * Filled by the constructor in the order calendar, mail, task, contact. That order decides the
     * order of getAllLastSyncInfo results and which entry getLastSyncInfo keeps when times are
     * equal.
     */
    public ArrayList<SyncSource> syncSources = new ArrayList<SyncSource>();
    public TaskSyncSource mailSource;
    public CalendarSyncSource2 calendarSource;
    public CalendarSyncSource taskSource;
    public ContactSyncSource contactSource;
    public long                                   lastSyncTime           = Long.MIN_VALUE;
    public HttpPost                               pendingPost;
    /**
     * Used by the constructor to load the policy and by setAutoSync to mirror the policy-satisfied
     * flag.
     */
    final private ProvisionManager                provisionHelper        = new ProvisionManager();
    public ProvisionRecord                        provisionSettings;
    public ScheduleManager                        syncNotifier;
    public String                                 serverSupportVersion;
    /**
     * Comma-separated command list loaded from and saved to the global info file;
     * isCommandSupported splits it.
     */
    public String                                 serverSupportCommand;
    public String                                 policyKey;
    public EASProvisionDoc                        provisionDoc;
    public boolean                                needsReload            = false;
    public boolean                                needsSave              = false;
    public String                                 folderSyncKey;
    public EASOptions                             options;
    /**
     * Persisted as NextPeakChangeTime, which is written even while it still holds Long.MIN_VALUE.
     */
    public long                                   nextPeakChangeTime     = Long.MIN_VALUE;
    public int                                    syncVersion            = 0;
    public SyncStateStore                         syncStateStore         = null;
    private static final String                   GLOBALINFO_FILE        = "eas_globalInfo.prefs";
    /**
     * Cached file object that readGlobalInfo2 and writeGlobalInfo also use as their lock, so both
     * take the same monitor only because they share this one instance.
     */
    private File globalInfoFile = null;
    private boolean                               globalInfoDirty        = false;
    private boolean                               optionsDirty           = false;
    private SyncLockManager.ConnectionMonitor        wakeLock;
    private SyncLockManager.ControlledThread        wifiLock;
    public boolean paused = false;
    /** A scheduled sync found no network; it runs once the network is back. */
    public boolean scheduleInDisconnect = false;
    /** Whether that sync counts as scheduled. */
    public boolean scheduleAfterReconnect = false;
    /**
     * All loading steps sit in one try block, so the first exception skips every later step. In
     * that case options falls back to new EASOptions(-1), and provisionSettings stays null if the
     * failure came before its assignment. The sources, the state store and the schedule manager
     * are created either way.
     */
    public ExchangeSyncSources(final Context context, ExchangeAccount account, EASAppSvc.DelayMsgQueue delayQueue) {
        this.context = context;
        this.account = account;
        try {
            readGlobalInfo2();
            provisionHelper.retrievePolicy(context, account.accountId);
            // The record and its provision document are set before readSyncOptions2 runs, because
            // that method reads RequireManualSyncWhenRoaming from provisionSettings.provisionDoc.
            provisionSettings = new ProvisionRecord(context, account.accountId);
            provisionSettings.provisionDoc = ProvisionUtil.readProvisionData2(context, account.accountId);
            syncVersion = SharedPreferencesUtil.getSmartSyncTier(this.context, account.accountId);
            // readSyncOptions2 already assigns the options field itself; this line stores the same
            // object it returns.
            options = readSyncOptions2();
        }
        catch (Exception e) {
            EasLog.debug(LOGTAG, account, e);
            options = new EASOptions(-1);
        }
        mailSource = new TaskSyncSource(this.context, account, this, delayQueue);
        calendarSource = new CalendarSyncSource2(this.context, account, this, delayQueue);
        taskSource = new CalendarSyncSource(this.context, account, delayQueue);
        contactSource = new ContactSyncSource(this.context, account, this, delayQueue);
        // The order of these adds fixes the iteration order of every loop over syncSources.
        syncSources.add(calendarSource);
        syncSources.add(mailSource);
        syncSources.add(taskSource);
        syncSources.add(contactSource);
        syncStateStore = new SyncStateStore(this.context, account.accountId);
        syncNotifier = new ScheduleManager(this.context, this);
    }
    
    /**
     * Synchronized so concurrent callers share one client. If the factory returns null the field
     * stays null, and the next call tries again.
     */
    synchronized public AndroidHttpClient getHttpClient() {
    	if(httpClient == null) {
    		httpClient = HttpClientFactory.createHttpClient(context, account);
    		if (httpClient != null)
    			EasLog.info(LOGTAG, "[HttpClientLifeCycle] Created:" + httpClient.hashCode());
    	}
    	return httpClient;
    }
    
    /**
     * Setting the field to null after close makes the next getHttpClient call build a fresh client
     * instead of returning a closed one.
     */
    synchronized public void closeHttpClient() {
    	if (httpClient != null) {
    		EasLog.info(LOGTAG, "[HttpClientLifeCycle] Closed: " + httpClient.hashCode());
    		httpClient.close();
    	}
    	httpClient = null;
    }
     
    /**
     * Linear search comparing each source's getRetryCount value with the type code. Returns null
     * when no source has that code, for example type 0 or 5.
     */
    public SyncOperation getSyncSource(int type) {
        for (SyncOperation source : syncSources) {
            if (source.getRetryCount() == type) {
                return source;
            }
        }
        return null;
    }
    
    private File getSyncOptionsFile() {
        File accountDir = AccountBuilder.getAccountDir(context, account.accountId);
        return new File(accountDir, PREFS_OPTION_FILE);
    }   
    
    /**
     * Reads the options file into a fresh EASOptions seeded with the account time zone offset. A
     * missing file yields customized defaults, which are written at once. An XML or IO error
     * returns the object holding its defaults plus whatever tags were parsed before the failure. A
     * NumberFormatException from a non-numeric value is not caught here and reaches the caller.
     */
    private EASOptions readSyncOptions2() {
        if (syncOptionsFile == null) {
            syncOptionsFile = getSyncOptionsFile();
        }
        FileReader fr = null;
        // Assigned to the field rather than a local, because writeSyncOptions2 writes whatever the
        // field holds and must persist this same object.
        options = new EASOptions(account.timeZoneOffset);
        try {
            File accountDir = AccountBuilder.getAccountDir(context, account.accountId);
            File prFile = new File(accountDir, PREFS_OPTION_FILE);
            fr = new FileReader(prFile);
            String requireManualSyncWhenRoaming = null;
            // Null when the record or its document is absent, which leaves disableAtXMode at its
            // constructor value.
            if (provisionSettings != null && provisionSettings.provisionDoc != null) {
                requireManualSyncWhenRoaming = provisionSettings.provisionDoc.RequireManualSyncWhenRoaming;
            }
            // parseSyncOptions returns true when a peak or off-peak schedule tag was absent and
            // was filled from SyncSchedule, so the file is rewritten with both tags present.
            if (parseSyncOptions(fr, options, requireManualSyncWhenRoaming)) {
                writeSyncOptions2(true);// If parser changed xml data, save it to file.
            }
   
        }
        catch (FileNotFoundException e) {
            if (debugEnabled) {
                EasLog.warn(LOGTAG, account, "readSyncOptions(): File not found, create default for it.");
            }
            // First read for this account: defaults come from the customization provider, and they
            // are saved with a backup notification.
            options = getInitSyncOption2();
            writeSyncOptions2(true);
        }
        catch (XmlPullParserException e) {
            if (debugEnabled) {
                EasLog.warn(LOGTAG, account, "readSyncOptions(), " + e);
            }            
        }
        catch (IOException e) {
            if (debugEnabled) {
                EasLog.warn(LOGTAG, account, "readSyncOptions(), " + e);
            }
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return options;
    }
    
    /**
     * Walks the pull parser events and acts only on tags at depth 2, the direct children of the
     * Option root. A TEXT event takes the name of the last depth-2 start tag. Unknown tags such as
     * version are ignored. Numeric fields go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException to the caller. The returned flag is true only when SchedulePeak
     * or ScheduleOffPeak was missing.
     */
    public static boolean parseSyncOptions(FileReader fr, EASOptions options, String requireManualSyncWhenRoaming) throws IOException, XmlPullParserException {
        boolean needUpdate = false;
        XmlPullParser xmlPP = Xml.newPullParser();
        xmlPP.setInput(fr);
        XmlUtils.beginDocument(xmlPP, "Option");
        String tag = "";
        String syncSchedulePeak = null;
        String syncScheduleOffPeak = null;
        while (xmlPP.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xmlPP.START_TAG == xmlPP.getEventType()) {
                if (xmlPP.getDepth() == 2) {
                    tag = xmlPP.getName();
                }
            }
            else if (xmlPP.TEXT == xmlPP.getEventType()) {
                if (xmlPP.getDepth() == 2) {
                    String value = xmlPP.getText();
                    if ("SyncSchedule".equals(tag)) {
                        options.syncSchedule = Integer.parseInt(value);
                    }
                    else if ("SchedulePeak".equals(tag)) {
                        syncSchedulePeak = value;
                    }
                    else if ("ScheduleOffPeak".equals(tag)) {
                        syncScheduleOffPeak = value;
                    }
                    else if ("PeakTimeStart".equals(tag)) {
                        options.peakTimeStart = Integer.parseInt(value);
                    }
                    else if ("PeakTimeEnd".equals(tag)) {
                        options.peakTimeEnd = Integer.parseInt(value);
                    }
                    else if ("PeakTimeDays".equals(tag)) {
                        options.peakDays = Integer.parseInt(value);
                    }
                    else if ("DisableAtXMode".equals(tag)) {
                        // The stored DisableAtXMode text is not used; the value comes from the
                        // provisioning argument. "1" in any case sets false, any other non-null
                        // value sets true, and null leaves the value the EASOptions constructor
                        // gave. loadSyncOptions passes null.
                        if (requireManualSyncWhenRoaming != null) {
                            if (requireManualSyncWhenRoaming.equalsIgnoreCase("1"))
                                options.disableAtXMode = false;
                            else
                                options.disableAtXMode = true;
                        }
                    }
                    else if ("ConflictResolving".equals(tag)) {
                        options.conflictResolving = Integer.parseInt(value);
                    }
                    else if ("MailTruncateSize".equals(tag)) {
                        options.mailTruncateSize = Integer.parseInt(value);
                    }
                    else if ("MailTruncateMimeSize".equals(tag)) {
                        options.mailTruncateMimeSize = Integer.parseInt(value);
                    }
                    else if ("MailBodyType".equals(tag)) {
                        options.mailBodyType = Integer.parseInt(value);
                    }
                    else if ("MailAttachmentOpt".equals(tag)) {
                        options.mailAttachmentOpt = Integer.parseInt(value);
                    }
                    else if ("CalFilter".equals(tag)) {
                        options.calFilter = Integer.parseInt(value);
                    }
                    else if ("CalBodyFormat".equals(tag)) {
                        options.calBodyFormat = Integer.parseInt(value);
                    }
                }
            }            
            xmlPP.next();
        }
        
        // Schedule index 9 is folded into 8 here, and the same is done for the peak and off-peak
        // values below. For example, SchedulePeak text "9" ends as peakSchedule 8.
        if(options.syncSchedule == 9) { // schedule 9 is stored as 8
            options.syncSchedule = 8;
        }
        
        // When SchedulePeak is absent, the peak schedule copies SyncSchedule after the 9-to-8
        // fold. For example, SyncSchedule 9 with no SchedulePeak gives peakSchedule 8 and a true
        // return.
        if (syncSchedulePeak == null) {
            options.peakSchedule = options.syncSchedule;
            needUpdate = true;
        }
        else {
            if(syncSchedulePeak.equals(Integer.toString(9))) syncSchedulePeak = Integer.toString(8); //force change
            options.peakSchedule = Integer.parseInt(syncSchedulePeak);
        }
        
        if (syncScheduleOffPeak == null) {
            options.offPeakSchedule = options.syncSchedule;
            needUpdate = true;
        }
        else {
            if(syncScheduleOffPeak.equals(Integer.toString(9))) syncScheduleOffPeak = Integer.toString(8); //force change
            options.offPeakSchedule = Integer.parseInt(syncScheduleOffPeak);
        }
        
        return needUpdate;
    }  
   
   /**
    * Overwrites the options file from the options field, then copies body type, schedule and a
    * derived truncation size into the pooled Account and disconnects it. Both peak values are
    * clamped first, and the field itself is changed: anything outside 0 to 10 becomes 4 for peak
    * and 6 for off-peak, so peakSchedule 12 is saved as 4. Write errors are only logged, and the
    * Account update still runs afterwards.
    */
   public void writeSyncOptions2(boolean needNotify) {
       // This function will override the sync options file.
       if (syncOptionsFile == null) {
           syncOptionsFile = getSyncOptionsFile();
       }

       if (options.peakSchedule > 10
               || options.peakSchedule < 0) {
           EasLog.error(LOGTAG, "syncSchedulePeak indexOutOfBound: "
                   + Integer.toString(options.peakSchedule));
           options.peakSchedule = 4;

       }

       if (options.offPeakSchedule > 10
               || options.offPeakSchedule < 0) {
           EasLog.error(LOGTAG, "syncScheduleOffPeak indexOutOfBound: "
                   + Integer.toString(options.offPeakSchedule));
           options.offPeakSchedule = 6;
       }
       BufferedOutputStream bufOut = null;
       try {
           bufOut = new BufferedOutputStream(new FileOutputStream(
                   syncOptionsFile), 1024);
           // Element order here does not have to match the parser, which matches by tag name.
           // DisableAtXMode is written as 1 or 0.
           FastXmlSerializer xmlSerializer = new FastXmlSerializer();
           xmlSerializer.setOutput(bufOut, "utf-8");
           xmlSerializer.startDocument(null, true);
           xmlSerializer.setFeature(
                   "http://xmlpull.org/v1/doc/features.html#indent-output",
                   true);
           xmlSerializer.startTag(null, "Option");
           xmlSerializer.startTag(null, "version");
           xmlSerializer.text(String.valueOf(VersionNo1));
           xmlSerializer.endTag(null, "version");
           xmlSerializer.startTag(null, "SyncSchedule");
           xmlSerializer.text(String.valueOf(options.syncSchedule));
           xmlSerializer.endTag(null, "SyncSchedule");
           xmlSerializer.startTag(null, "SchedulePeak");
           xmlSerializer.text(String.valueOf(options.peakSchedule));
           xmlSerializer.endTag(null, "SchedulePeak");
           xmlSerializer.startTag(null, "ScheduleOffPeak");
           xmlSerializer.text(String.valueOf(options.offPeakSchedule));
           xmlSerializer.endTag(null, "ScheduleOffPeak");
           xmlSerializer.startTag(null, "PeakTimeDays");
           xmlSerializer.text(String.valueOf(options.peakDays));
           xmlSerializer.endTag(null, "PeakTimeDays");
           xmlSerializer.startTag(null, "PeakTimeStart");
           xmlSerializer.text(String.valueOf(options.peakTimeStart));
           xmlSerializer.endTag(null, "PeakTimeStart");
           xmlSerializer.startTag(null, "PeakTimeEnd");
           xmlSerializer.text(String.valueOf(options.peakTimeEnd));
           xmlSerializer.endTag(null, "PeakTimeEnd");
           xmlSerializer.startTag(null, "DisableAtXMode");
           xmlSerializer.text(options.disableAtXMode? "1" : "0");
           xmlSerializer.endTag(null, "DisableAtXMode");
           xmlSerializer.startTag(null, "ConflictResolving");
           xmlSerializer.text(String.valueOf(options.conflictResolving));
           xmlSerializer.endTag(null, "ConflictResolving");
           xmlSerializer.startTag(null, "MailTruncateSize");
           xmlSerializer.text(String.valueOf(options.mailTruncateSize));
           xmlSerializer.endTag(null, "MailTruncateSize");
           xmlSerializer.startTag(null, "MailTruncateMimeSize");
           xmlSerializer.text(String.valueOf(options.mailTruncateMimeSize));
           xmlSerializer.endTag(null, "MailTruncateMimeSize");
           xmlSerializer.startTag(null, "MailBodyType");
           xmlSerializer.text(String.valueOf(options.mailBodyType));
           xmlSerializer.endTag(null, "MailBodyType");
           xmlSerializer.startTag(null, "MailAttachmentOpt");
           xmlSerializer.text(String.valueOf(options.mailAttachmentOpt));
           xmlSerializer.endTag(null, "MailAttachmentOpt");
           xmlSerializer.startTag(null, "CalFilter");
           xmlSerializer.text(String.valueOf(options.calFilter));
           xmlSerializer.endTag(null, "CalFilter");
           xmlSerializer.startTag(null, "CalBodyFormat");
           xmlSerializer.text(String.valueOf(options.calBodyFormat));
           xmlSerializer.endTag(null, "CalBodyFormat");
           xmlSerializer.endTag(null, "Option");
           xmlSerializer.endDocument();
           bufOut.flush();
       }
       catch (Exception e) {
           if (debugEnabled) {
               EasLog.debug(LOGTAG, account, "WSO: ", e);
           }
       }
       finally {
           if (bufOut != null) {
               try {
                   bufOut.close();
               }
               catch (IOException e1) {
                   e1.printStackTrace();
               }
           }
       }
       // A null Account from the pool skips the update but not the backup notification below.
       Account oldAccount = AccountPool.AccountPoolInstance.getAccount(context, account.accountId);
       if (oldAccount == null) {
           EasLog.error(LOGTAG, "writeSyncOptions() Error: account is null");
       }
       else {
           // Clearing the Binder calling identity makes the Account calls run with this process's
           // identity rather than that of an incoming IPC caller. The finally block restores it
           // even if a setter throws.
           long tempId = Binder.clearCallingIdentity();
           try {
               // The truncation size is computed from the account time zone offset rendered as a
               // string, together with the body type and both truncation sizes.
               oldAccount.setTruncationSize(Account.computeTruncationSize(Double.toString(account.timeZoneOffset), options.mailBodyType, options.mailTruncateSize, options.mailTruncateMimeSize));
               
               oldAccount.setMailBodyType(options.mailBodyType);
               oldAccount.setSyncSchedule(options.syncSchedule);

               // Runs after the three setters inside the same try, so a throwing setter skips the
               // disconnect.
               oldAccount.disconnect();
           }
           catch (Exception e) {
               e.printStackTrace();
           }
           finally {
               Binder.restoreCallingIdentity(tempId);
           }
       }
       // needNotify tells the Android backup service that this package's data changed, so the new
       // options are included in its next backup.
       if (needNotify) {
           BackupManager.dataChanged("com.htc.android.mail");
       }
    }
   
    /**
     * Static reader for callers without an instance. Options are seeded from the server protocol
     * string parsed as a double, and the roaming override is not applied because null is passed.
     * Every exception is logged and swallowed. A missing file or an unparsable protocol returns
     * null, while a parse error after construction returns the partly filled object.
     */
    public static EASOptions loadSyncOptions(Context context, long accountId, String serverProtocol) {
        EasLog.info(LOGTAG, "getEasOptions: account Id : " + accountId + " Server Protocol : " + serverProtocol);
        EASOptions options = null;
        FileReader fr = null;
        try {
            File accountDir = AccountBuilder.getAccountDir(context, accountId);
            File prFile = new File(accountDir, PREFS_OPTION_FILE);
            fr = new FileReader(prFile);
            options = new EASOptions(Double.parseDouble(serverProtocol));
            parseSyncOptions(fr, options, null);
        }
        catch (FileNotFoundException fnf) {
            EasLog.error(LOGTAG, "getEasOptions: FileNotFoundException");
            fnf.printStackTrace();
        }
        catch (XmlPullParserException e) {
            EasLog.error(LOGTAG, "getEasOptions: XmlPullParserException");
            e.printStackTrace();
        }
        catch (IOException ie1) {
            EasLog.error(LOGTAG, "getEasOptions: IOException");
            ie1.printStackTrace();
        }
        catch (Exception ie) {
            EasLog.error(LOGTAG, "getEasOptions: Exception");
            ie.printStackTrace();
        }
        finally {
            if (fr != null) { 
                try {
                    fr.close();  
                }
                catch (IOException e) {
                    EasLog.error(LOGTAG, "getEasOptions: Close file fail.");
                    e.printStackTrace();
                }
            }
        }
        return options;
    } 
    private File getGlobalInfoFile() {
        File accountDir = AccountBuilder.getAccountDir(context, account.accountId);
        return new File(accountDir, GLOBALINFO_FILE);
    }
    
    /**
     * Loads the folder sync key, policy key, next peak change time and server support lists from
     * the global info file into fields. A missing file returns at once and keeps the current field
     * values, and tags absent from the file also keep theirs. The lock on the cached File object
     * is shared with writeGlobalInfo, so a read and a write through this instance do not
     * interleave.
     */
    public void readGlobalInfo2() {
        if (globalInfoFile == null) {
            globalInfoFile = getGlobalInfoFile();
        }
        synchronized (globalInfoFile) {
            FileReader fr = null;
            try {
                if (!globalInfoFile.exists()) {
                    if (debugEnabled) {
                        EasLog.trace(LOGTAG, account, "readGlobalInfo(): global info file not ready.");
                    }
                    return;
                }
                fr = new FileReader(globalInfoFile);
                XmlPullParser xmlPP;
                xmlPP = Xml.newPullParser();
                xmlPP.setInput(fr);
                XmlUtils.beginDocument(xmlPP, "GlobalInformation");
                String tag = "";
                while (xmlPP.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xmlPP.START_TAG == xmlPP.getEventType()) {
                        if (xmlPP.getDepth() == 2) {
                            tag = xmlPP.getName();
                        }
                    }
                    else if (xmlPP.TEXT == xmlPP.getEventType()) {
                        if (xmlPP.getDepth() == 2) {
                            String value = xmlPP.getText();
                            if ("FolderSyncKey".equals(tag)) {
                                folderSyncKey = value;
                            }
                            else if ("NextPeakChangeTime".equals(tag)) {
                                // Long.parseLong throws NumberFormatException for a bad value, and
                                // this method does not catch it.
                                nextPeakChangeTime = Long.parseLong(value);
                            }
                            else if ("PolicyKey".equals(tag)) {
                                policyKey = value;
                            }
                            else if ("ServerSupportCommand".equals(tag)) {
                                serverSupportCommand = value;
                            }
                            else if ("ServerSupportVersion".equals(tag)) {
                                serverSupportVersion = value;
                            }
                        }
                    }
                    xmlPP.next();
                }
            }
            catch (FileNotFoundException fnf) {
                if (debugEnabled) {
                    EasLog.debug(LOGTAG, account, fnf);
                }
                folderSyncKey = "0";
            }
            catch (XmlPullParserException e) {
                if (debugEnabled) {
                    EasLog.warn(LOGTAG, account, "RGlobalInfo(), " + e);
                }            
            }
            catch (IOException e) {
                if (debugEnabled) {
                    EasLog.warn(LOGTAG, account, "RGlobalInfo(), " + e);
                }
            }
            finally {
                if (fr != null) {
                    try {
                        fr.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Serializes the fields to a .tmp file beside the target, copies its bytes over the real file
     * with FileChannel.transferTo, and deletes the temporary file. Null keys and empty server
     * support strings are left out, while NextPeakChangeTime is always written. A failed copy is
     * only logged, and the temporary file is still deleted. Runs under the same File lock as
     * readGlobalInfo2.
     */
    public void writeGlobalInfo() {
        BufferedOutputStream bufOut = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        FileChannel source = null;
        FileChannel dest = null;
        try {
            if (globalInfoFile == null) {
                globalInfoFile = getGlobalInfoFile();
            }
            synchronized (globalInfoFile) {
                // The temporary name is the target path plus ".tmp", for example
                // eas_globalInfo.prefs.tmp in the same account directory.
                String new_filename = globalInfoFile.getAbsolutePath() + ".tmp";
                File new_gloablInfoFile = new File(new_filename);
                bufOut = new BufferedOutputStream(new FileOutputStream(new_gloablInfoFile), 1024);
                FastXmlSerializer xmlSerializer = new FastXmlSerializer();
                xmlSerializer.setOutput(bufOut, "utf-8");
                xmlSerializer.startDocument(null, true);
                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                xmlSerializer.startTag(null, "GlobalInformation");
                xmlSerializer.startTag(null, "version");
                xmlSerializer.text(String.valueOf(VersionNo1));
                xmlSerializer.endTag(null, "version");
                if (folderSyncKey != null) {
                    xmlSerializer.startTag(null, "FolderSyncKey");
                    xmlSerializer.text(folderSyncKey);
                    xmlSerializer.endTag(null, "FolderSyncKey");
                }
                if (policyKey != null) {
                    xmlSerializer.startTag(null, "PolicyKey");
                    xmlSerializer.text(policyKey);
                    xmlSerializer.endTag(null, "PolicyKey");
                }
                xmlSerializer.startTag(null, "NextPeakChangeTime");
                xmlSerializer.text(Long.toString(nextPeakChangeTime));
                xmlSerializer.endTag(null, "NextPeakChangeTime");
                if (serverSupportCommand != null && !TextUtils.isEmpty(serverSupportCommand)) {
                    xmlSerializer.startTag(null, "ServerSupportCommand");
                    xmlSerializer.text(serverSupportCommand);
                    xmlSerializer.endTag(null, "ServerSupportCommand");
                }
                if (serverSupportVersion != null && !TextUtils.isEmpty(serverSupportVersion)) {
                    xmlSerializer.startTag(null, "ServerSupportVersion");
                    xmlSerializer.text(serverSupportVersion);
                    xmlSerializer.endTag(null, "ServerSupportVersion");
                }
                xmlSerializer.endTag(null, "GlobalInformation");
                xmlSerializer.endDocument();
                // Flushed before the copy so the temporary file holds the complete document when
                // it is read back.
                bufOut.flush();
                fis = new FileInputStream(new_gloablInfoFile);
                source = fis.getChannel();
                fos = new FileOutputStream(globalInfoFile);
                dest = fos.getChannel();
                try {
                    source.transferTo(0, source.size(), dest);
                }
                catch (IOException e) {
                    EasLog.debug(LOGTAG, account, e);
                }

                new_gloablInfoFile.delete();
            }
        }
        catch (IOException ie) {
            EasLog.debug(LOGTAG, account, "WriteGlobalInfo: ", ie);
        }
        catch (Exception e1) {
            EasLog.debug(LOGTAG, account, e1);
        }
        finally {
            if (bufOut != null) {
                try {
                    bufOut.close();
                }
                catch (Exception e) {
                    EasLog.debug(LOGTAG, account, e);
                }
            }
            if (source != null) {
                try {
                    source.close();
                }
                catch (Exception e) {
                    EasLog.debug(LOGTAG, account, e);
                }
            }
            if (dest != null) {
                try {
                    dest.close();
                }
                catch (Exception e) {
                    EasLog.debug(LOGTAG, account, e);
                }
            }
        }
    }  
    
    /**
     * Starts from EASOptions defaults for the account time zone offset and overlays any values
     * from the customization bundle. With no bundle, the plain defaults are returned.
     */
    private EASOptions getInitSyncOption2() {      
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "getInitSyncOption()");
        }
        EASOptions defaultOptions = new EASOptions(account.timeZoneOffset);   // Apply default configuration.
        
        Bundle b = new CustomizationProvider().getMailCustomizationData(context);
        if(b != null){
            applyCustomizationSyncOptions(b,defaultOptions);
        }else{
            if (debugEnabled) {
                EasLog.trace(LOGTAG, account, "getInitSyncOption - getMailCustomizationData return null bundle");
            }
        }
        
        return defaultOptions;
    }
    
    /**
     * Apply CST sync option to current options.
     */
    private void applyCustomizationSyncOptions(Bundle mailCustomizationData,EASOptions currentSyncOptions) {
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "getSyncOptionFromCustomization()");
        }

        // Reads the eas_sync_option bundle, whose entries are bundles named plenty_set1 upward,
        // and writes any values found into the given options object. A null argument or an empty
        // bundle is only logged, and the options stay unchanged.
        if (mailCustomizationData != null && currentSyncOptions != null) {
            Bundle bEASOption = mailCustomizationData
                    .getBundle("eas_sync_option");
            if (bEASOption != null && bEASOption.size() > 0) {
                //get all item we need from cst
                String sync_schedule_peak = null;
                String sync_schedule_off_peak = null;
                String sync_peak_time_days = null;
                String sync_peak_time_start = null;
                String sync_peak_time_end = null;
                String sync_while_roaming = null;
                String conflict_resolving = null;
                String mail_truncation_size = null;
                String mail_truncation_mime_size = null;
                String mail_body_type = null;
                String mail_attachment_opt = null;
                String cal_filter_type = null;
                String cal_body_format = null;
                String syncSchedulePeakOn = null;
                String syncSchedulePeakOff = null;
                String peakDays = null;
                String peakTimeStart = null;
                String peakTimeEnd = null;
                String deviceModel = null;
                String deviceName = null;
                String deviceFriendName = null;
                String use_ssl = null;
                try {
                    // Loops i from 0 to size-1 reading plenty_set(i+1), and each pass overwrites
                    // every variable, so only the last set counts. With size 2, plenty_set1 is
                    // read and then replaced by plenty_set2, including null for keys that
                    // plenty_set2 lacks. A missing set gives a null bundle; the
                    // NullPointerException lands in the catch below, and the method returns
                    // without changing any option.
                    for (int i = 0; i < bEASOption.size(); i++) {
                        Bundle b_plenty_set = bEASOption
                                .getBundle("plenty_set" + (i+1));
                        
                        sync_schedule_peak = b_plenty_set
                                .getString("sync_schedule_peak");
                        sync_schedule_off_peak = b_plenty_set
                                .getString("sync_schedule_off_peak");
                        sync_peak_time_days = b_plenty_set
                                .getString("sync_peak_time_days");
                        sync_peak_time_start = b_plenty_set
                                .getString("sync_peak_time_start");
                        sync_peak_time_end = b_plenty_set
                                .getString("sync_peak_time_end");
                        sync_while_roaming = b_plenty_set
                                .getString("sync_while_roaming");
                        conflict_resolving = b_plenty_set
                                .getString("conflict_resolving");
                        mail_truncation_size = b_plenty_set
                                .getString("mail_truncation_size");
                        mail_truncation_mime_size = b_plenty_set
                                .getString("mail_truncation_mime_size");
                        mail_body_type = b_plenty_set
                                .getString("mail_body_type");
                        mail_attachment_opt = b_plenty_set
                                .getString("mail_attachment_opt");
                        cal_filter_type = b_plenty_set
                                .getString("cal_filter_type");
                        cal_body_format = b_plenty_set
                                .getString("cal_body_format");
                        
                        syncSchedulePeakOn = b_plenty_set
                                .getString("syncSchedulePeakOn");
                        syncSchedulePeakOff = b_plenty_set
                                .getString("syncSchedulePeakOff");
                        peakDays = b_plenty_set
                                .getString("peakDays");
                        peakTimeStart = b_plenty_set
                                .getString("peakTimeStart");
                        peakTimeEnd = b_plenty_set
                                .getString("peakTimeEnd");
                        deviceModel = b_plenty_set
                                .getString("deviceModel");
                        deviceName = b_plenty_set
                                .getString("deviceName");
                        deviceFriendName = b_plenty_set
                                .getString("deviceFriendName");
                        use_ssl = b_plenty_set.getString("use_ssl");
                    }

                }
                catch (Exception e) {
                    EasLog.debug(LOGTAG, account, e);
                    return;
                } 
                
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :sync_schedule_peak>"
                                    + sync_schedule_peak);
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :sync_schedule_off_peak>"
                                    + sync_schedule_off_peak);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :sync_peak_time_days>"
                            + sync_peak_time_days);
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :sync_peak_time_start>"
                                    + sync_peak_time_start);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :sync_peak_time_end>"
                            + sync_peak_time_end);
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :sync_while_roaming>"
                                    + sync_while_roaming);
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :conflict_resolving>"
                                    + conflict_resolving);
                if (debugEnabled)
                    EasLog.debug(LOGTAG,
                            "cust_EASOption :mail_truncation_size>"
                                    + mail_truncation_size);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :mail_truncation_mime_size: "
                                    + mail_truncation_mime_size);                
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :mail_body_type>" + mail_body_type);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :mail_attachment_opt>"
                            + mail_attachment_opt);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :cal_filter_type>" + cal_filter_type);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :cal_body_format>" + cal_body_format);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :syncSchedulePeakOn>" + syncSchedulePeakOn);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :syncSchedulePeakOff>" + syncSchedulePeakOff);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :peakDays>" + peakDays);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :peakTimeStart>" + peakTimeStart);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :peakTimeEnd>" + peakTimeEnd);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :deviceModel>"+ deviceModel);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :deviceFriendlyName>" + deviceName);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :deviceName>" + deviceFriendName);
                if (debugEnabled)
                    EasLog.debug(LOGTAG, "cust_EASOption :use_ssl>" + use_ssl);

                // Only non-empty strings are applied. Each one goes through Integer.parseInt
                // outside the try above, so a non-numeric value throws NumberFormatException out
                // of this method after earlier fields have already been changed.
                if (!TextUtils.isEmpty(sync_schedule_peak))
                    currentSyncOptions.peakSchedule = Integer.parseInt(sync_schedule_peak);
                if (!TextUtils.isEmpty(sync_schedule_off_peak))
                    currentSyncOptions.offPeakSchedule = Integer.parseInt(sync_schedule_off_peak);
                if (!TextUtils.isEmpty(sync_peak_time_days))
                    currentSyncOptions.peakDays = Integer.parseInt(sync_peak_time_days);
                if (!TextUtils.isEmpty(sync_peak_time_start))
                    currentSyncOptions.peakTimeStart = Integer.parseInt(sync_peak_time_start);
                if (!TextUtils.isEmpty(sync_peak_time_end))
                    currentSyncOptions.peakTimeEnd = Integer.parseInt(sync_peak_time_end);
                if (!TextUtils.isEmpty(conflict_resolving))
                    currentSyncOptions.conflictResolving = Integer.parseInt(conflict_resolving);
                if (!TextUtils.isEmpty(mail_truncation_size))
                    currentSyncOptions.mailTruncateSize = Integer.parseInt(mail_truncation_size);
                if (!TextUtils.isEmpty(mail_truncation_mime_size))
                    currentSyncOptions.mailTruncateMimeSize = Integer.parseInt(mail_truncation_mime_size);
                if (!TextUtils.isEmpty(mail_body_type))
                    currentSyncOptions.mailBodyType = Integer.parseInt(mail_body_type);
                if (!TextUtils.isEmpty(mail_attachment_opt))
                    currentSyncOptions.mailAttachmentOpt = Integer.parseInt(mail_attachment_opt);
                if (!TextUtils.isEmpty(cal_filter_type))
                    currentSyncOptions.calFilter = Integer.parseInt(cal_filter_type);
                if (!TextUtils.isEmpty(cal_body_format))
                    currentSyncOptions.calBodyFormat = Integer.parseInt(cal_body_format);
                // The second key family is applied after the first. For example,
                // syncSchedulePeakOn "2" replaces a sync_schedule_peak of "4" in peakSchedule.
                if (!TextUtils.isEmpty(syncSchedulePeakOn))
                    currentSyncOptions.peakSchedule = Integer.parseInt(syncSchedulePeakOn);
                if (!TextUtils.isEmpty(syncSchedulePeakOff))
                    currentSyncOptions.offPeakSchedule = Integer.parseInt(syncSchedulePeakOff);
                if (!TextUtils.isEmpty(peakDays))
                    currentSyncOptions.peakDays = Integer.parseInt(peakDays);
                if (!TextUtils.isEmpty(peakTimeStart))
                    currentSyncOptions.peakTimeStart = Integer.parseInt(peakTimeStart);
                if (!TextUtils.isEmpty(peakTimeEnd))
                    currentSyncOptions.peakTimeEnd = Integer.parseInt(peakTimeEnd);
            }else{
                EasLog.error(LOGTAG, account, "get sync option from customization: Can't retrieve bundle");
            }
        }else{
            EasLog.error(LOGTAG, account, "get sync option from customization: parameter is null");
        }
    }
    
       
    /**
     * Get common sync setting from cst and return as bundle.
     * @return a bundle which contains all common sync setting from cst, return null if read common sync setting fail
     */
    public static Bundle getMailCommonSettingFromCustomization(final long accountId, final Context context){
        // Returns null when there is no customization data or no non-empty mail_common_setting
        // bundle. Otherwise it returns a new bundle, empty when plenty_set1 is missing, holding
        // only those of refreshMailWhenOpenFolder and downloadMessageWhenScroll that are non-empty
        // strings. Unlike the sync options, only plenty_set1 is consulted.
        Bundle returnBundle = null;
        if (debugEnabled) {
            EasLog.debug(LOGTAG, accountId, "getMailCommonSettingFromCustomization");
        }
        Bundle b = new CustomizationProvider().getMailCustomizationData(context);
        if(b == null){
            EasLog.error(LOGTAG, accountId, "get mail common setting from customization: parameter is null");
        }else {
            Bundle bCommonSetting = b.getBundle("mail_common_setting");
            if (bCommonSetting != null && bCommonSetting.size() > 0) {
                returnBundle = new Bundle();
                Bundle plentySet = bCommonSetting.getBundle("plenty_set1");
                if (plentySet != null) {
                    String refreshMailWhenOpenFolder = plentySet.getString("refreshMailWhenOpenFolder");
                    String downloadMessageWhenScroll = plentySet.getString("downloadMessageWhenScroll");
                    if (debugEnabled) {
                        EasLog.debug(LOGTAG, "cust_refreshMailWhenOpenFolder>" + refreshMailWhenOpenFolder);
                    }
                    if (debugEnabled) {
                        EasLog.debug(LOGTAG, "cust_donwloadMessageWhenScroll>" + downloadMessageWhenScroll);
                    }
                    if(!TextUtils.isEmpty(refreshMailWhenOpenFolder)){
                        returnBundle.putString("refreshMailWhenOpenFolder", refreshMailWhenOpenFolder);
                    }
                    if(!TextUtils.isEmpty(downloadMessageWhenScroll)){
                        returnBundle.putString("downloadMessageWhenScroll", downloadMessageWhenScroll);
                    }
                }
            }else{
                EasLog.error(LOGTAG, accountId, "get mail common setting from customization: Can't retrieve bundle");
            }
                    
        }
        return returnBundle;
    }
    
    
                    
    /**
     * Clears the account's stored data through AccountBuilder.clearAccountData with the false
     * flag; failures are logged, not thrown.
     */
    public void resetAccountData() {
        try {
            AccountBuilder.clearAccountData(context, account, false);
        }
        catch (Exception e) {
            EasLog.debug(LOGTAG, account, e);
        }
       
    }
    
    /**
     * Saves provisionSettings through ProvisionUtil; any exception is only logged.
     */
    public void writePolicyDoc2() {
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "- writePolicyDoc() ");
        }
        try {
            ProvisionUtil.writeProvisionData(context, account.accountId, provisionSettings);
        }
        catch (Exception e) {
            EasLog.debug(LOGTAG, account, e);
        }
    }

    /**
     * Each source's getRetryCount value selects its flag: 1 contact, 2 task, 3 calendar, 4 mail. A
     * source with any other value gets false.
     */
    public void enableSyncSources(boolean enableContact, boolean enableTask, boolean enableCalendar, boolean enableMail) {
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "- enableSyncSource(" + enableContact + "," + enableTask + "," + enableCalendar + "," + enableMail + ")");
        }
        for (SyncOperation source : syncSources) {
            boolean syncing = false;
            switch (source.getRetryCount()) {
                case 1:
                    syncing = enableContact;
                    break;
                case 2:
                    syncing = enableTask;
                    break;
                case 3:
                    syncing = enableCalendar;
                    break;
                case 4:
                    syncing = enableMail;
                    break;
            }
            source.setSyncing(syncing);
        }   
    }
    
    public void startSync() {
        notifySyncSources(true);
    }
    
    /**
     * Calls cancel on every source. When syncConnection is set and a pending HTTP post exists, a
     * SyncAbortTask for this object runs on a new thread, so the caller does not wait for it.
     */
    public void notifySyncSources(boolean syncConnection) {
        for (SyncOperation source : syncSources) {
            source.cancel();
        }

        if (syncConnection && pendingPost != null) {
            new Thread(new SyncAbortTask(this)).start();
        }
    }
    
    /**
     * Acts on the source argument, not on this instance, and an unknown type code does nothing.
     * Task maps to taskSource and Event to calendarSource.
     */
    public void stopSource(ExchangeSyncSources source,int syncType) {
        switch (syncType) {
            case Contact:
                source.contactSource.cancel();
                break;
            case Task:
                source.taskSource.cancel();
                break;
            case Event:
                source.calendarSource.cancel();
                break;
            case Mail:
                source.mailSource.cancel();
                break;
        }
    }
    
    /**
     * Same mapping as stopSource, applied to the given instance; unknown codes are ignored.
     */
    public void setSourceOption(ExchangeSyncSources source, int syncType,final int option){
        switch (syncType) {
        case Contact:
            source.contactSource.setOption(option);
            break;
        case Task:
            source.taskSource.setOption(option);
            break;
        case Event:
            source.calendarSource.setOption(option);
            break;
        case Mail:
            source.mailSource.setOption(option);
            break;
        }
    }
    
    /**
     * Calls setFailed only on sources whose hasError value differs from paused. Repeating the same
     * call is therefore a logged no-op for sources already in that state.
     */
    public void setPaused(boolean paused) {
        for (SyncOperation source : syncSources) {
            if (source.hasError() != paused) {
                source.setFailed(paused);
            } else {
                if (debugEnabled) {
                    EasLog.debug(LOGTAG, account, "setPause(" + paused + ") skip ;currentThreadId :" + Thread.currentThread().getId());
                }
            }
        }
    }
    
    /**
     * Changes only the first source whose getRetryCount equals syncType; if none matches, nothing
     * changes.
     */
    public void setSourcePaused(int syncType, boolean paused) {
        for (SyncOperation source : syncSources) {
            if (source.getRetryCount() == syncType) {
                source.setFailed(paused);
                break;
            }
        }
    }
    
    /**
     * Returns a new list of the sources whose isCancelled returns true, in syncSources order.
     * hasActiveSource below uses the same test.
     */
    public ArrayList<SyncSource> getActiveSyncSources() {
        ArrayList<SyncSource> activeSources = new ArrayList<SyncSource>();
        for (SyncSource source : syncSources) {
            if (source.isCancelled()) {
                activeSources.add(source);
            }
        }
        return activeSources;
    }
    
    public boolean hasActiveSource() {
        for (SyncOperation source : syncSources) {
            if (source.isCancelled()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each lock is taken only if not already held, so repeated calls keep one wake lock and one
     * Wi-Fi lock. Both use the tag "EasSchedule<accountId>_16"; account 7 gives "EasSchedule7_16".
     * Locale.US keeps the digits in ASCII form.
     */
    public void acquireSchedulePowerLocks() {
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "setSchedulePowerWifiLock");
        }
        if (wakeLock == null) {
            wakeLock = SyncLockManager.acquireWakeLock(context,String.format(Locale.US, "EasSchedule%d_16", account.accountId));
        }
        if (wifiLock == null) {
            wifiLock = SyncLockManager.acquireWifiLock(context, String.format(Locale.US, "EasSchedule%d_16", account.accountId));
        }
    }
    /**
     * Releases whichever locks are held and sets the fields to null, so a later acquire creates
     * new ones. With nothing held, it does nothing beyond the trace.
     */
    public void releaseSchedulePowerLocks() {
        if (debugEnabled) {
            EasLog.trace(LOGTAG, account, "releaseSchedulePowerWifiLock");
        }
        if (wakeLock != null) {
            SyncLockManager.releaseWakeLock(wakeLock);
            wakeLock = null;
        }
        if (wifiLock != null) {
            SyncLockManager.releaseWifiLock(wifiLock);
            wifiLock = null;
        }
    }
    
    /**
     * Calls finish on every source, then closes the HTTP client if one exists.
     */
    public void closeSyncSources() {
        for (SyncOperation source : syncSources) {
            source.finish();
        }
        
        if (httpClient != null) {
        	EasLog.info(LOGTAG, "[HttpClientLifeCycle] Closed: " + httpClient.hashCode());
        	httpClient.close();
        }
    }
    
    /**
     * Sets the account's calendarSync from options.disableAtXMode and contactSync from the
     * argument. directPushItems is rebuilt only when the argument is true; otherwise the previous
     * array stays. Each source passing isCancelled adds items whose priority is its type code. The
     * contact source adds one item per enabled, undeleted folder, the calendar source one per
     * folder id, and any other source one item named by its server id.
     */
    public void buildDirectpushItems(boolean isContactsSyncAllowed) {
        account.calendarSync = options.disableAtXMode;
        account.contactSync = isContactsSyncAllowed;
        if (isContactsSyncAllowed) {
            Vector<Common.DirectpushItem> list = new Vector<Common.DirectpushItem>();
            for (SyncOperation source : syncSources) {
                if (source.isCancelled()) {
                    // For contacts the items come from the folder list rather than a single server
                    // id, so each enabled folder gets its own entry.
                    if (source.getRetryCount() == Contact && contactSource.isCancelled()) {
                        // write contact source seperately.
                        for (ContactFolderInfo folderInfo : contactSource.getFolderInfos()) {
                            if (!folderInfo.deleted && folderInfo.enabled) {
                                Common.DirectpushItem item = new Common.DirectpushItem();
                                item.name = folderInfo.sourceId;
                                item.priority = source.getRetryCount();
                                item.enabled = true;
                                list.add(item);
                            }
                        }
                    }
                    else if (source.getRetryCount() == Event && calendarSource.isCancelled()) {
                        // One item per calendar folder id, each with priority Event (3).
                        String[] calendars = calendarSource.getFolderIds();
                        for (int i = 0 ; i < calendars.length ; i++) {
                            Common.DirectpushItem item = new Common.DirectpushItem();
                            item.name = calendars[i];
                            item.priority = source.getRetryCount();
                            item.enabled = true;
                            list.add(item);
                        }                        
                    }
                    else if (source.isCancelled()) {
                        Common.DirectpushItem item = new Common.DirectpushItem();
                        item.name = source.getServerId();
                        item.priority = source.getRetryCount();
                        item.enabled = true;
                        list.add(item);
                    }
                }
            }
            // Replaces the previous array; an empty list yields an empty array, not null.
            account.directPushItems = list.toArray(new Common.DirectpushItem[0]);
        }
    }
    
    /**
     * True when a device password is required or when ProvisionUtil finds any restricted setting
     * in the provision document.
     */
    public boolean hasProvisionDoc() {
		return isDevicePasswordEnabled()
				|| ProvisionUtil
						.hasRestrictedSetting(provisionSettings.provisionDoc);
    }
    
    /**
     * False when there is no provision document; otherwise DevicePasswordEnabled is compared with
     * "1" through ProvisionUtil.isSameValue.
     */
    public boolean isDevicePasswordEnabled() {
        return provisionSettings.provisionDoc != null
                && ProvisionUtil.isSameValue(
                        provisionSettings.provisionDoc.DevicePasswordEnabled, "1");
    }
    
    /**
     * An account counts as Exchange here exactly when a provision document was loaded.
     */
    public boolean isExchangeAccount() {
		return this.provisionSettings.provisionDoc != null;
    }

    /**
     * Keeps the info with the greatest lastSyncTime. The strict comparison keeps the earlier
     * source in syncSources order on ties, and the result is null only when the list is empty.
     */
    public EASLastSyncInfo getLastSyncInfo() {
        EASLastSyncInfo refInfo = null;
        for (SyncOperation source : syncSources) {
            if (refInfo == null) {
                refInfo = source.getLastSyncInfo();
            }
            else if(refInfo.lastSyncTime < source.getLastSyncInfo().lastSyncTime){
                refInfo = source.getLastSyncInfo();
            }
        }
        return refInfo;
    }
    
    public boolean isHotmailAccount() {
        return !isHotmailAccountOrWindowsLive();
    }
    
    /**
     * Compares the account package name with the Windows Live package that getPackageName returns
     * for "WindowsLive".
     */
    public boolean isWindowsLiveAccount() {
        return "com.htc.android.windowslive".equals(account.packageName);
    }
    
    /**
     * Returns defaultResult when the server command list or the command is empty. Otherwise the
     * list is split on commas without trimming and compared ignoring case. With "Sync,Ping",
     * "ping" gives true; with "Sync, Ping" the entry is " Ping", so "Ping" gives false.
     */
    public boolean isCommandSupported(String command, boolean defaultResult){
        boolean found = defaultResult;
        try {
            if (!TextUtils.isEmpty(serverSupportCommand) && !TextUtils.isEmpty(command)) {
                String[] cmds = serverSupportCommand.split(",");
                found = false;
                for (String cmd : cmds) {
                    if (command.equalsIgnoreCase(cmd)) {
                        found = true;
                        break;
                    }
                }
            } else {
                EasLog.error(LOGTAG, account,
                        "isAccountSupportThisCommand, mSupportCommands or command is empty, return default Result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }
    
    /**
     * True for the Windows Live package or for a domain ending in hotmail.com after lower-casing,
     * so "Mail.Hotmail.com" matches.
     */
    public boolean isHotmailAccountOrWindowsLive() {
        return isWindowsLiveAccount() || (account.domain != null && account.domain.toLowerCase().endsWith("hotmail.com"));
    }
    
    /**
     * Null or empty input gives null, "Hotmail" in any case gives "WindowsLive", and every other
     * value gives "Exchange".
     */
    public static String getServerTypeName(String protocol) {
        String serverType = protocol;
        if (TextUtils.isEmpty(serverType)) {
            return null;
        }
        if ("Hotmail".equalsIgnoreCase(serverType)) {
            serverType = "WindowsLive";
        } else {
            serverType = "Exchange";
        }
        return serverType;
    }
    
    /**
     * Only the exact, case-sensitive "WindowsLive" maps to the Windows Live package. Everything
     * else, including null, maps to the EAS package.
     */
    public static String getPackageName(String serverType) {
        if ((!TextUtils.isEmpty(serverType)) && ("WindowsLive".equals(serverType))) {
            return "com.htc.android.windowslive";
        } else {
            return "com.htc.android.mail.eas";
        }
    }
    
    /**
     * Adds one entry per source in syncSources order, without filtering.
     */
    public static ArrayList<EASLastSyncInfo> getAllLastSyncInfo(ExchangeSyncSources syncSources) {
        ArrayList<EASLastSyncInfo> lastSyncInfoList = new ArrayList<EASLastSyncInfo>();
        for (SyncOperation source : syncSources.syncSources) {
            lastSyncInfoList.add(source.getLastSyncInfo());
        }
        return lastSyncInfoList;
    }
    
    /**
     * After sorting with LastSyncComparator, each entry with status 1 replaces the result, so
     * normally the last status-1 entry in sorted order wins. An entry with another status that
     * comes after it clears it only when the current result is a provision error. With no status-1
     * entry, the result is null.
     */
    public static EASLastSyncInfo getLatestSyncInfo(ExchangeSyncSources syncSources) {
        List<EASLastSyncInfo> lastSyncInfoList = getAllLastSyncInfo(syncSources);
        Collections.sort(lastSyncInfoList, new LastSyncComparator());
        
        EASLastSyncInfo latestSync = null;
        for (EASLastSyncInfo info : lastSyncInfoList) {
            if (info.status != 1) {
                // An unfinished entry clears a result that holds a provision error.
                if (ProvisionUtil.isProvisionError(latestSync)) {
                    latestSync = null;
                }
            } else {
                latestSync = info;
            }
        }
        
        return latestSync;
    }
    
    /**
     * Keeps three copies of the policy-satisfied flag in step: the provision record, the policy
     * accessor, and this account's shared preferences.
     */
    public void setAutoSync(boolean autoSync, Context c) {
        provisionSettings.policySatisfied = autoSync;
        provisionHelper.getPolicyAccessor().setPolicySatisfied(autoSync);
        SharedPreferencesUtil.setEasPolicySatisfied(c, account.accountId, autoSync);
    }

    @Override
    public long logAccountId() {
        // -1 stands for no account when account is null.
        return account != null ? account.accountId : -1L;
    }
}
