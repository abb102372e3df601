/*
 * Mirrors Exchange contact sync for one account into the Android contacts provider, and reads
 * local edits back out. Server adds, changes and deletes come in as EasContact lists through
 * applyContactChanges, are copied into ContactRecord objects and applied as
 * ContentProviderOperation batches. Locally dirty, deleted or unsourced raw contacts are found by
 * getContactChanges and rebuilt into EasContact objects by getEasContacts. Per-folder state is
 * stored as a serialized ContactFolderInfo array in the account's sync-state row. Raw contacts
 * keep the server id in SOURCE_ID, the folder id in SYNC3 and a temporary "1" mark in SYNC2 until
 * finishSync clears it.
 */
package com.htc.android.mail.eassvc.contact;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import com.htc.android.mail.eassvc.account.EasContact;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.EasCommon.StringPair;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EASFolderInfo;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.eassvc.util.SyncFailRecordCleaner;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements the fail-record column contract, so the SyncFailRecordCleaner built in the
 * constructor reads its id column, key column and selections from this object. Each instance is
 * bound to one ExchangeAccount: emailAddress serves as the account name and packageName as the
 * account type in every provider query and write here.
 */
public class ContactManager implements SyncFailRecordCleaner.FailRecordColumns {
    /**
     * Copied from EasLog.DEBUG once at class load; it gates the per-contact debug logging in the
     * add, update and delete paths.
     */
    private static final boolean debug = EasLog.DEBUG;
    ExchangeAccount account;
    Context context;
    private ContentResolver resolver;
    /**
     * Built in the constructor; mapSourceId uses it to turn server ids into local ids and
     * resetSyncState uses it to drop failed records.
     */
    private SyncFailRecordCleaner syncHelper;
    /**
     * Supplies folder lookups (findCollection, getSourceIdByFolderId) and checkStopRequested,
     * which is polled between contacts and between phases so a long sync can be stopped partway
     * through.
     */
    private ContactSyncSource folderHelper;
    /**
     * The fifteen generic Data columns in order; getEasContacts scans all of them on each
     * unsupported-field row, because one such row can hold up to fifteen packed name=value
     * strings.
     */
    public static final String[] DATA_COLUMNS = new String[] { "data1",
        "data2", "data3", "data4", "data5", "data6", "data7", "data8",
        "data9", "data10", "data11", "data12", "data13", "data14", "data15" };

    /**
     * Group titles given special handling when group titles are read and when group inserts are
     * written. Each key maps to itself, so a lookup in either direction yields the same text, e.g.
     * "Friends" gives "Friends"; any title not in the table is used as it stands.
     */
    public static final Hashtable<String, String> GROUP_NAMES = new Hashtable<String, String>();

    static {
        GROUP_NAMES.clear();
        GROUP_NAMES.put("Family", "Family");
        GROUP_NAMES.put("Friends", "Friends");
        GROUP_NAMES.put("Coworkers", "Coworkers");
    }

    /**
     * Milliseconds slept after each contact in addContacts; a value of 0 or less skips the sleep.
     */
    public int syncDelay = 1;
    public final int batchSize = 5;
    /**
     * Read only in getEasContacts, where isHotmailAccount picks how birthday and anniversary dates
     * are parsed; a null value takes the non-Hotmail path.
     */
    private ExchangeSyncSources settings = null;

    /**
     * The fail-record cleaner gets the RawContacts URI carrying the sync-adapter flag and this
     * account's name and type, so its work is scoped to this account's raw contacts, and this
     * object as its column source.
     */
    public ContactManager(Context context, ExchangeAccount account, ContactSyncSource helper, ExchangeSyncSources settings) {
        this.context = context;
        this.account = account;
        resolver = context.getContentResolver();
        Uri URI_GROUPS = accountUri(ContactsContract.RawContacts.CONTENT_URI);
        syncHelper = new SyncFailRecordCleaner(
                this.context, URI_GROUPS, this.account, this);
        folderHelper = helper;
        this.settings = settings;
    }

    /**
     * Reads the account's sync-state row and deserializes its blob back into the array that
     * serializeFolderInfos writes. Returns null when the blob is null, when it holds some other
     * type, or when no row exists; in that last case an empty sync-state row is inserted first, so
     * later updates from writeFolderInfos and finishSync have a row to hit. Any exception is
     * logged and rethrown, and the client and cursor are released in every case.
     */
    public ContactFolderInfo[] loadFolderInfos() throws RemoteException, IOException, ClassNotFoundException {
        ContactFolderInfo[] stateInfos = null;
        ContentProviderClient client = null;
        Cursor cursor = null;
        String columns[] = new String[] { ContactsContract.SyncState.DATA };
        String selectionArgs[] = new String[] { account.packageName, account.emailAddress };
        try {
            // An unstable client is used, so a failing contacts provider process shows up as an
            // exception on this call instead of taking this process with it.
            client = context.getContentResolver().acquireUnstableContentProviderClient(ContactsContract.SyncState.CONTENT_URI);
            cursor = client.query(ContactsContract.SyncState.CONTENT_URI, columns, ContactsContract.SyncState.ACCOUNT_TYPE + "=?" + " AND " + ContactsContract.SyncState.ACCOUNT_NAME + "=?", selectionArgs, null);
            if (cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(0);
                if (blob == null) {
                    EasLog.warning("ContactManager", "loadContactFolderInfo(): no data in sync_status");
                } else {
                    ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
                    Object data = inputStream.readObject();
                    // A stored null object leaves stateInfos null without a warning, unlike a
                    // wrong type.
                    if (data != null) {
                        if (data instanceof ContactFolderInfo[]) {
                            stateInfos = (ContactFolderInfo[]) data;
                        } else {
                            EasLog.warning("ContactManager", "loadContactFolderInfo(): data format incorrect");
                            stateInfos = null;
                        }
                    }

                }
            } else {
                EasLog.info("ContactManager", "loadContactFolderInfo(): No record, create an item.");
                ContentValues values = new ContentValues();
                values.put("account_name", account.emailAddress);
                values.put("account_type", account.packageName);
                // The caller still gets null here, so a first sync starts with no folder list; the
                // new row only gives later writes something to update.
                resolver.insert(withSyncAdapterParam(ContactsContract.SyncState.CONTENT_URI), values);
            }
        } catch (Exception e) {
            EasLog.debug("ContactManager", "loadContactFolderInfo() fail: ", e);
            throw e;
        } finally {
            if (client != null) {
                client.release();
            }
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stateInfos;
    }

    public void saveFolderInfos(List<ContactFolderInfo> folderInfos) {
        writeFolderInfos(resolver, account, folderInfos);
    }

    /**
     * Updates only and never inserts: when the account has no sync-state row yet, the update
     * matches nothing and the folder list is not stored. createAccountRows and loadFolderInfos are
     * the paths that insert that row.
     */
    public static void writeFolderInfos(ContentResolver resolver, ExchangeAccount account, List<ContactFolderInfo> folderInfos) {
        String selectionArgs[] = new String[] { account.packageName, account.emailAddress };
        ContentValues values = new ContentValues();
        values.put(ContactsContract.SyncState.DATA, serializeFolderInfos(folderInfos));
        resolver.update(withSyncAdapterParam(ContactsContract.SyncState.CONTENT_URI), values, ContactsContract.SyncState.ACCOUNT_TYPE + "=?" + " AND " + ContactsContract.SyncState.ACCOUNT_NAME + "=?", selectionArgs);
    }

    /**
     * Writes the list as a ContactFolderInfo[] rather than as a List, because that array type is
     * what loadFolderInfos checks for when reading it back. If writing fails the stack trace is
     * printed and whatever bytes reached the buffer are returned, possibly none.
     */
    public static byte[] serializeFolderInfos(List<ContactFolderInfo> folderInfos) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(folderInfos.toArray(new ContactFolderInfo[0]));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Prepares the provider for a new account with two inserts: a Settings row for the account and
     * an empty sync-state row that writeFolderInfos and finishSync later update. Any exception is
     * printed and swallowed, so a failure leaves one or both rows missing without the caller being
     * told.
     */
    public static void createAccountRows(Context context, ExchangeAccount account) {
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(ContactsContract.AUTHORITY_URI);
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.emailAddress);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.packageName);
            // Ungrouped contacts of this account are made visible, so contacts with no categories
            // still show up.
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
            client.insert(withAccountParams(ContactsContract.Settings.CONTENT_URI, account), values);

            ContentValues values2 = new ContentValues();
            values2.put("account_name", account.emailAddress);
            values2.put("account_type", account.packageName);
            context.getContentResolver().insert(withSyncAdapterParam(ContactsContract.SyncState.CONTENT_URI), values2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    /**
     * Applies server changes in a fixed order, adds, then updates, then deletes, polling for a
     * stop request between phases. It returns true whenever it gets through; failures come out as
     * exceptions, including the SyncException thrown by addContacts and deleteContacts2.
     */
    public boolean applyContactChanges(ArrayList<EasContact> listAdd, ArrayList<EasContact> listChange, ArrayList<EasContact> listDel) throws OperationApplicationException, RemoteException {
        addContacts(listAdd);
        folderHelper.checkStopRequested();
        updateContacts2(listChange);
        folderHelper.checkStopRequested();
        deleteContacts2(listDel);
        return true;
    }

    /**
     * Handles the server's replies to client adds: each EasContact.contactId is a local
     * raw-contact id, and the server-issued sourceId is written into SOURCE_ID together with the
     * folder id in SYNC3. Every contact gets its own one-operation batch, so a failure throws
     * after earlier contacts are already updated. When the collection is unknown only SOURCE_ID is
     * set and an error is logged.
     */
    public boolean applyAddResponses(ArrayList<EasContact> sourceList) throws OperationApplicationException, RemoteException {
        int size = sourceList.size();
        for (int i = 0; i < size; i++) {
            EasContact easContact = sourceList.get(i);
            Uri.Builder insideBuilder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
            // The local id becomes a path segment, e.g. contactId "42" addresses the raw_contacts
            // row 42; accountUri then adds the sync-adapter flag and account parameters.
            insideBuilder.appendEncodedPath(easContact.contactId);
            ContactFolderInfo info = folderHelper.findCollection(easContact.collectionId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(accountUri(insideBuilder.build()));
            builder.withValue(ContactsContract.RawContacts.SOURCE_ID, easContact.sourceId);
            if (info != null) {
                builder.withValue(ContactsContract.RawContacts.SYNC3, info.folderId);
            } else {
                EasLog.error("ContactManager", "processClientAddRespList() collection is null ");
            }
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(builder.build());
            resolver.applyBatch("com.android.contacts", operations);
        }
        return true;
    }

    /**
     * Sets dirty to 0 on one raw contact matched by _id. A null or empty id returns false without
     * touching the provider; otherwise the result is true only when at least one row was updated.
     */
    public boolean clearDirtyFlag(String id) {
        if (!TextUtils.isEmpty(id)) {
            ContentValues values = new ContentValues();
            values.put("dirty", 0);
            String selection = "_id=?";
            int nRet = resolver.update(ContactsContract.RawContacts.CONTENT_URI, values, selection, new String[] { id });
            if (nRet > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends, without applying, every operation for one new raw contact. The raw-contact insert
     * lands at index rawContactInsertIndex, the list size on entry, and every data row after it
     * takes RAW_CONTACT_ID from that result by back reference, so all of them must be applied in
     * the same batch. Example: with 14 operations already queued the raw contact is operation 14
     * and the name row refers to result 14. Group inserts from addMissingGroups are appended
     * before the membership rows so those can refer back to them too.
     */
    public void insertContact(ArrayList<ContentProviderOperation> operations, ContactRecord contact, String sourceId, String collId, ArrayList<ContactRecord.NamedEntry> groups) {
        int rawContactInsertIndex = operations.size();
        Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(builder.build());
        builder2.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.emailAddress);
        builder2.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.packageName);
        ContactFolderInfo info = folderHelper.findCollection(collId);
        if (sourceId != null) {
            builder2.withValue(ContactsContract.RawContacts.SOURCE_ID, sourceId);
        }
        if (info != null) {
            builder2.withValue(ContactsContract.RawContacts.SYNC3, info.folderId);
        } else {
            EasLog.error("ContactManager", "addContact() collection is null ");
        }
        // SYNC2 "1" marks a contact written during this sync; finishSync clears the mark for the
        // whole account, and getSelection exposes the same condition to the fail-record cleaner.
        builder2.withValue(ContactsContract.RawContacts.SYNC2, "1");
        operations.add(builder2.build());
        builder = ContactsContract.Data.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        builder2 = ContentProviderOperation.newInsert(builder.build());
        builder2.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        builder2.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.givenName);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.familyName);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.suffix);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.phoneticGivenName);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.phoneticFamilyName);
        operations.add(builder2.build());
        if (EasLog.VERBOSE) {
            EasLog.debug("ContactManager", account, ">>> add contact:(" + sourceId +
                ")" + contact.displayName + "/" + contact.givenName + "/" + contact.familyName
                + "/" + contact.middleName + "/" + contact.suffix);
        }
        if ((contact.mobilePhones == null || contact.mobilePhones.size() == 0) && debug) {
            EasLog.debug("ContactManager", "addContact(" + sourceId + "): no mobile data.");
        }
        // Group work runs only when the contact has at least one category, so a null or empty
        // array yields no memberships and no starring.
        if (contact.categories != null && contact.categories.length > 0) {
            addMissingGroups(contact, operations, groups);
            insertGroupMemberships(contact, groups, operations, rawContactInsertIndex, -1);
        }
        // The remaining data rows are built by ContactRecord, each given the same back-reference
        // index; every phone kind gets its own call with its type.
        contact.addNoteOperation(operations, rawContactInsertIndex);
        contact.addPhotoOperation(operations, rawContactInsertIndex);
        contact.addEventOperation(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, operations, rawContactInsertIndex);
        contact.addEventOperation(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, operations, rawContactInsertIndex);
        contact.addOrganizationOperation(operations, rawContactInsertIndex);
        contact.addImOperations(operations, rawContactInsertIndex);
        contact.addEmailOperations(operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, operations, rawContactInsertIndex);
        contact.addPhoneOperations(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, operations, rawContactInsertIndex);
        contact.addSpecialPhoneOperation(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, operations, rawContactInsertIndex);
        contact.addSpecialPhoneOperation(ContactsContract.CommonDataKinds.Phone.TYPE_CAR, operations, rawContactInsertIndex);
        contact.addSpecialPhoneOperation(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, operations, rawContactInsertIndex);
        contact.addSpecialPhoneOperation(ContactsContract.CommonDataKinds.Phone.TYPE_RADIO, operations, rawContactInsertIndex);
        // The three address slots are requested one by one; copyContactFields fills
        // postalAddresses index 0 from the home fields, 1 from the other fields and 2 from the
        // work fields.
        contact.addPostalAddressOperation(1, operations, rawContactInsertIndex);
        contact.addPostalAddressOperation(2, operations, rawContactInsertIndex);
        contact.addPostalAddressOperation(3, operations, rawContactInsertIndex);
        contact.addWebsiteOperation(operations, rawContactInsertIndex);
        contact.addUnsupportedOperations(operations, rawContactInsertIndex);
    }

    /**
     * Converts each server contact and queues its operations, applying a batch after every fifth
     * contact and after the last one. Example with 12 contacts: batches go out after i = 4, 9 and
     * 11, holding contacts 1-5, 6-10 and 11-12. Operations and groups are both cleared after each
     * batch, because the back-reference indices stored in groups only hold inside the batch that
     * made them. A batch failure throws SyncException with code 800, and contacts from earlier
     * batches stay inserted.
     */
    private void addContacts(ArrayList<EasContact> sourceList) {
        int operationsLimit = 5;
        int listSize = sourceList.size();
        ArrayList<ContactRecord.NamedEntry> groups = new ArrayList<ContactRecord.NamedEntry>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < listSize; i++) {
            // Checked again at the loop end, so a stop request is seen both before a contact is
            // parsed and after its batch and sleep.
            folderHelper.checkStopRequested();

            EasContact easContact = sourceList.get(i);
            if (debug) {
                EasLog.debug("ContactManager", account, "parsing contact #" + (i + 1));
            }
            ContactRecord contact = new ContactRecord();
            copyContactFields(easContact, contact);
            insertContact(operations, contact, easContact.sourceId, easContact.collectionId, groups);
            try {
                if ((((i + 1) % operationsLimit) == 0) || (i == (listSize - 1))) {
                    int size = operations.size();
                    if (debug) {
                        EasLog.debug("ContactManager", account, "adding contacts. operation size=" + size);
                    }
                    // applyBatch returns per-operation results that are not read here; only an
                    // exception counts as failure.
                    resolver.applyBatch("com.android.contacts", operations);
                    if (debug) {
                        EasLog.debug("ContactManager", account, "add contacts finish.");
                    }
                    operations.clear();
                    groups.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();

                throw new SyncException(800, "add contact fail");
            }
            try {
                if (syncDelay > 0) {
                    Thread.sleep(syncDelay);
                }
            } catch (InterruptedException e) {

            }
            folderHelper.checkStopRequested();
        }

        if (listSize > 0) {
            // Broadcast the favorite change on a background thread
            Intent sync_intent = new Intent("com.htc.intent.action.FAVORITE_CHANGE");
            sync_intent.putExtra("EAS_CONTACT_SVR_ADD_LIST", true);
            // The intent is handed to an IntentBroadcaster running on a new thread, so this sync
            // thread does not wait for the broadcast.
            Thread thread = new Thread(new IntentBroadcaster(this, sync_intent));
            thread.start();
        }

        return;
    }


    /**
     * Reads every group row of this account, matched on both name and type, into NamedEntry
     * objects with the row id in code and the title in label; titles found in GROUP_NAMES are
     * replaced by their mapped text. An empty list comes back when nothing matches. Each call
     * queries afresh, so groups inserted by an earlier applied batch appear here with real ids.
     */
    ArrayList<ContactRecord.NamedEntry> loadGroups() {
        ArrayList<ContactRecord.NamedEntry> allGroups = new ArrayList<ContactRecord.NamedEntry>();
        Cursor curGroups = null;

        try {
            curGroups = resolver.query(
                    ContactsContract.Groups.CONTENT_URI,
                    new String[] {
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.TITLE
                    },
                    ContactsContract.Groups.ACCOUNT_NAME + "=? AND " +
                    ContactsContract.Groups.ACCOUNT_TYPE + "=?",
                    new String[] { account.emailAddress, account.packageName },
                    null);
            if (curGroups != null && curGroups.moveToFirst()) {
                do {
                    int code = curGroups.getInt(0);
                    String name = curGroups.getString(1);
                    String final_name = GROUP_NAMES.get(name);
                    ContactRecord.NamedEntry entry = new ContactRecord.NamedEntry();
                    entry.code = code;
                    if (final_name != null) {
                        entry.label = final_name;
                    } else {
                        entry.label = name;
                    }
                    allGroups.add(entry);
                } while (curGroups.moveToNext());
            }
        } finally {
            if (curGroups != null && !curGroups.isClosed()) {
                curGroups.close();
            }
        }

        return allGroups;
    }

    /**
     * Reverse lookup: returns the key of the first entry whose value equals value, or null when no
     * value matches. Hashtable iteration order is unspecified, so when several keys share a value
     * any of them may come back; in GROUP_NAMES each value is its own key. A null value throws
     * NullPointerException from Hashtable.containsValue.
     */
    String findKeyByValue(Hashtable<String, String> table, String value) {
        if (table.containsValue(value)) {
            Iterator<Map.Entry<String, String>> iter = table.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                if (entry.getValue().equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Queues a group insert for each category of the contact that is neither the favorite category
     * nor the title of a stored group or of a group already queued in newGroups. Each queued group
     * joins newGroups with order set to the index its insert will take in operations, which
     * insertGroupMemberships uses as a back reference. Example: with 3 operations queued and
     * categories Friends and Golf where only Friends exists, one insert goes in at index 3 and
     * Golf gets order 3. contact.categories must be non-null.
     */
    private void addMissingGroups(ContactRecord contact,
            ArrayList<ContentProviderOperation> operations, ArrayList<ContactRecord.NamedEntry> newGroups) {
        ArrayList<ContactRecord.NamedEntry> allGroups = loadGroups();
        ArrayList<String> missingGroups = new ArrayList<String>();
        // Step 1. Find all missing groups.
        for (String catName : contact.categories) {
            if (!catName.equals("HTC Favorite")
                    && ContactRecord.NamedEntry.findByLabel(allGroups, catName) == null
                    && ContactRecord.NamedEntry.findByLabel(newGroups, catName) == null) {
                missingGroups.add(catName);
            }
        }

        if (missingGroups.size() > 0) {
            // Step 2. Add missing groups.
            Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("caller_is_syncadapter", "true");
            Uri uri = builder.build();
            for (String catName : missingGroups) {
                ContactRecord.NamedEntry entry = new ContactRecord.NamedEntry();
                entry.label = catName;
                // Read before the insert is added, so order equals that insert's own index in the
                // batch.
                entry.order = operations.size();
                newGroups.add(entry);
                // Goes through the reverse GROUP_NAMES lookup; since every key there maps to
                // itself, the stored title matches the category text.
                String final_name = findKeyByValue(GROUP_NAMES, catName);
                ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(uri);
                if (final_name != null) {
                    builder2.withValue(ContactsContract.Groups.TITLE, final_name);
                } else {
                    builder2.withValue(ContactsContract.Groups.TITLE, catName);
                }
                builder2.withValue(ContactsContract.Groups.ACCOUNT_NAME, account.emailAddress);
                builder2.withValue(ContactsContract.Groups.ACCOUNT_TYPE, account.packageName);
                // New groups are created visible and marked to sync, so the provider includes them
                // in later syncs and group-change checks.
                builder2.withValue(ContactsContract.Groups.GROUP_VISIBLE, 1);
                builder2.withValue(ContactsContract.Groups.SHOULD_SYNC, 1);
                operations.add(builder2.build());
            }
        }
    }

    /**
     * Turns the contact's categories into operations, addressing the raw contact by back reference
     * when refIndex >= 0 (a contact inserted in the same batch) or by rawContactId otherwise. The
     * favorite category is not a group: it becomes an update setting STARRED to 1. Any other
     * category needs a group found by label, first among stored groups and then in newGroups; a
     * category found in neither is logged and skipped. Nothing is queued when both refIndex and
     * rawContactId are negative.
     */
    private void insertGroupMemberships(ContactRecord contact, ArrayList<ContactRecord.NamedEntry> newGroups,
            ArrayList<ContentProviderOperation> operations, int refIndex, int rawContactId) {
        if (refIndex < 0 && rawContactId < 0) {
            EasLog.error("ContactManager", account, "insertContactToCategoty() error, contact id cannot be null.");
            return;
        }
        Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        Uri.Builder builder2 = ContactsContract.Data.CONTENT_URI.buildUpon();
        builder2.appendQueryParameter("caller_is_syncadapter", "true");
        ArrayList<ContactRecord.NamedEntry> allGroups = loadGroups();
        for (String catName : contact.categories) {
            if (catName.equals("HTC Favorite")) {

                ContentProviderOperation.Builder builder4 = ContentProviderOperation.newUpdate(builder.build());
                builder4.withValue(RawContacts.STARRED, 1 );
                if (refIndex >= 0) {
                    // The one-slot argument array is filled when the batch runs:
                    // withSelectionBackReference(0, refIndex) puts the id produced by operation
                    // refIndex into slot 0, matching the raw contact inserted earlier in the
                    // batch.
                    builder4.withSelection(RawContacts._ID + "=? ",new String[1]);
                    builder4.withSelectionBackReference( 0, refIndex);
                } else
                {
                    builder4.withSelection(RawContacts._ID + "=? ", new String[] { String.valueOf(rawContactId) });
                }
                operations.add(builder4.build());

            } else {
                ContactRecord.NamedEntry entry = ContactRecord.NamedEntry.findByLabel(allGroups, catName);
                if (entry == null) {
                    entry = ContactRecord.NamedEntry.findByLabel(newGroups, catName);
                    if (entry == null) {
                        if (!"HTC Favorite".equals( catName)) //Favorite is not a group.
                        {
                            EasLog.warning("ContactManager", account, "insertContactToCategoty() error: " + catName + " not found in group");
                        }
                        continue;
                    }
                }
                ContentProviderOperation.Builder builder4 = ContentProviderOperation.newInsert(builder2.build());
                if (refIndex >= 0) {
                    builder4.withValueBackReference(GroupMembership.RAW_CONTACT_ID, refIndex);
                } else {
                    builder4.withValue(GroupMembership.RAW_CONTACT_ID, rawContactId);
                }
                builder4.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                // A non-negative order is taken as the index of this batch's group insert and its
                // result supplies the group id; otherwise code is used as the stored group row id.
                if (entry.order >= 0) {
                    builder4.withValueBackReference(GroupMembership.GROUP_ROW_ID, entry.order);
                } else {
                    builder4.withValue(GroupMembership.GROUP_ROW_ID, entry.code);
                }
                operations.add(builder4.build());
            }
        }
    }

    /**
     * Replaces the contact's memberships wholesale: one delete removes all its membership rows,
     * then insertGroupMemberships adds rows for the current categories. If the contact was starred
     * before and the favorite category is gone, an update sets STARRED to 0; if it is still there,
     * insertGroupMemberships queues STARRED = 1 again. contactRecord.categories must be non-null,
     * which updateContacts2 ensures. The delete is queued before the inserts, so the new rows are
     * not swept away by it.
     */
    private void rebuildMemberships(ContactRecord contactRecord, boolean wasFavorite, ArrayList<ContactRecord.NamedEntry> newGroups,
            ArrayList<ContentProviderOperation> operations) {
        String selection = "raw_contact_id=? AND mimetype=?";
        Uri.Builder builder = ContactsContract.Data.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        ContentProviderOperation.Builder builder4 = ContentProviderOperation.newDelete(builder.build());

        builder4.withSelection(
                selection,
                new String[] { String.valueOf(contactRecord.getRawContactIdInt()),
                        GroupMembership.CONTENT_ITEM_TYPE });
        operations.add(builder4.build());

        if (wasFavorite) {
            boolean isFavorite = false;
            String[] categories = contactRecord.categories;

            for (String category : categories) {
                if ("HTC Favorite".equals(category)) {
                    isFavorite = true;
                }
            }

            if (!isFavorite) {
                // Clear the starred flag when the favorite category is gone
                Uri.Builder builder2 = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
                builder2.appendQueryParameter("caller_is_syncadapter", "true");
                ContentProviderOperation.Builder builder5 = ContentProviderOperation.newUpdate(builder2.build());
                builder5.withValue(RawContacts.STARRED, 0 );
                builder5.withSelection(RawContacts._ID + "=? ",new String[] { String.valueOf(contactRecord.getRawContactIdInt()) });
                operations.add(builder5.build());
            }

        }

        insertGroupMemberships(contactRecord, newGroups, operations, -1, contactRecord.getRawContactIdInt());
    }

    /**
     * For each server change, finds the local raw contact by source id within this account; a
     * change with no local match is skipped without notice. For a match it loads all the contact's
     * Data rows once, compares them kind by kind with the server values, queues only the needed
     * inserts, updates and deletes, and applies them as one batch per contact. All updated ids go
     * out afterwards in one favorite-change intent. A failing batch throws, leaving earlier
     * contacts already updated.
     */
    private void updateContacts2(ArrayList<EasContact> sourceList) throws OperationApplicationException, RemoteException {
        if (debug) {
            EasLog.verbose("ContactManager", account, "> updateContacts(size=" + sourceList.size() + ")");
        }
        int listSize = sourceList.size();
        ArrayList<String> favoriteAddList = new ArrayList<String>();
        ArrayList<String[]> contactIds = new ArrayList<String[]>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ArrayList<ContactRecord.NamedEntry> newGroups = new ArrayList<ContactRecord.NamedEntry>();

        for (int i = 0; i < listSize; i++) {

            folderHelper.checkStopRequested();
            EasContact easContact = sourceList.get(i);
            String rawContactId = null;
            boolean isFavorite = false;

            // Only the first matching row is used, so if several raw contacts share a source id
            // just one of them is updated.
            String selectionClause = "sourceid" + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?";
            Cursor c = resolver.query( ContactsContract.RawContacts.CONTENT_URI, new String[] {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.STARRED
            }, selectionClause, new String[] { String.valueOf(easContact.sourceId), account.emailAddress, account.packageName }, null);
            try {
                if ((c != null) && c.moveToFirst()) {
                    int idIndex = c.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                    rawContactId = c.getString(idIndex);
                    int favoriteIndex = c.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED);
                    // Remembers whether the contact was starred before this update, so
                    // rebuildMemberships can unstar it when the server dropped the favorite
                    // category.
                    isFavorite = (c.getInt(favoriteIndex) == 1);
                }
            } finally {
                if ((c != null) && !c.isClosed()) {
                    c.close();
                }
            }

            if (rawContactId != null) {
                if (debug) {
                    EasLog.debug("ContactManager", account, "> updating contact #" + (i + 1));
                }
                ContactRecord contactRecord = new ContactRecord();
                contactRecord.setRawContactId(rawContactId);
                copyContactFields(easContact, contactRecord);

                String selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";

                Cursor curData = null;
                try {
                    curData = resolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] { ContactsContract.Data._ID,
                                    ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                                    "data1", "data2", "data3", "data4", "data5", "data6", "data7",
                                    "data8", "data9", "data10", "data11", "data12",
                                    "data13", "data14", "data15" }, selection, new String[] { rawContactId }, null);
                    if (curData != null) {
                        // The name row is compared on the platform's display, given, family,
                        // phonetic given, phonetic family, middle and suffix columns; a change in
                        // any one of them rewrites the whole name row.
                        String[] structFields = new String[] { "data1", "data2", "data3", "data7", "data9", "data5", "data6" };
                        upsertRowColumns(curData, ops, contactRecord.toNameValues(true),
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, structFields, false, null, null);
                        if (EasLog.VERBOSE) {
                            EasLog.debug("ContactManager", account, ">>> update contact:(" + rawContactId +
                                    ")" + contactRecord.displayName + "/" + contactRecord.givenName +
                                    "/" + contactRecord.familyName);
                        }

                        // Both events share one mime type, so the type column in data2 is used as
                        // a filter and the anniversary and the birthday each update only their own
                        // row.
                        upsertRowFiltered(curData, ops, contactRecord.toAnniversaryValues(true),
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1",
                                "data2", String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY));
                        upsertRowFiltered(curData, ops, contactRecord.toBirthdayValues(true),
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1",
                                "data2", String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
                        upsertRow(curData, ops, contactRecord.toNoteValues(true),
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1");
                        // Organization compares the company column (data1) and the title column
                        // (data4) only.
                        String[] orgFields = new String[] { "data1", "data4" };
                        upsertRowColumns(curData, ops, contactRecord.toOrganizationValues(true),
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, orgFields, false, null, null);
                        // The photo is compared as bytes in data15 with Arrays.equals, since the
                        // column holds a blob that a string compare would not handle.
                        upsertRowColumns(curData, ops, contactRecord.toPhotoValues(true),
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                new String[] { "data15" }, true, null, null);
                        // Home and work phones can carry two numbers each, so they take the list
                        // comparison, filtered on the phone type, which rewrites every row of that
                        // type when count, order or any number differs.
                        upsertMultiRowsIgnoreSame(
                                curData,
                                ops,
                                contactRecord.toPhoneValuesList(
                                        contactRecord.homePhones,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME),
                                rawContactId,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                new String[] { ContactsContract.CommonDataKinds.Phone.TYPE },
                                new String[] { String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME) });
                        upsertMultiRowsIgnoreSame(
                                curData,
                                ops,
                                contactRecord.toPhoneValuesList(
                                        contactRecord.workPhones, ContactsContract.CommonDataKinds.Phone.TYPE_WORK), rawContactId,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                new String[] { ContactsContract.CommonDataKinds.Phone.TYPE },
                                new String[] { String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK) });
                        // Mobile, pager, other and fax numbers are kept as one row per phone type,
                        // matched on the type column and compared on the number only.
                        upsertRowFiltered(curData, ops, contactRecord.toPrimaryPhoneValues(
                                contactRecord.mobilePhones,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                        upsertRowFiltered(curData, ops, contactRecord.toPrimaryPhoneValues(
                                contactRecord.pagerPhones,
                                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER));
                        upsertRowFiltered(curData, ops, contactRecord.toPrimaryPhoneValues(
                                contactRecord.otherPhones,
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER));
                        upsertRowFiltered(curData, ops, contactRecord.toPrimaryPhoneValues(
                                contactRecord.homeFaxPhones,
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME));
                        upsertRowFiltered(curData, ops, contactRecord.toPrimaryPhoneValues(
                                contactRecord.workFaxPhones,
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK));
                        // Assistant, car, company and radio phones each hold one number, so the
                        // single-row upsert filtered on type is enough.
                        upsertRowFiltered(curData, ops, contactRecord.toPhoneValues(
                                contactRecord.assistantPhone,
                                ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT));
                        upsertRowFiltered(curData, ops, contactRecord.toPhoneValues(
                                contactRecord.carPhone,
                                ContactsContract.CommonDataKinds.Phone.TYPE_CAR),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CAR));
                        upsertRowFiltered(curData, ops, contactRecord.toPhoneValues(
                                contactRecord.companyPhone,
                                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN));
                        upsertRowFiltered(curData, ops, contactRecord.toPhoneValues(
                                contactRecord.radioPhone,
                                ContactsContract.CommonDataKinds.Phone.TYPE_RADIO),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_RADIO));
                        // Address rows compare city, street, country, postcode and region; the
                        // TYPE filter values 1, 2 and 3 keep the three address slots from matching
                        // each other's rows.
                        String[] addrFields = new String[] {
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION
                        };

                        upsertRowColumns(curData, ops, contactRecord.toPostalAddressValues(
                                1, true),
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, addrFields, false,
                                new String[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE },
                                new String[] { String.valueOf(1) });

                        upsertRowColumns(curData, ops, contactRecord.toPostalAddressValues(
                                2, true),
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, addrFields, false,
                                new String[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE },
                                new String[] { String.valueOf(2) });

                        upsertRowColumns(curData, ops, contactRecord.toPostalAddressValues(
                                3, true),
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, addrFields, false,
                                new String[] { ContactsContract.CommonDataKinds.StructuredPostal.TYPE },
                                new String[] { String.valueOf(3) });

                        // Emails are compared as a list with no type filter, so all email rows of
                        // the contact are compared together and, on any difference, replaced
                        // together.
                        upsertMultiRowsIgnoreSame(curData, ops, contactRecord.toEmailValuesList(), rawContactId,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.DATA, null, null);
                        ArrayList<ContentValues> imValues = contactRecord.toImValuesList();
                        // Only the first IM value goes through the single-row upsert, matched on
                        // the IM data column; a null list deletes the first IM row found, if any.
                        upsertRow(curData, ops, imValues == null ? null : imValues.get(0),
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.DATA);
                        // Unsupported-field rows are never compared: whenever the contact has any
                        // data row, the rows of that custom mime type are deleted and reinserted
                        // from the server list.
                        replaceMimeRows(curData, ops, contactRecord.toUnsupportedValuesList(true), rawContactId,
                                "vnd.android.cursor.item/htceas_unsupport");
                        if (contactRecord.categories == null) {
                            contactRecord.categories = new String[0];
                        }
                        // Missing groups are queued before memberships are rebuilt, so the new
                        // membership rows can back-reference those group inserts within this same
                        // batch.
                        addMissingGroups(contactRecord, ops, newGroups);
                        rebuildMemberships(contactRecord, isFavorite, newGroups, ops);
                        upsertRowColumns(
                                curData,
                                ops,
                                contactRecord.toWebsiteValues(true),
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                                new String[] { ContactsContract.CommonDataKinds.Website.URL }, false, null, null);
                    }
                } finally {
                    if ((curData != null) && !curData.isClosed()) curData.close();
                }
                // ops and newGroups are cleared after each contact because the order values in
                // newGroups point at positions in the batch just applied.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
                newGroups.clear();

                String[] compressedID = new String[] { rawContactId, null };
                contactIds.add(compressedID);
                favoriteAddList.add(rawContactId);

                if (debug) {
                    EasLog.debug("ContactManager", account, "< updating contact #" + (i + 1));
                }
            }
        }

        // One intent carries every updated raw-contact id; it is handed to a BroadcastAndClearTask
        // on a new thread along with the same list.
        if (favoriteAddList.size() > 0) {
            // Broadcast the favorite change on a background thread
            Intent sync_intent = new Intent("com.htc.intent.action.FAVORITE_CHANGE");
            sync_intent.putStringArrayListExtra("EAS_CONTACT_SVR_UPD_LIST", favoriteAddList);
            Thread thread = new Thread(new BroadcastAndClearTask(this, sync_intent, favoriteAddList));
            thread.start();
        }
        return;
    }

    /**
     * Single-column upsert with no filter: the first row of the mime type is the one compared and
     * changed.
     */
    void upsertRow(Cursor curData, ArrayList<ContentProviderOperation> operations,
            ContentValues values, String mimeType, String column) {
        upsertRowColumns(curData, operations, values, mimeType,
                new String[] { column }, false, null, null);
    }

    /**
     * Single-column upsert limited to rows whose filterColumn holds filterValue, e.g. the number
     * column compared only among phone rows of the mobile type.
     */
    void upsertRowFiltered(Cursor curData, ArrayList<ContentProviderOperation> operations,
            ContentValues values, String mimeType, String column, String filterColumn,
            String filterValue) {
        upsertRowColumns(curData, operations, values, mimeType,
                new String[] { column }, false, new String[] { filterColumn },
                new String[] { filterValue });
    }

    /**
     * Makes one row of a mime type match values. The first cursor row with that mime type that
     * also passes the filters decides: a null values deletes it; if every compared column already
     * matches nothing is queued; otherwise an update by its _ID writes values. With no matching
     * row an insert is queued when values is non-null, and nothing otherwise. Further rows of the
     * same kind are left alone. Callers share one cursor across many calls, which works because
     * each call restarts with moveToFirst.
     */
    void upsertRowColumns(Cursor curData, ArrayList<ContentProviderOperation> operations,
            ContentValues values, String mimeType, String[] columns, boolean binaryFlag,
            String[] filterColumns, String[] filterValues) {
        Uri.Builder uriB = ContactsContract.Data.CONTENT_URI.buildUpon();
        uriB.appendQueryParameter("caller_is_syncadapter", "true");
        if (curData.moveToFirst()) { // check existing row
            String id = null;
            do {
                String type = curData.getString(curData.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                // With null or empty columns there is nothing to compare, so a matching row is
                // always updated with values.
                if (mimeType.equals(type) && matchesColumns(curData, filterColumns, filterValues)) {
                    if (columns != null && columns.length > 0) {
                        boolean doNothing = true;
                        if (values == null) {
                            doNothing = false;
                        } else if (binaryFlag) {
                            for (String column : columns) {
                                byte[] device = curData.getBlob(curData.getColumnIndexOrThrow(column));
                                byte[] server = values == null ? null : values.getAsByteArray(column);
                                if (!Arrays.equals(device, server)) {
                                    doNothing = false;
                                    break;
                                }
                            }
                        } else {
                            // Null and empty count as equal: device null against server "" is
                            // unchanged, while device "Ann" against server null, or "Ann" against
                            // "Anne", is a change. A column missing from values reads as null, so
                            // a device value the server did not send counts as a change.
                            for (String column : columns) {
                                String device = curData.getString(curData.getColumnIndexOrThrow(column));
                                String server = values == null ? "" : values.getAsString(column);
                                if ((!TextUtils.isEmpty(device) || !TextUtils.isEmpty(server))
                                        && ((device == null && server != null)
                                                || (device != null && server == null) || (server != null && !server
                                                .equals(device)))) {
                                    doNothing = false;
                                    break;
                                }
                            }
                        }

                        if (doNothing) {
                            return;
                        }
                    }
                    // Reached either with values null or with a difference found; the matching
                    // row's _ID picks the single row to delete or update.
                    id = curData.getString(
                            curData.getColumnIndexOrThrow(ContactsContract.Data._ID));
                    break;
                }
            } while (curData.moveToNext());

            if (id != null) {
                uriB.appendEncodedPath(id);
                if (values == null) {
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newDelete(uriB.build());
                    operations.add(builder2.build());
                } else {
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(uriB.build());
                    builder2.withValues(values);
                    operations.add(builder2.build());
                }
                return;
            } // else insert below (existing row was not found)
        } // else curData is empty insert below

        if (values != null) {
            ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(uriB.build());
            builder2.withValues(values);
            operations.add(builder2.build());
        }
    }

    /**
     * A row passes when each filter column's cursor value equals the filter value as a string.
     * Null arrays let every row pass; arrays of unequal length let none pass; a null cursor value
     * never matches. Example: filter data2 = "3" passes a row whose data2 reads "3".
     */
    boolean matchesColumns(Cursor curData, String[] filterColumns, String[] filterValues) {
        if (filterColumns == null || filterValues == null) {
            return true;
        }
        if (filterColumns.length != filterValues.length) {
            return false;
        }
        for (int i = 0; i < filterColumns.length; i++) {
            String val = curData.getString(curData.getColumnIndexOrThrow(filterColumns[i]));
            if (!filterValues[i].equals(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the same filters as selection text for a bulk delete, quoting each value in single
     * quotes: one pair data2/"1" gives data2='1', and further pairs are joined with AND. Returns
     * null for null arrays, unequal lengths or empty arrays, since the loop then never runs.
     */
    String buildSelection(String[] filterColumns, String[] filterValues) {
        if (filterColumns == null || filterValues == null) {
            return null;
        }
        if (filterColumns.length != filterValues.length) {
            return null;
        }
        String selection = null;
        for (int i = 0; i < filterColumns.length; i++) {
            if (selection == null) {
                selection = filterColumns[i] + "='" + filterValues[i] + "'";
            } else {
                selection += " AND " + filterColumns[i] + "='" + filterValues[i] + "'";
            }
        }
        return selection;
    }

    /**
     * Compares device rows of one mime type (optionally filtered) with the server list position by
     * position on distinctColumn, and leaves them alone only when both sides hold the same values
     * in the same order. Otherwise all device rows of that mime type and filter are deleted and
     * the whole server list inserted. Example: device A, B against server A, B, C ends with
     * serverRowIndex 2 against size 3, so two rows are deleted and three inserted; device B, A
     * against server A, B is rewritten too.
     */
    void upsertMultiRowsIgnoreSame(Cursor curData, ArrayList<ContentProviderOperation> operations,
            ArrayList<ContentValues> valuesList, String rawContactId, String mimeType, String distinctColumn, String[] filterColumns, String[] filterValues) {
        Uri.Builder uriB = ContactsContract.Data.CONTENT_URI.buildUpon();
        uriB.appendQueryParameter("caller_is_syncadapter", "true");
        boolean isSame = true;
        boolean hasOne = false;
        int serverRowIndex = 0;
        if (curData.moveToFirst()) { //check existing row
            do {
                String deviceMimeType = curData.getString(curData.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                String dData = curData.getString(curData.getColumnIndexOrThrow(distinctColumn));

                if (mimeType.equals(deviceMimeType)  && matchesColumns(curData, filterColumns, filterValues)) {
                    hasOne = true;
                    // A matching device row with a null server list means the server cleared this
                    // kind, so the rows are deleted and nothing is inserted.
                    if (valuesList == null) {
                        if( debug )EasLog.debug("ContactManager", account, "updateDatasIgnoreThesame(" + mimeType + "): server clean this mimetype.");
                        isSame = false;
                        break;
                    } else if (serverRowIndex >= valuesList.size()) {
                        if( debug )EasLog.debug("ContactManager", account, "updateDatasIgnoreThesame(" + mimeType + "): device have more data than server.");
                        isSame = false;
                        break;
                    } else {
                        String sData = valuesList.get(serverRowIndex).getAsString(distinctColumn);
                        if (!sData.equals(dData)) {
                            if( debug )EasLog.debug("ContactManager", account, "updateDatasIgnoreThesame(" + mimeType + "): column not fully the same.");
                            isSame = false;
                            break;
                        }
                    }
                    serverRowIndex++;
                }
            } while (curData.moveToNext());
        } else {
            // no rows on the device, insert everything
            if (valuesList != null) {
                // The cursor holds no data rows at all for the contact, so there is nothing to
                // compare and the server list is simply inserted.
                for (ContentValues values : valuesList) {
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(uriB.build());
                    builder2.withValues(values);
                    operations.add(builder2.build());
                }
            }
            return;
        }

        // Catches a server list longer than the matching device rows, which the row loop alone
        // cannot see.
        if ((valuesList != null && serverRowIndex != valuesList.size())) {
            if( debug )EasLog.debug("ContactManager", account, "updateDatasIgnoreThesame(" + mimeType + "): server have more data than device.");
            isSame = false;
        }

        if (!hasOne) { // dont have any rows, insert new
            if( debug )EasLog.debug("ContactManager", account, "updateDatasIgnoreThesame(" + mimeType + "): server insert new mimetype to device.");
            if (valuesList != null) {
                for (ContentValues values : valuesList) {
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(uriB.build());
                    builder2.withValues(values);
                    operations.add(builder2.build());
                }
            }
            return;
        } else if (!isSame) {
            // The delete covers only the compared rows: with a home-phone filter it becomes
            // mimetype=? AND raw_contact_id=? AND (data2='1'), leaving the other phone types in
            // place.
            String selection = buildSelection(filterColumns, filterValues);
            if (selection != null) {
                selection = Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?" + " AND (" + selection + ")";
            } else {
                selection = Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?";
            }
            ContentProviderOperation.Builder builder2 = ContentProviderOperation
                    .newDelete(uriB.build());
            builder2.withSelection(selection,
                    new String[] { mimeType, rawContactId });
            operations.add(builder2.build());

            if (valuesList != null) {
                for (ContentValues values : valuesList) {
                    ContentProviderOperation.Builder builder3 = ContentProviderOperation.newInsert(uriB.build());
                    builder3.withValues(values);
                    operations.add(builder3.build());
                }
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Replaces all rows of one mime type without comparing. When curData has any row, of any type,
     * a delete by mime type and raw contact id is queued, followed by inserts of valuesList; when
     * curData is empty only the inserts are queued. A null list leaves just the delete, which
     * clears the kind.
     */
    void replaceMimeRows(Cursor curData, ArrayList<ContentProviderOperation> operations,
            ArrayList<ContentValues> valuesList, String rawContactId, String mimeType) {
        Uri.Builder uriB = ContactsContract.Data.CONTENT_URI.buildUpon();
        uriB.appendQueryParameter("caller_is_syncadapter", "true");

        if (!curData.moveToFirst()) { // no rows, insert new
            if (valuesList != null) {
                for (ContentValues values : valuesList) {
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation
                            .newInsert(uriB.build());
                    builder2.withValues(values);
                    operations.add(builder2.build());
                }
            }
        } else
        {
            ContentProviderOperation.Builder builder2 = ContentProviderOperation
                    .newDelete(uriB.build());
            builder2.withSelection(Data.MIMETYPE + "=?" + " AND " + Data.RAW_CONTACT_ID + "=?", new String[] { mimeType, rawContactId });
            operations.add(builder2.build());

            if (valuesList != null) {
                for (ContentValues values : valuesList) {
                    ContentProviderOperation.Builder builder3 = ContentProviderOperation
                            .newInsert(uriB.build());
                    builder3.withValues(values);
                    operations.add(builder3.build());
                }
            }
        }
    }

    /**
     * Maps each server id to a local raw-contact id and deletes those raw contacts by id in one
     * batch, as a sync adapter. Server ids that map to nothing are skipped. A failure applying the
     * batch throws SyncException with code 800, and so does any result reporting a negative count,
     * naming that contact's id. Removed ids are broadcast afterwards in one favorite-change
     * intent.
     */
    private void deleteContacts2(ArrayList<EasContact> sourceList) {
        if (debug) {
            EasLog.debug("ContactManager", account, "deleteContacts(size=" + sourceList.size() + ")");
        }
        int size = sourceList.size();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<String> removedList = new ArrayList<String>();
        ArrayList<String[]> contactIds = new ArrayList<String[]>();
        for (int i = 0; i < size; i++) {
            folderHelper.checkStopRequested();
            EasContact easContact = sourceList.get(i);

            // The mapped value, not the server id, is what gets stored and broadcast below; null
            // or empty results skip the contact.
            String sourceId = mapSourceId(easContact.sourceId);
            if (!TextUtils.isEmpty(sourceId)) {
                String[] compressedID = new String[] { sourceId, null };
                contactIds.add(compressedID);
                removedList.add(sourceId);

                if (debug) {
                    EasLog.debug("ContactManager", account, "deleting contact #" + (i + 1));
                }

                Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
                builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
                // The mapped local id becomes the path segment, so the delete addresses exactly
                // one raw contact row.
                builder.appendEncodedPath(sourceId);
                operations.add(ContentProviderOperation.newDelete(builder.build()).build());
            }
        }
        ContentProviderResult[] results;
        try {
            results = resolver.applyBatch("com.android.contacts", operations);
        } catch (Exception e) {
                EasLog.error("ContactManager", account, String.format(Locale.US, "%s: %s", e.toString(), e.getMessage()));
                throw new SyncException(800, "delete contact fail");
        }
        // Each mapped contact adds exactly one operation in the same order as contactIds, so
        // results[i] belongs to contactIds[i].
        for (int i = 0; i < results.length; i++) {
            if (results[i].count.intValue() < 0) {
                String[] compressedId = contactIds.get(i);
                String originalId = compressedId[0];
                contactIds.remove(i);

                throw new SyncException(800, "delete contact("
                        + originalId + ") fail");
            }
        }
        if (removedList.size() > 0) {
            Intent sync_intent = new Intent("com.htc.intent.action.FAVORITE_CHANGE");
            sync_intent.putStringArrayListExtra("EAS_CONTACT_SVR_DEL_LIST", removedList);
            // The removed ids travel both in the intent and to the BroadcastAndClearJob run on a
            // new thread.
            Thread thread = new Thread(new BroadcastAndClearJob(this, sync_intent, removedList));
            thread.start();
        }
        return;
    }

    /**
     * Returns whatever the fail-record cleaner's findColumnValue yields for the server id;
     * deleteContacts2 treats the result as a raw contact id.
     */
    private String mapSourceId(String sourceId) {
        String rawContactId = syncHelper.findColumnValue(sourceId);
        return rawContactId;
    }

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Copies a server contact into a fresh ContactRecord. A null or blank display name falls back
     * to given and family names joined by a space: "Ann" and "Lee" give "Ann Lee", family "Lee"
     * alone gives "Lee", neither gives "". The result is trimmed. Phone lists take only non-empty
     * numbers in the order work1, home1, mobile, work2, work fax, home2, home fax, pager, so work1
     * precedes work2 and home1 precedes home2.
     */
    private void copyContactFields(EasContact easContact, ContactRecord contact) {
        contact.displayName = easContact.displayName;
        if (contact.displayName == null || contact.displayName.trim().equals("")) {

            contact.displayName = "";
            if (easContact.givenName != null) {
                contact.displayName = easContact.givenName;
            }
            if (easContact.familyName != null) {
                if (!TextUtils.isEmpty(contact.displayName)) {
                    contact.displayName += " ";
                }
                contact.displayName += easContact.familyName;
            }
        }

        if (!TextUtils.isEmpty(contact.displayName)) {
            contact.displayName = contact.displayName.trim();
        }

        contact.givenName = easContact.givenName;
        contact.familyName = easContact.familyName;
        contact.phoneticGivenName = easContact.phoneticGivenName;
        contact.phoneticFamilyName = easContact.phoneticFamilyName;
        contact.middleName = easContact.middleName;
        contact.suffix = easContact.suffix;

        contact.website = easContact.website;

        // Anniversary, birthday, company and department are copied only when non-null, so a null
        // keeps the ContactRecord's own starting value.
        if (easContact.anniversary != null) contact.anniversary = easContact.anniversary;
        if (easContact.birthday != null) contact.birthday = easContact.birthday;

        if (!TextUtils.isEmpty(easContact.workPhone1)) {
            contact.workPhones.add(easContact.workPhone1);
        }
        if (!TextUtils.isEmpty(easContact.homePhone1)) {
            contact.homePhones.add(easContact.homePhone1);
        }

        if (!TextUtils.isEmpty(easContact.mobilePhone)) {
            contact.mobilePhones.add(easContact.mobilePhone);
        }

        if (!TextUtils.isEmpty(easContact.workPhone2)) {
            contact.workPhones.add(easContact.workPhone2);
        }
        if (!TextUtils.isEmpty(easContact.workFax)) {
            contact.workFaxPhones.add(easContact.workFax);
        }
        if (!TextUtils.isEmpty(easContact.homePhone2)) {
            contact.homePhones.add(easContact.homePhone2);
        }
        if (!TextUtils.isEmpty(easContact.homeFax)) {
            contact.homeFaxPhones.add(easContact.homeFax);
        }
        if (!TextUtils.isEmpty(easContact.pager)) {
            contact.pagerPhones.add(easContact.pager);
        }
        contact.assistantPhone = easContact.assistantPhone;
        contact.carPhone = easContact.carPhone;
        contact.companyPhone = easContact.companyPhone;
        contact.radioPhone = easContact.radioPhone;

        if (easContact.company != null) contact.company = easContact.company;
        if (easContact.department != null) contact.department = easContact.department;

        // The array is shared with easContact, not copied, so the space appended below also
        // changes the EasContact's categories.
        contact.categories = easContact.categories;
        if (contact.categories != null) {
            for (int i = 0; i < contact.categories.length; i++) {

                // This category gets a trailing space before group matching; getEasContacts strips
                // that one space again when it reads group titles, so the text sent back to the
                // server is unchanged.
                if (contact.categories[i].equals("Starred in Android")) {
                    contact.categories[i] += " "; // add a trailing space to this category name
                }
            }
        }

        // Each address map always carries all five keys, with missing fields as "", so
        // ContactRecord never sees a null part.
        HashMap<String, String> addr = new HashMap<String, String>();
        addr.put("street", nullToEmpty(easContact.homeStreet));
        addr.put("city", nullToEmpty(easContact.homeCity));
        addr.put("state", nullToEmpty(easContact.homeState));
        addr.put("zip", nullToEmpty(easContact.homeZip));
        addr.put("country", nullToEmpty(easContact.homeCountry));
        contact.postalAddresses[0] = addr;

        addr = new HashMap<String, String>();
        addr.put("street", nullToEmpty(easContact.otherStreet));
        addr.put("city", nullToEmpty(easContact.otherCity));
        addr.put("state", nullToEmpty(easContact.otherState));
        addr.put("zip", nullToEmpty(easContact.otherZip));
        addr.put("country", nullToEmpty(easContact.otherCountry));
        contact.postalAddresses[1] = addr;

        addr = new HashMap<String, String>();
        addr.put("street", nullToEmpty(easContact.workStreet));
        addr.put("city", nullToEmpty(easContact.workCity));
        addr.put("state", nullToEmpty(easContact.workState));
        addr.put("zip", nullToEmpty(easContact.workZip));
        addr.put("country", nullToEmpty(easContact.workCountry));
        contact.postalAddresses[2] = addr;

        // Emails and IMs are skipped only when null; unlike the phone numbers, empty strings are
        // kept.
        if (easContact.email1 != null) contact.emails.add(easContact.email1);
        if (easContact.email2 != null) contact.emails.add(easContact.email2);
        if (easContact.email3 != null) contact.emails.add(easContact.email3);
        if (easContact.im1 != null) contact.ims.add(easContact.im1);
        if (easContact.im2 != null) contact.ims.add(easContact.im2);
        if (easContact.im3 != null) contact.ims.add(easContact.im3);

        // The note goes through formatText with version 1, which drops one trailing line break and
        // turns CRLF pairs into LF.
        if (easContact.note != null) contact.note = formatText(easContact.note, 1);

        if (easContact.photoData != null) {
            contact.setPhotoBase64(easContact.photoData);
        }
        contact.unsupportedFields = easContact.unsupportedFields;
    }

    public void removeSyncPeople(boolean isHtcAccount) {
        removeAllSyncPeople( context, resolver, account.packageName,  account.emailAddress, isHtcAccount);
    }

    // Removes all raw contacts of the account, only when the contacts permission is granted
    public static int removeAllSyncPeople(Context context, ContentResolver resolver, String packageName, String emailAddress, boolean isHtcAccount) {
        int count = 0;
        if (EasSvcHelper.hasPermission(context, EasSvcHelper.CONTACTS_PERMISSION)) {
            // Deletes through the provider path named account_contact_remove under the contacts
            // authority, with the account name, type and sync-adapter flag as query parameters.
            Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "account_contact_remove")
                    .buildUpon()
                    .appendQueryParameter("account_name", emailAddress)
                    .appendQueryParameter("account_type", packageName)
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();
            count = resolver.delete(uri,  null, null );
            EasLog.info("ContactManager", "removeAllSyncPeople, deleted count = " + count);
        } else
        {
            EasLog.info("ContactManager", "removeAllSyncPeople, deleted count = " + count + " due to haven't permission.");
        }
        return count;
    }

    /**
     * Deletes every raw contact of this account whose SYNC3 holds the folder id, e.g. folder 3
     * matches SYNC3 "3"; the count is returned and logged only when positive.
     */
    public int removeCollectionData2(long folderId) {
        String[] selArgs = new String[] { String.valueOf(folderId) };
        Uri uri = withAccountParams(RawContacts.CONTENT_URI, account);
        int count = resolver.delete(uri, RawContacts.SYNC3 + " = ?", selArgs);
        if (count > 0) {
            EasLog.info("ContactManager", "removeCollectionData(" + folderId + "): count=" + count);
        }
        return count;
    }

    /**
     * Matches on EasContact.contactId, the local raw-contact id, by linear scan; returns the first
     * match or null.
     */
    private EasContact findContactBySourceId(ArrayList<EasContact> list, String rawContactId) {
        EasContact easContact = null;

        for (EasContact easContact2 : list) {
            if (easContact2.contactId.equals(rawContactId)) {
                easContact = easContact2;
                break;
            }
        }

        return easContact;
    }

    /**
     * Builds EasContact objects for the given raw-contact ids in two passes. The first query reads
     * _ID, STARRED and SYNC3, creating one contact per row, recording starred ids and turning
     * SYNC3 into a collection id. The second walks all Data rows of those contacts and fills
     * fields by mime type. Finally each contact's categories become its group titles, plus the
     * favorite category when starred. Returns null for a null array, when no raw contact is found,
     * or when they have no data rows.
     */
    public ArrayList<EasContact> getEasContacts(int[] rawContactIds) {
        ArrayList<EasContact> contacts;
        Cursor cur;
        String selectionClause;
        ArrayList<Integer> starList = new ArrayList<Integer>();

        contacts = new ArrayList<EasContact>();
        if (rawContactIds == null) {
            contacts = null;
            return contacts;
        }
        // Joins the ids for an IN list: {3, 7, 9} gives "3, 7, 9".
        String all = null;
        for (int id : rawContactIds) {
            if (all == null) {
                all = Integer.toString(id);
            } else {
                all = all + ", " + id;
            }
        }

        selectionClause = RawContacts._ID + " IN " + "(" + all + ") ";
        cur = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] {
                        ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.STARRED,
                        ContactsContract.RawContacts.SYNC3
                },
                selectionClause,
                null, null);

        try {
            folderHelper.checkStopRequested();
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }
            do {
                EasContact easContact = new EasContact();

                int idIndex = cur.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                int id = cur.getInt(idIndex);

                int starIndex = cur.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED);
                boolean isFavorite = cur.getInt(starIndex) > 0 ? true : false;
                if (isFavorite) {
                    starList.add(id);
                }

                easContact.contactId = Integer.toString(id);
                int folderIdIndex = cur.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC3);
                long folderId = cur.getLong(folderIdIndex);
                // SYNC3 holds the local folder id; folderHelper maps it back to the server
                // collection id the EasContact carries.
                easContact.collectionId = folderHelper.getSourceIdByFolderId(folderId);
                contacts.add(easContact);
            } while (cur.moveToNext());
        } finally {
            if (cur != null)
                cur.close();
        }

        // Categories of each contact, keyed by raw contact id
        Hashtable<String, ArrayList<String>> starLabels = new Hashtable<String, ArrayList<String>>();

        // Build CP query, for the ids in the full list of contacts.
        cur = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4", "data5",
                "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13",
                "data14", "data15"
        }, ContactsContract.Data.RAW_CONTACT_ID + " IN " + "(" + all + ") ", null, null);
        if (cur == null) {
            return null;
        }
        try {
            if (!cur.moveToFirst()) {
                return null;
            }
            do {
                folderHelper.checkStopRequested();

                int idIndex = cur.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID);

                String contactId = cur.getString(idIndex);

                // Data rows whose raw contact did not come back from the first query are skipped.
                EasContact easContact = findContactBySourceId(contacts, contactId);
                if (easContact == null)
                {
                    continue;
                }
                int columnIndex = cur.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE);
                String mimeType = cur.getString(columnIndex);

                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                    String displayName = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    String givenName = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    String familyName = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
                    String phoneticGivenName = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
                    String phoneticLastName = cur.getString(columnIndex);

                    easContact.givenName = givenName;
                    easContact.familyName = familyName;
                    easContact.phoneticGivenName = phoneticGivenName;
                    easContact.phoneticFamilyName = phoneticLastName;
                    easContact.displayName = displayName;

                    String middleName;
                    String suffix;
                    middleName = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    suffix = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));

                    easContact.middleName = middleName;
                    easContact.suffix = suffix;

                    if (EasLog.VERBOSE) {
                        EasLog.debug("ContactManager", account, "populate(" + easContact.collectionId +
                                "," + contactId + ") DFL " +
                                displayName + "/" + givenName + "/" + familyName +
                                "/" + middleName + "/" + suffix);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Note.NOTE);
                    String note = cur.getString(columnIndex);
                    if (note != null) {
                        easContact.note = note;
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // Photo rows are not read from the cursor: the raw contact's full
                    // display_photo is opened, decoded, shrunk by compressPhoto and stored as
                    // Base64. Any failure only prints a stack trace and leaves photoData unset.
                    Uri PHOTO_URI = ContactsContract.RawContacts.CONTENT_URI;
                    Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(PHOTO_URI,
                            Long.parseLong(contactId)), "display_photo");

                    AssetFileDescriptor fd = null;
                    try {
                        fd = resolver.openAssetFileDescriptor(uri, "r");
                        if (fd != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(fd.createInputStream());

                            if (bitmap != null) {
                                byte[] picture = compressPhoto(bitmap);
                                if (picture == null) {
                                    EasLog.error("ContactManager", "getEASContact(): Error! Picture is null");
                                } else {
                                    easContact.photoData = Base64.encodeToString(picture, Base64.DEFAULT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fd != null) {
                            try {
                                fd.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
               }else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // The company column fills company and the organization title column fills
                    // department.
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    String company = cur.getString(columnIndex);
                    easContact.company = company;

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE);
                    String department = cur.getString(columnIndex);
                    easContact.department = department;
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int type = cur.getInt(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = cur.getString(columnIndex);
                    // Rows with type 0 or less or a null number are ignored. Home and work fill
                    // slot 1, then slot 2, and drop any further number: home A, B, C gives
                    // homePhone1 A, homePhone2 B. The single-slot types keep the last number read.
                    if (type > 0 && number != null) {
                        switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            if (TextUtils.isEmpty(easContact.homePhone1)) {
                                easContact.homePhone1 = number;
                            } else if (TextUtils.isEmpty(easContact.homePhone2)) {
                                easContact.homePhone2 = number;
                            }
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            easContact.mobilePhone = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            if (TextUtils.isEmpty(easContact.workPhone1)) {
                                easContact.workPhone1 = number;
                            } else if (TextUtils.isEmpty(easContact.workPhone2)) {
                                easContact.workPhone2 = number;
                            }
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            easContact.workFax = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            easContact.homeFax = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                            easContact.pager = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                            easContact.carPhone = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                            easContact.companyPhone = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                            easContact.radioPhone = number;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                            easContact.assistantPhone = number;
                            break;

                        default:
                            break;
                        }
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // Email rows fill email1, email2 and email3 in cursor order whatever their
                    // type, and a fourth is dropped; a slot counts as free only when null.
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE);
                    int emailType = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
                    String emailDate = cur.getString(columnIndex);

                    if (easContact.email1 == null) {
                        easContact.email1 = emailDate;
                    } else if (easContact.email2 == null) {
                        easContact.email2 = emailDate;
                    } else if (easContact.email3 == null) {
                        easContact.email3 = emailDate;
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                    int addrType = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                    String formattedAddress = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    String street = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    String city = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                    String state = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    String zip = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                    String country = cur.getString(columnIndex);

                    // Address type 1 fills the home fields, 2 the other fields and 3 the work
                    // fields; rows of any other type are ignored.
                    if (addrType == 1) {
                        easContact.homeStreet = street;
                        easContact.homeCity = city;
                        easContact.homeState = state;
                        easContact.homeZip = zip;
                        easContact.homeCountry = country;
                        if (debug) {
                            EasLog.debug(null, account, street + "," + city + "," + state + "," + zip + "," + country);
                        }
                    } else if (addrType == 2) {
                        easContact.otherStreet = street;
                        easContact.otherCity = city;
                        easContact.otherState = state;
                        easContact.otherZip = zip;
                        easContact.otherCountry = country;
                        if (debug) {
                            EasLog.debug(null, account, street + "," + city + "," + state + "," + zip + "," + country);
                        }
                    } else if (addrType == 3) {
                        easContact.workStreet = street;
                        easContact.workCity = city;
                        easContact.workState = state;
                        easContact.workZip = zip;
                        easContact.workCountry = country;
                        if (debug) {
                            EasLog.debug(null, account, street + "," + city + "," + state + "," + zip + "," + country);
                        }
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    // IM rows fill im1 to im3 in cursor order; unlike emails, an empty slot also
                    // counts as free.
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA);
                    String im = cur.getString(columnIndex);
                    if (TextUtils.isEmpty(easContact.im1)) {
                        easContact.im1 = im;
                    } else if (TextUtils.isEmpty(easContact.im2)) {
                        easContact.im2 = im;
                    } else if (TextUtils.isEmpty(easContact.im3)) {
                        easContact.im3 = im;
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                    // Each membership row costs one extra query, fetching the group's title by its
                    // row id.
                    String groupId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    String category = null;

                    Uri uriGroup = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId);
                    Cursor curGroup = resolver.query(uriGroup, new String[] { ContactsContract.Groups.TITLE }, null, null, null);
                    if (curGroup != null) {
                        if (curGroup.moveToFirst()) {
                            columnIndex = curGroup.getColumnIndexOrThrow(ContactsContract.Groups.TITLE);
                            category = curGroup.getString(columnIndex);
                        }
                        curGroup.close();
                    }

                    ArrayList<String> myGroups = starLabels.get(contactId);
                    if (myGroups == null) {
                        myGroups = new ArrayList<String>();
                        starLabels.put(contactId, myGroups);
                    }
                    // Each title is added at most once per contact. "Starred in Android " loses
                    // its trailing space, GROUP_NAMES titles map to themselves, and any other
                    // title is used as it stands.
                    if (category == null) {
                        EasLog.error("ContactManager", "getEASContact(): category is null");
                    } else {
                        String phoneGroup = GROUP_NAMES.get(category);
                        if (category.equals("Starred in Android ")) { // remove the trailing space added on import
                            if (!myGroups.contains(category.substring(0, category.length() - 1))) {
                                myGroups.add(category.substring(0, category.length() - 1));
                            }
                        } else if (phoneGroup != null) {
                            if (!myGroups.contains(phoneGroup)) {
                                myGroups.add(phoneGroup);
                            }
                        } else {
                            if (!myGroups.contains(category)) {
                                myGroups.add(category);
                            }
                        }
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // Reads the event type, the start-date text and a millisecond timestamp from
                    // data12. For Hotmail accounts the text is parsed in UTC when present, else
                    // the timestamp is used and shifted by the device zone's current offset. For
                    // other accounts the timestamp wins when present and the text is parsed only
                    // when it is empty. An unparsable date skips the row: continue in a do-while
                    // jumps to the moveToNext condition. The result is switched to UTC and written
                    // as RFC 3339 date-time text.
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.TYPE);
                    int eventType = cur.getInt(columnIndex);

                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.START_DATE);
                    String eventDate = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndexOrThrow("data12");
                    String eventTimeStamp = cur.getString(columnIndex);

                    Time time;
                    if (settings !=null && settings.isHotmailAccount()) {
                        time = new Time(Time.TIMEZONE_UTC);
                        if (!TextUtils.isEmpty(eventDate)) {
                            try {
                                time.parse3339(eventDate);
                            } catch (TimeFormatException e) {
                                EasLog.error("ContactManager", "getEASContact: HotmailServer, TimeFormatException occurs:" + eventDate);
                                continue;
                            }
                        } else {
                            time.set(Long.parseLong(eventTimeStamp));
                            // Example: a timestamp at 00:00 UTC on a device at +8 hours becomes
                            // 08:00 UTC; the offset is taken for the current moment, not for the
                            // event date.
                            time.set(time.toMillis(true) + TimeZone.getDefault().getOffset((new Date()).getTime() ));
                        }

                    } else {
                        time = new Time();
                        if (TextUtils.isEmpty(eventTimeStamp)) {
                            try {
                                time.parse3339(eventDate);
                            } catch (TimeFormatException e) {
                                EasLog.error("ContactManager", "getEASContact: TimeFormatException occurs:" + eventDate);
                                continue;
                            }
                        } else {
                            time.set(Long.parseLong(eventTimeStamp));
                        }
                    }

                    time.allDay = false;
                    time.switchTimezone(Time.TIMEZONE_UTC);

                    if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                        easContact.anniversary = time.format3339(false);
                    } else if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        easContact.birthday = time.format3339(false);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    columnIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.URL);
                    easContact.website = cur.getString(columnIndex);
                } else if (mimeType.equals("vnd.android.cursor.item/htceas_unsupport")) {
                    // Each non-empty column holds one name=value string, split at its first '=':
                    // "Nickname=Bob" gives name "Nickname" and data "Bob", while "A=b=c" keeps
                    // data "b=c".
                    for (int i = 0; i < DATA_COLUMNS.length; ++i) {
                        columnIndex = cur.getColumnIndexOrThrow(DATA_COLUMNS[i]);
                        String pairData = cur.getString(columnIndex);
                        if(!TextUtils.isEmpty( pairData)) {
                        int separator = pairData.indexOf( "=");
                        String name = pairData.substring(0, separator);
                        String data = pairData.substring(separator + 1, pairData.length());
                        easContact.unsupportedFields.add( new EasContact.UnsupportedField( name, data));
                    }
                    }
               }
            } while (cur.moveToNext());
        } finally {
            cur.close();
        }
        // Final pass over all contacts, including those with no membership rows, so each gets a
        // non-null categories array.
        for (EasContact easContact : contacts) {

            if (easContact.mobilePhone == null || TextUtils.isEmpty(easContact.mobilePhone.trim())) {
                if (debug) EasLog.debug("ContactManager", account, "populate(" + easContact.collectionId + ", " + easContact.contactId + "): " + easContact.displayName + " no mobile data. length=" + (easContact.mobilePhone == null ? 0 : easContact.mobilePhone.length()));
            }
            ArrayList<String> mygroups = starLabels.get(easContact.contactId);

            if (mygroups == null) {
                mygroups = new ArrayList<String>();

            }

            // contactId parses back to the int read in the first pass; contains then compares
            // Integer values, so a starred contact gets the favorite category.
            int id = Integer.parseInt(easContact.contactId);
            if (starList.contains(id)) {
                mygroups.add("HTC Favorite");

            }

            easContact.categories = mygroups.toArray(new String[0]);
        }
        return contacts;
    }

    /**
     * Collects up to 25 locally changed raw contacts of the account, optionally within one folder,
     * and sorts them into deletes, changes and adds. updateGroupChanges runs first, marking
     * members of changed groups dirty so group edits show up. Deleted rows with a source id become
     * id and collection pairs in listDel; dirty rows with a source id become changes; rows without
     * one become adds. Returns false when the query fails or finds nothing, and true once lists
     * are filled, except in fetch-only mode when an add is found.
     */
    public boolean getContactChanges( ArrayList<EasContact> listAdd,
            ArrayList<EasContact> listChange, ArrayList<StringPair> listDel,
            ContactFolderInfo folder, boolean fetchDataOnly) {
        updateGroupChanges();
        String selection = "(sourceid is NULL OR dirty = 1 OR deleted = 1)";
        String selArgs[] = null;
        if (folder != null) {
            selection = "(" + ContactsContract.RawContacts.SYNC3 + " = ? AND " + selection + ")";
            if (folder.defaultCollection) {
                // The default collection also takes rows with neither a folder nor a source id,
                // e.g. contacts created locally before any folder was assigned. With folder id 4
                // the argument is "4".
                selection = "(" + selection + " OR (sync3 is NULL AND sourceid is NULL) )";
            }
            selArgs = new String[] { String.valueOf(folder.folderId) };
        }
        selection = accountSelection() + " AND " + selection;
        // The limit rides in the sort argument, so the query ends in ORDER BY _id LIMIT 25;
        // matching rows beyond the first 25 are not returned by this call.
        String sortBy = ContactsContract.RawContacts._ID + " LIMIT " + 25;
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        Cursor cursor = resolver.query(uri, new String[] { ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.SYNC3, ContactsContract.RawContacts.DIRTY,
                ContactsContract.RawContacts.DELETED }, selection, selArgs, sortBy);
        int columnIndex;
        int cId;

        String sourceId;
        try {
            if (cursor == null) {
                EasLog.error("ContactManager", "getContactChangeList: curTracking is null");
                return false;
            }
            if (!cursor.moveToFirst()) {
                EasLog.info("ContactManager", "getContactChangeList: nothing changed");
                return false;
            }
            EasLog.info("ContactManager", "getContactChangeList: has local changes");
            ArrayList<Integer> addIdList = new ArrayList<Integer>();
            ArrayList<Integer> changeIdList = new ArrayList<Integer>();
            Hashtable<Integer, String> changeSourceIds = new Hashtable<Integer, String>();

            do {

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                cId = cursor.getInt(columnIndex);

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID);
                sourceId = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC3);
                long collectionId = cursor.getLong(columnIndex);
                String collectionId2 = folderHelper.getSourceIdByFolderId(collectionId);

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DELETED);
                boolean deleted = cursor.getInt(columnIndex) == 1;

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID);
                String accountContactIdString = cursor.getString(columnIndex);
                boolean changeClient = TextUtils.isEmpty(accountContactIdString);

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DIRTY);
                int isDirty = cursor.getInt(columnIndex);
                boolean changeServer = isDirty == 1;

                // Deletion is checked first, so a deleted row never counts as a change; a deleted
                // row without a source id was never on the server and is dropped. A dirty row
                // without a source id still lands in the add list.
                if (deleted) {
                    if (!TextUtils.isEmpty(sourceId)) {
                        StringPair sourceIdPair;
                        sourceIdPair = new StringPair();
                        sourceIdPair.name = sourceId;
                        sourceIdPair.value = collectionId2;
                        listDel.add(sourceIdPair);
                    }
                } else if (changeServer && !TextUtils.isEmpty(sourceId)) {
                    changeIdList.add(cId);
                    changeSourceIds.put(cId, sourceId);
                } else if (changeClient) {
                    addIdList.add(cId);
                }
            } while (cursor.moveToNext());

            // getEasContacts gives null for an empty id list, which leaves listAdd untouched
            // rather than cleared. In fetch-only mode only the first add is kept and the method
            // returns false at once, so changes are not fetched.
            ArrayList<EasContact> contactesAdd = getEasContacts(toIntArray(addIdList));
            if (contactesAdd != null) {
                listAdd.clear();
                if (!fetchDataOnly) {
                    listAdd.addAll(contactesAdd);
                } else if (contactesAdd.size() > 0) {
                    listAdd.add(contactesAdd.get(0));
                    return false;
                }
            }
            ArrayList<EasContact> contactesChange = getEasContacts(toIntArray(changeIdList));
            if (contactesChange != null) {
                listChange.clear();
                if (!fetchDataOnly) {
                    listChange.addAll(contactesChange);
                } else if (contactesChange.size() > 0) {
                    listChange.add(contactesChange.get(0));
                }
            }

            // Each change gets its server id back from the table filled during the scan, keyed by
            // its raw-contact id parsed from contactId.
            assignSourceIds(listChange, changeSourceIds);
            return true;
        } finally {
            if ((cursor != null) && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Propagates group edits to contacts. Ids of dirty or deleted groups of this account type are
     * collected; every raw contact with a membership in one of them is marked dirty; deleted
     * groups are removed and the dirty flag on groups cleared, all in one batch. Nothing happens
     * when no group changed. Batch failures are logged and swallowed. The group query filters on
     * account type only, not account name.
     */
    private void updateGroupChanges() {
        String sourceIdList = null;

        Cursor curChange = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {
                ContactsContract.Groups._ID
        }, ContactsContract.Groups.ACCOUNT_TYPE + "=? AND (" + ContactsContract.Groups.DIRTY + "=1 OR "
                + ContactsContract.Groups.DELETED + "=1)", new String[] {
                account.packageName
        }, null);
        try {
            if (curChange != null && curChange.moveToFirst()) {
                do {
                    int idIndex = curChange.getColumnIndexOrThrow(ContactsContract.Groups._ID);

                    String id = curChange.getString(idIndex);
                    if (sourceIdList == null) {
                        sourceIdList = id;
                    } else {
                        sourceIdList += ", " + id;
                    }
                } while (curChange.moveToNext());
            }
        } finally {
            if (curChange != null)
                curChange.close();
        }

        if (debug) EasLog.verbose("ContactManager", account, "updateGroupChange(): find change " + sourceIdList);

        if (sourceIdList != null) {
            // Membership rows keep the group row id in data1, so the collected ids, e.g. "5, 8",
            // go straight into data1 IN (5, 8).
            Cursor curMemberOfGoup = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                    ContactsContract.Data.MIMETYPE + " = ? AND data1 IN (" + (sourceIdList)
                            + ")",
                    new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    }, null);
            try {
                String contactIdList = null;
                if (curMemberOfGoup != null && curMemberOfGoup.moveToFirst()) {
                    do {
                        int idIndex = curMemberOfGoup.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID);
                        String id = curMemberOfGoup.getString(idIndex);
                        if (contactIdList == null) {
                            contactIdList = id;
                        } else {
                            String check = ", " + id;
                            contactIdList += check;
                        }
                    } while (curMemberOfGoup.moveToNext());
                }

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                if (contactIdList != null) {
                    // The mark-dirty update is queued only when some raw contact is a member; the
                    // group delete and the group reset below are queued either way.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(accountUri(ContactsContract.RawContacts.CONTENT_URI)); //mark contact as dirty
                    builder.withValue(ContactsContract.RawContacts.DIRTY, 1);
                    String selection = ContactsContract.RawContacts._ID + " IN " + "(" + contactIdList + ")";
                    builder.withSelection(selection, null);
                    ops.add(builder.build());

                }

                //delete removed groups
                String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.DELETED + "=1";
                String args[] = new String[] { account.packageName };

                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(accountUri(ContactsContract.Groups.CONTENT_URI));
                builder.withSelection(selection, args);
                ops.add(builder.build());

                selection = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.DIRTY + "=1";

                builder = ContentProviderOperation.newUpdate(accountUri(ContactsContract.Groups.CONTENT_URI));
                builder.withValue(ContactsContract.Groups.DIRTY, 0);
                builder.withSelection(selection, args);
                ops.add(builder.build());

                try {
                    resolver.applyBatch("com.android.contacts", ops);
                } catch (Exception e) {
                    EasLog.error("ContactManager", account, "updateGroupChange(): Error-" + e.getMessage());
                    e.printStackTrace();
                }

            } finally {
                if (curMemberOfGoup != null && !curMemberOfGoup.isClosed())
                    curMemberOfGoup.close();
            }
        }
    }

    /**
     * Closes a sync pass in one batch. For server ids in newDirtyCollections, raw contacts of the
     * account flagged deleted are removed and the rest get dirty reset to 0. Then the SYNC2 mark
     * set by insertContact is cleared for the whole account, and the serialized folder list is
     * written into the sync-state row. A batch failure throws SyncException with code 800.
     * newDirtyCollections must be non-null.
     */
    public void finishSync( List<ContactFolderInfo> folderInfos, ArrayList<String> newDirtyCollections)
    {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (newDirtyCollections.size() > 0) { //reset dirty flag

            StringBuilder idLists = new StringBuilder();
            ArrayList<String> idArgList = new ArrayList<String>();
            for (String id : newDirtyCollections) {
                if (idLists.length() > 0) {
                    idLists.append(",");
                }
                // One placeholder per id: ids a1 and b2 give (sourceid IN (?,?)) with arguments
                // a1, b2, type, name; the account values come last because both selections end
                // with account type, then account name.
                idLists.append("?");
                idArgList.add(id);
            }
            idArgList.add(account.packageName);
            idArgList.add(account.emailAddress);
            String[] idArgs = idArgList.toArray(new String[0]);

            String sourceIdList = "(" + ContactsContract.RawContacts.SOURCE_ID + " IN (" + idLists + "))";
            Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("caller_is_syncadapter", "true");

            //remove deleted
            ContentProviderOperation.Builder builder2 = ContentProviderOperation.newDelete(builder.build());
            // The delete is queued before the reset, so rows flagged deleted are removed rather
            // than merely marked clean.
            builder2.withSelection(sourceIdList + " AND " + RawContacts.DELETED + " = 1" + " AND " + RawContacts.ACCOUNT_TYPE + "=?" + " AND " +
                    RawContacts.ACCOUNT_NAME + "=?", idArgs);
            operations.add(builder2.build());

            //reset dirty
            builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("caller_is_syncadapter", "true");
            builder2 = ContentProviderOperation.newUpdate(builder.build());
            builder2.withSelection(sourceIdList + " AND " + RawContacts.ACCOUNT_TYPE + "=?" + " AND " + RawContacts.ACCOUNT_NAME + "=?", idArgs);
            builder2.withValue(RawContacts.DIRTY, 0);
            operations.add(builder2.build());
        }

        //remove temporary sync mark
        Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(builder.build());
        // Clears the mark on every raw contact of the account that still carries it, not only
        // those from this batch, which also empties what getSelection matches for the fail-record
        // cleaner.
        builder2.withSelection(ContactsContract.RawContacts.SYNC2 + "=\'1\'" + " AND " + RawContacts.ACCOUNT_TYPE + "=?" + " AND " + RawContacts.ACCOUNT_NAME + "=?", new String[] { account.packageName, account.emailAddress });
        builder2.withValue(ContactsContract.RawContacts.SYNC2, "");
        operations.add(builder2.build());



        String selection = RawContacts.ACCOUNT_TYPE + "=?" + " AND " + RawContacts.ACCOUNT_NAME + "=?";
        String selArgs[] = new String[] { account.packageName, account.emailAddress };
        // The folder list goes into the same batch as the contact flags, so both are applied by
        // one call.
        builder2 = ContentProviderOperation.newUpdate(withSyncAdapterParam(ContactsContract.SyncState.CONTENT_URI));
        builder2.withValue(ContactsContract.SyncState.DATA, serializeFolderInfos(folderInfos));
        builder2.withSelection(selection, selArgs);
        operations.add(builder2.build());

        try {
            resolver.applyBatch("com.android.contacts", operations);
        } catch (Exception e) {
            EasLog.error("ContactManager", account, String.format(Locale.US, "%s: %s", e.toString(), e.getMessage()));
            throw new SyncException(800, "add contact fail");
        }
    }

    public void resetSyncState() {
        syncHelper.collectAndDeleteFailRecords();
    }

    /**
     * Drops one trailing CRLF or LF, then turns remaining CRLF pairs into LF. The version chooses
     * the result: 1 or 2 return that text, any other version returns null. text must be non-null.
     */
    private String formatText(String text, int version) {
        String realNote = text;
        if (realNote.endsWith("\r\n")) {
            realNote = realNote.substring(0, realNote.length() - 2);
        } else if (realNote.endsWith("\n")) {
            realNote = realNote.substring(0, realNote.length() - 1);
        }
        String formatText = realNote.replaceAll("\r\n", "\n");

        if (version == 1) {
            formatText.replaceAll("\n", "\r\n ");
        } else if (version == 2) {
            formatText.replaceAll("\n", "\n ");
        } else {
            formatText = null;
        }

        return formatText;
    }

    /**
     * A null or empty list gives null rather than an empty array, which makes getEasContacts
     * return null.
     */
    private int[] toIntArray(ArrayList<Integer> numList) {

        int[] array = null;

        if ((numList == null) || ((numList != null) && (numList.size() == 0)))
        array = null;
        else {
            array = new int[numList.size()];
            for (int i = 0; i < numList.size(); i++) {
                int num = numList.get(i);
                array[i] = num;
            }

        }
        return array;

    }

    /**
     * Marks the call as coming from a sync adapter, with no account parameters.
     */
    public static Uri withSyncAdapterParam(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        return builder.build();
    }

    public Uri accountUri( Uri uri) {
        return withAccountParams( uri, account);
    }

    /**
     * Adds the sync-adapter flag, and the account name and type only when emailAddress is
     * non-null; accountUri is the same call bound to this instance's account.
     */
    public static Uri withAccountParams( Uri uri, ExchangeAccount account) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        if (account.emailAddress != null) {
            builder.appendQueryParameter("account_name", account.emailAddress);
            builder.appendQueryParameter("account_type", account.packageName);
        }
        return builder.build();
    }

    /**
     * Fills each contact's sourceId from the map keyed by its raw-contact id; an id missing from
     * the map leaves sourceId null.
     */
    private void assignSourceIds(ArrayList<EasContact> easList, Hashtable<Integer, String> cpcimap) {
        for (EasContact easContact : easList) {
            easContact.sourceId = cpcimap.get(Integer.parseInt(easContact.contactId));
        }
    }

    /**
     * The fail-record cleaner's local id column is the raw-contact _ID.
     */
    @Override
    public String getIdColumn() {
        return RawContacts._ID;
    }

    /**
     * The cleaner's key column is SOURCE_ID, the server id that mapSourceId passes in.
     */
    @Override
    public String getKeyColumn() {
        return RawContacts.SOURCE_ID;
    }

    /**
     * Limits fail records to raw contacts still carrying the SYNC2 mark that insertContact sets
     * and finishSync clears.
     */
    @Override
    public String getSelection() {
        return RawContacts.SYNC2 + "='1'";
    }

    /**
     * Builds the account filter as literal text, (account_name = '<email>' AND account_type =
     * '<package>'), for places whose selection arguments are already used, such as
     * getContactChanges, where selArgs carry only the folder id.
     */
    public String accountSelection() {
        StringBuilder sel = new StringBuilder( 150);
        sel.append("(");
        sel.append(RawContacts.ACCOUNT_NAME).append(" = '").append(account.emailAddress).append("'");
        sel.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append(" = '").append(account.packageName).append("'");
        sel.append(")");
        return sel.toString();
    }

    /**
     * Appended to the cleaner's selection so it only touches this account's raw contacts.
     */
    @Override
    public String getSelectionSuffix() {
        return " AND " + accountSelection();
    }

    /**
     * Produces JPEG bytes at quality 80 of at most 35000 bytes. The longer side is first cut to
     * 500 pixels when larger: 1200x800 gives scale 500/1200, about 0.4167, so roughly 500x333.
     * While the JPEG exceeds 35000 bytes the matrix is scaled again and a new bitmap is made from
     * the raw photo. Returns null for a null bitmap or after any exception.
     */
    byte[] compressPhoto(Bitmap rawPhoto) {
        byte[] picture = null;
        ByteArrayOutputStream baos = null;
        if (rawPhoto != null) {
            int width = rawPhoto.getWidth();
            int height = rawPhoto.getHeight();
            Matrix matrix = new Matrix();

            try {
                int betterSize = Math.max(width, height);
                float scale = 1f;
                if (betterSize > 500) {
                    scale = 500f / betterSize;
                }
                Bitmap scaledPhoto = rawPhoto;
                if (scale != 1f) {
                    matrix.postScale(scale, scale);
                    scaledPhoto = Bitmap.createBitmap(rawPhoto, 0, 0, width, height, matrix, false);
                }
                baos = new ByteArrayOutputStream();
                scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                int size = baos.size();
                while (size > 35000) { // keep shrinking until the JPEG fits
                    if (debug) {
                        EasLog.info("ContactManager", "photo size too large: " + size + ", width=" + scaledPhoto.getWidth() + ", height=" + scaledPhoto.getHeight());
                    }
                    // the source photo is still needed for the next scaling step
                    if (scaledPhoto != rawPhoto) {
                        scaledPhoto.recycle();
                    }
                    baos.close();
                    // 52500 is 1.5 times and 38500 is 1.1 times the 35000 limit, so larger
                    // overshoots shrink harder. postScale multiplies into the matrix, so factors
                    // accumulate: 0.4167 followed by 0.7 gives about 0.2917 of the raw size.
                    if (size > 52500.0) { // much too large
                        scale = 0.7f;
                    } else if (size < 38500.0) { // only slightly too large
                        scale = 0.9f;
                    } else {
                        scale = 0.8f;
                    }
                    matrix.postScale(scale, scale);

                    scaledPhoto = Bitmap.createBitmap(rawPhoto, 0, 0, width, height, matrix, false);
                    baos = new ByteArrayOutputStream();
                    scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    size = baos.size();
                }
                if (debug) {
                    EasLog.verbose("ContactManager", "photo byte array size: " + size);
                }
                picture = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return picture;
    }

    /**
     * Appends a ContactFolderInfo for each default-type contact folder recorded for the account.
     * When the list holds exactly one entry, that entry is the parent: a folder with its
     * collection id only renames it, and new items copy its sync result, error code, time and
     * enabled flag. With any other count a fresh ContactFolderInfo is the parent. Nothing happens
     * when the account id cannot be found.
     */
    public static void mergeFolderInfos(Context c, Vector<ContactFolderInfo> folderInfos, String accountName) {
        long accountId = AccountBuilder.getAccountId(c, accountName);
        if (accountId < 0) {
            EasLog.error("ContactManager", "loadContactFolderInfo() fail: Cannot get account id");
            return;
        }

        ContactFolderInfo parentFolder = null;
        if (folderInfos.size() == 1) {
            parentFolder = folderInfos.get(0);
        }
        else {
            parentFolder = new ContactFolderInfo();
        }

        // New folder ids count up from the list size plus one: a list of one entry gives the added
        // folders ids 2, 3 and so on.
        long folderID = folderInfos.size() + 1;
        ArrayList<EASFolderInfo> folders = new ArrayList<EASFolderInfo>();
        EASFolderInfo.readEASFolderInfo(c, accountId, folders);

        for (EASFolderInfo f : folders) {
            if (ContactSyncSource.isDefaultFolderType(f.getType())) {
                if (f.getColletcionID().equals(parentFolder.sourceId)) {
                    folderInfos.get(0).displayName = f.getDisplayName();
                    continue;
                }

                ContactFolderInfo item = new ContactFolderInfo();
                item.folderId = folderID++;
                item.syncKey = "0";
                item.sourceId = f.getColletcionID();
                item.lastSyncErrorCode = parentFolder.lastSyncErrorCode;
                item.lastSyncResult = parentFolder.lastSyncResult;
                item.lastSyncTime = parentFolder.lastSyncTime;
                item.enabled = parentFolder.enabled;
                item.accountName = accountName;
                item.accountType = "com.htc.android.mail.eas";
                item.folderType = Integer.parseInt(f.getType());
                // defaultCollection is set only when the folder type text equals "9";
                // getContactChanges then also assigns unfiled local contacts to that folder.
                item.defaultCollection = "9".equals(f.getType());
                item.parentId = f.getParentID();
                item.displayName = f.getDisplayName();
                folderInfos.add(item);
            }
        }

    }
}
