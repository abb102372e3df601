/*
 * Backs up mail account settings, EAS options, per-account UI settings and frequent contacts by
 * flattening them into index-suffixed keys of two shared-preferences files, which a
 * SharedPreferencesBackupHelper registered in onCreate hands to the platform backup service.
 * onBackup empties those files and refills them through backupAccounts2 and backupMail. It lets
 * the helper run only when both steps succeeded and the checksum of the new backup time is valid
 * and differs from the one kept in the old state file. onRestore first lets the helper bring the
 * files back, then reads the same keys, packs each accepted account into its own Intent and starts
 * a service for it, and finally queues a frequent-contacts restore. The fields accountIdsByEmail
 * and backupTime carry data between the steps of one backup and are reset when it ends.
 */
package com.htc.android.mail.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.provider.MailProviderContract;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.CRC32;

public class MailBackupAgent extends BackupAgentHelper {
	/**
	 * Application context captured in onCreate; most preference reads and writes and both service
	 * starts go through it, so onCreate must have run before onBackup or onRestore.
	 */
	private Context context = null;
	/**
	 * Maps each backed-up account's real email address to its account ID. backupAccounts2 fills it
	 * for supported accounts only, backupFrequentContacts reads it to keep only those accounts'
	 * contacts, and onBackup drops it at the end. It stays null when no supported account was
	 * seen.
	 */
	private HashMap<String, Long> accountIdsByEmail = null;
	/**
	 * Wall-clock time in ms that backupMail stamps and stores as backup_time;
	 * getBackupTimeChecksum turns it into the value written to the state file, and onBackup resets
	 * it to 0 afterwards.
	 */
	private long backupTime = 0;
	
	@Override
	public void onCreate() {
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "onCreate");
		super.onCreate();
		// Registers four preference files that the platform backs up and restores under one key.
		// backup_accounts and backup_frequent_contacts are rebuilt by this class just before
		// super.onBackup; the other two are sent as they stand.
		addHelper("MailBackupKey", new SharedPreferencesBackupHelper(this, "backup_accounts", "backup_frequent_contacts", "Search_History", "certificate"));
		context = getApplicationContext();
	}
	

	/**
	 * Reads back the single long that writeChecksum stored during the previous backup. An empty
	 * state file, as on the very first backup, raises EOFException and yields -1, which onBackup
	 * then treats as different from any real checksum.
	 */
	private long readChecksum(ParcelFileDescriptor oldState) throws IOException {
	    long checkSums = -1;

        FileInputStream fis = new FileInputStream(oldState.getFileDescriptor());
        DataInputStream dis = new DataInputStream(fis);
        try 
        {
        	// A state file shorter than 8 bytes also ends in EOFException and falls back to -1.
        	checkSums = dis.readLong();
        } 
        catch (EOFException e) 
        {
            // Prior state file empty. Fall through to return -1
        	e.printStackTrace();
        	if(DebugFlags.debugLog) Logger.e("MailBackupAgent", e.toString());
        } finally {
           dis.close();
        }
        
        return checkSums;
	}
	
	/**
	 * CRC32.getValue returns a value from 0 to 4294967295, so -1 comes back only for null data and
	 * serves as the marker for a checksum that could not be computed.
	 */
	private long computeChecksum(byte[] data) {
        long checksum = -1L;
        
        if (data != null) {
            CRC32 checkSum = new CRC32();
            checkSum.update(data);
            checksum = checkSum.getValue();
        }
        
        return checksum;
	}
    
	/**
	 * Stores the checksum as an 8-byte big-endian long, the exact layout readChecksum expects on
	 * the next run. Both branches of onBackup and onRestore call it, so every completed run leaves
	 * a value for the next comparison.
	 */
	private void writeChecksum(ParcelFileDescriptor newState, long checkSums) throws IOException {
		FileOutputStream fos = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream dos = new DataOutputStream(fos);
        try 
        {
        	// Write errors are printed and swallowed; only opening or closing the stream can throw
        	// IOException out of this method.
        	dos.writeLong(checkSums);
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        } finally {
        	dos.close();
        }		
	}


	/**
	 * Only meaningful after backupMail has set backupTime; before that the field is 0 and the
	 * result would be the checksum of the string "0".
	 */
	private long getBackupTimeChecksum() {
		return computeTimeChecksum(backupTime);
	}
	
	/**
	 * Serialises the time as its decimal string through DataOutputStream.writeUTF, which puts a
	 * 2-byte length before the bytes, and takes the CRC32 of the result. For example, 1000 becomes
	 * "1000", written as the six bytes 00 04 31 30 30 30, and the checksum is the CRC32 of those
	 * six bytes. Backup and restore share this method, so the same stored time yields the same
	 * checksum on both sides.
	 */
	private long computeTimeChecksum(long dbData) {
		String data = String.valueOf(dbData);
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "Backup/Restore Data Time>" + data);
		ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byte[] byteData = null;
        long checksum = -1L;
        
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new java.io.DataOutputStream(byteArrayOutputStream);
        try {
                // If writeUTF throws, byteData stays null and computeChecksum returns -1, which in
                // turn keeps onBackup from running the helper.
                dataOutputStream.writeUTF(data);
                byteData = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
		        closeStreams(dataOutputStream, byteArrayOutputStream);
        }
        
		checksum = computeChecksum(byteData);
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "Backup/Restore Data Time Checksums>" + checksum);
		return checksum;
	}
	
    /**
     * Closes the data stream before the byte stream; an IOException is printed and not rethrown to
     * the caller.
     */
    private void closeStreams(DataOutputStream dataOutputStream, ByteArrayOutputStream byteArrayOutputStream) {
        try {
            if (null != dataOutputStream) {
                dataOutputStream.close();
            }
            if (null != byteArrayOutputStream) {
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


	/**
	 * Rebuilds the two local backup files and then decides whether the platform gets a new
	 * snapshot. For example, an old checksum of -1 from an empty state file and a new valid one
	 * lets the helper run. A failed account or time step instead keeps the old checksum and skips
	 * the helper, so nothing new is sent.
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "onBackup>" + oldState + ", " + data + ", " + newState);
	
		// Reset the local backup storage
		SharedPreferencesUtil.clearPreferences(context, "backup_accounts");
		// Both files are emptied before refilling, so keys from an earlier, larger backup (say
		// name_2 when only two accounts remain) cannot survive into this one.
		SharedPreferencesUtil.clearPreferences(context, "backup_frequent_contacts");
		boolean backupResult = true;
		// Accounts come first because backupAccounts2 fills accountIdsByEmail before it collects
		// frequent contacts; backupMail then stamps backupTime, which the checksum below needs.
		// The &= keeps the result false once any step fails.
		backupResult &= backupAccounts2();
		backupResult &= backupMail();
		// oldState holds what the previous run wrote; it is read only after the files are rebuilt,
		// and newState is written only after both checksums are known.
		long oldChecksum = readChecksum(oldState);
		long newChecksum = getBackupTimeChecksum();
		if (DebugFlags.debugLog) {
		    Logger.d("MailBackupAgent", "startBackup >" + backupResult);
		    Logger.d("MailBackupAgent", "oldChecksums>" + oldChecksum);
		    Logger.d("MailBackupAgent", "newChecksums>" + newChecksum);
		}
		// backupTime comes from the clock on every run, so the new checksum normally differs from
		// the stored one and the helper runs whenever collection succeeded; -1 means the time
		// could not be serialised.
		if (backupResult && oldChecksum!=newChecksum && newChecksum!=-1L) {
		    writeChecksum(newState, newChecksum);
		    super.onBackup(oldState, data, newState);
		} else {
		    // Carrying the old checksum forward keeps the next run's comparison base unchanged
		    // when nothing was sent.
		    writeChecksum(newState, oldChecksum);
		}
		
        // Clears per-run state so a later onBackup on the same agent instance starts without stale
        // email-to-ID entries or an old time.
        if (accountIdsByEmail != null) {
            accountIdsByEmail.clear();
            accountIdsByEmail = null;
        }
        backupTime = 0;
		
		if(DebugFlags.debugLog) Logger.d("MailBackupAgent", "onBackup<");
	} 

    /**
     * Stores the backup time and the mail provider's DB version in backup_accounts. The time feeds
     * both the state checksum and restoreTimeChecksum; restoreDbVersion later copies the version
     * into every restore intent. Returns false if either write throws.
     */
    private boolean backupMail() {
        if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "backupMail>");
        
        // Set before the writes, so backupTime is non-zero even when a write fails; onBackup still
        // skips the helper in that case because isOk is false.
        backupTime = System.currentTimeMillis();
   
        boolean isOk = true;
        
        try {
        	SharedPreferencesUtil.putLongValue(context, "backup_accounts", "backup_time", backupTime);
        	SharedPreferencesUtil.putIntValue(context, "backup_accounts", "backup_mail_db_version", MailProvider.getDbVersion());
        } catch (Exception e) {
        	isOk = false;
            e.printStackTrace();
            if(DebugFlags.debugLog) Logger.e("MailBackupAgent", "exception occurred, give up this backup.");
        }
        
        long done = System.currentTimeMillis();
        if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "backupMail<" + isOk + ", takes " + (done-backupTime) + " ms.");
        return isOk;
    }

    /**
     * Writes every supported account under consecutive indices and then the count. For example,
     * accounts [supported, unsupported, supported] are stored as indices 0 and 1 with
     * backup_accounts_count 2. An exception stops the rest, returns false and leaves the count
     * unwritten, and with no accounts at all the count key is not written either; restore reads
     * both cases as 0 accounts.
     */
    private boolean backupAccounts2() {
        if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "backupAccounts>");
        
        long start = System.currentTimeMillis();
        boolean isOk = true;
        
        try {
            // A null pool skips all writes, yet the method still returns true.
            AccountPool accountPool = AccountPool.AccountLookup.getInstance(this.context);
            if (accountPool != null) {
                Account[] accounts = accountPool.getAccounts(this.context); 
                if(accounts!=null && accounts.length>0) { 
                	int acc = 0;  //exclude non-supported accounts
                    for(int i=0;i<accounts.length;i++) {
                    	if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "Backup " + i + " account");
                    	if (DebugFlags.sensitiveLog) Logger.d("MailBackupAgent", "Backup account email: " + Account.scrambleString(accounts[i].getEmailAddress()) + " ----------");
                    
                    	// Unsupported types are skipped without consuming an index, which keeps
                    	// the indices contiguous for the restore loop.
                    	if(Account.isAccountTypeSupported(this.context, accounts[i].getProtocol(), accounts[i].getProviderGroup())) {
                    		// backupAccount must run before backupEasAccount, because the EAS step
                    		// overwrites accountType_, username_ and password_ for the same index
                    		// with its own values.
                    		backupAccount(accounts[i], acc);
                    		// protocol 4 is an Exchange ActiveSync account
                    		if (accounts[i].getProtocol() == 4) {
                    			backupEasAccount(accounts[i], acc);
                    		}
                    		// UI settings are written for every supported account, Exchange or
                    		// not, under the same index.
                    		backupUiSettings(accounts[i], acc);
                            if (accountIdsByEmail == null) {
                                accountIdsByEmail  = new HashMap<String, Long>();
                            }
                            // Keyed by the unscrambled address, because backupFrequentContacts
                            // matches this map against the frequent-account rows' _account_address
                            // values.
                            accountIdsByEmail.put(accounts[i].getEmailAddress(), accounts[i].getAccountId());
                    		
                    		acc++;
                    	}
                    }
                    
                    // Runs only after the loop, so the map holds every supported account; it is
                    // not reached when the pool returns no accounts.
                    backupFrequentContacts();
                    
                    // The count is the last write here, so restore sees a count only when every
                    // account and the frequent-contacts step have finished.
                    SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "backup_accounts_count", acc);
                    if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "backup " + acc + " accounts finally ---------------");
                }
            }
        } catch (Exception e) {
        	isOk = false;
            e.printStackTrace();
            if(DebugFlags.debugLog) Logger.e("MailBackupAgent", "exception occurred, give up this backup.");
        }
        
        long done = System.currentTimeMillis();
        if(DebugFlags.debugLog) Logger.d("MailBackupAgent", "backupAccounts() takes " + (done-start) + " ms.");
        return isOk;
    }
    
    /**
     * Copies one account's connection, general, sync and notification settings into
     * backup_accounts, each key suffixed with index, e.g. name_0 or inport_0. The email address
     * and both passwords go through Account.scrambleString and are reversed with unscrambleString
     * in restoreAccount; every other value is stored as returned. Yes/no settings are stored as 1
     * or 0.
     */
    private void backupAccount(Account account, int index) {
        // back up account settings.
        String name = account.getName();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "name_" + index, name);
        String emailAddress = account.getEmailAddress();
        emailAddress = Account.scrambleString(emailAddress);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "emailaddress_" + index, emailAddress);
        String username = account.getUserName();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "username_" + index, username);
        String password = account.getPassword();
        password = Account.scrambleString(password);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "password_" + index, password);
        String outusername = account.getOutUsername();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "outUsername_" + index, outusername);
        String outpassword = account.getOutPassword();
        outpassword = Account.scrambleString(outpassword);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "outPassword_" + index, outpassword);
        String provider = account.getProvider();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "provider_" + index, provider);
        String providerGroup = account.getProviderGroup();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "provider_group_" + index, providerGroup);
        String accountType = account.getAccountType();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "accountType_" + index, accountType);
        String inserver = account.getOwnerName();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "inserver_" + index, inserver);
        String outserver = account.getOutServer();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "outserver_" + index, outserver);
        int inport = account.getInport();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "inport_" + index, inport);
        int outport = account.getOutPort();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "outport_" + index, outport);
        int smtpauth = account.getSmtpAuth();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "smtpauth_" + index, smtpauth);
        int securityTypeIn = account.getUseSslIn();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "security_type_in_" + index, securityTypeIn);
        int securityTypeOut = account.getUseSslOut();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "security_type_out_" + index, securityTypeOut);
        int protocolType = account.getProtocol();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "protocol_type_" + index, protocolType);
        String description = account.getDescription();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "description_" + index, description);
        // backup General settings
        int fontSize = account.getNormalizedFontSize();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "font_size_" + index, fontSize);
        int useSignature = account.getUseSignature();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "use_signature_" + index, useSignature);
        String signature = account.getSignature();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "signature_" + index, signature);
        int defaultAccount = account.getReplyMode();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "default_account_" + index, defaultAccount);
        int attachmentCache = account.getEnableSdSave();
        // restoreAccount reads attachment_cache_new_ first and treats its absence (the -1 default)
        // as the cue to convert the legacy key through StorageControl.resolveStorageMode; the
        // legacy key is always written as 0 here.
        SharedPreferencesUtil.putIntValue(context, "backup_accounts", "attachment_cache_new_" + index, attachmentCache);
        // Keep backup entry for backward compatibility. But restore with this value only in case 
        // no new entry found. 
        SharedPreferencesUtil.putIntValue(context, "backup_accounts", "attachment_cache_" + index, 0);
        int askBeforeDelete = account.isAskBeforeDeleteEnabled(this.context) ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "ask_before_delete_" + index, askBeforeDelete);
        int previewLineNum = account.getMaxPreviewLines(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "preview_line_num_" + index, previewLineNum);
        int showThreadedView = account.isThreadedMail(this.context) ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "show_threaded_view_" + index, showThreadedView);
        // Backup Sync, Send & Receive settings
        int peakOnFrequency = account.getPeakOnFrequency(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_on_frequency_" + index, peakOnFrequency);
        int peakDay = account.getPeakDays(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_day_" + index, peakDay);
        int peakStart = account.getPeakTimeStart(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_start_" + index, peakStart);
        int peakEnd = account.getPeakTimeEnd(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_end_" + index, peakEnd);
        int peakOffFrequency = account.getPeakOffFrequency(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_off_frequency_" + index, peakOffFrequency);
        int fetchMailType = account.getFetchMailTypeValue(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "fetch_mail_type_" + index, fetchMailType);
        int fetchMailNum = account.getFetchMailNumValue(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "fetch_mail_num_" + index, fetchMailNum);
        int fetchMailDays = account.getFetchMailDaysValue(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "fetch_mail_days_" + index, fetchMailDays);
        int refreshOnOpen = account.isRefreshWhenOpen(this.context) ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "refresh_on_open_" + index, refreshOnOpen);
        int forwardWithAttach = account.isForwardWithAttach() ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "forward_with_attach_" + index, forwardWithAttach);
        int syncDeleteFromServer = account.getSyncWithServer();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "sync_delete_from_server_" + index, syncDeleteFromServer);
        int sizeLimit = account.getSizeLimitIndex(this.context);
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "size_limit_" + index, sizeLimit);
        int replyWithOriginalText = account.getReplyWithText();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "reply_with_original_text_" + index, replyWithOriginalText);
        int downloadWhenScroll = account.isDownloadWhenScroll() ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "download_mail_when_scroll_" + index, downloadWhenScroll);
        int alwaysBccMe = account.getMailboxType();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "always_bcc_me_" + index, alwaysBccMe);
        int deleteOnServer = account.getDeleteFromServer();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "delete_on_server_" + index, deleteOnServer);
        int autoDownloadSize = account.getAutoDownloadAttach();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "auto_download_size_" + index, autoDownloadSize);
        int autoDownloadOnWifi = account.isAutoDownloadOnWifi() ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "auto_download_on_wifi_" + index, autoDownloadOnWifi);
        int showSubjectInPrimaryView = account.isShowSubject(this.context) ? 1 : 0;
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "show_subject_in_primary_view_" + index, showSubjectInPrimaryView);
        // backup notifications settings
        int emailNotifications = account.getEmailNotifications();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "email_notifications_" + index, emailNotifications);
        int notificationSound = account.getSound();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "notification_sound_" + index, notificationSound);
        int notificationVibrate = account.getVibrate();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "notification_vibrate_" + index, notificationVibrate);
        // The ringtone string is stored as MailRingtoneUtil returns it; restoreAccount later maps
        // it back to a URI that exists on the restoring device.
        String ringtone = MailRingtoneUtil.getAccountRingtone(this, account, true);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "notification_ringtone_" + index, ringtone);
        
        // Passwords appear in this log only as ****** or null, and the email appears in its
        // scrambled form because emailAddress was reassigned above.
        if (DebugFlags.sensitiveLog) {
            Logger.d("MailBackupAgent", "Backup Account Data:");
            Logger.d("MailBackupAgent", "name            = " + name);
            Logger.d("MailBackupAgent", "emailaddress    = " + emailAddress);
            Logger.d("MailBackupAgent", "username        = " + username);
            Logger.d("MailBackupAgent", "password        = " + (password != null ? "******" : null));
            Logger.d("MailBackupAgent", "outusername     = " + outusername);
            Logger.d("MailBackupAgent", "outpassword     = " + (outpassword != null ? "******" : null));
            Logger.d("MailBackupAgent", "provider        = " + provider);
            Logger.d("MailBackupAgent", "providerGroup   = " + providerGroup);
            Logger.d("MailBackupAgent", "accountType     = " + accountType);
            Logger.d("MailBackupAgent", "inserver        = " + inserver);
            Logger.d("MailBackupAgent", "outserver       = " + outserver);
            Logger.d("MailBackupAgent", "inport          = " + inport);
            Logger.d("MailBackupAgent", "outport         = " + outport);
            Logger.d("MailBackupAgent", "smtpauth        = " + smtpauth);
            Logger.d("MailBackupAgent", "securityTypeIn  = " + securityTypeIn);
            Logger.d("MailBackupAgent", "securityTypeOut = " + securityTypeOut);
            Logger.d("MailBackupAgent", "protocolType    = " + protocolType);
            Logger.d("MailBackupAgent", "description     = " + description);
            Logger.d("MailBackupAgent", "Backup General settings:");
            Logger.d("MailBackupAgent", "fontSize        = " + fontSize);
            Logger.d("MailBackupAgent", "useSignature    = " + useSignature);
            Logger.d("MailBackupAgent", "signature       = " + signature);
            Logger.d("MailBackupAgent", "defaultAccount  = " + defaultAccount);
            Logger.d("MailBackupAgent", "attachmentCache = " + attachmentCache);
            Logger.d("MailBackupAgent", "askBeforeDelete = " + askBeforeDelete);
            Logger.d("MailBackupAgent", "previewLineNum  = " + previewLineNum);
            Logger.d("MailBackupAgent", "showThreadView  = " + showThreadedView);
            Logger.d("MailBackupAgent", "Backup Sync, Send & Receive settings:");
            Logger.d("MailBackupAgent", "peakOn               = " + peakOnFrequency);
            Logger.d("MailBackupAgent", "peakDay              = " + peakDay);
            Logger.d("MailBackupAgent", "peakStart            = " + peakStart);
            Logger.d("MailBackupAgent", "peakEnd              = " + peakEnd);
            Logger.d("MailBackupAgent", "peakOff              = " + peakOffFrequency);
            Logger.d("MailBackupAgent", "fetchMailType        = " + fetchMailType);
            Logger.d("MailBackupAgent", "fetchMailNum         = " + fetchMailNum);
            Logger.d("MailBackupAgent", "fetchMailDays        = " + fetchMailDays);
            Logger.d("MailBackupAgent", "refreshOnOpen        = " + refreshOnOpen);
            Logger.d("MailBackupAgent", "forwardWithAttch     = " + forwardWithAttach);
            Logger.d("MailBackupAgent", "syncDeleteFromServer = " + syncDeleteFromServer);
            Logger.d("MailBackupAgent", "sizeLimit            = " + sizeLimit);
            Logger.d("MailBackupAgent", "replyWithOriText     = " + replyWithOriginalText);
            Logger.d("MailBackupAgent", "downloadWhenScroll   = " + downloadWhenScroll);
            Logger.d("MailBackupAgent", "alwaysBccMe          = " + alwaysBccMe);
            Logger.d("MailBackupAgent", "deleteOnServer       = " + deleteOnServer);
            Logger.d("MailBackupAgent", "autoDownloadSizeIndex = " + autoDownloadSize);
            Logger.d("MailBackupAgent", "autoDownloadOnWifi   = " + autoDownloadOnWifi);
            Logger.d("MailBackupAgent", "showSubjectInPrimaryView = " + showSubjectInPrimaryView);
            Logger.d("MailBackupAgent", "Backup Notification settings:");
            Logger.d("MailBackupAgent", "showNotifications   = " + emailNotifications);
            Logger.d("MailBackupAgent", "notificationSound   = " + notificationSound);
            Logger.d("MailBackupAgent", "notificationVibrate = " + notificationVibrate);
            Logger.d("MailBackupAgent", "notificationRingtone = " + ringtone);
        }
    }
	
    /* 
     * backup EAS specified account data
     */
    private void backupEasAccount(Account account, int index) {
        // Replaces the accountType_ that backupAccount wrote for this index with a package-style
        // type chosen by comparing the provider string; the same value becomes the package name of
        // the platform account queried below.
        String accountType = "com.htc.android.mail.eas";
        // getProvider() must not return null here; otherwise equals throws, and backupAccounts2
        // catches it and fails the whole backup.
        if (account.getProvider().equals("WindowsLive")) {
            accountType = "com.htc.android.windowslive";
        }
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "accountType_" + index, accountType);
        String displayName = account.getDescription();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "displayName_" + index, displayName);
        // emailAddr_ repeats the scrambled address under the key name that restoreEasAccount
        // reads.
        String emailAddr = account.getEmailAddress();
        emailAddr = Account.scrambleString(emailAddr);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "emailAddr_" + index, emailAddr);
        String serverAddr = account.getOwnerName();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "serverAddr_" + index, serverAddr);
        String easDomain = account.getEasDomain();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "domain_" + index, easDomain);
        String userName = account.getUserName();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "username_" + index, userName);
        String password = account.getPassword();
        password = Account.scrambleString(password);
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "password_" + index, password);
        // Only the value 1 counts as SSL; any other security type is stored as false.
        Boolean useSSL = (account.getUseSslIn() == 1)? Boolean.TRUE : Boolean.FALSE;
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "useSSL_" + index, useSSL);
        String easProtocol = account.getEasServerProtocol();
        SharedPreferencesUtil.putStringValue(this.context, "backup_accounts", "eas_svr_protocol_" + index, easProtocol);
        
        // An ExchangeAccount holding only the ID, address and package name is converted by
        // EasCommonUtil.toAndroidAccount into the platform account whose auto-sync flags are read
        // for four authorities below.
        ExchangeAccount exAccount = new ExchangeAccount();
        exAccount.accountId = account.getAccountId();
        exAccount.emailAddress = account.getEmailAddress();
        exAccount.packageName = accountType;
        android.accounts.Account androidAccount = EasCommonUtil.toAndroidAccount(exAccount);
        // getSyncAutomatically returns a primitive boolean that is boxed here; each flag is stored
        // per index.
        Boolean syncContact = ContentResolver.getSyncAutomatically(androidAccount, "com.android.contacts");
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "syncContacts_" + index, syncContact);
        Boolean syncCalendar = ContentResolver.getSyncAutomatically(androidAccount, "com.android.calendar");
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "syncCalendar_" + index, syncCalendar);
        Boolean syncMail = ContentResolver.getSyncAutomatically(androidAccount, "mail");
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "syncMail_" + index, syncMail);
        Boolean syncTasks = ContentResolver.getSyncAutomatically(androidAccount, "com.htc.task.dm");
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "syncTasks_" + index, syncTasks);
        
        // Written only when the reply mode is 1. Because onBackup cleared the file first, a
        // missing key means false, which matches restoreEasAccount's default.
        if (account.getReplyMode() == 1) {
            SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "setDefaultAccount_" + index, true);
        }
        
        Boolean updateWhenOpen = account.isRefreshWhenOpen(context);
        SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "update_when_open_" + index, updateWhenOpen);
        
        // When getEasOptions returns null, no option keys are written and restoreEasAccount falls
        // back to the values of a fresh EASOptions.
        EASOptions options = account.getEasOptions();
        if (options != null) {
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "syncSchedule_" + index, options.syncSchedule);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_time_" + index, options.peakSchedule);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "off_peak_time_" + index, options.offPeakSchedule);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_days_" + index, options.peakDays);
            // The disableAtXMode field is stored under sync_while_roaming_, and restoreEasAccount
            // reads that key back into the same field.
            SharedPreferencesUtil.putBooleanValue(this.context, "backup_accounts", "sync_while_roaming_" + index, options.disableAtXMode);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "conflict_resolving_" + index, options.conflictResolving);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "mail_truncation_size_" + index, options.mailTruncateSize);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "mail_truncation_mime_size_" + index, options.mailTruncateMimeSize);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "mail_body_type_" + index, options.mailBodyType);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "mail_attachment_opt_" + index, options.mailAttachmentOpt);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "cal_filter_type_" + index, options.calFilter);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "cal_body_format_" + index, options.calBodyFormat);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "task_filter_type_" + index, options.taskFilterType);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_time_start_" + index, options.peakTimeStart);
            SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "peak_time_end_" + index, options.peakTimeEnd);
            
            if (DebugFlags.sensitiveLog) {
                Logger.v("MailBackupAgent", "Backup EAS Account options:");
                Logger.v("MailBackupAgent", "accountType             = " + accountType);
                Logger.v("MailBackupAgent", "displayName             = " + displayName);
                Logger.v("MailBackupAgent", "emailAddress            = " + account.getEmailAddress());
                Logger.v("MailBackupAgent", "serverAddr              = " + serverAddr);
                Logger.v("MailBackupAgent", "easDomain               = " + easDomain);
                Logger.v("MailBackupAgent", "userName                = " + userName);
                Logger.v("MailBackupAgent", "useSSL                  = " + useSSL);
                Logger.v("MailBackupAgent", "easProtocol             = " + easProtocol);
                Logger.v("MailBackupAgent", "syncContact             = " + syncContact);
                Logger.v("MailBackupAgent", "syncCalendar            = " + syncCalendar);
                Logger.v("MailBackupAgent", "syncMail                = " + syncMail);
                Logger.v("MailBackupAgent", "syncTask                = " + syncTasks);
                Logger.v("MailBackupAgent", "isDefaultaccount        = " + ((account.getReplyMode() == 1) ? "true" : "false"));
                Logger.v("MailBackupAgent", "updateWhenOpen          = " + updateWhenOpen);
                Logger.v("MailBackupAgent", "syncSchedule            = " + options.syncSchedule);
                Logger.v("MailBackupAgent", "syncSchedulePeak        = " + options.peakSchedule);
                Logger.v("MailBackupAgent", "syncScheduleOffPeak     = " + options.offPeakSchedule);
                Logger.v("MailBackupAgent", "peakDays                = " + options.peakDays);
                Logger.v("MailBackupAgent", "syncWhileRoaming        = " + options.disableAtXMode);
                Logger.v("MailBackupAgent", "conflictResolving       = " + options.conflictResolving);
                Logger.v("MailBackupAgent", "mailTruncationSize      = " + options.mailTruncateSize);
                Logger.v("MailBackupAgent", "mailTruncationMimeSize  = " + options.mailTruncateMimeSize);
                Logger.v("MailBackupAgent", "mailBodyType            = " + options.mailBodyType);
                Logger.v("MailBackupAgent", "mailAttachmentOpt       = " + options.mailAttachmentOpt);
                Logger.v("MailBackupAgent", "calFilterType           = " + options.calFilter);
                Logger.v("MailBackupAgent", "calBodyFormat           = " + options.calBodyFormat);
                Logger.v("MailBackupAgent", "taskFilterType          = " + options.taskFilterType);
                Logger.v("MailBackupAgent", "peakTimeStart           = " + options.peakTimeStart);
                Logger.v("MailBackupAgent", "peakTimeEnd             = " + options.peakTimeEnd);
            }
        } else {
            if(DebugFlags.debugLog) Logger.v("MailBackupAgent", " saveEasAccountData>> options is null");
        }
    }

    /**
     * Stores sort order, filter and search-filter preference for the index. The search filter is
     * not held by Account; it is read from SharedPreferencesUtil by account ID and then saved
     * under the index like the rest.
     */
    private void backupUiSettings(Account account, int index) {
        int sortBy = account.getSortBy();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "sort_" + index, sortBy);
        int filterBy = account.getFilterBy();
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "filterby_" + index, filterBy);
        int searchOptions = SharedPreferencesUtil.getSearchFilterPref(this.context, account.getAccountId());
        SharedPreferencesUtil.putIntValue(this.context, "backup_accounts", "search_options_" + index, searchOptions);

        if (DebugFlags.debugLog) {
            Logger.d("MailBackupAgent", "Backup Other UI settings:");
            Logger.d("MailBackupAgent", "sortBy        =>> " + sortBy);
            Logger.d("MailBackupAgent", "filterBy      =>> " + filterBy);
            Logger.d("MailBackupAgent", "searchOptions = " + searchOptions);
        }
    }
    
    /**
     * Copies frequent contacts into backup_frequent_contacts for accounts whose address is in
     * accountIdsByEmail. Each matching frequent-account row gets a slot n and
     * frequent_account_name_n = "id,address,type". Contacts go under
     * frequent_contact_name_<accountId>_<k>, with frequent_contacts_count_<accountId> holding each
     * count. Errors are printed and swallowed, so this step never fails the backup.
     */
    private void backupFrequentContacts() {
        if(DebugFlags.debugLog) Logger.d("MailBackupAgent", "saveFrequentContacts>");
        long s = 0L;
        if(DebugFlags.debugLog) s = System.currentTimeMillis();
        Cursor accounts = null;
        Cursor contacts = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Only the ID, address and type columns of the frequent-account table are read.
            accounts = resolver.query(MailProviderContract.frequentAccount, new String[] {
                    "_id", "_account_address", "_account_type"
                    }, null, null, null);
            
            // Ordering by account, then frequency and time descending, puts each account's most
            // used and then most recent contacts first, so the per-account cap below keeps those.
            StringBuilder sb = new StringBuilder();
            sb.append("_account_id").append(", ");
            sb.append("_frequency").append(" DESC, ");
            sb.append("_time").append(" DESC");
            contacts = resolver.query(MailProviderContract.frequentContact, new String[] {
                            "_account_id",
                            "_email",
                            "_display_name",
                            "_photo_id",
                            "_time",
                            "_frequency"
                            }, null, null, sb.toString());
            
            if(DebugFlags.debugLog) {
                if(accounts != null)
                    Logger.d("MailBackupAgent", "accounts>" + accounts.getCount());
                else
                    Logger.d("MailBackupAgent", "accounts is null");
                if(contacts != null)
                    Logger.d("MailBackupAgent", "contacts>" + contacts.getCount());
                else
                    Logger.d("MailBackupAgent", "contacts is null");
            }
            
            // When either cursor is missing or empty nothing is written, not even
            // frequent_accounts_count.
            if (accounts != null && accounts.getCount() > 0 
                    && contacts != null && contacts.getCount() > 0) {
                // Maps a frequent-account row ID to its slot n; indexOfKey, get with a -1 default
                // and keyAt are the only lookups used on it.
                ListResult<Integer> accountsMap = new ListResult<Integer>();
                
                int acc = 0;
                while (accounts.moveToNext()) {
                    // getColumnIndexOrThrow throws on a missing column, which lands in the catch
                    // below and ends the step.
                    long accountId = accounts.getLong(accounts.getColumnIndexOrThrow("_id"));
                    String emailAddress = accounts.getString(accounts.getColumnIndexOrThrow("_account_address"));
                    String accountType = accounts.getString(accounts.getColumnIndexOrThrow("_account_type"));

                    // Rows for accounts that were not backed up are skipped and take no slot, so
                    // slots stay contiguous from 0.
                    if (accountIdsByEmail.containsKey(emailAddress)) {
                        StringBuilder id = new StringBuilder();
                        id.append(accountId).append(",");
                        id.append(emailAddress).append(",");
                        id.append(accountType);
                        
                        SharedPreferencesUtil.putStringValue(context, 
                                "backup_frequent_contacts", "frequent_account_name_" + acc, id.toString());
                        // Slots are handed out in row order of the accounts cursor, starting at 0.
                        accountsMap.put(accountId, Integer.valueOf(acc++));
                    }
                }
                
                SharedPreferencesUtil.putIntValue(this.context, "backup_frequent_contacts", "frequent_accounts_count", acc);
                
                // cons[n] counts the contacts written for slot n; Java already zero-fills the
                // array, and the loop sets the same values.
                int[] cons = new int[acc];
                for (int k = 0; k < acc; k++)
                    cons[k] = 0;
                
                while (contacts.moveToNext()) {
                    long accountId = contacts.getLong(contacts.getColumnIndexOrThrow("_account_id"));
                    String email = contacts.getString(contacts.getColumnIndexOrThrow("_email"));
                    String display = contacts.getString(contacts.getColumnIndexOrThrow("_display_name"));
                    long photoId = contacts.getLong(contacts.getColumnIndexOrThrow("_photo_id"));
                    long time = contacts.getLong(contacts.getColumnIndexOrThrow("_time"));
                    long frequency = contacts.getLong(contacts.getColumnIndexOrThrow("_frequency"));
                    
                    // Contacts of accounts without a slot are dropped.
                    if (accountsMap.indexOfKey(accountId) >= 0) {
                        int position = accountsMap.get(accountId, Integer.valueOf(-1)).intValue();
                        // at most 30 frequent contacts are kept per account
                        if (position >= 0 && cons[position] < 30) {
                            // For account 7 the tag is ",id_7,", so email E, name D, photo 0, time
                            // 100 and frequency 3 become "E,id_7,D,id_7,0,id_7,100,id_7,3".
                            String tag = buildContactIdTag(accountId);
                            String con = new StringBuilder().append(email).append(tag).append(display).append(tag).append(photoId).append(tag).append(time).append(tag).append(frequency).toString(); 
                            // The key uses the account ID, while the counter that numbers it is
                            // kept per slot.
                            SharedPreferencesUtil.putStringValue(context, "backup_frequent_contacts", "frequent_contact_name_" + accountId + "_" + cons[position], con);
                            cons[position]++;
                        }
                    }
                }
                
                // Labels slot k's count with the account ID at key position k, so this relies on
                // ListResult's position k holding the account that received slot k.
                for (int k = 0; k < acc; k++)
                    SharedPreferencesUtil.putIntValue(this.context, "backup_frequent_contacts", "frequent_contacts_count_" + accountsMap.keyAt(k), cons[k]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "Exception occurred in saveFrequentContacts().");
        } finally {
            // Both cursors are closed on every path, including after an exception.
            if (accounts != null && !accounts.isClosed())
                accounts.close();
            if (contacts != null && !contacts.isClosed())
                contacts.close();
        }
        
        if(DebugFlags.debugLog) Logger.d("MailBackupAgent", "saveFrequentContacts() takes " + (System.currentTimeMillis()-s) + " ms.");
    }
    
    /**
     * Returns ",id_<accountId>,", e.g. ",id_7," for 7; because of the prefix, a plain comma inside
     * a display name does not match the separator.
     */
    public static String buildContactIdTag(long accountId) {
        // Separator between the fields of a stored frequent contact, tagged with the account ID
        return ",id_" + accountId + ",";
    }
    
	/**
	 * Order matters: super.onRestore writes the restored preference files back first, and only
	 * then can restoreAccounts2 read backup_accounts from them. Frequent contacts are restored by
	 * a separate service, and only when the current provider DB version is at least 150. Finally
	 * the state file gets the checksum of the restored backup_time, so the next onBackup compares
	 * against this backup.
	 */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "onRestore>" + data + ", " + appVersionCode + ", " + newState);
		super.onRestore(data, appVersionCode, newState);
		restoreAccounts2();
		if (MailProvider.getDbVersion() >= 150) {
		    restoreFrequentContacts();
		}
		writeChecksum(newState, restoreTimeChecksum());
		if(DebugFlags.debugLog) Logger.d("MailBackupAgent", "onRestore<");
	}
	

	/**
	 * For each index below backup_accounts_count, fills one Intent and starts a service. An index
	 * is skipped when restoreAccount rejects it because of a missing email or password or an
	 * unsupported type. Exchange accounts go to the EAS service, all others to the setup service
	 * with the RESTORE action set when the Intent was built.
	 */
	private void restoreAccounts2() {
	    if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "restore Accounts>");
	    long s = 0;
	    
	    if (DebugFlags.debugLog) s = System.currentTimeMillis();
	    
	    try {
	        // Reads from the file that super.onRestore just wrote; 0 when the key is absent, so no
	        // service is started.
	        int count = SharedPreferencesUtil.getIntValue(context, "backup_accounts", "backup_accounts_count", 0);
	        if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "will restore " + count + " accounts.");
	        
	        for (int i = 0; i < count; i++) {
	            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "------------------------------------------------------");
	            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "restore index = " + i);
	            
	            // A fresh Intent per index, so extras from one account never leak into the next.
	            final Intent restore = new Intent("com.htc.android.mail.mailservice.SetupAccountIntentService.RESTORE");
	            if (restoreAccount(restore, i)) {
	                // protocol 4 is an Exchange ActiveSync account
	                boolean isExchange = (restore.getIntExtra("protocol_type", -1) == 4);
	                if (isExchange){
	                    // The RESTORE action set at construction is replaced, so Exchange accounts
	                    // reach the EAS service with the account-create action instead.
	                    restore.setAction("com.htc.android.mail.eassvc.account.CREATE");
	                    restore.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");
	                    // Runs after restoreAccount and replaces the accountType, username and
	                    // password extras with the EAS values stored for the same index.
	                    restoreEasAccount(restore, i);
	                } else {
	                    restore.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.SetupAccountIntentService");
	                }
	                // Both helpers return true for any non-null Intent, so in practice only
	                // restoreAccount decides whether the service starts.
	                if(restoreUiSettings(restore, i)){
	                    if (restoreDbVersion(restore, i)){
	                        // The flag is tied to index count - 1; if that index is skipped, no
	                        // started intent carries it.
	                        if (i == count - 1) {
	                            restore.putExtra("restore_last_account", true);
	                        }
	                        // Started only after all extras are in place; each accepted account
	                        // goes through its own service call.
	                        context.startService(restore); 
	                    }
	                }
	            }
	        }
	        if (count > 0) { if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "------------------------------------------------------"); }
	    } catch (Exception e1) {
		    e1.printStackTrace();
		}
	    
		long done = 0;
		if (DebugFlags.debugLog) done = System.currentTimeMillis();
		if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "restoreAccounts() takes " + (done-s) + " ms.");   
	}
	
    /**
     * Reads the keys written by backupAccount for index into restore's extras and returns true, or
     * returns false without adding anything when the email or password is missing or the stored
     * protocol and group are not supported. Missing ints default to -1, except the auto-download
     * and subject flags, which default to 0.
     */
    private boolean restoreAccount(Intent restore, int index) {
        if(restore == null) return false;
        String name = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "name_" + index, null);
        String emailAddress = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "emailaddress_" + index, null);
        // Only a missing email or password rejects the index; other missing values are passed on
        // as null or -1.
        if (null == emailAddress) {
            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "emailAddress = null");
            return false;
        }
        String username = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "username_" + index, null);
        String password = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "password_" + index, null);
        if (null == password) {
            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "password = null");
            return false;
        }
        String outUsername = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "outUsername_" + index, null);
        String outPassword = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "outPassword_" + index, null);
        String provider = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "provider_" + index, null);
        String providerGroup = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "provider_group_" + index, null);
        String accountType = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "accountType_" + index, null);
        String inServer = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "inserver_" + index, null);
        String outServer = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "outserver_" + index, null); 
        int inPort = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "inport_" + index, -1);
        int outPort = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "outport_" + index, -1);
        int smtpAuth = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "smtpauth_" + index, -1);
        int securityTypeIn = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "security_type_in_" + index, -1);
        int securityTypeOut = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "security_type_out_" + index, -1);
        int protocolType = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "protocol_type_" + index, -1);
        String description = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "description_" + index, null);
        
        // Support is checked against the device being restored, so an account accepted at backup
        // time can still be rejected here.
        if (Account.isAccountTypeSupported(this.context, protocolType, providerGroup)) {
            restore.putExtra("name", name);
            // The email and both passwords are reversed with unscrambleString, the counterpart of
            // the scrambleString used in backupAccount.
            restore.putExtra("emailaddress", Account.unscrambleString(emailAddress));
            restore.putExtra("username", username);
            restore.putExtra("password", Account.unscrambleString(password));
            restore.putExtra("outUsername", outUsername);
            restore.putExtra("outPassword", Account.unscrambleString(outPassword));
            restore.putExtra("provider", provider);
            restore.putExtra("provider_group", providerGroup);
            restore.putExtra("accountType", accountType);
            restore.putExtra("inserver", inServer);
            restore.putExtra("outserver", outServer);
            restore.putExtra("inport", inPort);
            restore.putExtra("outport", outPort);
            restore.putExtra("smtpauth", smtpAuth);
            restore.putExtra("security_type_in", securityTypeIn);
            restore.putExtra("security_type_out", securityTypeOut);
            restore.putExtra("protocol_type", protocolType);
            restore.putExtra("description", description);
            
            // restore general settings
            int fontSize = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "font_size_" + index, -1);
            int useSignature = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "use_signature_" + index, -1);
            String signature = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "signature_" + index, null);
            int defaultAccount = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "default_account_" + index, -1);
            int attachmentCache = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "attachment_cache_new_" + index, -1);
            // -1 means the new key is absent, so the legacy value is converted through
            // StorageControl.resolveStorageMode.
            if (attachmentCache < 0) {
                int legacyStorageMode = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "attachment_cache_" + index, -1);
                attachmentCache = StorageControl.resolveStorageMode(context, legacyStorageMode);
            }

            int askBeforeDelete = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "ask_before_delete_" + index, -1);
            int previewLineNum = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "preview_line_num_" + index, -1);
            int showThreadedView = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "show_threaded_view_" + index, -1);
            restore.putExtra("font_size", fontSize);
            restore.putExtra("use_signature", useSignature);
            restore.putExtra("signature", signature);
            restore.putExtra("default_account", defaultAccount);
            restore.putExtra("attachment_cache", attachmentCache);
            restore.putExtra("ask_before_delete", askBeforeDelete);
            restore.putExtra("preview_line_num", previewLineNum);
            restore.putExtra("show_threaded_view", showThreadedView);
            
            // restore sync, send & receive settings
            int peakOnFrequency = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_on_frequency_" + index, -1);
            int peakDay = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_day_" + index, -1);
            int peakStart = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_start_" + index, -1);
            int peakEnd = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_end_" + index, -1);
            int peakOffFrequency = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_off_frequency_" + index, -1);
            int fetchMailType = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "fetch_mail_type_" + index, -1);
            int fetchMailNum = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "fetch_mail_num_" + index, -1);
            int fetchMailDays = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "fetch_mail_days_" + index, -1);
            int refreshOnOpen = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "refresh_on_open_" + index, -1);
            int forwardWithAttach = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "forward_with_attach_" + index, -1);
            int syncDeleteFromServer = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "sync_delete_from_server_" + index, -1);
            int sizeLimit = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "size_limit_" + index, -1);
            int replyWithOriginalText = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "reply_with_original_text_" + index, -1);
            int downloadWhenScroll = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "download_mail_when_scroll_" + index, -1);
            int alwaysBccMe = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "always_bcc_me_" + index, -1);
            int deleteOnServer = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "delete_on_server_" + index, -1);
            // These three default to 0 rather than -1 when their keys are absent.
            int autoDownloadSize = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "auto_download_size_" + index, 0);
            int autoDownloadOnWifi = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "auto_download_on_wifi_" + index, 0);
            int showSubjectInPrimaryView = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "show_subject_in_primary_view_" + index, 0);
            restore.putExtra("peak_on_frequency", peakOnFrequency);
            restore.putExtra("peak_day", peakDay);
            restore.putExtra("peak_start", peakStart);
            restore.putExtra("peak_end", peakEnd);
            restore.putExtra("peak_off_frequency", peakOffFrequency);
            restore.putExtra("fetch_mail_type", fetchMailType);
            restore.putExtra("fetch_mail_num", fetchMailNum);
            restore.putExtra("fetch_mail_days", fetchMailDays);
            restore.putExtra("refresh_on_open", refreshOnOpen);
            restore.putExtra("forward_with_attach", forwardWithAttach);
            restore.putExtra("sync_delete_from_server", syncDeleteFromServer);
            restore.putExtra("size_limit", sizeLimit);
            restore.putExtra("reply_with_original_text", replyWithOriginalText);
            restore.putExtra("download_mail_when_scroll", downloadWhenScroll);
            restore.putExtra("always_bcc_me", alwaysBccMe);
            restore.putExtra("delete_on_server", deleteOnServer);
            restore.putExtra("auto_download_size", autoDownloadSize);
            restore.putExtra("auto_download_on_wifi", autoDownloadOnWifi);
            restore.putExtra("show_subject_in_primary_view", showSubjectInPrimaryView);
            
            // restore notification settings
            int emailNotifications = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "email_notifications_" + index, -1);
            int notificationSound = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "notification_sound_" + index, -1);
            int notificationVibrate = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "notification_vibrate_" + index, -1);
            String ringtone = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "notification_ringtone_" + index, null);
            // Turns the saved ringtone into a URI valid on this device. An empty or missing value
            // stays empty, and the default notification maps to the default URI. Any other value
            // is first looked up as an audio content URI.
            if (ringtone == null || ringtone.isEmpty()) {
                ringtone = "";
            } else {
                if (MailRingtoneUtil.isDefaultNotification(ringtone)) {
                    ringtone = MailRingtoneUtil.getDefaultNotificationUri();
                } else {
                    Uri uri = MailRingtoneUtil.getAudioContentUri(this.context.getContentResolver(), ringtone);
                    ringtone = (uri != null)? uri.toString() : "";
                    // Falls back first to the current email sound setting and then to the default
                    // notification URI, so a sound missing on this device is replaced rather than
                    // left empty.
                    if (ringtone == null || ringtone.isEmpty()) {
                        ringtone = MailRingtoneUtil.getEmailSoundSetting(getApplicationContext());
                    }
                    if (ringtone == null || ringtone.isEmpty()) {
                        ringtone = MailRingtoneUtil.getDefaultNotificationUri();
                    }
                    // A non-default choice is finally resolved to an audio file URI; if that
                    // lookup fails, the ringtone ends up as an empty string.
                    if (!MailRingtoneUtil.isDefaultNotification(ringtone)) {
                        uri = MailRingtoneUtil.getAudioFileUri(this.context.getContentResolver(), ringtone);
                        ringtone = (uri != null)? uri.toString() : "";
                    }
                }
            }
            restore.putExtra("email_notifications", emailNotifications);
            restore.putExtra("notification_sound", notificationSound);
            restore.putExtra("notification_vibrate", notificationVibrate);
            restore.putExtra("notification_ringtone", ringtone);
            
            if (DebugFlags.sensitiveLog) {
                Logger.d("MailBackupAgent", "Restore Account Data:");
                Logger.d("MailBackupAgent", "name            = " + name);
                Logger.d("MailBackupAgent", "emailaddress    = " + emailAddress);
                Logger.d("MailBackupAgent", "username        = " + username);
                Logger.d("MailBackupAgent", "password        = " + (password != null ? "******" : null));
                Logger.d("MailBackupAgent", "outusername     = " + outUsername);
                Logger.d("MailBackupAgent", "outpassword     = " + (outPassword != null ? "******" : null));
                Logger.d("MailBackupAgent", "provider        = " + provider);
                Logger.d("MailBackupAgent", "providerGroup   = " + providerGroup);
                Logger.d("MailBackupAgent", "accountType     = " + accountType);
                Logger.d("MailBackupAgent", "inserver        = " + inServer);
                Logger.d("MailBackupAgent", "outserver       = " + outServer);
                Logger.d("MailBackupAgent", "inport          = " + inPort);
                Logger.d("MailBackupAgent", "outport         = " + outPort);
                Logger.d("MailBackupAgent", "smtpauth        = " + smtpAuth);
                Logger.d("MailBackupAgent", "securityTypeIn  = " + securityTypeIn);
                Logger.d("MailBackupAgent", "securityTypeOut = " + securityTypeOut);
                Logger.d("MailBackupAgent", "protocolType    = " + protocolType);
                Logger.d("MailBackupAgent", "description     = " + description);
                Logger.d("MailBackupAgent", "Restore General settings:");
                Logger.d("MailBackupAgent", "fontSize        = " + fontSize);
                Logger.d("MailBackupAgent", "useSignature    = " + useSignature);
                Logger.d("MailBackupAgent", "signature       = " + signature);
                Logger.d("MailBackupAgent", "defaultAccount  = " + defaultAccount);
                Logger.d("MailBackupAgent", "attachmentCache = " + attachmentCache);
                Logger.d("MailBackupAgent", "askBeforeDelete = " + askBeforeDelete);
                Logger.d("MailBackupAgent", "previewLineNum  = " + previewLineNum);
                Logger.d("MailBackupAgent", "showThreadView  = " + showThreadedView);
                Logger.d("MailBackupAgent", "Restore Sync, Send & Receive settings:");
                Logger.d("MailBackupAgent", "peakOn               = " + peakOnFrequency);
                Logger.d("MailBackupAgent", "peakDay              = " + peakDay);
                Logger.d("MailBackupAgent", "peakStart            = " + peakStart);
                Logger.d("MailBackupAgent", "peakEnd              = " + peakEnd);
                Logger.d("MailBackupAgent", "peakOff              = " + peakOffFrequency);
                Logger.d("MailBackupAgent", "fetchMailType        = " + fetchMailType);
                Logger.d("MailBackupAgent", "fetchMailNum         = " + fetchMailNum);
                Logger.d("MailBackupAgent", "fetchMailDays        = " + fetchMailDays);
                Logger.d("MailBackupAgent", "refreshOnOpen        = " + refreshOnOpen);
                Logger.d("MailBackupAgent", "forwardWithAttch     = " + forwardWithAttach);
                Logger.d("MailBackupAgent", "syncDeleteFromServer = " + syncDeleteFromServer);
                Logger.d("MailBackupAgent", "sizeLimit            = " + sizeLimit);
                Logger.d("MailBackupAgent", "replyWithOriText     = " + replyWithOriginalText);
                Logger.d("MailBackupAgent", "downloadWhenScroll   = " + downloadWhenScroll);
                Logger.d("MailBackupAgent", "alwaysBccMe          = " + alwaysBccMe);
                Logger.d("MailBackupAgent", "deleteOnServer       = " + deleteOnServer);
                Logger.d("MailBackupAgent", "autoDownloadSizeIndex = " + autoDownloadSize);
                Logger.d("MailBackupAgent", "autoDownloadOnWifi   = " + autoDownloadOnWifi);
                Logger.d("MailBackupAgent", "showSubjectInPrimaryView = " + showSubjectInPrimaryView);
                Logger.d("MailBackupAgent", "Restore Notification settings:");
                Logger.d("MailBackupAgent", "showNotifications   = " + emailNotifications);
                Logger.d("MailBackupAgent", "notificationSound   = " + notificationSound);
                Logger.d("MailBackupAgent", "notificationVibrate = " + notificationVibrate);
                Logger.d("MailBackupAgent", "notificationRingtone = " + ringtone);
            }
            return true;
        }
        return false;
    }
	
	/**
	 * Adds the EAS-only extras for index. The sync flags and update-on-open default to true, and
	 * setDefaultAccount defaults to false, when their keys are absent. Email and password are
	 * unscrambled only when present.
	 */
	private void restoreEasAccount(Intent restore, int index) {
	    if (restore == null) return;
        String accountType = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "accountType_" + index, null);
        String displayName = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "displayName_" + index, null);
        String emailAddr = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "emailAddr_" + index, null);
        // emailAddr_ is a separate key from emailaddress_, so it gets its own null check before
        // unscrambling.
        if (emailAddr != null) emailAddr = Account.unscrambleString(emailAddr);
        String serverAddr = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "serverAddr_" + index, null);
        String easDomain = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "domain_" + index, null);
        String userName = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "username_" + index, null);
        String password = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "password_" + index, null);
        if (password != null) password = Account.unscrambleString(password);
        // Defaults to false, i.e. no SSL, when the key is absent.
        Boolean useSSL = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "useSSL_" + index, false);
        String protocol = SharedPreferencesUtil.getStringValue(this.context, "backup_accounts", "eas_svr_protocol_" + index, null); 

        restore.putExtra("accountType", accountType);
        restore.putExtra("displayName", displayName);
        restore.putExtra("emailAddr", emailAddr);
        restore.putExtra("serverAddr", serverAddr);
        restore.putExtra("domain", easDomain);
        restore.putExtra("username", userName);
        restore.putExtra("password", password);
        restore.putExtra("useSSL", useSSL);
        restore.putExtra("eas_svr_protocol", protocol);
        
        // Defaults of true mean a backup without these keys restores with all four syncs on.
        Boolean syncContact = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "syncContacts_" + index, true);
        Boolean syncCalendar = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "syncCalendar_" + index, true);
        Boolean syncMail = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "syncMail_" + index, true);
        Boolean syncTasks = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "syncTasks_" + index, true);
        Boolean setDefaultAccount = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "setDefaultAccount_" + index, false);
        Boolean updateWhenOpen = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "update_when_open_" + index, true);
        restore.putExtra("syncContacts", syncContact);
        restore.putExtra("syncCalendar", syncCalendar);
        restore.putExtra("syncMail", syncMail);
        restore.putExtra("syncTasks", syncTasks);
        restore.putExtra("setDefaultAccount", setDefaultAccount);
        restore.putExtra("update_when_open", updateWhenOpen);
        
        // Each option falls back to the value a fresh EASOptions(-1.0) already holds, so absent
        // keys keep those defaults instead of becoming 0.
        EASOptions options = new EASOptions(-1.0);
        options.syncSchedule = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "syncSchedule_" + index, options.syncSchedule);
        options.peakSchedule = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_time_" + index, options.peakSchedule);
        options.offPeakSchedule = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "off_peak_time_" + index, options.offPeakSchedule);
        options.peakDays = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_days_" + index, options.peakDays);
        options.disableAtXMode = SharedPreferencesUtil.getBooleanValue(this.context, "backup_accounts", "sync_while_roaming_" + index, options.disableAtXMode);
        options.conflictResolving = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "conflict_resolving_" + index, options.conflictResolving);
        options.mailTruncateSize = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "mail_truncation_size_" + index, options.mailTruncateSize);
        options.mailTruncateMimeSize = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "mail_truncation_mime_size_" + index, options.mailTruncateMimeSize);
        options.mailBodyType = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "mail_body_type_" + index, options.mailBodyType);
        options.mailAttachmentOpt = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "mail_attachment_opt_" + index, options.mailAttachmentOpt);
        options.calFilter = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "cal_filter_type_" + index, options.calFilter);
        options.calBodyFormat = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "cal_body_format_" + index, options.calBodyFormat);
        options.taskFilterType = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "task_filter_type_" + index, options.taskFilterType);
        options.peakTimeStart = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_time_start_" + index, options.peakTimeStart);
        options.peakTimeEnd = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "peak_time_end_" + index, options.peakTimeEnd);
        // The whole options object travels as one extra.
        restore.putExtra("eas_options", options);
        
        if (DebugFlags.sensitiveLog) {
            Logger.v("MailBackupAgent", "Restore EAS Account options:");
            Logger.v("MailBackupAgent", "accountType             = " + accountType);
            Logger.v("MailBackupAgent", "displayName             = " + displayName);
            Logger.v("MailBackupAgent", "emailAddress            = " + emailAddr);
            Logger.v("MailBackupAgent", "serverAddr              = " + serverAddr);
            Logger.v("MailBackupAgent", "easDomain               = " + easDomain);
            Logger.v("MailBackupAgent", "userName                = " + userName);
            Logger.v("MailBackupAgent", "useSSL                  = " + useSSL);
            Logger.v("MailBackupAgent", "easProtocol             = " + protocol);
            Logger.v("MailBackupAgent", "syncContact             = " + syncContact);
            Logger.v("MailBackupAgent", "syncCalendar            = " + syncCalendar);
            Logger.v("MailBackupAgent", "syncMail                = " + syncMail);
            Logger.v("MailBackupAgent", "syncTask                = " + syncTasks);
            Logger.v("MailBackupAgent", "isDefaultaccount        = " + setDefaultAccount);
            Logger.v("MailBackupAgent", "updateWhenOpen          = " + updateWhenOpen);
            Logger.v("MailBackupAgent", "syncSchedule            = " + options.syncSchedule);
            Logger.v("MailBackupAgent", "syncSchedulePeak        = " + options.peakSchedule);
            Logger.v("MailBackupAgent", "syncScheduleOffPeak     = " + options.offPeakSchedule);
            Logger.v("MailBackupAgent", "peakDays                = " + options.peakDays);
            Logger.v("MailBackupAgent", "syncWhileRoaming        = " + options.disableAtXMode);
            Logger.v("MailBackupAgent", "conflictResolving       = " + options.conflictResolving);
            Logger.v("MailBackupAgent", "mailTruncationSize      = " + options.mailTruncateSize);
            Logger.v("MailBackupAgent", "mailTruncationMimeSize  = " + options.mailTruncateMimeSize);
            Logger.v("MailBackupAgent", "mailBodyType            = " + options.mailBodyType);
            Logger.v("MailBackupAgent", "mailAttachmentOpt       = " + options.mailAttachmentOpt);
            Logger.v("MailBackupAgent", "calFilterType           = " + options.calFilter);
            Logger.v("MailBackupAgent", "calBodyFormat           = " + options.calBodyFormat);
            Logger.v("MailBackupAgent", "taskFilterType          = " + options.taskFilterType);
            Logger.v("MailBackupAgent", "peakTimeStart           = " + options.peakTimeStart);
            Logger.v("MailBackupAgent", "peakTimeEnd             = " + options.peakTimeEnd);
        }
    }

    /**
     * Adds sort, filter and search extras; sort and search default to -1 and filter to 0 when
     * missing. Returns false only for a null Intent, which restoreAccounts2 does not pass since it
     * builds each one with new.
     */
    private boolean restoreUiSettings(Intent uiSetting, int index) {
        if(uiSetting != null){
            int sortBy = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "sort_" + index, -1);
            int filterBy = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "filterby_" + index, 0);
            int searchOptions = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "search_options_" + index, -1);
            
            uiSetting.putExtra("sort", sortBy);
            uiSetting.putExtra("search_options", searchOptions);
            uiSetting.putExtra("filterby", filterBy);
            
            if (DebugFlags.debugLog) {
                Logger.d("MailBackupAgent", "Restore Other UI settings:");
                Logger.d("MailBackupAgent", "sortBy        => " + sortBy);
                Logger.d("MailBackupAgent", "filterBy      => " + filterBy);
                Logger.d("MailBackupAgent", "searchOptions = " + searchOptions);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Copies the DB version that backupMail stored into the Intent; -1 when the key is absent.
     */
    private boolean restoreDbVersion(Intent dbSetting, int index){
        if(dbSetting != null){
            // Stored once per backup rather than per index, so every restored account receives the
            // same value.
            int dbVersion = SharedPreferencesUtil.getIntValue(this.context, "backup_accounts", "backup_mail_db_version", -1);
            
            dbSetting.putExtra("backup_mail_db_version", dbVersion);
            
            if (DebugFlags.debugLog) {
                Logger.d("MailBackupAgent", "Restore DB version:");
                Logger.d("MailBackupAgent", "dbVersion = " + dbVersion);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Starts the frequent-contacts restore service with no extras, after all account services have
     * been started by restoreAccounts2.
     */
    private void restoreFrequentContacts() {
        Intent restore = new Intent("com.htc.android.mail.mailservice.RestoreIntentService.RESTORE_FREQUENT_CONTACTS");
        restore.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.RestoreIntentService");
        context.startService(restore);
    }
    
    /**
     * Returns -1 when backup_time is absent, otherwise the checksum of the stored time computed
     * exactly as at backup. A -1 in the state file makes any valid checksum on the next onBackup
     * count as changed.
     */
    private long restoreTimeChecksum(){
        long checksum = -1L;
        // 0 is treated as the absent marker.
        long time = SharedPreferencesUtil.getLongValue(this.context, "backup_accounts", "backup_time", 0);
        if(time == 0){
            if (DebugFlags.debugLog) Logger.d("MailBackupAgent", "Cann't restore last backup time.");
        } else {
            checksum  = computeTimeChecksum(time);
        }
        return checksum;
    }
	
}
