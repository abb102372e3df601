/*
 * Restores frequent contacts from a backup kept in the shared preferences file
 * "backup_frequent_contacts" into the mail provider. onHandleIntent dispatches by action and
 * accepts the folder-restore action without doing anything. restoreFrequentContacts reads an
 * account count, then one "id,name,type" record per account index. For each account id it reads a
 * contact count and one record per contact, splits each record into five fields and passes them to
 * insertFrequentContact. That method inserts one provider row per contact under a URI scoped to
 * the account name and type.
 */
package com.htc.android.mail.mailservice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.MailBackupAgent;
import com.htc.android.mail.util.SharedPreferencesUtil;

public class RestoreIntentService extends IntentService {

    public RestoreIntentService() {
        super("RestoreIntentService");
        // Redeliver the intent if the process dies before onHandleIntent() returns.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time; a null intent or action
        // does nothing.
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if ("com.htc.android.mail.mailservice.RestoreIntentService.RESTORE_FOLDER_TO_SYNC".equals(action)) {
            // Intentionally ignored.
        } else if ("com.htc.android.mail.mailservice.RestoreIntentService.RESTORE_FREQUENT_CONTACTS".equals(action)) {
            restoreFrequentContacts(this);
        }
    }

    private void restoreFrequentContacts(Context ctx) {
        if (MailSettings.debugLog) Logger.info("RestoreIntentService", "restoreFrequentContacts>");

        int accountsCount = SharedPreferencesUtil.getIntValue(ctx,
                "backup_frequent_contacts",
                "frequent_accounts_count", 0);
        if (MailSettings.debugLog) Logger.info("RestoreIntentService", "restoreFrequentContacts>" + accountsCount);

        // A count of zero, or a missing key that reads as 0, means nothing was backed up.
        if (accountsCount <= 0) return;

        for (int i = 0; i < accountsCount; i++) {
            String accInfos = null, accName = null, accType = null;
            long accountId = 0;
            try {
                accInfos = SharedPreferencesUtil.getStringValue(ctx,
                        "backup_frequent_contacts",
                        "frequent_account_name_" + i, null);
                if (accInfos == null) {
                    if (MailSettings.debugLog)
                        Logger.info("RestoreIntentService", "continue, accountName is null for index " + i);
                    continue;
                }

                // A record needs exactly three comma-separated parts. For example, "7,name,type"
                // gives id 7, while a name that contains a comma yields more parts and that
                // account is skipped.
                String[] accounInfos = accInfos.split(",");
                if (accounInfos == null || accounInfos.length != 3) {
                    if (MailSettings.debugLog)
                        Logger.info("RestoreIntentService", "continue, wrong accountInfos(" + accounInfos + ") for index " + i);
                    continue;
                }

                // A parse failure here, or in the contact fields below, is caught at the bottom
                // and breaks out of the account loop. Later accounts are skipped, while rows
                // already inserted stay.
                accountId = Long.parseLong(accounInfos[0]);
                accName = accounInfos[1];
                accType = accounInfos[2];

                // Contact keys are built from the account id read from the record, not from the
                // loop index i.
                int contactsCount = SharedPreferencesUtil.getIntValue(ctx,
                        "backup_frequent_contacts",
                        "frequent_contacts_count_" + accountId, 0);
                if (contactsCount <= 0) {
                    if (MailSettings.debugLog)
                        Logger.info("RestoreIntentService", "continue, contacts count <= 0, for index " + i);
                    continue;
                }

                for (int k = 0; k < contactsCount; k++) {
                    String contactInfos = SharedPreferencesUtil.getStringValue(ctx,
                            "backup_frequent_contacts",
                            "frequent_contact_name_" + accountId + "_" + k, null);
                    if (contactInfos == null) {
                        if (MailSettings.debugLog)
                            Logger.info("RestoreIntentService", "continue, contact is null for index " + k);
                        continue;
                    }

                    // Splits on a separator that MailBackupAgent builds from the account id, so it
                    // must match the one used when the backup was written. The record must yield
                    // exactly five fields: email, name, photo id, time and frequency.
                    String[] contactArray = contactInfos.split(MailBackupAgent.buildContactIdTag(accountId));

                    if (contactArray == null || contactArray.length != 5) {
                        if (MailSettings.debugLog)
                            Logger.info("RestoreIntentService", "continue, wrong contactInfos(" + contactArray + ") for index " + k);
                        continue;
                    }

                    String email = contactArray[0];
                    String name = contactArray[1];
                    long photoId = Long.parseLong(contactArray[2]);
                    long time = Long.parseLong(contactArray[3]);
                    long frequency = Long.parseLong(contactArray[4]);
                    insertFrequentContact(ctx, accName, accType, email, name, photoId, time, frequency);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                break;
            }
        }
        if (MailSettings.debugLog) Logger.info("RestoreIntentService", "restoreFrequentContacts<");
    }

    /**
     * Writes one row per call with no duplicate check in this method. The account name and type
     * travel in the URI, and the two trailing arguments are passed as null.
     */
    private void insertFrequentContact(Context ctx, String accName, String accType,
            String email, String name, long photoId, long time, long frequency) {
        if (MailSettings.debugLog) {
            Logger.debug("RestoreIntentService", "insertFrequentContact, Account>" + accName + "," + accType);
            Logger.debug("RestoreIntentService", "insertFrequentContact, Contact>" + email + "," + name + "," + photoId + "," + time + "," + frequency);
        }
        ContentValues values = new ContentValues();
        values.put("_email", email);
        values.put("_display_name", name);
        values.put("_photo_id", photoId);
        values.put("_time", time);
        values.put("_frequency", frequency);
        Uri uri = EmailAddressAdapter.buildFrequencyUri(MailProviderContract.FREQUENT_CONTACT_URI, accName, accType, null, null);
        ctx.getContentResolver().insert(uri, values);
    }
}
