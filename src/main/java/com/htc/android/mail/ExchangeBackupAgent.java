/*
 * Backs up and restores the mail app's Exchange-related data through the Android backup framework.
 * onBackup turns each of ten sources (two mail-provider tables, the contact and calendar sync-info
 * tables, four config-directory preference files and the account shared-preferences file) into a
 * temp file made of a 4-byte record count followed by writeUTF strings. It sends that file under
 * its own key when the agent version, content checksum or size differs from the old state.
 * onRestore matches each incoming entity's key, copies its bytes to a temp file with
 * copyBackupToFile, and turns them back into provider inserts, provider updates or rewritten
 * files. Builders and restore branches must agree on field order and count.
 */
package com.htc.android.mail;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Calendar;
import android.util.Log;

import com.htc.android.mail.eassvc.core.MailSyncSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.CRC32;

public class ExchangeBackupAgent extends BackupAgent {
    final String TAG = "ExchangeBackupAgent";
    /**
     * A compile-time true constant, so every if (LOG) debug line runs; setting it to false makes
     * those branches dead code.
     */
    final boolean LOG = true;
    /**
     * Entity keys. onRestore matches incoming headers against these same strings, so renaming one
     * means entities saved under the old key are no longer recognised and are skipped.
     */
    final String EAS_KEY_ACCOUNT = "key_account";
    final String EAS_KEY_MAILBOX = "key_mailbox";
    final String EAS_KEY_EASSYNCINFO_CONTACT_DB = "key_easSyncInfo_contact";
    final String EAS_KEY_EASSYNCINFO_CALENDAR_DB = "key_easSyncInfo_calendar";
    final String EAS_KEY_DP_CONFIG = "key_dp_config";
    final String EAS_KEY_EAS_OPT = "key_eas_opt";
    final String EAS_KEY_EAS_COLLIDBACKUP = "key_eas_collIdBackup";
    final String EAS_KEY_EAS_MAIL = "key_eas_mail";
    final String EAS_KEY_EAS_GLOBALINFO = "key_eas_globalInfo";
    final String EAS_KEY_ACCOUNT_XML = "account_xml";
    /**
     * File names inside the app's private config directory from getDir("config"). Backup sends a
     * section only when its file exists, and restore overwrites the file of the same name.
     */
    final String EAS_FILE_NAME_DP_CONFIG = "dp_config.prefs";
    final String EAS_FILE_NAME_EAS_OPT = "eas_opt.prefs";
    final String EAS_FILE_NAME_EAS_COLLIDBACKUP = "eas_collIdBackup.prefs";
    final String EAS_FILE_NAME_EAS_MAIL = "eas_mail.prefs";
    final String EAS_FILE_NAME_EAS_GLOBALINFO = "eas_globalInfo.prefs";
    /**
     * Name handed to getSharedPrefsFile to find the account shared-preferences file used by
     * section 10 of both backup and restore.
     */
    final String SHARED_PREF_FILE_NAME_ACCOUNT = "account";
    /**
     * Contacts-provider URI of the sync-info table, queried on backup and updated on restore; the
     * calendar counterpart comes from the Calendar provider class instead.
     */
    final Uri CONTENT_EAS_SYNCINFO_URI = Uri.parse("content://com.android.contacts/easSyncInfo");

    /**
     * Written as the third value of every state record. onBackup resends every entity when the old
     * state's version differs, so changing this forces a full backup on the next run.
     */
    static final int BACKUP_AGENT_VERSION = 0;
    /**
     * Shared by the preference builders; each opens it over its source file, drains it, closes it
     * and sets it back to null.
     */
    private BufferedReader prefReader = null;
    /**
     * Shared by the file-restore branches; each opens it over its target with append off, so the
     * target is replaced rather than extended.
     */
    private BufferedWriter prefWriter = null;
    /**
     * Reassigned to the private config directory before every use, and the five File fields below
     * are rebuilt from it each time, so they carry nothing between calls.
     */
    private File mDataFilePath = null;
    private File dpConfigPreFile;
    private File easOptPreFile;
    private File easCollIdBackupPrefFile;
    private File easMailPreFile;
    private File easGlobalInfoPrefFile;
    private File mailAccountPrefFile;
    /**
     * Sentinel written in place of a null column by the account and mailbox builders. On restore
     * any field equal to it is left out of the ContentValues, so a real value with the same text
     * is dropped as well.
     */
    private String mNull = "_Null_";

    /**
     * Runs ten sections in fixed order; each builds a temp file in the cache directory, decides
     * whether to send it, records state, and deletes the file. Sections 1 to 4 always run;
     * sections 5 to 10 run only when their source file exists.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {

        // Look at the previous backup state to see if we even need to back up
        // the row file again
        long stateSize = -1;
        // Holds the checksum read from the old state; despite its name it is compared with the
        // CRC32 value each builder returns.
        long datafileModifiedRowId = -1;
        int stateVersion = -1;

        if (LOG) Log.d(TAG, "onBackup");

        // Read in the order writeBackupState writes them: 8-byte size, 8-byte checksum, 4-byte
        // version.
        DataInputStream in = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));
        try {
            stateSize = in.readLong();
            datafileModifiedRowId = in.readLong();
            // If the state ends early, values read before the EOFException keep their content and
            // later ones stay -1; a version of -1 never equals BACKUP_AGENT_VERSION, so every
            // section is then sent.
            stateVersion = in.readInt();
        } catch (EOFException eof) {
            // True the first time we back up the data
        }

        // File-Data
        // 1. Account Table
        File tmpFile = File.createTempFile("bkp", null, getCacheDir());
        // The try/finally deletes the temp file even when building or sending throws, so the cache
        // directory does not keep stale copies.
        try {
            FileOutputStream outfStream = new FileOutputStream(tmpFile);
            // Returns the CRC32 of exactly the bytes written to outfStream, so it works as a
            // fingerprint of the whole account table as serialized.
            long mailDBModifiedRowId = buildAccountTabFile(outfStream);
            // Closed before length() is checked and before copyFileToBackup reopens the file for
            // reading.
            outfStream.close();
            // Sent when any of three values differs: agent version, content checksum or file size.
            // On a first backup stateVersion is -1, so the entity always goes out; an unchanged
            // table reproduces the same CRC and length.
            if (stateVersion != BACKUP_AGENT_VERSION || mailDBModifiedRowId != datafileModifiedRowId
                    || tmpFile.length() != stateSize) {

                // Writes a header with this key and the file's full length, then streams the bytes
                // that follow.
                copyFileToBackup(EAS_KEY_ACCOUNT, tmpFile, data);
            }
            // Records this section's size and checksum in newState whether or not the entity was
            // sent.
            writeBackupState(tmpFile.length(), mailDBModifiedRowId, newState);
        } finally {
            tmpFile.delete();
        }

        // 2. MailBox Table
        tmpFile = File.createTempFile("bkp", null, getCacheDir());
        try {
            FileOutputStream outfStream = new FileOutputStream(tmpFile);
            // Same steps as the account section, applied to the mailbox table and its key.
            long mailDBModifiedRowId = buildMailBoxTabFile(outfStream);
            outfStream.close();
            if (stateVersion != BACKUP_AGENT_VERSION || mailDBModifiedRowId != datafileModifiedRowId
                    || tmpFile.length() != stateSize) {

                // Sent under the mailbox key, which onRestore's second branch parses with the
                // eleven-field layout.
                copyFileToBackup(EAS_KEY_MAILBOX, tmpFile, data);
            }
            writeBackupState(tmpFile.length(), mailDBModifiedRowId, newState);
        } finally {
            tmpFile.delete();
        }

        // 3. EasSyncInfo of contact db
        tmpFile = File.createTempFile("bkp", null, getCacheDir());
        try {
            FileOutputStream outfStream = new FileOutputStream(tmpFile);
            // Sync-info rows are written without the null sentinel, so both columns of every row
            // must be non-null for writeUTF to succeed.
            long modifiedRowId = buildEasSyncInfoInContactDB(outfStream);
            outfStream.close();
            if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                    || tmpFile.length() != stateSize) {
                // Restored by updating the contacts sync-info table, not by inserting rows.
                copyFileToBackup(EAS_KEY_EASSYNCINFO_CONTACT_DB, tmpFile, data);
            }
            writeBackupState(tmpFile.length(), modifiedRowId, newState);
        } finally {
            tmpFile.delete();
        }

        // 4. EasSyncInfo of calendar db
        tmpFile = File.createTempFile("bkp", null, getCacheDir());
        try {
            FileOutputStream outfStream = new FileOutputStream(tmpFile);
            // Reads the calendar provider's sync-info table through
            // Calendar.CONTENT_EAS_SYNCINFO_URI; the record format matches the contacts section.
            long modifiedRowId = buildEasSyncInfoInCalendarDB(outfStream);
            outfStream.close();
            if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                    || tmpFile.length() != stateSize) {
                copyFileToBackup(EAS_KEY_EASSYNCINFO_CALENDAR_DB, tmpFile, data);
            }
            writeBackupState(tmpFile.length(), modifiedRowId, newState);
        } finally {
            tmpFile.delete();
        }

        // 5. dp_config prefs
        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
        dpConfigPreFile = new File(this.mDataFilePath, EAS_FILE_NAME_DP_CONFIG);
        // When the file is absent the section is skipped entirely: no entity is sent and no state
        // is written for it.
        if (this.dpConfigPreFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                // Packs the whole text of the file into one writeUTF string under a record count
                // of 1.
                long modifiedRowId = buildDPConfigTabFile(outfStream, dpConfigPreFile);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_DP_CONFIG, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }

        }

        // 6. eas_opt prefs
        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
        easOptPreFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_OPT);
        // Skipped without sending or recording state when eas_opt.prefs does not exist.
        if (this.easOptPreFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                // Same single-record layout as dp_config, built from eas_opt.prefs.
                long modifiedRowId = buildEasOPTTabFile(outfStream, easOptPreFile);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_EAS_OPT, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }
        }

        // 7. eas_collIdBackup prefs
        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
        easCollIdBackupPrefFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_COLLIDBACKUP);
        // Gated on the existence of eas_collIdBackup.prefs, whose text becomes the single record.
        if (this.easCollIdBackupPrefFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                long modifiedRowId = buildEasCollIdBackupTabFile(outfStream,
                        easCollIdBackupPrefFile);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_EAS_COLLIDBACKUP, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }
        }

        // 8. eas_mail prefs
        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
        easMailPreFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_MAIL);
        // The existence of eas_mail.prefs only gates this section; its content comes from
        // MailSyncSource's XML string, not from reading that file.
        if (this.easMailPreFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                // Takes no File argument, unlike the other preference builders.
                long modifiedRowId = buildEasMailTabFile(outfStream);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_EAS_MAIL, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }
        }

        // 9. eas_globalInfo prefs
        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
        easGlobalInfoPrefFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_GLOBALINFO);
        // Gated on eas_globalInfo.prefs, read through the same line-joining builder pattern as the
        // other config files.
        if (this.easGlobalInfoPrefFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                long modifiedRowId = buildEasGlobalInfoTabFile(outfStream, easGlobalInfoPrefFile);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_EAS_GLOBALINFO, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }
        }

        // 10. account.xml prefs
        mailAccountPrefFile = getBaseContext()
                .getSharedPrefsFile(SHARED_PREF_FILE_NAME_ACCOUNT);
        // Uses the account shared-preferences file instead of the config directory; skipped when
        // it does not exist.
        if (this.mailAccountPrefFile.exists()) {
            tmpFile = File.createTempFile("bkp", null, getCacheDir());
            try {
                FileOutputStream outfStream = new FileOutputStream(tmpFile);
                // Stores the text of the shared-preferences file as one string, which restore
                // writes back unchanged.
                long modifiedRowId = buildAccountXMLFile(outfStream, mailAccountPrefFile);
                outfStream.close();
                if (stateVersion != BACKUP_AGENT_VERSION || modifiedRowId != datafileModifiedRowId
                        || tmpFile.length() != stateSize) {
                    copyFileToBackup(EAS_KEY_ACCOUNT_XML, tmpFile, data);
                }
                writeBackupState(tmpFile.length(), modifiedRowId, newState);
            } finally {
                tmpFile.delete();
            }
        }

    }

    /**
     * Handles entities in whatever order the framework delivers them. Each recognised key is
     * copied into one reused temp file in the files directory, parsed and applied, and a state
     * record is written after every entity.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        // Carries the checksum from copyBackupToFile into the state. A branch sets it to -1 when
        // parsing fails, and an entity with an unknown key leaves the previous value in place.
        long modifiedRowId = -1;
        // One temp file is overwritten by every copyBackupToFile call and deleted in the finally
        // block once all entities are done.
        File tmpfile = File.createTempFile("rst", null, getFilesDir());
        if (LOG) Log.d(TAG, "onRestore");
        try {
            // readNextHeader moves to the next entity and returns false at the end; getKey and
            // getDataSize describe the current entity.
            while (data.readNextHeader()) {

                // 1. Account Table
                if (EAS_KEY_ACCOUNT.equals(data.getKey())) {
                    // Copies exactly getDataSize bytes, so the input is at the next header
                    // afterwards. The returned CRC32 equals the one the backup side computed over
                    // the same bytes.
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());

                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);
                    ContentValues values = null;

                    try {
                        // Fields must be read in the order and number buildAccountTabFile wrote
                        // them: 19 strings per row. A count larger than the rows present ends in
                        // EOFException, caught below.
                        int n_accounts = in.readInt();

                        for (int i = 0; i < n_accounts; i++) {
                            values = new ContentValues();

                            // The stored _id is put into values like any other column when it is
                            // not the sentinel.
                            String _id = in.readUTF();
                            // A field equal to the sentinel stays out of values, so the insert
                            // does not set that column.
                            if (!_id.equals(mNull))
                                values.put("_id", _id);

                            String _name = in.readUTF();
                            if (!_name.equals(mNull))
                                values.put("_name", _name);

                            String _emailaddress = in.readUTF();
                            if (!_emailaddress.equals(mNull))
                                values.put("_emailaddress", _emailaddress);

                            String _username = in.readUTF();
                            if (!_username.equals(mNull))
                                values.put("_username", _username);

                            String _outusername = in.readUTF();
                            if (!_outusername.equals(mNull))
                                values.put("_outusername", _outusername);

                            String _password = in.readUTF();
                            if (!_password.equals(mNull))
                                values.put("_password", _password);

                            String _outpassword = in.readUTF();
                            if (!_outpassword.equals(mNull))
                                values.put("_outpassword", _outpassword);

                            String _desc = in.readUTF();
                            if (!_desc.equals(mNull))
                                values.put("_desc", _desc);

                            String _del = in.readUTF();
                            if (!_del.equals(mNull))
                                values.put("_del", _del);

                            String _provider = in.readUTF();
                            if (!_provider.equals(mNull))
                                values.put("_provider", _provider);

                            String _deleteFromServer = in.readUTF();
                            if (!_deleteFromServer.equals(mNull))
                                values.put("_deleteFromServer", _deleteFromServer);

                            String _protocol = in.readUTF();
                            if (!_protocol.equals(mNull))
                                values.put("_protocol", _protocol);

                            String _providerid = in.readUTF();
                            if (!_providerid.equals(mNull))
                                values.put("_providerid", _providerid);

                            String _defaultfolderId = in.readUTF();
                            if (!_defaultfolderId.equals(mNull))
                                values.put("_defaultfolderId", _defaultfolderId);

                            String _trashfolderId = in.readUTF();
                            if (!_trashfolderId.equals(mNull))
                                values.put("_trashfolderId", _trashfolderId);

                            String _sentfolderId = in.readUTF();
                            if (!_sentfolderId.equals(mNull))
                                values.put("_sentfolderId", _sentfolderId);

                            String _draftfolderId = in.readUTF();
                            if (!_draftfolderId.equals(mNull))
                                values.put("_draftfolderId", _draftfolderId);

                            String _outfolderId = in.readUTF();
                            if (!_outfolderId.equals(mNull))
                                values.put("_outfolderId", _outfolderId);

                            String _defaultaccount = in.readUTF();
                            if (!_defaultaccount.equals(mNull))
                                values.put("_defaultaccount", _defaultaccount);

                            // add
                            try {
                                // Each row is inserted as soon as it is read, so rows before a
                                // parse failure stay inserted. A RemoteException for one row is
                                // printed and the loop moves on to the next row.
                                MailProvider.instance().insert(MailProvider.sAccountsURI,
                                        values);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (IOException ioe) {

                        // Reached on any IOException, such as EOFException from a truncated
                        // entity. The state checksum becomes -1, which no CRC32 value can equal,
                        // so the next backup sees a mismatch.
                        Log.e(TAG, "Restore account failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                        values = null;
                    }
                }

                // 2. MailBox Table
                if (EAS_KEY_MAILBOX.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);
                    ContentValues values = null;

                    try {
                        // Reads 11 strings per row in buildMailBoxTabFile's column order; the
                        // backup stores no _id, so values never carries one.
                        int n_mailbox = in.readInt();
                        for (int i = 0; i < n_mailbox; i++) {
                            values = new ContentValues();

                            String _undecodename = in.readUTF();
                            if (!_undecodename.equals(mNull))
                                values.put("_undecodename", _undecodename);

                            String _decodename = in.readUTF();
                            if (!_decodename.equals(mNull))
                                values.put("_decodename", _decodename);

                            String _shortname = in.readUTF();
                            if (!_shortname.equals(mNull))
                                values.put("_shortname", _shortname);

                            String _serverfolder = in.readUTF();
                            if (!_serverfolder.equals(mNull))
                                values.put("_serverfolder", _serverfolder);

                            String _account = in.readUTF();
                            if (!_account.equals(mNull))
                                values.put("_account", _account);

                            String _serverid = in.readUTF();
                            if (!_serverid.equals(mNull))
                                values.put("_serverid", _serverid);

                            String _parentid = in.readUTF();
                            if (!_parentid.equals(mNull))
                                values.put("_parentid", _parentid);

                            String _type = in.readUTF();
                            if (!_type.equals(mNull))
                                values.put("_type", _type);

                            String _movegroup = in.readUTF();
                            if (!_movegroup.equals(mNull))
                                values.put("_movegroup", _movegroup);

                            String _showsender = in.readUTF();
                            if (!_showsender.equals(mNull))
                                values.put("_showsender", _showsender);

                            String _defaultfolder = in.readUTF();
                            if (!_defaultfolder.equals(mNull))
                                values.put("_defaultfolder", _defaultfolder);

                            // add

                            try {
                                // Inserted one row at a time into the mailbox table; a
                                // RemoteException is printed and the remaining rows are still
                                // processed.
                                MailProvider.instance().insert(MailProvider.sMailBoxURI,
                                        values);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (IOException ioe) {

                        // Rows inserted before the failure remain, and the state checksum becomes
                        // -1 so the next backup sends again.
                        Log.e(TAG, "Restore mailbox failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                        values = null;
                    }
                }

                // 3. EasSyncInfo of contact db
                if (EAS_KEY_EASSYNCINFO_CONTACT_DB.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);
                    ContentValues values = null;

                    try {
                        // Each row holds two strings, CollId then Enabled, matching
                        // buildEasSyncInfoInContactDB.
                        int n_easSyncInfo = in.readInt();
                        for (int i = 0; i < n_easSyncInfo; i++) {
                            values = new ContentValues();
                            String _easSyncInfo = in.readUTF();
                            values.put("CollId", _easSyncInfo);
                            _easSyncInfo = in.readUTF();
                            // Enabled is put as a string. The update below passes no selection, so
                            // the contacts provider decides which rows these values reach.
                            values.put("Enabled", _easSyncInfo);

                            // update
                            getContentResolver()
                                    .update(CONTENT_EAS_SYNCINFO_URI, values, null, null);

                        }
                    } catch (IOException ioe) {

                        // Updates already applied stay applied; only the state checksum is cleared
                        // to -1.
                        Log.e(TAG, "Restore easSyncInfo of contact failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                        values = null;
                    }

                }

                // 4. EasSyncInfo of calendar db
                if (EAS_KEY_EASSYNCINFO_CALENDAR_DB.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);
                    ContentValues values = null;

                    try {
                        // Same two-string layout as the contacts branch, applied to the calendar
                        // sync-info URI.
                        int n_easSyncInfo = in.readInt();
                        for (int i = 0; i < n_easSyncInfo; i++) {
                            values = new ContentValues();
                            String _easSyncInfo = in.readUTF();
                            values.put("CollId", _easSyncInfo);
                            _easSyncInfo = in.readUTF();
                            // The calendar update also passes no selection, leaving row matching
                            // to the calendar provider.
                            values.put("Enabled", _easSyncInfo);

                            // update
                            getContentResolver().update(
                                    Calendar.CONTENT_EAS_SYNCINFO_URI, values,
                                    null, null);

                        }
                    } catch (IOException ioe) {

                        // On failure the checksum is set to -1 so the next backup treats the
                        // calendar data as changed.
                        Log.e(TAG, "Restore easSyncInfo of calendar failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                        values = null;
                    }

                }

                // 5. dp_config prefs
                if (EAS_KEY_DP_CONFIG.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        // The path is rebuilt here, so the restore creates the file in the config
                        // directory even if it did not exist before.
                        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
                        dpConfigPreFile = new File(mDataFilePath, EAS_FILE_NAME_DP_CONFIG);

                        try {
                            // FileWriter with append false truncates the file, so the restored
                            // text fully replaces existing contents, including the trailing
                            // newline the builder added.
                            prefWriter = new BufferedWriter(
                                    new FileWriter(dpConfigPreFile, false), 1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            // A failure in readUTF or in writing is caught here, printed, and
                            // leaves modifiedRowId at the entity's checksum.
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // Reached only when reading the leading count fails; later read and write
                        // failures go to the inner handler above.
                        Log.e(TAG, "Restore dp_config failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // 6. eas_opt prefs
                if (EAS_KEY_EAS_OPT.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        // Target path rebuilt from the config directory, as in the dp_config
                        // branch.
                        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
                        easOptPreFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_OPT);

                        try {
                            // Truncates eas_opt.prefs and writes the stored string in its place.
                            prefWriter = new BufferedWriter(new FileWriter(easOptPreFile, false),
                                    1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // Only a failure reading the count lands here and clears the checksum.
                        Log.e(TAG, "Restore eas_opt failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // 7. eas_collIdBackup prefs
                if (EAS_KEY_EAS_COLLIDBACKUP.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        // Restores to the same config-directory file name that onBackup checks for
                        // existence.
                        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
                        easCollIdBackupPrefFile = new File(mDataFilePath,
                                EAS_FILE_NAME_EAS_COLLIDBACKUP);

                        try {
                            // Overwrites eas_collIdBackup.prefs with the stored text.
                            prefWriter = new BufferedWriter(new FileWriter(
                                    easCollIdBackupPrefFile, false), 1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // Reached only when the count cannot be read; string and write errors are
                        // printed by the inner handler.
                        Log.e(TAG, "Restore eas_collIdBackup failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // 8. eas_mail prefs
                if (EAS_KEY_EAS_MAIL.equals(data.getKey())) {
                    // The stored string is MailSyncSource's XML, not the earlier file text, but it
                    // is written into eas_mail.prefs.
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
                        easMailPreFile = new File(mDataFilePath, EAS_FILE_NAME_EAS_MAIL);

                        try {
                            // Opens eas_mail.prefs with append off, so the XML text replaces
                            // whatever the file held.
                            prefWriter = new BufferedWriter(
                                    new FileWriter(easMailPreFile, false), 1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // Only a count read failure resets the checksum to -1 here.
                        Log.e(TAG, "Restore eas_mail failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // 9. eas_globalInfo prefs
                if (EAS_KEY_EAS_GLOBALINFO.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        // Rebuilt from the config directory so the file is written even if it was
                        // absent.
                        mDataFilePath = getBaseContext().getDir("config", Context.MODE_PRIVATE);
                        easGlobalInfoPrefFile = new File(mDataFilePath,
                                EAS_FILE_NAME_EAS_GLOBALINFO);

                        try {
                            // Truncates eas_globalInfo.prefs and writes the stored text.
                            prefWriter = new BufferedWriter(new FileWriter(
                                    easGlobalInfoPrefFile, false), 1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // Reached only when reading the count fails.
                        Log.e(TAG, "Restore eas_globalInfo failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // 10. account.xml prefs
                if (EAS_KEY_ACCOUNT_XML.equals(data.getKey())) {
                    modifiedRowId = copyBackupToFile(data, tmpfile, data.getDataSize());
                    FileInputStream infile = new FileInputStream(tmpfile);
                    DataInputStream in = new DataInputStream(infile);

                    try {
                        // record count, always 1
                        in.readInt();
                        // Resolves the account shared-preferences file the same way onBackup does.
                        mailAccountPrefFile = getBaseContext()
                                .getSharedPrefsFile(SHARED_PREF_FILE_NAME_ACCOUNT);

                        try {
                            // Overwrites the shared-preferences file with the backed-up text.
                            prefWriter = new BufferedWriter(
                                    new FileWriter(mailAccountPrefFile, false), 1);
                            prefWriter.write(in.readUTF());
                            prefWriter.flush();
                            prefWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ioe) {

                        // The checksum resets to -1 only when the count cannot be read.
                        Log.e(TAG, "Restore account.xml failed: " + ioe);
                        modifiedRowId = -1;
                        in = null;
                        infile = null;
                    }

                }

                // Runs after every entity, including one whose key matched no branch; it records
                // the temp file's length and the current checksum.
                writeBackupState(tmpfile.length(), modifiedRowId, newState);
            } // while(data.readNextHeader())

        } finally {
            tmpfile.delete();
        }
    }

    /**
     * Queries the accounts table and writes a 4-byte count, then one record per row of 19 writeUTF
     * strings in projection order, with nulls replaced by the sentinel. Every byte written to
     * outfstream also goes through the CRC32, so the return value is the checksum of the whole
     * file.
     */
    private long buildAccountTabFile(FileOutputStream outfstream) throws IOException {
        if (LOG) Log.d(TAG, "Backing up account");
        CRC32 crc = new CRC32();
        // Each record is built in this buffer first so the same bytes go both to the CRC and to
        // the output file.
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        String[] projection = new String[] {
                "_id", "_name", "_emailaddress", "_username", "_outusername", "_password",
                "_outpassword", "_desc", "_del", "_provider", "_deleteFromServer", "_protocol",
                "_providerid", "_defaultfolderId", "_trashfolderId", "_sentfolderId",
                "_draftfolderId", "_outfolderId", "_defaultaccount"
        };

        Cursor cursor = getContentResolver().query(MailProvider.sAccountsURI, projection, null,
                null, null);
        // The count is taken up front, and the loop makes exactly that many moveToNext calls.
        int n_accounts = cursor.getCount();

        // Big-endian int header; two accounts give the bytes 00 00 00 02.
        bout.writeInt(n_accounts);

        // The header bytes are written on their own before the buffer is reset for the first row.
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        for (int i = 0; i < n_accounts; i++) {
            cursor.moveToNext();
            // Get the data we want to put into the backup set

            String _id = cursor.getString(0);
            // Column indexes follow the projection array; a change to either needs the same change
            // in the other and in onRestore's read order.
            String _name = cursor.getString(1);
            String _emailaddress = cursor.getString(2);
            String _username = cursor.getString(3);
            String _outusername = cursor.getString(4);
            String _password = cursor.getString(5);
            String _outpassword = cursor.getString(6);
            String _desc = cursor.getString(7);
            String _del = cursor.getString(8);
            String _provider = cursor.getString(9);
            String _deleteFromServer = cursor.getString(10);
            String _protocol = cursor.getString(11);
            String _providerid = cursor.getString(12);
            String _defaultfolderId = cursor.getString(13);
            String _trashfolderId = cursor.getString(14);
            String _sentfolderId = cursor.getString(15);
            String _draftfolderId = cursor.getString(16);
            String _outfolderId = cursor.getString(17);
            String _defaultaccount = cursor.getString(18);

            // Reset so each record holds only this row's bytes; without it earlier rows would be
            // written and checksummed again.
            bufstream.reset();

            // writeUTF writes a 2-byte length and modified UTF-8, and throws
            // UTFDataFormatException when the encoding exceeds 65535 bytes. A null becomes the
            // sentinel, costing 2 + 6 = 8 bytes.
            if (_id != null)
                bout.writeUTF(_id);
            else
                bout.writeUTF(mNull);
            if (_name != null)
                bout.writeUTF(_name);
            else
                bout.writeUTF(mNull);

            if (_emailaddress != null)
                bout.writeUTF(_emailaddress);
            else
                bout.writeUTF(mNull);
            if (_username != null)
                bout.writeUTF(_username);
            else
                bout.writeUTF(mNull);

            if (_outusername != null)
                bout.writeUTF(_outusername);
            else
                bout.writeUTF(mNull);
            if (_password != null)
                bout.writeUTF(_password);
            else
                bout.writeUTF(mNull);

            if (_outpassword != null)
                bout.writeUTF(_outpassword);
            else
                bout.writeUTF(mNull);
            if (_desc != null)
                bout.writeUTF(_desc);
            else
                bout.writeUTF(mNull);

            if (_del != null)
                bout.writeUTF(_del);
            else
                bout.writeUTF(mNull);
            if (_provider != null)
                bout.writeUTF(_provider);
            else
                bout.writeUTF(mNull);

            if (_deleteFromServer != null)
                bout.writeUTF(_deleteFromServer);
            else
                bout.writeUTF(mNull);
            if (_protocol != null)
                bout.writeUTF(_protocol);
            else
                bout.writeUTF(mNull);

            if (_providerid != null)
                bout.writeUTF(_providerid);
            else
                bout.writeUTF(mNull);
            if (_defaultfolderId != null)
                bout.writeUTF(_defaultfolderId);
            else
                bout.writeUTF(mNull);

            if (_trashfolderId != null)
                bout.writeUTF(_trashfolderId);
            else
                bout.writeUTF(mNull);
            if (_sentfolderId != null)
                bout.writeUTF(_sentfolderId);
            else
                bout.writeUTF(mNull);

            if (_draftfolderId != null)
                bout.writeUTF(_draftfolderId);
            else
                bout.writeUTF(mNull);
            if (_outfolderId != null)
                bout.writeUTF(_outfolderId);
            else
                bout.writeUTF(mNull);

            if (_defaultaccount != null)
                bout.writeUTF(_defaultaccount);
            else
                bout.writeUTF(mNull);

            // flatten this record
            record = bufstream.toByteArray();
            // Example: a row whose 19 fields are all null gives 19 × 8 = 152 bytes, so a one-row
            // table produces a 4 + 152 = 156-byte file.
            crc.update(record);
            outfstream.write(record);
        }

        cursor.close();
        // CRC32.getValue is an unsigned 32-bit value held in a long, so it never equals the -1
        // used as the unknown checksum.
        return crc.getValue();
    }

    /**
     * Same layout as buildAccountTabFile with 11 mailbox columns and no _id; nulls become the
     * sentinel and the CRC covers the whole file.
     */
    private long buildMailBoxTabFile(FileOutputStream outfstream) throws IOException {
        if (LOG) Log.d(TAG, "Backing up mailbox");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        String[] projection = new String[] {
                "_undecodename", "_decodename", "_shortname", "_serverfolder", "_account",
                "_serverid", "_parentid", "_type", "_movegroup", "_showsender", "_defaultfolder"
        };

        Cursor cursor = getContentResolver().query(MailProvider.sMailBoxURI, projection, null,
                null, null);
        // Row count of the mailbox query, written as the header and used as the loop bound.
        int n_accounts = cursor.getCount();

        bout.writeInt(n_accounts);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        for (int i = 0; i < n_accounts; i++) {
            cursor.moveToNext();
            // Get the data we want to put into the backup set

            String _undecodename = cursor.getString(0);
            String _decodename = cursor.getString(1);
            String _shortname = cursor.getString(2);
            String _serverfolder = cursor.getString(3);
            String _account = cursor.getString(4);
            String _serverid = cursor.getString(5);
            String _parentid = cursor.getString(6);
            String _type = cursor.getString(7);
            String _movegroup = cursor.getString(8);
            String _showsender = cursor.getString(9);
            String _defaultfolder = cursor.getString(10);

            // Cleared per row so the CRC and the output receive only this mailbox's fields.
            bufstream.reset();

            if (_undecodename != null)
                bout.writeUTF(_undecodename);
            else
                bout.writeUTF(mNull);

            if (_decodename != null)
                bout.writeUTF(_decodename);
            else
                bout.writeUTF(mNull);

            if (_shortname != null)
                bout.writeUTF(_shortname);
            else
                bout.writeUTF(mNull);
            if (_serverfolder != null)
                bout.writeUTF(_serverfolder);
            else
                bout.writeUTF(mNull);

            if (_account != null)
                bout.writeUTF(_account);
            else
                bout.writeUTF(mNull);
            if (_serverid != null)
                bout.writeUTF(_serverid);
            else
                bout.writeUTF(mNull);

            if (_parentid != null)
                bout.writeUTF(_parentid);
            else
                bout.writeUTF(mNull);
            if (_type != null)
                bout.writeUTF(_type);
            else
                bout.writeUTF(mNull);

            if (_movegroup != null)
                bout.writeUTF(_movegroup);
            else
                bout.writeUTF(mNull);
            if (_showsender != null)
                bout.writeUTF(_showsender);
            else
                bout.writeUTF(mNull);

            if (_defaultfolder != null)
                bout.writeUTF(_defaultfolder);
            else
                bout.writeUTF(mNull);

            // flatten this record
            record = bufstream.toByteArray();
            // Example: a mailbox with all 11 fields null yields 11 × 8 = 88 bytes for this record.
            crc.update(record);
            outfstream.write(record);
        }

        cursor.close();
        return crc.getValue();
    }

    /**
     * Writes the contacts sync-info table as a count followed by CollId and Enabled strings per
     * row; returns the CRC32 of the file.
     */
    private long buildEasSyncInfoInContactDB(FileOutputStream outfstream) throws IOException {
        if (LOG) Log.d(TAG, "Backing up easSyncInfo of contact");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        String[] projection = new String[] {
                "CollId", "Enabled"
        };

        Cursor cursor = getContentResolver().query(CONTENT_EAS_SYNCINFO_URI, projection, null,
                null, null);
        int n_accounts = cursor.getCount();

        bout.writeInt(n_accounts);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        for (int i = 0; i < n_accounts; i++) {
            cursor.moveToNext();
            // Get the data we want to put into the backup set

            String _collid = cursor.getString(0);
            String _enabled = cursor.getString(1);

            bufstream.reset();

            // No sentinel here: both values go straight to writeUTF, so each must be non-null.
            bout.writeUTF(_collid);
            bout.writeUTF(_enabled);

            // flatten this record
            record = bufstream.toByteArray();
            crc.update(record);
            outfstream.write(record);
        }

        cursor.close();
        return crc.getValue();
    }

    /**
     * Identical layout to the contacts version, read from the calendar provider's sync-info URI.
     */
    private long buildEasSyncInfoInCalendarDB(FileOutputStream outfstream) throws IOException {
        if (LOG) Log.d(TAG, "Backing up easSyncInfo of calendar");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        String[] projection = new String[] {
                "CollId", "Enabled"
        };

        Cursor cursor = getContentResolver().query(Calendar.CONTENT_EAS_SYNCINFO_URI,
                projection, null, null, null);
        int n_accounts = cursor.getCount();

        bout.writeInt(n_accounts);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        for (int i = 0; i < n_accounts; i++) {
            cursor.moveToNext();
            // Get the data we want to put into the backup set

            String _collid = cursor.getString(0);
            String _enabled = cursor.getString(1);

            bufstream.reset();

            // As on the contacts side, both columns must be non-null for writeUTF.
            bout.writeUTF(_collid);
            bout.writeUTF(_enabled);

            // flatten this record
            record = bufstream.toByteArray();
            crc.update(record);
            outfstream.write(record);
        }

        cursor.close();
        return crc.getValue();
    }

    /**
     * Reads the whole text file line by line, rejoins the lines with \n, and writes a
     * single-record file: count 1, then one writeUTF string. A missing file is logged and yields
     * an empty string, giving a 4 + 2 = 6-byte file.
     */
    private long buildDPConfigTabFile(FileOutputStream outfstream, File filePath)
            throws IOException {
        if (LOG) Log.d(TAG, "Backing up dp_config");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        StringBuffer result = new StringBuffer();

        try {

            String line = null;
            // Only FileNotFoundException is handled here; any other IOException from reading
            // propagates out of onBackup.
            prefReader = new BufferedReader(new FileReader(filePath), 1);
            do {
                line = prefReader.readLine();
                if (line != null) {
                    // Every line, the last included, gets \n appended, and readLine drops \r\n or
                    // \r endings. For example "a=1\r\nb=2" becomes "a=1\nb=2\n".
                    result = result.append(line).append("\n");
                }
            } while (line != null);
            prefReader.close();
            prefReader = null;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Build dp_config file failed: " + fnfe);
            // Replaces any partial text, so the record holds an empty string.
            result = new StringBuffer();
        }

        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        // The whole file becomes one writeUTF string, so its encoded form must fit in 65535 bytes.
        // Content "x=1\n" writes 2 + 4 = 6 bytes, making a 10-byte file.
        bout.writeUTF(result.toString());

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Same steps as buildDPConfigTabFile, applied to eas_opt.prefs: the joined text becomes a
     * single record and its CRC32 is returned.
     */
    private long buildEasOPTTabFile(FileOutputStream outfstream, File filePath) throws IOException {
        if (LOG) Log.d(TAG, "Backing up eas_opt");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        StringBuffer result = new StringBuffer();

        try {

            String line = null;
            prefReader = new BufferedReader(new FileReader(filePath), 1);
            do {
                line = prefReader.readLine();
                if (line != null) {
                    result = result.append(line).append("\n");
                }
            } while (line != null);
            prefReader.close();
            prefReader = null;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Build eas_opt file failed: " + fnfe);
            result = new StringBuffer();
        }
        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        bout.writeUTF(result.toString());

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Packs eas_collIdBackup.prefs into a count-1 record; a missing file gives an empty string
     * rather than an error.
     */
    private long buildEasCollIdBackupTabFile(FileOutputStream outfstream, File filePath)
            throws IOException {
        if (LOG) Log.d(TAG, "Backing up eas_collIdBackup");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        StringBuffer result = new StringBuffer();

        try {

            String line = null;
            prefReader = new BufferedReader(new FileReader(filePath), 1);
            do {
                line = prefReader.readLine();
                if (line != null) {
                    result = result.append(line).append("\n");
                }
            } while (line != null);
            prefReader.close();
            prefReader = null;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Build eas_collIdBackup file failed: " + fnfe);
            result = new StringBuffer();
        }
        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        bout.writeUTF(result.toString());

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Builds a single-record file like the preference builders, but its string is the XML text
     * MailSyncSource returns for the base context rather than the contents of eas_mail.prefs.
     */
    private long buildEasMailTabFile(FileOutputStream outfstream) throws IOException {
        if (LOG) Log.d(TAG, "Backing up eas_mail");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;

        Context c = getBaseContext();
        String easmail = new MailSyncSource(c).getXMLDataString(false);
        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        // The XML string must encode to at most 65535 bytes for writeUTF.
        bout.writeUTF(easmail);

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Packs eas_globalInfo.prefs into one record after normalising line endings to \n.
     */
    private long buildEasGlobalInfoTabFile(FileOutputStream outfstream, File filePath)
            throws IOException {
        if (LOG) Log.d(TAG, "Backing up eas_globalInfo");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        StringBuffer result = new StringBuffer();

        try {

            String line = null;
            prefReader = new BufferedReader(new FileReader(filePath), 1);
            do {
                line = prefReader.readLine();
                if (line != null) {
                    result = result.append(line).append("\n");
                }
            } while (line != null);
            prefReader.close();
            prefReader = null;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Build eas_globalInfo file failed: " + fnfe);
            result = new StringBuffer();
        }
        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        bout.writeUTF(result.toString());

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Packs the account shared-preferences file into one record; restore writes the string back as
     * the whole file.
     */
    private long buildAccountXMLFile(FileOutputStream outfstream, File filePath)
            throws IOException {
        if (LOG) Log.d(TAG, "Backing up account.xml");
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        byte[] record = null;
        StringBuffer result = new StringBuffer();

        try {

            String line = null;
            prefReader = new BufferedReader(new FileReader(filePath), 1);
            do {
                line = prefReader.readLine();
                if (line != null) {
                    result = result.append(line).append("\n");
                }
            } while (line != null);
            prefReader.close();
            prefReader = null;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Build account.xml file failed: " + fnfe);
            result = new StringBuffer();
        }

        // write record count
        bout.writeInt(1);

        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        bufstream.reset();

        bout.writeUTF(result.toString());

        // flatten this record
        record = bufstream.toByteArray();
        crc.update(record);
        outfstream.write(record);

        return crc.getValue();
    }

    /**
     * Sends the file as one backup entity. The header declares the full length, and the loop
     * streams 8 KB chunks until that many bytes have gone out; the long length is cast to int for
     * writeEntityHeader.
     */
    private void copyFileToBackup(String key, File file, BackupDataOutput data) throws IOException {
        byte[] buffer = new byte[8192];
        int size;
        FileInputStream in;

        size = (int)file.length();
        data.writeEntityHeader(key, size);
        in = new FileInputStream(file);
        int nRead = 0;

        while (size > 0) {
            // read may return fewer bytes than asked, so only nRead bytes are passed on and
            // subtracted. A 10000-byte file goes out as 8192 then 1808.
            nRead = in.read(buffer, 0, buffer.length);
            data.writeEntityData(buffer, nRead);
            size -= nRead;
        }
        in.close();
    }

    /**
     * Reads the current entity into file, feeding every chunk to a CRC32, and returns the
     * checksum; the caller passes getDataSize so the loop stops at the entity's end.
     */
    private long copyBackupToFile(BackupDataInput data, File file, int size) throws IOException {
        byte[] buffer = new byte[8192];
        int nRead = 0;
        CRC32 crc = new CRC32();
        FileOutputStream out = new FileOutputStream(file);

        while (size > 0) {
            nRead = data.readEntityData(buffer, 0, buffer.length);
            // Only the nRead bytes update the checksum, so it matches the CRC the build method
            // computed over the same bytes.
            crc.update(buffer, 0, nRead);
            out.write(buffer, 0, nRead);
            size -= nRead;
        }
        out.close();
        return crc.getValue();
    }

    /**
     * Writes the state record in the layout onBackup reads back: an 8-byte size, an 8-byte
     * checksum and a 4-byte version, 20 bytes in all.
     */
    private void writeBackupState(long stateSize, long modifiedRowId, ParcelFileDescriptor stateFile)
            throws IOException {

        // DataOutputStream over a FileOutputStream adds no buffering, so each value reaches the
        // descriptor when its write call returns.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(
                stateFile.getFileDescriptor()));
        out.writeLong(stateSize);
        out.writeLong(modifiedRowId);
        out.writeInt(BACKUP_AGENT_VERSION);
    }
}
