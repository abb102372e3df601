/*
 * Brings stored EAS data up to the current data version, recorded as a number in a properties file
 * under the app's private "config" directory. onUpgrade reads that number. When it is missing or
 * unreadable, it checks an older binary VERSION file. A value from 0 to 99 there triggers a
 * one-time migration of mailbox, account and colour data, after which 100 is recorded. upgradeStep
 * then moves the data to 150. If neither file yields a usable version, the data is treated as new
 * and 150 is written directly. Every failure is printed and swallowed, so onUpgrade never throws
 * to its caller.
 */
package com.htc.android.mail.eassvc.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.calendar.CalendarUris;
import com.htc.android.mail.eassvc.core.TaskSyncSource;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.content.ContentUris2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class handles the upgrade of stored EAS data between versions.
 */
public class VersionUtil
{
    private static final String TAG = "VersionUtil";

    /**
     * Name of the properties file holding the data version under KEY_EAS_VERSION. The same String
     * constant is also the monitor that readEasVersion and writeEasVersion lock on, so a read
     * cannot see a half-written file.
     */
    private static final String EAS_VERSION_FILE = "EAS_VERSION";
    private static final String KEY_EAS_VERSION = "EASVersion";
    /**
     * True while onUpgrade runs; it is written only while holding lock.
     */
    private static boolean isFOTAing = false;
    /**
     * Older file holding a raw binary int rather than a properties entry; readVersion reads it and
     * deleteVersionFile removes it.
     */
    private static final String VERSION_FILE = "VERSION";
    private static Object lock = new Object();
    /**
     * -1 means no readable version, 100 is recorded after the one-time migration, and 150 is the
     * target version.
     */
    private static final int INVALID_VERSION = -1;
    private static final int VERSION_UPGRADE_100 = 100;
    private static final int LATEST_EAS_VERSION = 150;

    private static void setIsFOTAing(boolean isFOTAing)
    {
        synchronized (lock)
        {
            EasLog.log (TAG, "setIsFOTAing: " + isFOTAing);
            VersionUtil.isFOTAing = isFOTAing;
        }
    }

    /**
     * Declared synchronized on the class, so concurrent calls run one after another rather than
     * interleaving their file writes.
     */
    public synchronized static void onUpgrade(Context context) {
        setIsFOTAing (true);
        
        try
        {
            int preVersion = readEasVersion (context);
            EasLog.log (TAG, "onUpgrade: current version="+preVersion+
                    ", latest version="+LATEST_EAS_VERSION);
            // Up-to-date, exit immediately
            if (preVersion == LATEST_EAS_VERSION) return;

            // Example: the EAS file is missing (-1) and VERSION holds 42, so the migration runs
            // and 100 is saved. If VERSION is also missing, or holds 100 or more, 150 is saved and
            // nothing is migrated.
            if (isVersionUnknown(preVersion)) { // for version before fota
                if(isPreFotaVersion(context)) {
                    handleFotaFirstHms(context); // To handle fota
                    // Saving 100 before upgradeStep means a crash inside upgradeStep leaves a
                    // known version, so the migration is not repeated on the next run.
                    preVersion = VERSION_UPGRADE_100;
                    writeEasVersion(context, preVersion);
                } else {
                    EasLog.log (TAG, "onUpgrade: EAS first launch.");
                    writeEasVersion (context, LATEST_EAS_VERSION);
                    return;
                }
            }// end of if (isVersionUnknown (preVersion))
            
            // Step size: isNeedUpgrade compares against 100 + 50 = 150, and upgradeStep adds 50
            // when that check passes.
            int currentVersionUpgradeProgress = 50;

            upgradeStep(context, preVersion, currentVersionUpgradeProgress);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            // Runs on every exit, including the early returns above, so the flag never stays true.
            setIsFOTAing (false);
        }
    }

    /**
     * Returns -1 when the file is absent or cannot be parsed; callers treat -1 as "no version
     * yet".
     */
    private static int readEasVersion (final Context context) {
        File file = getConfigFile(context, EAS_VERSION_FILE);
        if (!file.exists()) return -1;

        int result = -1;
        synchronized (EAS_VERSION_FILE) {
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream (file);
                props.load (fis);
                String version = (String) props.get (KEY_EAS_VERSION);
                // A missing key gives null, and parseInt(null) throws NumberFormatException before
                // result is assigned, so result stays -1.
                result = Integer.parseInt (version);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (fis != null) {
                    try {fis.close ();} catch (IOException ex) {ex.printStackTrace();}
                }
            }
        }
        
        return result;
    }
    
    /**
     * Replaces the file's contents with a single key. A write failure is only printed, and the log
     * line below still reports the version as set.
     */
    private static void writeEasVersion (Context context, int version) {
        File file = getConfigFile(context, EAS_VERSION_FILE);
        synchronized (EAS_VERSION_FILE) {
            Properties props = new Properties();
            FileOutputStream fos = null;
            try {
                props.put(KEY_EAS_VERSION, Integer.toString(version));
                fos = new FileOutputStream(file);
                props.store (fos, null);
            }
            catch (Exception ex) { ex.printStackTrace(); }
            finally {
                if (fos != null) {
                    try { fos.close (); } catch (IOException ex) { ex.printStackTrace (); }
                }
            }
        }
        EasLog.log (TAG, "setVersion: version=" + version);
    }

    private static File getConfigFile (Context context, String fileName) {
        // getDir creates the private directory when it does not exist yet, so callers only have to
        // check the file itself.
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        return new File (dir, fileName);
    }

    /* FOTA */
    private static boolean isVersionUnknown (int ver)
    {
        return (ver == INVALID_VERSION);
    }
    
    private static boolean isPreFotaVersion (Context context) {
        boolean isPre = false;
        int version = readVersion(context);
        // Only values from 0 to 99 count as the older format; -1 (missing or unreadable file) and
        // anything from 100 upward do not.
        if(version > INVALID_VERSION && version < VERSION_UPGRADE_100) {
            isPre = true;
        }
        return isPre;
    }

    /**
     * Reads the first four bytes of the file as a big-endian int. A missing file, or one shorter
     * than four bytes (EOFException), yields -1.
     */
    private static int readVersion (Context context) {
        File file = getConfigFile(context, VERSION_FILE);
        int version = -1;
        if (file.exists()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
                version = in.readInt();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (in != null) {
                    try {in.close();} catch (IOException e) {e.printStackTrace();}
                }
            }
        } 
        return version;
    }

    private static void deleteVersionFile (Context context) {
        File file = getConfigFile(context, VERSION_FILE);
        if (file != null) {
            if (file.exists()) {
                // Once the file is removed, isPreFotaVersion returns false from then on, so this
                // file cannot trigger the migration again.
                file.delete();
            }
        }
    }

    /**
     * Returns the version after the step, writing it to disk when the step ran. Example:
     * preVersion 100 with a step of 50 gives 150 and saves 150, while 150 or higher is returned
     * unchanged.
     */
    private static int upgradeStep (Context context, int preVersion
            , int currentVersionUpgradeProgress) {
        // perform upgrade operations
        if (isNeedUpgrade(preVersion, currentVersionUpgradeProgress)) {
            // Under either customization check the EAS admin is left as it is, but the version is
            // still advanced below, so the step is not retried.
            if (MailAccountCustomization.isVzwSku() || MailAccountCustomization.shouldShowSetupWizardIcon()) {
                EasLog.log(TAG, "checkAndHandleFotaTo150 : Skip due to VZW sku." + preVersion);
            } else {
                ProvisionUtil.disableEasAdmin (context);
            }

            preVersion += 50;
            VersionUtil.writeEasVersion(context, preVersion);
        }
        return preVersion;
    }

    /**
     * Runs the step when currentVersion is below 100 + versionupgrdeStep. Example: 100 < 150 gives
     * true, while 150 < 150 gives false.
     */
    private static boolean isNeedUpgrade(int currentVersion, int versionupgrdeStep) {
        boolean rv = false;
        versionupgrdeStep += VERSION_UPGRADE_100;

        if (currentVersion < versionupgrdeStep) {
            EasLog.log(TAG, "isNeedUpgrade: Perform " + currentVersion + " operation to " + versionupgrdeStep);
            rv = true;
        } else {
            EasLog.log(TAG, "isNeedUpgrade: Skip " + currentVersion + " operation to " + versionupgrdeStep);
        }

        return rv;
    }

    /**
     * The VERSION file is deleted only after the three data updates. Each update catches its own
     * errors, so the file is removed even if one of them fails.
     */
    private static void handleFotaFirstHms (Context context) {
        EasLog.log(TAG, "> handleFotaFirstHMS");
        disableEasOutboxSync(context);
        setEasAttachSizeToDb(context);
        updateAccountColors (context);
        deleteVersionFile(context);
        EasLog.log(TAG, "< handleFotaFirstHMS");
    }
    
    private static void disableEasOutboxSync(Context context) {
        EasLog.log(TAG, "> disableEASOutboxSync");
        Cursor cursor = null;
        try{
            // Selects account ids whose _protocol is 4; the same filter is used in the other
            // account loops below.
            cursor = context.getContentResolver().query(MailProviderContract.accounts, new String[]{"_id"}, "_protocol=4", null, null);
            if (cursor != null) {
                ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    ContentValues values = new ContentValues();
                    values.put("_enablesync", 0);
                    // Builds one update per account, setting _enablesync to 0 on that account's
                    // mailboxes whose _type is 6. The id is a long, so concatenating it into the
                    // selection produces a plain numeric literal.
                    String selection = "_account='"+id+"' AND _type = '" + 6 +"'";
                    ContentProviderOperation.Builder opb = ContentProviderOperation.newUpdate(MailProviderContract.mailboxes);
                    opb.withValues(values);
                    opb.withSelection(selection, null);
                    opArray.add(opb.build());
                }
                // With no matching accounts no batch is sent, since applyBatch would have nothing
                // to do.
                if(opArray != null && opArray.size() > 0) {
                    context.getContentResolver().applyBatch("mail", opArray);
                }
            } else {
                EasLog.log(TAG, "disableEASOutboxSync: cursor is null");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        EasLog.log(TAG, "< disableEASOutboxSync");
    }
    
    private static void setEasAttachSizeToDb(Context context) {
        EasLog.log(TAG, "> setEASAttachSizeFromOptionToDB");
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(MailProviderContract.accounts, new String[]{"_id"}, "_protocol=4", null, null);
            if (cursor != null) {
                ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
                while (cursor.moveToNext()) {
                    long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    EasLog.log(TAG, "setEASAttachSizeFromOptionToDB : "+accountId);
                    // Accounts with no Account object or no EAS options are skipped, so their rows
                    // keep whatever _autoDownloadAttach value they already had.
                    Account account = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
                    if(account != null) {
                        EASOptions easoptions = account.getEasOptions();
                        if (easoptions != null) {
                            ContentValues values = new ContentValues();
                            // Copies the attachment option held in the account's EAS options into
                            // the account row's _autoDownloadAttach column.
                            values.put("_autoDownloadAttach", easoptions.mailAttachmentOpt);
                            EasLog.log(TAG, "setEASAttachSizeFromOptionToDB : "+easoptions.mailAttachmentOpt);
                            String selection = "_id='"+accountId+"'";
                            ContentProviderOperation.Builder opb = ContentProviderOperation.newUpdate(MailProviderContract.accounts);
                            opb.withValues(values);
                            opb.withSelection(selection, null);
                            opArray.add(opb.build());
                        }
                    }
                }
                if(opArray != null && opArray.size() > 0) {
                    context.getContentResolver().applyBatch("mail", opArray);
                }
            } else {
                EasLog.log(TAG, "setEASAttachSizeFromOptionToDB: cursor is null");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        EasLog.log(TAG, "< setEASAttachSizeFromOptionToDB");
    }

    /**
     * For each account whose _protocol is 4, sets the colour in the task and calendar providers,
     * matching rows by the account's email address and type. An empty cursor makes moveToFirst
     * false, so no batch is sent.
     */
    public static void updateAccountColors (Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MailUris.ACCOUNTS_URI, new String[] {
                "_id", "_emailaddress", "_colorIdx", "_accountType"
            }, " _protocol=?", new String[] {
                Integer.toString(4)
            }, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    EasLog.log(TAG, "onUpgrade:perform currentVersionUpgradeProgress: has account");
                    Uri taskUri = ContentUris2.getContentUri("com.htc.android.mail");
                    ArrayList<ContentProviderOperation> taskContentProviderOperations = new ArrayList<ContentProviderOperation>();
                    ArrayList<ContentProviderOperation> calendarContentProviderOperations = new ArrayList<ContentProviderOperation>();
                    do {
                        cursor.getLong(0);
                        String easName = cursor.getString(1);
                        int colorIdx = cursor.getInt(2);
                        String easType = cursor.getString(3);

                        // One colour value, converted from the stored index, is shared by the task
                        // and calendar updates so both providers show the same colour.
                        int color = AccountBuilder.colorFromIndex(colorIdx);
                        
                        // update task account color
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate (
                                TaskSyncSource.buildSyncAdapterUri(taskUri, null, null));
                        builder.withSelection ("accountName =? AND accountType =?", new String[] {
                                easName, easType
                        });
                        builder.withValue ("AccountColor", color);
                        taskContentProviderOperations.add(builder.build());

                        // update calendar account color
                        builder = ContentProviderOperation.newUpdate(
                                CalendarUris.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, easName, easType));
                        builder.withSelection("account_name =? AND account_type =?", new String[] {
                                easName, easType
                        });
                        builder.withValue("calendar_color", color);
                        calendarContentProviderOperations.add(builder.build());

                    } while (cursor.moveToNext());

                    // Task updates are applied first. If that batch throws, the catch below skips
                    // the calendar batch, so calendar colours stay unchanged.
                    context.getContentResolver ().applyBatch ("com.htc.task.dm", taskContentProviderOperations);
                    context.getContentResolver ().applyBatch ("com.android.calendar", calendarContentProviderOperations);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if ((null != cursor) && !cursor.isClosed()) cursor.close();
        }
    }
}
