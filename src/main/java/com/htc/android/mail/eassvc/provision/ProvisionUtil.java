/*
 * Static helpers for Exchange ActiveSync provisioning policy documents (EASProvisionDoc). They
 * save each account's document as XML in eas_provision.prefs and read it back. resetDevicePolicy
 * merges the documents of all accounts into the strictest one and then either removes the
 * EASDeviceAdmin device admin or pushes the merged password and device-restriction rules into
 * DevicePolicyManager and the vendor DevicePolicyHelper. Other methods clamp an account's sync
 * options to its policy, and the check methods throw SyncException with code 1024 when the device
 * does not meet a policy. Enforcement is skipped unless the EASDeviceAdmin component is an active
 * admin, and the synchronized methods lock on this class so provision file reads and writes never
 * overlap.
 */
package com.htc.android.mail.eassvc.provision;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.htc.android.mail.xml.FastXmlSerializer;
import com.htc.android.mail.xml.XmlUtils;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.RemovableStorageUtil;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.MailComponentToggler;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.policy.DevicePolicyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members, so the synchronized methods below all take the same class-level lock.
 */
public class ProvisionUtil {

	/**
	 * Copied from EasLog.DEBUG when the class loads, and gates the verbose logging in dumping,
	 * reading, writing and bundle conversion.
	 */
	private static final boolean debug = EasLog.DEBUG;
	
	/**
	 * Returns true unconditionally, so every isEncryptionSupported() guard in this class passes
	 * and the encryption branches are always taken.
	 */
	public static boolean isEncryptionSupported() {
		return true;
	}
	
    
    
    /**
     * Decides IrDA support by asking the package manager to resolve one fixed activity.
     * NameNotFoundException means absent and is logged at info level; any other exception is
     * logged and also yields false. isPolicyAllowed and getUnsatisfiedPolicies use this so that
     * AllowIrDA only counts on devices that have it.
     */
    public static boolean isIrDaSupported(Context context) {
		PackageManager pkgManager = context.getPackageManager();
		
		try {
        	pkgManager.getActivityInfo(
        			new ComponentName("com.htc.irda", "com.htc.irda.app.MainActivity"), 
        			PackageManager.GET_ACTIVITIES
        	);
        	return true;
		} catch (PackageManager.NameNotFoundException e) {
			EasLog.i("ProvisionUtil", "device does not support IrDA");
		} catch (Exception e) {
            EasLog.exception("ProvisionUtil", e);
		}
		
		return false;
	}
    
	public static void disableEasAdmin(Context context) {
		EasLog.i("ProvisionUtil", "disableEASAdmin");
		DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName deviceAdmin = new ComponentName(context, EASDeviceAdmin.class);

		// Records in shared preferences that EAS itself is removing the admin, and does so before
		// removeActiveAdmin runs.
		SharedPreferencesUtil.disableAdminFromEas(context, true);

		
		// Read before removal because isAdminActive reports false once removeActiveAdmin has run;
		// the same value decides both the timeout reset and the broadcast.
		boolean resetHTCPolicy = dpManager.isAdminActive(deviceAdmin);
		if(resetHTCPolicy) {
			// Raises this admin's lock timeout to Integer.MAX_VALUE while the admin can still set
			// policy, since a removed admin can no longer change it.
			dpManager.setMaximumTimeToLock(deviceAdmin, Integer.MAX_VALUE);
		}
		dpManager.removeActiveAdmin(deviceAdmin);		
		// DONT_KILL_APP keeps the running process alive while the component is disabled;
		// enableEasAdmin turns it back on.
		context.getPackageManager().setComponentEnabledSetting(deviceAdmin, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		if(resetHTCPolicy) {
			EasLog.i("ProvisionUtil", "disableEASAdmin: broadcast max inactivity time changed intent");
			// Sent only when an active admin was reset above, telling listeners the maximum
			// inactivity time changed.
			context.sendBroadcast(new Intent("com.htc.intent.action.MAX_INACTIVITY_TIME_CHANGED"));
		}
	}


	/**
	 * Only flips the component's enabled state back to enabled; it does not make the admin active,
	 * which enforcePolicyToAdmin and the check methods require.
	 */
	public static void enableEasAdmin(Context context){
		EasLog.i("ProvisionUtil", "enableEASAdmin");
		ComponentName deviceAdmin = new ComponentName(context, EASDeviceAdmin.class);
		context.getPackageManager().setComponentEnabledSetting(deviceAdmin, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}


    /**
     * Recomputes device-wide policy from every account's provision document. A null list returns
     * without touching the admin or the stored merged document.
     */
    public static void resetDevicePolicy(Context context, ExchangeAccountList accounts) {
        EasLog.i("ProvisionUtil", "resetDevicePolicy");
        ArrayList<EASProvisionDoc> pds = accounts.getProvisionDocs();
        if (pds == null)
            return;

        // The merged document is the strictest combination (see mergeProvisionDocs), and it is
        // stored back on the account list before it is applied.
        EASProvisionDoc mergedPd = ProvisionUtil.mergeProvisionDocs(pds);
        accounts.setProvisionDoc(mergedPd);

        // With no restricted setting the admin is removed entirely; otherwise enforcePolicyToAdmin
        // applies it, which itself does nothing if the admin is not active.
        if (!ProvisionUtil.hasRestrictedSetting(mergedPd))
            ProvisionUtil.disableEasAdmin(context);
        else
            ProvisionUtil.enforcePolicyToAdmin(context, mergedPd);
    }

    /**
     * Clamps one account's sync options to its policy, then persists them and broadcasts the
     * change. Most rules only tighten a setting (attachment size, email and calendar age,
     * truncation); the HTML and roaming rules overwrite it. A null document or null sources
     * returns before anything changes.
     */
    public static void enforceSettingPolicy2(Context context, EASProvisionDoc newPolicyDoc, ExchangeSyncSources exSyncSources) {
        if (newPolicyDoc == null) {
            EasLog.e("ProvisionUtil", "enforceSettingPolicy() Error: newPolicyDoc is null");
            return;
        }

        if (exSyncSources == null) {
            EasLog.e("ProvisionUtil", "enforceSettingPolicy() Error: exSyncSources is null");
            return;
        }

        EasLog.i("ProvisionUtil", exSyncSources, "enforceSettingPolicy");

        EASOptions opts = exSyncSources.options;

        // Only "1" enables attachments; null or any other value takes the else branch and sets
        // mailAttachmentOpt to 0.
        boolean attachmentsEnabled = isSameValue(newPolicyDoc.AttachmentsEnabled, "1");
        if (attachmentsEnabled) {
            if (!TextUtils.isEmpty(newPolicyDoc.MaxAttachmentSize)) {
                try {
                    int allowDownSize = Integer.parseInt(newPolicyDoc.MaxAttachmentSize);
                    int currDownSize = ContactSyncTags.toAttachmentSize(opts.mailAttachmentOpt);
                    // A current size of -1 is treated as unlimited, so any non-negative policy
                    // size replaces it. Example: policy 512 with current 1024 becomes the option
                    // for 512, while current 256 is kept. A negative policy value changes nothing.
                    if (allowDownSize >= 0 && (currDownSize == -1 || currDownSize > allowDownSize))
                        opts.mailAttachmentOpt = ContactSyncTags.toAttachmentOption(allowDownSize);
                } catch (Exception e) {
                    EasLog.exception("ProvisionUtil", exSyncSources, e);
                }
            }
        }else{
            opts.mailAttachmentOpt = 0;
        }
	
	// enforce HTML mail
	if (isSameValue(newPolicyDoc.AllowHTMLEmail, "0")) {
		// Only the exact value "0" forces mailBodyType to 1; null or any other value leaves the
		// user's body type alone.
		opts.mailBodyType = 1;
	}

	if(!TextUtils.isEmpty(newPolicyDoc.MaxEmailAgeFilter)){
		try{
			// A parse failure is logged and leaves both the default and the per-mailbox options
			// untouched.
			updateMaxEmailAgeFilter( exSyncSources ,Integer.parseInt(newPolicyDoc.MaxEmailAgeFilter) );
		} catch (Exception e) {
			EasLog.exception("ProvisionUtil", exSyncSources, e);
		}
	}

       

        if (!TextUtils.isEmpty(newPolicyDoc.MaxCalendarAgeFilter)) {
            try {
                int maxSyncOption = Integer.parseInt(newPolicyDoc.MaxCalendarAgeFilter);
                // 0 means no limit on both sides: a policy of 0 changes nothing, and a current 0
                // is always replaced. Example: calFilter 0 or 5 with policy 4 becomes 4, and
                // calFilter 3 stays 3.
                if (maxSyncOption != 0 && (opts.calFilter > maxSyncOption || opts.calFilter == 0))
                    opts.calFilter = maxSyncOption;
            } catch (Exception e) {
                EasLog.exception("ProvisionUtil", exSyncSources, e);
            }
        }

        // Truncation
        if (!TextUtils.isEmpty(newPolicyDoc.MaxEmailBodyTruncationSize)) {
            try {
                int trunSize = Integer.parseInt(newPolicyDoc.MaxEmailBodyTruncationSize);
                int plainBodySize = ContactSyncTags.toPlainBodySize(opts.mailTruncateSize);
                int htmlBodySize = ContactSyncTags.toHtmlBodySize(opts.mailTruncateMimeSize);
                // The policy number is scaled by 1024 before it is compared with the sizes from
                // toPlainBodySize and toHtmlBodySize; for example "10" becomes 10240.
                trunSize = trunSize * 1024;
                // A negative policy value skips both truncation updates; plain and HTML limits are
                // lowered independently, each only when the current size is larger.
                if (trunSize >= 0) {
                    if (plainBodySize > trunSize)
                        opts.mailTruncateSize = ContactSyncTags.toPlainTruncation(trunSize);
                    if (htmlBodySize > trunSize)
                        opts.mailTruncateMimeSize = ContactSyncTags.toHtmlTruncation(trunSize);
                }
            } catch (Exception e) {
                EasLog.exception("ProvisionUtil", exSyncSources, e);
            }
        }

        // Null or empty leaves disableAtXMode as it is; "1" sets it to false and any other
        // non-empty value sets it to true.
        if (!TextUtils.isEmpty(newPolicyDoc.RequireManualSyncWhenRoaming))
            opts.disableAtXMode = !isSameValue(newPolicyDoc.RequireManualSyncWhenRoaming, "1");

        // The options are written first and the broadcast follows, so the change notice is sent
        // only after the options are persisted.
        exSyncSources.writeSyncOptions2(false);
        EasEventBroadcaster.broadcastOptionChange(context);
    }
    
     
    /**
     * Applies the email age limit to calendarSource, first to its default sync option and then to
     * each mailbox's own option, using the same rule as calFilter: 0 means no limit on either
     * side, and only a looser value is replaced.
     */
    private static void updateMaxEmailAgeFilter( ExchangeSyncSources exSyncSources , int maxSyncOption ){
        EasLog.i("ProvisionUtil", "updateMaxEmailAgeFilter : maxSyncOption is : " + maxSyncOption);
        
        int defaultSyncOption = exSyncSources.calendarSource.getDefaultSyncOption();
        if(EasLog.DEBUG) EasLog.i("ProvisionUtil", "updateMaxEmailAgeFilter : defaultSyncOption = " + defaultSyncOption );
		
		// value 0 means no limit
		if (maxSyncOption != 0 && (defaultSyncOption > maxSyncOption || defaultSyncOption == 0)) {
			exSyncSources.calendarSource.setDefaultSyncOption(maxSyncOption);
		}
		
        for(ContactSyncTags.Mailbox f : exSyncSources.calendarSource.getMailboxes()){
        	int mailboxSyncOption = exSyncSources.calendarSource.getMailboxSyncOption(f.serverId);
        	if(EasLog.DEBUG) EasLog.i("ProvisionUtil", "updateMaxEmailAgeFilter : serverId is = " + f.serverId + ", mailboxSyncOption = " + mailboxSyncOption );
            // Mailboxes reporting -1 are skipped, so only mailboxes with their own value are
            // clamped.
            if (mailboxSyncOption != -1) {
       	        if (maxSyncOption != 0 && (mailboxSyncOption > maxSyncOption || mailboxSyncOption == 0)) {
      			    exSyncSources.calendarSource.setMailboxSyncOption(f.serverId , maxSyncOption);
      		    }
            }
        }
    }
    
    /**
     * Returns true at the first non-deleted account whose provision document has a restricted
     * setting; an empty account list yields false.
     */
    public static boolean hasPolicyRequiredSource(ExchangeAccountList accounts) {
        for (ExchangeSyncSources exSource : accounts.getAccounts()) {
        	// Deleted accounts (deleteStatus 1) are skipped and never make a policy required.
        	if (exSource.account.deleteStatus == 1)
        		continue;
        	
        	EASProvisionDoc prov = exSource.provisionSettings.provisionDoc;
            // hasRestrictedSetting returns false for a null document, so an account without a
            // policy never makes one required.
            if (ProvisionUtil.hasRestrictedSetting(prov))
                return true;
        }
        return false;
    }
        

    /**
     * Logs each PROVISION_KEYS entry by reading the String field of the same name through
     * reflection. A key with no such field, or a field that is not a String (the application-list
     * arrays fail the cast), lands in the catch. Nothing is logged unless debug is on.
     */
    public static synchronized void dumpProvisionDoc(long accountId, EASProvisionDoc pd) {

        String key;
        for (String i : ContactSyncTags.PROVISION_KEYS) {
            try {
                key = i;
                // key is reused to hold the field's value, while i still names the key for the log
                // line.
                key = (String) pd.getClass().getDeclaredField(key).get(pd);
                
                if (debug)
                    EasLog.v("ProvisionUtil", accountId, "[Provision] " + i + "=" + key);
            } catch (Exception e) {
                if (debug)
                    EasLog.v("ProvisionUtil", accountId, "[Provision] Error: " + i + "not support.");
            }
        }
    }
    /**
     * Saves the policy key to shared preferences, then serializes the document to a temporary XML
     * file and copies it over eas_provision.prefs in the account directory. A null document
     * returns early, and then the policy key is not saved either. I/O failures are logged and not
     * rethrown, so the caller cannot tell whether the file was written.
     */
    public static synchronized void writeProvisionData(Context context, long accountId, ProvisionRecord pr) {
        if (debug) EasLog.i("ProvisionUtil", accountId, "- writeProvisionData");
        EASProvisionDoc pd = pr.provisionDoc;
        if (pd == null) {
            EasLog.e("ProvisionUtil", accountId, "writeProvisionData failed: provisionDoc is null");
            return;
        }

        FileOutputStream fileOut = null;
        File dstFile = null;
        String provFilePath = null;
        try {
            // The policy key is stored first, so it is kept even when the file write fails
            // afterwards.
            SharedPreferencesUtil.setPolicyKey(context, accountId, pr.policyKey);

            if (dstFile == null) {
                File folder = AccountBuilder.getAccountDir(context, accountId);
                dstFile = new File(folder, "eas_provision.prefs");
            }
            
            // The temporary file sits next to the target with ".tmp" appended, and the target is
            // only written from it once serialization has finished.
            provFilePath = dstFile.getAbsolutePath() + ".tmp";
            File tmpFile = new File(provFilePath);
            
            fileOut = new FileOutputStream(tmpFile);
            FastXmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(fileOut, "utf-8");
            // Starts a standalone UTF-8 document; the next call turns on indented output, which
            // the reader skips because that whitespace lies outside depth 2.
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Provision");
            // One element per key with a non-null value. Null fields are left out and therefore
            // read back as null. The two application lists are joined with commas, e.g. {"a","b"}
            // becomes "a,b", and readProvisionData2 splits them again, so an item containing a
            // comma comes back split.
            for (String mKey : ContactSyncTags.PROVISION_KEYS) {
                try {
                    Field field = pd.getClass().getDeclaredField(mKey);
                    String v;
                    if (PolicyKeys.APPROVED_APPLICATION_LIST.equals(mKey) || PolicyKeys.UNAPPROVED_IN_ROM_APPLICATION_LIST.equals(mKey)) {
                        String[] vList = (String[]) field.get(pd);
                        if (vList != null) {
                            serializer.startTag(null, mKey);
                            String vv = TextUtils.join(",", vList);
                            serializer.text(vv);
                            serializer.endTag(null, mKey);
                        }
                    } else {
                        v = (String) field.get(pd);
                        if (v != null) {
                            serializer.startTag(null, mKey);
                            serializer.text(v);
                            serializer.endTag(null, mKey);
                        }
                    }
                } catch (Exception e) {
                    // A key with no matching field is logged and skipped, and the loop goes on
                    // with the next key.
                    mKey += " not supported!!";
                    EasLog.e("ProvisionUtil", accountId, mKey);
                }
            }

            // write version
            if (pd.protocolVersion != null) {
                // Written after the keyed fields as its own element; the reader sets it back by
                // reflection like any other child of Provision.
                String pid = "protocolVersion";
                serializer.startTag(null, pid);
                serializer.text(pd.protocolVersion);
                serializer.endTag(null, pid);
            }

            serializer.endTag(null, "Provision");
            serializer.endDocument();
            fileOut.flush();
            // flush pushes buffered bytes to the file and sync forces them to disk, so the
            // temporary file is complete before it is copied.
            fileOut.getFD().sync();
            
            FileChannel fin = null;
            FileChannel fout = null;
            try {
            	fin = new FileInputStream(tmpFile).getChannel();
            	fout = new FileOutputStream(dstFile).getChannel();
                // Opening FileOutputStream on the target truncates it, and transferTo copies the
                // whole temporary file. A failed copy is only printed, and the method still goes
                // on to delete the temporary file.
                fin.transferTo(0, fin.size(), fout);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (fin != null)
                    try {
                        fin.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                if (fout != null)
                    try {
                        fout.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
            }

            tmpFile.delete();
        } catch (IOException e) {
            // Exceptions from serialization, preferences or streams end here and are logged under
            // the label WriteGlobalInfo.
            EasLog.exception("ProvisionUtil", accountId, "WriteGlobalInfo: ", e);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds a document from eas_provision.prefs, or returns null when the account has no file.
     * Parse and read errors propagate to the caller as IOException or XmlPullParserException,
     * while unknown tags are only logged.
     */
    public static synchronized EASProvisionDoc readProvisionData2(Context context, long accountId) throws IOException, XmlPullParserException {
        if (debug) EasLog.i("ProvisionUtil", accountId, "readProvisionData() ");
        EASProvisionDoc pd = new EASProvisionDoc();
        FileReader fReader = null;
        File dstFile = null;

        try {
            if (dstFile == null) {
                File folder = AccountBuilder.getAccountDir(context, accountId);
                dstFile = new File(folder, "eas_provision.prefs");
            }

            if (!dstFile.exists()) {
                if (debug) EasLog.i("ProvisionUtil", accountId, "readProvisionData(): Do not have provision");
                // Returns null rather than an empty document, so callers can tell "no provision
                // yet" from "provision with no values".
                return null;
            }
            fReader = new FileReader(dstFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that vanishes between the exists check and opening also yields null.
            return null;
        }

        try {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(fReader);

            // Moves the parser to the root element named Provision before the loop walks the rest
            // of the events.
            XmlUtils.beginDocument(xmlParser, "Provision");
            String mKey = null;
            while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == xmlParser.getEventType()) {
                    // Only direct children of the root (depth 2) count: a start tag remembers its
                    // name and the following text event at the same depth assigns it. Example: a
                    // MinDevicePasswordLength element holding 4 sets that field to "4". An empty
                    // element produces no text, so its field stays null.
                    if (xmlParser.getDepth() != 2)
                        ;
                    else {
                        mKey = xmlParser.getName();
                    }
                } else if (XmlPullParser.TEXT == xmlParser.getEventType()) {
                    if (xmlParser.getDepth() != 2)
                        ;
                    else {
                        String value = xmlParser.getText();
                        try {
                            // An element name with no matching field throws here and is logged,
                            // and the remaining elements are still read.
                            Field field = pd.getClass().getDeclaredField(mKey);
                            if (PolicyKeys.APPROVED_APPLICATION_LIST.equals(mKey) || PolicyKeys.UNAPPROVED_IN_ROM_APPLICATION_LIST.equals(mKey)) {
                                // Restores the comma-joined lists written by writeProvisionData
                                // into arrays, e.g. "a,b" becomes {"a","b"}.
                                String[] valueList = value.split(",");
                                field.set(pd, valueList);
                            } else {
                                field.set(pd, value);
                            }
                        } catch (Exception e) {
                            EasLog.e("ProvisionUtil", accountId, mKey + " not supported!! " + e.getMessage());
                        }
                    }
                }
                // Advances one event per pass until END_DOCUMENT, so every event is inspected
                // exactly once.
                xmlParser.next();
            }
            if (debug) {
                dumpProvisionDoc(accountId, pd);
            }
        } finally {
            // The reader is closed even when parsing throws, and the exception then still reaches
            // the caller.
            if (fReader != null) {
                try {
                    fReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pd;
    }

    //
    // Utilities for each policy field
    //
    public static boolean isSameValue(String origValue, String v) {
    	// Null-safe equality: two nulls count as equal, while null against a value does not.
    	return (origValue == null) ? (v == null) : (origValue.equals(v));
    }
    
    /**
     * Only the exact string "0" turns a policy off; null, empty or any other value returns orig.
     * Example: ("0", true) gives false and (null, true) gives true.
     */
    public static boolean isPolicyEnabled(String v, boolean orig) {
    	EasLog.d("ProvisionUtil", "isPolicyEnabled:" + v + ", default=" + orig);
    	if (!TextUtils.isEmpty(v) && v.equals("0")) {
    		return false;
    	}
    	return orig;
    }
    
    
    public static boolean isEnabledValue(String v) {
        // Only the exact string "1" counts as enabled; null, "0" and "true" all give false.
        return v != null && v.equals("1");
    }
  
    /**
     * True when the document asks for nothing the device cannot enforce. The first group passes
     * because isEncryptionSupported returns true. Each S/MIME requirement must be null or "0",
     * both application lists must be empty, and every listed Allow flag must be anything but "0";
     * AllowIrDA counts only when IrDA is present. getUnsatisfiedPolicies names the same failing
     * keys. pd must not be null.
     */
    public static boolean isPolicyAllowed(Context context, EASProvisionDoc pd) {
    	return (pd.DevicePasswordEnabled == null
             || !pd.DevicePasswordEnabled.equals("1")
             || ProvisionUtil.isEncryptionSupported()
             || ((pd.DeviceEncryptionEnabled == null
             || pd.DeviceEncryptionEnabled.equals("0"))
             && (pd.RequireStorageCardEncryption == null
             || pd.RequireStorageCardEncryption.equals("0")))
             )
             && (pd.RequireSignedSMIMEMessages == null
             || pd.RequireSignedSMIMEMessages.equals("0"))
             && (pd.RequireEncryptedSMIMEMessages == null
             || pd.RequireEncryptedSMIMEMessages.equals("0"))
             && (pd.RequireSignedSMIMEAlgorithm == null
             || pd.RequireSignedSMIMEAlgorithm.equals("0"))
             && (pd.RequireEncryptionSMIMEAlgorithm == null
             || pd.RequireEncryptionSMIMEAlgorithm.equals("0"))
             && (pd.UnapprovedInROMApplicationList == null
             || pd.UnapprovedInROMApplicationList.length <= 0)
             && (pd.ApprovedApplicationList == null
             || pd.ApprovedApplicationList.length <= 0)
             && (pd.AllowSMIMEEncryptionAlgorithmNegotiation == null
             || !pd.AllowSMIMEEncryptionAlgorithmNegotiation.equals("0"))
             && (pd.AllowUnsignedApplications == null
             || !pd.AllowUnsignedApplications.equals("0"))
             && (pd.AllowUnsignedInstallationPackages == null
             || !pd.AllowUnsignedInstallationPackages.equals("0"))
             && (!isIrDaSupported(context) || pd.AllowIrDA == null
             || !pd.AllowIrDA.equals("0"))
             && (pd.AllowDesktopSync == null
             || !pd.AllowDesktopSync.equals("0"))
             && (pd.AllowSMIMEEncryptionAlgorithmNegotiation == null
             || !pd.AllowSMIMEEncryptionAlgorithmNegotiation.equals("0"))
             && (pd.AllowSMIMESoftCerts == null
             || !pd.AllowSMIMESoftCerts.equals("0"))
             && (pd.AllowRemoteDesktop == null
             || !pd.AllowRemoteDesktop.equals("0"))
             ;
    }
    

    /**
     * True when the document needs the device admin: a required password, or any device-capability
     * flag that is not its fully allowed value. A missing field also counts as restricted, since
     * the not-equals test passes for null. Example: a document with only DevicePasswordEnabled "0"
     * set returns true at AllowWiFi.
     */
    public static boolean hasRestrictedSetting(EASProvisionDoc pd) {
        if( pd == null ) return false ;
 
        if ("1".equals(pd.DevicePasswordEnabled)) {
        	return true;
        } else if (!"1".equals(pd.AllowWiFi)) {
        	return true;
        } else if (!"2".equals(pd.AllowBluetooth)) { 
        	return true;
        } else if (!"1".equals(pd.AllowInternetSharing)) {
        	return true;
        } else if (!"1".equals(pd.AllowCamera)) {
        	return true;
        } else if (!"1".equals(pd.AllowBrowser)) {
        	return true;
        } else if (!"1".equals(pd.AllowTextMessaging)) {
        	return true;
        } else if (!"1".equals(pd.AllowStorageCard)) {
        	return true;
        }
        
        return false; 
    }
    
    
    /**
     * The reset looks at the new document and the re-show looks at the old one; each acts only
     * when that document does not deny non-EAS accounts.
     */
    public static void applyNoneEasAccountPolicy(Context context, long accountId, EASProvisionDoc newPolicyDoc, EASProvisionDoc oldPolicyDoc) {
        resetNoneEasAccountConfig(context, accountId, newPolicyDoc);
        showNoneEasAccountType(context, oldPolicyDoc);
    }

    private static void resetNoneEasAccountConfig(Context context, long accountId, EASProvisionDoc newPolicyDoc) {
        // When the new policy allows non-EAS accounts, the user's stored confirmation for this
        // account is cleared, so a later denying policy is checked against a fresh flag by
        // isUserDenialConfirmed.
        if (!isNoneEasAccountDenied(newPolicyDoc)) {
        	SharedPreferencesUtil.setUserConfirmedDenyNoneEasAccount(context, accountId, false);
            if (debug) EasLog.i("ProvisionUtil", "reset Allow None EAS Account Config");
        }
    }
    
    private static void showNoneEasAccountType(Context context, EASProvisionDoc oldPolicyDoc) {
        // A null old document counts as not denying, so the deny flag is cleared and the non-EAS
        // account entries are enabled again.
        if (!isNoneEasAccountDenied(oldPolicyDoc)) {
        	SharedPreferencesUtil.setDenyNoneEasAccount(context, false);
            if (debug) EasLog.i("ProvisionUtil", "Show none EAS account type...");
            MailComponentToggler.setupEasAllowPolicyEntries(context, true);
        }
    }
    
    /**
     * Does nothing unless EASDeviceAdmin is an active admin. Password rules are applied before
     * device limitations, and either step can disable the admin and throw SyncException 1024 when
     * DevicePolicyManager rejects a policy with SecurityException.
     */
    public static void enforcePolicyToAdmin(Context context, EASProvisionDoc pd) {
        DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, EASDeviceAdmin.class);
        if(!dpManager.isAdminActive(deviceAdmin))
        {
            EasLog.d("ProvisionUtil", "enforcePolicyToAdmin: admin is not active, skip!");
        }
        else
        {
            EasLog.i("ProvisionUtil", "enforcePolicyToAdmin");
            enforcePasswordPolicyToAdmin(context, pd, dpManager, deviceAdmin);
            enforceLimitationPolicyToAdmin(context,dpManager, pd);
        }
    }

    /**
     * Two branches. With DevicePasswordEnabled "1", each password rule is applied from the
     * document, and a missing or unparsable value falls back to 0 or to the permissive choice.
     * Otherwise every password rule is reset to its no-restriction value. The trust agent follows
     * the same split, but only on builds where isSmartLockDisabled or isAttSku is true.
     */
    public static void enforcePasswordPolicyToAdmin(Context context, EASProvisionDoc pd, DevicePolicyManager dpManager, ComponentName deviceAdmin) {
        EasLog.i("ProvisionUtil", "> enforcePasswordPolicyToAdmin");
        if ("1".equals(pd.DevicePasswordEnabled))
        {
            EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: devicePasswordEnable is true");
            // disable trust agent
            if (MailAccountCustomization.isSmartLockDisabled() || MailAccountCustomization.isAttSku()) {
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: disable trust agent");
                disableTrustAgent(dpManager, deviceAdmin);
            }
            else
            {
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: NOT ATT project");
            }
            // 0. How many times caller can try password attempt before wipe.
            if (pd.MaxDevicePasswordFailedAttempts == null)
            {
                dpManager.setMaximumFailedPasswordsForWipe(deviceAdmin, 0);
            }
			else
			{
				int failedAttempt = 0;
				try{
               		failedAttempt = Integer.parseInt(pd.MaxDevicePasswordFailedAttempts);
				}catch(Exception e){
               		EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on MaxDevicePasswordFailedAttempts = " + e.toString());
				}
               dpManager.setMaximumFailedPasswordsForWipe(deviceAdmin, failedAttempt);
			}

            // 1. Min password length
            if (pd.MinDevicePasswordLength == null)
                dpManager.setPasswordMinimumLength(deviceAdmin, 0);
            else
            {
				int minpass = 0;
				try{
                	minpass = Integer.parseInt(pd.MinDevicePasswordLength);
				}catch(Exception e){
               		EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on MinDevicePasswordLength = " + e.toString());
				}
                dpManager.setPasswordMinimumLength(deviceAdmin, minpass);
            }
            // 2. Alphanumeric password.
            int quality = getPasswordQuality(pd);
            EasLog.d("ProvisionUtil", "enforcePasswordPolicyToAdmin: dpManager.setPasswordQuality=" + quality);
            dpManager.setPasswordQuality(deviceAdmin, quality);

            // 3. Allow simple password.
            // 5. Num of complex characters
            DevicePolicyHelper hdpm = new DevicePolicyHelper(context);
            try
            {
                // A missing value allows simple passwords; otherwise only "1" allows them.
                if (pd.AllowSimpleDevicePassword == null)
                {
                    hdpm.setPasswordAllowSimple(deviceAdmin,true);
                }
                else
                {
                    boolean allowSimplePass = isSameValue(pd.AllowSimpleDevicePassword, "1") ? true : false;
                    hdpm.setPasswordAllowSimple(deviceAdmin, allowSimplePass);
                }
            }
			catch(Exception e)
			{
   			 	e.printStackTrace();
			}
			
			try
			{
                int complexCount = 0;
                // Complexity is only taken from the document when alphanumeric is "1" and a count
                // is present; every other case, including a parse failure, sets 0.
                if (isSameValue(pd.AlphanumericDevicePasswordRequired, "1") && pd.MinDevicePasswordComplexCharacters != null){
                    try{
                        complexCount = Integer.parseInt(pd.MinDevicePasswordComplexCharacters);
                    }catch(Exception e){
                        EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on AlphanumericDevicePasswordRequired = " + e.toString());
                        complexCount = 0;
                    }
                }
                EasLog.d("ProvisionUtil", "enforcePasswordPolicyToAdmin: hdpm.setPasswordComplexity=" + complexCount);
                hdpm.setPasswordComplexity(deviceAdmin,complexCount);
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }

            // 4. Encrypt
            try{
            	if (isEncryptionSupported()) {
					// Either DeviceEncryptionEnabled or RequireStorageCardEncryption set to "1"
					// turns on SD encryption through the helper.
					boolean isSDEncryptNeed = isSameValue(pd.DeviceEncryptionEnabled, "1") || isSameValue(pd.RequireStorageCardEncryption, "1");
					EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: setSDEncryptionEnable=" + isSDEncryptNeed);
			        hdpm.setSDEncryptionEnabled(deviceAdmin, isSDEncryptNeed);
            	}
			}catch(Exception e){
                e.printStackTrace();
			}
            // 6. Password history
			if(pd.DevicePasswordHistory == null){
				// Null or unparsable history sets a length of 0.
				dpManager.setPasswordHistoryLength(deviceAdmin, 0);
			}else{
				int historyLength = 0;
				try{
					historyLength = Integer.parseInt(pd.DevicePasswordHistory);
				}catch(Exception e){
               		EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on DevicePasswordHistory = " + e.toString());
				}
				dpManager.setPasswordHistoryLength(deviceAdmin, historyLength);
			}
			
            // 7. Password expiration.
			if(pd.DevicePasswordExpiration == null){
				try{
					EasLog.d("ProvisionUtil", "enforcePasswordPolicyToAdmin: setPasswordExpirationTimeout to 0 (#1)");
					// A SecurityException here disables the admin and throws, so the inactivity
					// and storage encryption steps below are not reached.
					dpManager.setPasswordExpirationTimeout(deviceAdmin, 0);
				} catch (java.lang.SecurityException e) {

					// the admin does not support expire policy
					ProvisionUtil.disableEasAdmin(context);
					throw new SyncException(1024,"Admin do not support password exipre policy, remove old admin.");
				}
			}
			else
			{
				int expireDay = 0;
				try{
					expireDay =  Integer.parseInt(pd.DevicePasswordExpiration);
				}catch(Exception e){
               		EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on DevicePasswordExpiration = " + e.toString());
				}
            // The 24L makes the product long, so large day counts do not overflow int. Example: 30
            // days gives 2,592,000,000 ms, above the int maximum. An unparsable value gives 0.
            long expireMillions = expireDay * 24L * 60 * 60 * 1000;
				try {
					EasLog.d("ProvisionUtil", "enforcePasswordPolicyToAdmin: setPasswordExpirationTimeout: " + expireMillions);
					dpManager.setPasswordExpirationTimeout(deviceAdmin, expireMillions);
				} catch (java.lang.SecurityException e) {

					// the admin does not support expire policy
					ProvisionUtil.disableEasAdmin(context);
					throw new SyncException(1024,"Admin do not support password exipre policy, remove old admin.");
				}
			}
			
            // 8. Max Inactivity time before device lock.
            if (!TextUtils.isEmpty(pd.MaxInactivityTimeDeviceLock))
            {
				try{
	                // Policy seconds become milliseconds, e.g. "300" becomes 300000. The
	                // screen-off timeout reads -99 when the setting is absent.
	                int maxInactiveTime = Integer.parseInt(pd.MaxInactivityTimeDeviceLock) * 1000;
	                int systemInactiveTime = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -99);
					EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: maxInactiveTime=" + maxInactiveTime + ", systemInactiveTime=" + systemInactiveTime);
					dpManager.setMaximumTimeToLock(deviceAdmin, maxInactiveTime);
	                // The broadcast goes out only when the policy is non-zero and the current
	                // screen timeout is longer or -1. Example: system 600000 with policy 300000
	                // broadcasts, with the previous timeout attached as an extra.
	                if (((systemInactiveTime > maxInactiveTime) || (systemInactiveTime == -1)) && (maxInactiveTime != 0)) {
	                    EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: broadcast max inactivity time chagned intent");
	                    Intent i = new Intent("com.htc.intent.action.MAX_INACTIVITY_TIME_CHANGED");
	                    i.putExtra("com.htc.intent.extra.PREVIOUS_SCREEN_TIMEOUT", systemInactiveTime);
	                    context.sendBroadcast(i);
	                }
				}catch(Exception e){
               		EasLog.e("ProvisionUtil", "enforcePasswordPolicyToAdmin: Exception on MaxInactivityTimeDeviceLock = " + e.toString());
				}
            } 
            else if (dpManager.getMaximumTimeToLock(deviceAdmin) != 0) {
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: MaxInactivityTimeDeviceLock is null but DPM policy is not empty");
                
                dpManager.setMaximumTimeToLock(deviceAdmin, 0);
                
                Intent i = new Intent("com.htc.intent.action.MAX_INACTIVITY_TIME_CHANGED");
                context.sendBroadcast(i);
            }

            // 9. Require internal storage card Encryption
            if( pd.RequireDeviceEncryption != null){
                boolean isStorageEncrypt = isSameValue(pd.RequireDeviceEncryption,"1");
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: setStorageEncryption=" + isStorageEncrypt);
                dpManager.setStorageEncryption(deviceAdmin, isStorageEncrypt);
            }else{
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: setStorageEncryption false");
                dpManager.setStorageEncryption(deviceAdmin, false);
            }
        }
        else
        {
            EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: devicePasswordEnable is false");
            // always set encrypt false
            // enable trust agent
            if (MailAccountCustomization.isSmartLockDisabled() || MailAccountCustomization.isAttSku()) {
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: enable trust agent");
                enableTrustAgent(dpManager, deviceAdmin);
            }
            else
            {
                EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: NOT ATT sku");
            }
            // Every password rule is cleared to its no-restriction value, mirroring the fallbacks
            // of the branch above.
            dpManager.setMaximumFailedPasswordsForWipe(deviceAdmin, 0);
            dpManager.setPasswordMinimumLength(deviceAdmin, 0);
            dpManager.setPasswordQuality(deviceAdmin, 0);
            try
            {
                DevicePolicyHelper hdpm = new DevicePolicyHelper(context);
                hdpm.setPasswordAllowSimple(deviceAdmin, true);
                hdpm.setPasswordComplexity(deviceAdmin, 0);
                if (isEncryptionSupported()) {
                	EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: setSDEncryptionEnable false");
                    hdpm.setSDEncryptionEnabled(deviceAdmin, false);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            dpManager.setPasswordHistoryLength(deviceAdmin,0);
			try
			{
				EasLog.d("ProvisionUtil", "enforcePasswordPolicyToAdmin: setPasswordExpirationTimeout to 0 (#2)");
				// Same handling as the enabled branch: a rejected expiration call removes the
				// admin and throws SyncException 1024.
				dpManager.setPasswordExpirationTimeout(deviceAdmin, 0);
			}
			catch (java.lang.SecurityException e)
			{
				// the admin does not support expire policy
				ProvisionUtil.disableEasAdmin(context);
				throw new SyncException(1024,"Admin do not support password exipre policy, remove old admin.");
			}
            // enforce to 0 ( no limit )
            dpManager.setMaximumTimeToLock(deviceAdmin, 0);
            // Broadcast whenever the password is not required, even if the timeout was already 0.
            context.sendBroadcast(new Intent("com.htc.intent.action.MAX_INACTIVITY_TIME_CHANGED"));
			
			EasLog.i("ProvisionUtil", "enforcePasswordPolicyToAdmin: setStorageEncryption false");
            dpManager.setStorageEncryption(deviceAdmin, false);
        }
        EasLog.i("ProvisionUtil", "< enforcePasswordPolicyToAdmin");
    }


	/**
	 * Only fields present in the document are applied; a null field leaves that device setting as
	 * it is. Each setting has its own try, so one bad value does not stop the others. Only the
	 * camera call can remove the admin, on SecurityException, and it then throws SyncException
	 * 1024.
	 */
	public static void enforceLimitationPolicyToAdmin(Context context, DevicePolicyManager dpManager, EASProvisionDoc pd) {

        EasLog.i("ProvisionUtil", "> enforceLimitationPolicyToAdmin");
        ComponentName deviceAdmin = new ComponentName(context, EASDeviceAdmin.class);

        if (pd.AllowCamera != null) {
	        try{
	            // The camera is disabled only for the exact string "0"; any other value enables
	            // it.
	            dpManager.setCameraDisabled(deviceAdmin, "0".equals(pd.AllowCamera));
	        } catch (java.lang.SecurityException e) {
	
	            // the admin does not support camera policy
	            ProvisionUtil.disableEasAdmin(context);
	            throw new SyncException(1024,"Admin do not support password camera, remove old admin.");
	        }catch(Exception e){
	            EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowCamera = " + e.toString());
	        }
        }
        
        // HTC policy APIs
        DevicePolicyHelper hdpm = new DevicePolicyHelper(context);

        if (pd.AllowWiFi != null) {
        	try{
	            int wifiStatus = DevicePolicyHelper.getStatusAllow();
	            // parseInt makes a non-numeric value throw, so that setting is logged and skipped
	            // instead of being applied.
	            if (Integer.parseInt(pd.AllowWiFi) == 0) {
	                wifiStatus = DevicePolicyHelper.getStatusDisable();
	            }
	            hdpm.setAllowWifi(deviceAdmin, wifiStatus);
        	}catch(Exception e){
	            EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowWiFi = " + e.toString());
        	}
        }

        if (pd.AllowBluetooth != null) {
        	try{
	            int btStatus = DevicePolicyHelper.getStatusAllow();
	            // Compared as strings: "0" disables, "1" allows hands-free only, and any other
	            // value, numeric or not, allows.
	            if ("0".equals(pd.AllowBluetooth)) {
	                btStatus = DevicePolicyHelper.getStatusDisable();
	            } else if ("1".equals(pd.AllowBluetooth)) {
	                btStatus = DevicePolicyHelper.getStatusHandsfreeOnly();
	            }
	            hdpm.setAllowBT(deviceAdmin, btStatus);
        	}catch(Exception e){
        		EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowBluetooth = " + e.toString());
        	}
        }

        if (pd.AllowInternetSharing != null) {
        	try{
	            int internetSharingStatus = DevicePolicyHelper.getStatusAllow();
	            if (Integer.parseInt(pd.AllowInternetSharing) == 0) {
	                internetSharingStatus = DevicePolicyHelper.getStatusDisable();
	            }
	            hdpm.setAllowInternetSharing(deviceAdmin, internetSharingStatus);
        	}catch(Exception e){
        		EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowInternetSharing = " + e.toString());
        	}
        }

        if (pd.AllowTextMessaging != null) {
        	try{
	            int textMessagingStatus = DevicePolicyHelper.getStatusAllow();
	            if (Integer.parseInt(pd.AllowTextMessaging) == 0) {
	                textMessagingStatus = DevicePolicyHelper.getStatusDisable();
	            }
	            hdpm.setAllowTextMessaging(deviceAdmin, textMessagingStatus);
        	}catch(Exception e){
        	    EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowTextMessaging = " + e.toString());
        	}
        }

        if (pd.AllowBrowser != null) {
        	try{
	            int browserStatus = DevicePolicyHelper.getStatusAllow();
	            if (Integer.parseInt(pd.AllowBrowser) == 0) {
	                browserStatus = DevicePolicyHelper.getStatusDisable();
	            }
	            hdpm.setAllowBrowser(deviceAdmin, browserStatus);
        	}catch(Exception e){
        	    EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowBrowser = " + e.toString());
        	}
        }

        if (pd.AllowStorageCard != null) {
        	try{
	            int storageCardStatus = DevicePolicyHelper.getStatusAllow();
	            if (Integer.parseInt(pd.AllowStorageCard) == 0) {
	                storageCardStatus = DevicePolicyHelper.getStatusDisable();
	            }
	            hdpm.setAllowStorageCard(deviceAdmin, storageCardStatus);
        	}catch(Exception e){
        		EasLog.e("ProvisionUtil", "enforceLimitationPolicyToAdmin: Exception on AllowStorageCard = " + e.toString());
        	}
        }
        
        EasLog.i("ProvisionUtil", "< enforceLimitationPolicyToAdmin");
    }
    
    /**
     * Lists the PolicyKeys for every requirement this device cannot meet; an empty list means
     * everything can be enforced. Require fields count when present and not "0", while Allow
     * fields count only when exactly "0". AllowIrDA counts only when IrDA is present. The checks
     * match isPolicyAllowed one for one.
     */
    public static ArrayList<String> getUnsatisfiedPolicies(Context context, EASProvisionDoc pd) {
        ArrayList<String> unsatisfied = new ArrayList<String>();

        // Skipped entirely while isEncryptionSupported returns true, so DEVICE_ENCRYPTION_ENABLED
        // is never listed.
        if (!ProvisionUtil.isEncryptionSupported()
                && ((pd.DeviceEncryptionEnabled != null && !pd.DeviceEncryptionEnabled.equals("0")) || (pd.RequireStorageCardEncryption != null && !pd.RequireStorageCardEncryption
                        .equals("0")))) // sd or internal storage encryption
            unsatisfied.add(PolicyKeys.DEVICE_ENCRYPTION_ENABLED);

        if (pd.RequireSignedSMIMEMessages != null && !pd.RequireSignedSMIMEMessages.equals("0")) // #2
            unsatisfied.add(PolicyKeys.REQUIRE_SIGNED_SMIME_MESSAGES);
        if (pd.RequireEncryptedSMIMEMessages != null && !pd.RequireEncryptedSMIMEMessages.equals("0")) // #3
            unsatisfied.add(PolicyKeys.REQUIRE_ENCRYPTED_SMIME_MESSAGES);
        if (pd.RequireSignedSMIMEAlgorithm != null && !pd.RequireSignedSMIMEAlgorithm.equals("0")) // #4
            unsatisfied.add(PolicyKeys.REQUIRE_SIGNED_SMIME_ALGORITHM);
        if (pd.RequireEncryptionSMIMEAlgorithm != null && !pd.RequireEncryptionSMIMEAlgorithm.equals("0")) // #5
            unsatisfied.add(PolicyKeys.REQUIRE_ENCRYPTION_SMIME_ALGORITHM);
        if (pd.UnapprovedInROMApplicationList != null && pd.UnapprovedInROMApplicationList.length > 0) // #6
            unsatisfied.add(PolicyKeys.UNAPPROVED_IN_ROM_APPLICATION_LIST);
        if (pd.ApprovedApplicationList != null && pd.ApprovedApplicationList.length > 0) // #7
            unsatisfied.add(PolicyKeys.APPROVED_APPLICATION_LIST);
        if (pd.AllowSMIMEEncryptionAlgorithmNegotiation != null && pd.AllowSMIMEEncryptionAlgorithmNegotiation.equals("0")) // #8
            unsatisfied.add(PolicyKeys.ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION);
        if (pd.AllowUnsignedApplications != null && pd.AllowUnsignedApplications.equals("0")) // #9
            unsatisfied.add(PolicyKeys.ALLOW_UNSIGNED_APPLICATIONS);
        if (pd.AllowUnsignedInstallationPackages != null && pd.AllowUnsignedInstallationPackages.equals("0")) // #10
            unsatisfied.add(PolicyKeys.ALLOW_UNSIGNED_INSTALLATION_PACKAGES);
        if (isIrDaSupported(context) && pd.AllowIrDA != null && pd.AllowIrDA.equals("0")) // #12
            unsatisfied.add(PolicyKeys.ALLOW_IRDA);
        if (pd.AllowDesktopSync != null && pd.AllowDesktopSync.equals("0")) // #13
            unsatisfied.add(PolicyKeys.ALLOW_DESKTOP_SYNC);
        if (pd.AllowSMIMESoftCerts != null && pd.AllowSMIMESoftCerts.equals("0")) // #15
            unsatisfied.add(PolicyKeys.ALLOW_SMIME_SOFT_CERTS);
        if (pd.AllowRemoteDesktop != null && pd.AllowRemoteDesktop.equals("0")) // #17
            unsatisfied.add(PolicyKeys.ALLOW_REMOTE_DESKTOP);

        return unsatisfied;
    }

    /**
     * Merges multiple provisioning documents into one.
     */
    public static EASProvisionDoc mergeProvisionDocs(ArrayList<EASProvisionDoc> pds) {
        // Builds the strictest document from all inputs, starting from an empty one that allows
        // simple passwords. Password fields are merged only from documents with
        // DevicePasswordEnabled "1"; the device-capability and email-type fields are merged from
        // every document. Example: MaxInactivityTimeDeviceLock "600" and "300" merge to "300", and
        // MinDevicePasswordLength "4" and "6" merge to "6".
        EASProvisionDoc mergedPd = new EASProvisionDoc();
        mergedPd.AllowSimpleDevicePassword = "1";

        for (EASProvisionDoc pd : pds) {
            // A document whose password is not required adds nothing to the password fields, even
            // if it carries values for them.
            if (ProvisionUtil.isSameValue(pd.DevicePasswordEnabled, "1")) {

                // #1, pick larger value
                mergedPd.DevicePasswordEnabled = pickLargerValue(mergedPd.DevicePasswordEnabled, pd.DevicePasswordEnabled);

                // #2, pick larger value
                mergedPd.DevicePasswordHistory = pickLargerValue(mergedPd.DevicePasswordHistory, pd.DevicePasswordHistory);

                // Policy item #3
                mergedPd.AlphanumericDevicePasswordRequired = pickLargerValue(mergedPd.AlphanumericDevicePasswordRequired, pd.AlphanumericDevicePasswordRequired);

                // Both DeviceEncryptionEnabled and RequireStorageCardEncryption of each document
                // are folded into the merged DeviceEncryptionEnabled.
                if (ProvisionUtil.isEncryptionSupported()) {
                    // #4, pick larger value
                    mergedPd.DeviceEncryptionEnabled = pickLargerValue(mergedPd.DeviceEncryptionEnabled, pd.DeviceEncryptionEnabled);

                    // #5, pick larger value
                    mergedPd.DeviceEncryptionEnabled = pickLargerValue(mergedPd.DeviceEncryptionEnabled, pd.RequireStorageCardEncryption);
                }
                // Taken outside the encryption guard, so internal storage encryption merges
                // regardless of isEncryptionSupported. A null AllowSimpleDevicePassword in the
                // next step resets the merged value to null, and a later document's value then
                // replaces it because an empty base always yields the new value.
                mergedPd.RequireDeviceEncryption = pickLargerValue(mergedPd.RequireDeviceEncryption, pd.RequireDeviceEncryption);
                
                // #6
                if (pd.AllowSimpleDevicePassword == null)
                    mergedPd.AllowSimpleDevicePassword = pd.AllowSimpleDevicePassword;
                else 
                    mergedPd.AllowSimpleDevicePassword = pickSmallerValue(mergedPd.AllowSimpleDevicePassword, pd.AllowSimpleDevicePassword);

                // #7, pick larger value
                mergedPd.MinDevicePasswordComplexCharacters = pickLargerValue(mergedPd.MinDevicePasswordComplexCharacters, pd.MinDevicePasswordComplexCharacters);

                // #8, pick larger value
                mergedPd.MinDevicePasswordLength = pickLargerValue(mergedPd.MinDevicePasswordLength, pd.MinDevicePasswordLength);

                // #9, pick smaller value
                mergedPd.MaxInactivityTimeDeviceLock = pickSmallerValue(mergedPd.MaxInactivityTimeDeviceLock, pd.MaxInactivityTimeDeviceLock);

                // #10, pick smaller value
                mergedPd.DevicePasswordExpiration = pickSmallerValue(mergedPd.DevicePasswordExpiration, pd.DevicePasswordExpiration);

                // #11, pick smaller value
                mergedPd.MaxDevicePasswordFailedAttempts = pickSmallerValue(mergedPd.MaxDevicePasswordFailedAttempts, pd.MaxDevicePasswordFailedAttempts);
            }

            // Always pick smaller value in each merge act
            mergedPd.AllowWiFi = pickSmallerValue(mergedPd.AllowWiFi, pd.AllowWiFi);
            // Example: AllowBluetooth "2" from one account and "1" from another merge to "1",
            // hands-free only; a document missing the field does not loosen an earlier value.
            mergedPd.AllowBluetooth = pickSmallerValue(mergedPd.AllowBluetooth, pd.AllowBluetooth);
            mergedPd.AllowInternetSharing = pickSmallerValue(mergedPd.AllowInternetSharing, pd.AllowInternetSharing);
            mergedPd.AllowCamera = pickSmallerValue(mergedPd.AllowCamera, pd.AllowCamera);
            mergedPd.AllowBrowser = pickSmallerValue(mergedPd.AllowBrowser, pd.AllowBrowser);
            mergedPd.AllowTextMessaging = pickSmallerValue(mergedPd.AllowTextMessaging, pd.AllowTextMessaging);
            mergedPd.AllowStorageCard = pickSmallerValue(mergedPd.AllowStorageCard, pd.AllowStorageCard);
            // These two email-type fields are what isNoneEasAccountDenied checks, so one denying
            // account denies non-EAS accounts for the merged policy.
            mergedPd.AllowPOPIMAPEmail = pickSmallerValue(mergedPd.AllowPOPIMAPEmail, pd.AllowPOPIMAPEmail);
            mergedPd.AllowConsumerEmail = pickSmallerValue(mergedPd.AllowConsumerEmail, pd.AllowConsumerEmail);
        }

        return mergedPd;
    }

    /**
     * Copies every non-null String field named in PROVISION_KEYS into a Bundle under the same key.
     * The String[] application lists fail the cast and are left out.
     */
    public static Bundle toBundle(EASProvisionDoc pd) {
        Bundle b = new Bundle();
        String key;
        for (String i : ContactSyncTags.PROVISION_KEYS) {
            try {
                key = i;
                key = (String) pd.getClass().getDeclaredField(key).get(pd);
                if (key != null)
                    b.putString(i, key);
            } catch (Exception e) {
                if (debug)
                    EasLog.v("ProvisionUtil", "[Provision] Error: " + i + "not support.");
            }
        }
        return b;
    }

    /**
     * A null or non-numeric MinDevicePasswordComplexCharacters makes parseInt throw, leaving
     * passCount at 1 and the quality at ALPHANUMERIC. Example: "3" gives COMPLEX and "2" gives
     * ALPHANUMERIC.
     */
    public static int getPasswordQuality(EASProvisionDoc pd) {
        if (isSameValue(pd.AlphanumericDevicePasswordRequired, "1")) {
            int passCount = 1;
            try{
                passCount = Integer.parseInt( pd.MinDevicePasswordComplexCharacters ) ;
            }catch(Exception e){
                EasLog.e("ProvisionUtil", "getPasswordQuality: Exception on AlphanumericDevicePasswordRequired = " + e.toString());
                passCount = 1 ;
            }
            // Alphanumeric with 2 or fewer complex characters, or an unparsable value, maps to
            // ALPHANUMERIC, and 3 or more to COMPLEX. A policy that does not require alphanumeric
            // falls back to NUMERIC.
            if( passCount <= 2 ) 
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            else if( passCount >= 3 )
                   return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }

        return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    }
    
    /**
     * True only when getPasswordStatus returns 1; a status of 1024 and any other value give false.
     */
    public static boolean isDevicePasswordSufficient(Context context, EASProvisionDoc pd) {
        switch (getPasswordStatus(context, pd)) {
        case 1: // policy matched
            return true;
        }

        return false;
    }
    
    /**
     * A password counts as expired only when one is required, the expiration parses to more than 0
     * days, and EASDeviceAdmin reports expiry for that day count. Example: "0" or empty never
     * expires. A SyncException from the check is rethrown; other errors are logged and give false.
     */
    public static boolean isPasswordExpired(Context context, EASProvisionDoc pd) {
		if(debug) EasLog.i("ProvisionUtil", "checkPasswordExpired");
        if (isSameValue(pd.DevicePasswordEnabled, "1")) {
            String expDayStr = pd.DevicePasswordExpiration;
            boolean isExpire = false;
            if (!TextUtils.isEmpty(expDayStr))
            {
                try{
                    int expDay =  Integer.parseInt(expDayStr);
                    if (expDay > 0 && EASDeviceAdmin.isPasswordExpired(context, expDay)) {
                        EasLog.d("ProvisionUtil", "checkPasswordExpired: Password is expire and expireDay is " + expDay);
                        isExpire = true;
                    }

                }catch(SyncException e){
                    throw e;
                }catch(Exception e){
                    EasLog.e("ProvisionUtil", "checkPasswordExpired: " + e.toString());
                }
            }
            return isExpire;
        } 
		
        return false;
    }
    
    public static boolean isProvisionError(EASLastSyncInfo info) {
    	// Requires result 1 with error code 1024 or 1020; a null info gives false.
    	if (info != null && info.result == 1) {
    		return (info.errorCode == 1024 ||
    				info.errorCode == 1020);
    	}
    	return false;
    }
    
    public static boolean isNoneEasAccountAllowed(Context context, long accountId, Bundle bundle) {
        // Non-EAS accounts are allowed unless the bundle denies them, and then only once the user
        // has confirmed the denial for this account.
        if (isNoneEasAccountDeniedInBundle(bundle))
            return SharedPreferencesUtil.isUserConfirmedDenyNoneEasAccount(context, accountId);
        else
            return true;
    }
    
    private static boolean isNoneEasAccountDeniedInBundle(Bundle bundle) {
        // A null bundle counts as not denying, so isNoneEasAccountAllowed returns true.
        if (bundle == null) {
        	EasLog.e("ProvisionUtil", "isNotAllowNoneEASAccount: provisionDocBundle is null");
        	return false;
        }
        
        // A value that is not a String is treated as null, which isPolicyEnabled reads as allowed.
        Object obj = bundle.get("AllowConsumerEmail");
        String v1 = null;
        if (obj instanceof String)
            v1 = (String)obj;

        Object obj2 = bundle.get("AllowPOPIMAPEmail");
        String v2 = null;
        if (obj2 instanceof String)
            v2 = (String)obj2;

        return isNoneEasAccountTypeDenied(v1, v2);
	}

	private static boolean isNoneEasAccountDenied(EASProvisionDoc pd) {
		// A null document counts as not denying.
		if (pd == null) {
			EasLog.e("ProvisionUtil", "isNotAllowNoneEASAccount: provisionDoc is null");
			return false;
		}

		return isNoneEasAccountTypeDenied(pd.AllowConsumerEmail, pd.AllowPOPIMAPEmail);
	}

	/**
	 * Example: AllowConsumerEmail "1" with AllowPOPIMAPEmail "0" is denied, because a single "0"
	 * is enough; null values count as allowed.
	 */
	private static boolean isNoneEasAccountTypeDenied(
			final String AllowConsumerEmail,
			final String AllowPOPIMAPEmail) {

        // Disallows none EAS account if either CustomerEmail is disallowed or POPIMAP is disallowed
		return !isPolicyEnabled(AllowConsumerEmail, true) || !isPolicyEnabled(AllowPOPIMAPEmail, true);
	}

    /**
     * A null document is only logged and never throws. Otherwise it throws SyncException 1024 with
     * the document attached when the document denies non-EAS accounts and the user has not
     * confirmed that for this account.
     */
    public static void checkUserConfirmedDenial(Context context, long accountId, EASProvisionDoc pd) {
    	// If user has denied nonEAS account provision, then it need to check local.
	    if (pd == null) {
	        EasLog.e("ProvisionUtil", "checkUserConfirmedDenyNoneEASAccount: provisionDoc is null");
	    }
	    else
	    {
	        if (!isUserDenialConfirmed(context, accountId, pd)) // invalid pd, throw exception
	        {
	            throw new SyncException(1024, "checkHTCPolicySufficient(): HTC policy not sufficient", pd);
	        }
	    }
	}
    
    public static boolean isUserDenialConfirmed(Context context, long accountId, EASProvisionDoc pd) {
        // When the document does not deny non-EAS accounts, nothing needs confirming and the
        // result is true.
        if (isNoneEasAccountDenied(pd))
        	return SharedPreferencesUtil.isUserConfirmedDenyNoneEasAccount(context, accountId);
        else
            return true;
    }
    
    /**
     * Returns 1 when the policy is met and 1024 otherwise; a null document gives 1024. When no
     * password is required it returns 1 without checking whether the admin is active.
     */
    public static int getPasswordStatus(Context context, EASProvisionDoc pd) {
        if (pd == null)
            return 1024;
        else {
            DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(context, EASDeviceAdmin.class);
            if (!isSameValue(pd.DevicePasswordEnabled, "1")) //no need for password
                return 1;
            else if (!dpManager.isAdminActive(deviceAdmin)) // We do not active admin yet
				return 1024;
            else if (!dpManager.isActivePasswordSufficient()) //not sufficient
                return 1024;
            else
                return 1;

        }
    }
    
    /**
     * Throws SyncException 1024 at the first unmet requirement: admin active, password sufficient,
     * SD card encryption, then internal storage encryption. All four run only when the new policy
     * requires a password. The non-EAS denial check runs afterwards in every case and uses
     * oldPolicyDoc.
     */
    public static void checkPolicySufficient2(Context context, long accountId, EASProvisionDoc oldPolicyDoc, EASProvisionDoc newPolicyDoc) {
		DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	    if (isSameValue(newPolicyDoc.DevicePasswordEnabled, "1")) {
			if (!dpManager.isAdminActive(new ComponentName(context, EASDeviceAdmin.class))) {
				// This throw carries no document, unlike the checks after it.
				throw new SyncException(1024, "checkPolicySufficient(): need password but do not have admin");
			}
			
	        if (!dpManager.isActivePasswordSufficient()) {
	            throw new SyncException(1024, "checkPolicySufficient(): password not sufficient", newPolicyDoc);
	        }

	        // SD card encryption
	        if (ProvisionUtil.isEncryptionSupported() && ProvisionUtil.needSdCardEncryption(context,newPolicyDoc)) {
	            throw new SyncException(1024, "checkPolicySufficient(): SD Card Encryption not apply.", newPolicyDoc);
	        }
	
	        // internal storage encryption
	        if (ProvisionUtil.needDiskEncryption(context,newPolicyDoc)) {
	            throw new SyncException(1024, "checkPolicySufficient(): Internal storage Encryption not apply.", newPolicyDoc);
	        }

	    }
		
		checkUserConfirmedDenial(context, accountId, oldPolicyDoc);
    }
    
	/**
	 * True when the policy asks for SD encryption (password "1" plus either encryption field "1"),
	 * some storage can be encrypted, and the sd_encryption secure setting is not already on. Bit
	 * 0x1 of the storage type sets canEncryptSDCard, and bit 0x2 sets canEncryptPhoneStorage
	 * unless phone storage is fused. Example: type 3, not fused, setting "0" and policy requiring
	 * it gives true. On any exception the answer falls back to the policy requirement alone.
	 */
	public static boolean needSdCardEncryption(Context context, EASProvisionDoc pd) {
        boolean needEncryptSdCard = false;
        if (ProvisionUtil.isEncryptionSupported()) {
            boolean needSdEncrypt = (ProvisionUtil.isSameValue(pd.DevicePasswordEnabled, "1") && (ProvisionUtil.isSameValue(pd.DeviceEncryptionEnabled, "1") || ProvisionUtil
                    .isSameValue(pd.RequireStorageCardEncryption, "1")));
            try {
                boolean deviceEncrypt = getSecureSettingBoolean(context.getContentResolver(), "sd_encryption", false);
                byte storageType = StorageControl.getStorageType(context);
                boolean canEncryptSDCard = (storageType & 1) != 0;
                boolean canEncryptPhoneStorage = (storageType & 2) != 0 && !StorageControl.isPhoneStorageFused();

                needEncryptSdCard = (canEncryptSDCard || canEncryptPhoneStorage) && needSdEncrypt && !deviceEncrypt;
                EasLog.i("ProvisionUtil", "needEncryptSdCard, canEncryptSDCard=" + canEncryptSDCard
                		+ ", canEncryptPhoneStorage=" + canEncryptPhoneStorage
                		+ ", needSdEncrypt=" + needSdEncrypt
                		+ ", deviceEncrypt=" + deviceEncrypt
                		+ ", need=" + needEncryptSdCard);
            } catch (Exception e) {
                e.printStackTrace();
                needEncryptSdCard = needSdEncrypt;
            }
        }

        return needEncryptSdCard;
    }
	
	/**
	 * An unset setting returns def; any other value except "0" counts as true, e.g. "1" or "2".
	 */
	public static boolean getSecureSettingBoolean(ContentResolver cr, String name, boolean def) {
        String v = Settings.Secure.getString(cr, name);
        return (v != null) ? (!"0".equals(v)) : def;
    }
    
    /**
     * A null document, or a device without a removable slot, is always satisfied. Otherwise only
     * RequireStorageCardEncryption "1" is checked against the sd_encryption setting; unlike
     * needSdCardEncryption, DevicePasswordEnabled and DeviceEncryptionEnabled play no part here.
     */
    public static boolean isSdCardEncryptSatisfied(Context context, EASProvisionDoc pd) {
        EasLog.i("ProvisionUtil", "isSDCardEncryptSatisfied");
        if (pd == null) {
            return true;
        }
        
        boolean isSatisfied = true;
        if (!RemovableStorageUtil.hasRemovableSlot(context)) {
        	EasLog.i("ProvisionUtil", "isSDCardEncryptSatified: doesn't have removable slot");
        	return true;
        }
        
        boolean requireEncrypt = ProvisionUtil.isEnabledValue(pd.RequireStorageCardEncryption);
        boolean isSDEncrypted = true;
        if (requireEncrypt) {
            try {
            	isSDEncrypted = ProvisionUtil.getSecureSettingBoolean(context.getContentResolver(), "sd_encryption", false);
                isSatisfied = isSDEncrypted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EasLog.i("ProvisionUtil", "isSDCardEncryptSatisfied, requireEncrypt: " + requireEncrypt + ", isSDEncrypted: " + isSDEncrypted + ", isSatisfied: " + isSatisfied);
        
        return isSatisfied;
    }
    
    /**
     * True when the policy requires a password and RequireDeviceEncryption "1" while storage is
     * not yet encrypted. If the encryption status lookup throws, the answer is the policy
     * requirement alone.
     */
    public static boolean needDiskEncryption(Context context, EASProvisionDoc pd) {
        boolean needEncrypt = isSameValue(pd.DevicePasswordEnabled, "1") && isSameValue(pd.RequireDeviceEncryption, "1");
        try {
            boolean deviceEncrypt = isDeviceEncrypted(context);
            EasLog.d("ProvisionUtil", "needEncryptDisk: needEncrypt=" + needEncrypt + ", device=" + deviceEncrypt);
            needEncrypt = needEncrypt && !deviceEncrypt;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needEncrypt;
    }
    
    public static boolean isDeviceEncrypted(Context context) {
        boolean isEncrypted = false;
        DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = dpManager.getStorageEncryptionStatus();
        EasLog.d("ProvisionUtil", "isDeviceAlreadyEncrypt, status= " + status);
        // Only active encryption counts, with or without the default key; inactive, activating and
        // unsupported statuses all give false.
        if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
            isEncrypted = true;
        }
        return isEncrypted;
    }
    
    /**
     * Returns the numerically larger of two strings, preferring whichever is non-empty. An
     * unparsable base gives v, an unparsable v keeps base, and a tie keeps base. Example:
     * ("4","6") gives "6", (null,"6") gives "6" and ("x","6") gives "6".
     */
    private static String pickLargerValue(String base, String v) {
        if (TextUtils.isEmpty(base)) return v;
        if (TextUtils.isEmpty(v)) return base;
        int parsedValue;
        try {
            parsedValue = Integer.parseInt(base);
        } catch (Exception e) {
            System.out.println(e.toString());
            return v;
        }
        try {
            int parsedNewValue = Integer.parseInt(v);
            if (parsedValue < parsedNewValue)
            	return v;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return base;
    }

    /**
     * Returns the numerically smaller value under the same empty and unparsable rules as
     * pickLargerValue, except that a tie returns v. Example: ("600","300") gives "300" and
     * ("5","x") gives "5".
     */
    private static String pickSmallerValue(String base, String v) {
        if (TextUtils.isEmpty(base)) return v;
        if (TextUtils.isEmpty(v)) return base;
        int parsedValue;
        try {
            parsedValue = Integer.parseInt(base);
        } catch (Exception e) {
            System.out.println(e.toString());
            return v;
        }
        try {
            int parsedNewValue = Integer.parseInt(v);
            if (parsedValue >= parsedNewValue)
            	return v;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return base;
    }
    
    /**
     * Applies only the password expiration, e.g. "30" becomes a 2,592,000,000 ms timeout. A null
     * record, empty value or missing service returns early. Every exception, including
     * SecurityException and a parse failure, is printed and swallowed, so unlike
     * enforcePasswordPolicyToAdmin this never removes the admin or throws.
     */
    public static void applyPasswordExpiration(ProvisionRecord pr, Context context) {
	    try {
	        if (pr == null || pr.provisionDoc == null) {
	            EasLog.e("ProvisionUtil", "setPasswordExpirationTimeout: parameter is null");
	            return;
	        }
	        String expDay = pr.provisionDoc.DevicePasswordExpiration;
	        if (TextUtils.isEmpty(expDay)) {
	            EasLog.e("ProvisionUtil", "setPasswordExpirationTimeout: DevicePasswordExpiration is empty");
	            return;
	        }
	        DevicePolicyManager dpManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	        if (dpManager == null) {
	            EasLog.e("ProvisionUtil", "setPasswordExpirationTimeout: dpManager is null");
	            return;
	        }
	        
	        EasLog.i("ProvisionUtil", "setPasswordExpirationTimeout: " + expDay);
	        long timeout = Integer.parseInt(expDay) * 24L * 60 * 60 * 1000;
	        dpManager.setPasswordExpirationTimeout(new ComponentName(context, EASDeviceAdmin.class), timeout);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
    
    public static boolean isLockScreenInstalled(Context context) {
        // True when the lock screen package is installed, as reported by
        // EasCommonUtil.isPackageExist.
        return EasCommonUtil.isPackageExist("com.htc.lockscreen", context);
    }
    
    private static void disableTrustAgent(DevicePolicyManager dpManager, ComponentName deviceAdmin) {
        EasLog.i("ProvisionUtil", "disableTrustAgent");
        // setKeyguardDisabledFeatures replaces the whole mask, so this also clears any other
        // keyguard feature this admin had disabled.
        dpManager.setKeyguardDisabledFeatures(deviceAdmin, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
    }

    /**
     * Clears only the trust-agent bit and keeps the other disabled features. Example: a mask of
     * KEYGUARD_DISABLE_TRUST_AGENTS together with another flag becomes just that other flag.
     */
    private static void enableTrustAgent(DevicePolicyManager dpManager, ComponentName deviceAdmin) {
        int disabled = dpManager.getKeyguardDisabledFeatures(deviceAdmin);
        int enabled = disabled & ~DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
        EasLog.i("ProvisionUtil", "enableTrustAgent: from " + disabled + " to " + enabled);
        dpManager.setKeyguardDisabledFeatures(deviceAdmin, enabled);
    }
}
