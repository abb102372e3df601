/*
 * Models one mail recipient as a Parcelable value and fills in its contact id, photo and lookup
 * URI by matching addresses against the device contacts and the user's profile. The bulk loaders
 * work on either a map keyed by lowercase address or a plain list. They build an IN selection for
 * the addresses, read the returned rows, and update the recipient objects in place.
 * UpdateReceiverContactsTask runs the contact pass and then the profile pass on a map from a
 * provider, and hands that map to a handler when it succeeds. AddEmailContactTask inserts a new
 * contact for an address and adds it to named groups. RecipientGroup parses to, cc, bcc and
 * reply-to header strings into one flat list of recipients with a count for each field.
 */
package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.util.ContactPhotoUtils.ContactPhotoLoader;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.ReadScreenUtil.ReadScreenRecipientData;
import com.htc.lib1.contact.group.GroupMemberHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one recipient. Both public constructors set rawContactId and contactId to -1, meaning no
 * contact yet, and the static loaders overwrite contactId, photo and lookupUri when a stored email
 * matches the address.
 */
public class ReceiverList implements Parcelable {
    /**
     * Supplies the map that UpdateReceiverContactsTask fills in place. The loaders look up entries
     * by a row's address lowercased under Locale.US, so an entry under any other key form is never
     * matched.
     */
    public static interface ReceiverMapProvider {
        Map<String, ReceiverList> getReceiverMap();
    }
    
    /**
     * Runs the contact lookup and then the profile lookup off the UI thread against one map. On
     * success it passes that same map to the handler. Because the profile pass runs second, a
     * recipient found in both keeps the profile's id, photo and lookup URI.
     */
    public static class UpdateReceiverContactsTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * The map returned by the provider; its entries are updated in place and then passed to
         * the handler.
         */
        private Map<String,ReceiverList> contactMap;
        private Context context;
        private ReceiverMapProvider provider;
        /**
         * Held weakly, so if the handler has been collected by the time the task ends, the result
         * is dropped without a callback.
         */
        private WeakReference<Handler> handlerRef;

        public UpdateReceiverContactsTask(Context context, ReceiverMapProvider provider, WeakReference<Handler> handlerRef) {
            this.context = context;
            this.provider = provider;
            this.handlerRef = handlerRef;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (DebugFlags.debugLog) Logger.log(TAG, "UpdateReceiverContactsTask,doInBackground");
            // Returns false when there is no provider, or when its map is null or empty; a false
            // result skips the handler callback.
            if (provider == null) return Boolean.valueOf(false);
            contactMap = provider.getReceiverMap();
            if (contactMap == null || contactMap.size() == 0) return Boolean.valueOf(false);
            if (DebugFlags.debugLog) Logger.log(TAG, "address receiverList map size = " + contactMap.size());
            // Cancellation is checked before each of the two passes. Once the task is cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so the handler is not notified
            // even if the contact pass already changed the map.
            if (isCancelled()) return Boolean.valueOf(false);
            loadContactInfosByEmail(context, contactMap);
            if (isCancelled()) return Boolean.valueOf(false);
            loadProfileInfosByEmail(context, contactMap);
            return Boolean.valueOf(true);
        }

        /**
         * AsyncTask calls this overload, with doInBackground's return value, in place of
         * onPostExecute once the task is cancelled.
         */
        protected void onCancelled(Boolean result) {
            logUpdateCancelled(result);
        }

        protected void onPostExecute(Boolean result) {
            logUpdateResult(result);
        }
        
        protected void logUpdateCancelled(Boolean result) {
            if (DebugFlags.debugLog) Logger.log(TAG, "UpdateReceiverContactsTask,onCancelled result " + result);
        }

        protected void logUpdateResult(Boolean result) {
            if (DebugFlags.debugLog) Logger.log(TAG, "UpdateReceiverContactsTask,onPostExecute result " + result);
            // A false result means nothing was loaded, so only a debug line is logged.
            if (!result.booleanValue()) {
                 if (DebugFlags.debugLog) Logger.log(TAG, "UpdateReceiverContactsTask, onPostExecute result bad");
            }    
            else if (handlerRef != null) {
                // The cast requires the referenced Handler to be a MailRequestHandler; any other
                // Handler type throws ClassCastException here on the UI thread.
                MailRequestHandler handler = (MailRequestHandler)handlerRef.get();
                if (handler != null) handler.onContactQueryComplete(contactMap);
            }
        }
    }
    
    /**
     * Creates a contact for one address under the mail account, then adds it to each named group
     * it is not already in. doInBackground returns true on every path, including when the insert
     * was only logged as failed.
     */
    public static class AddEmailContactTask extends AsyncTask<Void, Void, Boolean>{
        
        private Context addContactInBackground;
        private Account account;
        private String displayName;
        private String email;
        /**
         * Names of the groups to join; null skips group handling. removeAlreadySelectedGroups
         * edits this list in place.
         */
        private ArrayList<String> groupNames;
        
        public AddEmailContactTask(Context context, Account account, String displayName, String email, ArrayList<String> groupNames) {
            addContactInBackground = context;
            this.account = account;
            this.displayName = displayName;
            this.email = email;
            this.groupNames = groupNames;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (DebugFlags.debugLog) Logger.log(TAG, "AddEmailContactTask,doInBackground");
            ArrayList<Long> contactIds = new ArrayList<Long>();
            ArrayList<Long> groupIds = new ArrayList<Long>();
            // Holds the contact id that insertContactWithEmail finds by address after the insert,
            // or -1 when no contact with that address is found.
            long rawId = insertContactWithEmail(addContactInBackground, account, displayName, email);
            if (groupNames != null) {
                // Drops groups the contact already belongs to. The same one-element id list and an
                // empty groupIds list are then passed to the helper for every remaining name.
                ArrayList<String> groupNamesToAdd = removeAlreadySelectedGroups(addContactInBackground, rawId, groupNames);
                contactIds.add(rawId);
                for (String name : groupNamesToAdd) {
                    if (DebugFlags.debugLog) Logger.log(TAG, "@@ select group : " + name);
                    GroupMemberHelper.addMembersToGroup(addContactInBackground, contactIds, groupIds, name, name);
                }
            }
            return Boolean.valueOf(true);
        }

        protected void onCancelled(Boolean result) {
            logCancelledResult(result);
        }

        protected void onPostExecute(Boolean result) {
            logPostExecuteResult(result);
        }
        
        protected void logCancelledResult(Boolean result) {
            if (DebugFlags.debugLog) Logger.log(TAG, "AddEmailContactTask,onCancelled result " + result);
        }
        protected void logPostExecuteResult(Boolean result) {
            if (DebugFlags.debugLog) Logger.log(TAG, "AddEmailContactTask,onPostExecute result " + result);
        }
    }
    
    private static final String TAG = "ReceiverList";
    
    /**
     * Finds the contact id for one address. It queries contact emails first and queries the user's
     * profile emails only when that query returns no cursor or zero rows. Example: for an address
     * stored only in the profile, the contacts cursor has zero rows and is closed, and the profile
     * row's contact id is returned. The result is -1 when neither source has a row or when the id
     * is not numeric.
     */
    public static long getSingleContactId(Context context,String emailAddress){
        long result = -1;
        Cursor cursor = null;        
        boolean needQueryProfile = false;       
        String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        // LIKE with the address as its only argument, so any % or _ in the address act as SQL
        // wildcards, and SQLite's LIKE ignores ASCII case.
        String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?";
        String[] selectionArgs = new String[] { emailAddress };

        cursor = ReadScreenUtil.queryEmailContacts(context, projection, selection, selectionArgs, null);
        if (null == cursor) {
            if (DebugFlags.featureFlagB) Logger.log(TAG, "getSingleContactId cursor null>"+emailAddress);
            needQueryProfile = true;
        }
        else {
           if(cursor.getCount() <= 0)
           {
               needQueryProfile = true;
               // Closed here because the variable is reassigned to the profile cursor below.
               cursor.close();
           }
        }

        // Fall back to the profile when the contacts have no match
        if (needQueryProfile) {                                                         
            cursor = ReadScreenUtil.queryProfileEmails(context, projection, selection, selectionArgs, null);                        
           if (cursor == null) return result;
           if(cursor.getCount() <= 0)
           {
               cursor.close();
               return result;
           }
        }
       
        // Always reached with an open, non-empty cursor from one of the two sources. Only the
        // first row is used, even when several contacts share the address.
        if(cursor.getCount() >= 1){
                cursor.moveToFirst();
                int idColumn = cursor.getColumnIndexOrThrow(CommonDataKinds.Email.CONTACT_ID);
                String id = cursor.getString(idColumn);
                try{
                    result = Long.parseLong(id);
                }
                catch(NumberFormatException e){
                    Logger.log(TAG, "NumberFormatException occurs in getContactId()" + e);
                }
        }
        if (!cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }
        return result;
    }
    
    /**
     * Columns the loaders read by name: the address, its contact id, and the lookup key used to
     * build the lookup URI.
     */
    private static final String[] LOOKUP_PROJECTION = new String[] {
        Email.DATA, Email.CONTACT_ID, Email.PHOTO_ID, ContactsContract.Contacts.LOOKUP_KEY
        };
    
    /**
     * Matches every map entry against device contacts with one query filtered to the entries'
     * lowercase addresses. It then sets contactId, photo and lookupUri on each entry whose key
     * equals a row's address lowercased under Locale.US. Entries with no matching row end with
     * contactId -1 and a null lookupUri, because of the reset below.
     */
    public static void loadContactInfosByEmail(Context context, Map<String,ReceiverList> receiverListMap) {
        if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleContactInfos map");
        if (receiverListMap == null) {
            if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleContactInfos receiverListMap is null");
            return;
        }
        Cursor cursor = null;
        Collection<ReceiverList> receiverList = receiverListMap.values();
        // Up to 999 addresses are passed as bound selection arguments, which stays within SQLite's
        // default limit of 999 host parameters. Larger maps are inlined into the SQL as escaped
        // literals, and no arguments are passed.
        if (receiverList.size() <= 999) {
            String[] emails = collectLowerEmails(receiverList);
            String selection = buildContactInClause(emails);
            cursor = ReadScreenUtil.queryEmailContacts(context, LOOKUP_PROJECTION, selection, emails, null);
        }
        else {
            String selection = buildEmailInClause(receiverList);
            cursor = ReadScreenUtil.queryEmailContacts(context, LOOKUP_PROJECTION, selection, null, null);
        }
        // A null cursor returns before the reset, so entries keep whatever ids and URIs they
        // already had.
        if (null == cursor) return;
        
        for(ReceiverList item : receiverListMap.values()){
            item.contactId = -1;  
            item.lookupUri = null;
        }
        ContentResolver resolver = context.getContentResolver();
        if(cursor.getCount() >= 1){
            int recipientEmailAddressColumn  = cursor.getColumnIndexOrThrow(Email.DATA);
            int recipientContactIdColumn     = cursor.getColumnIndexOrThrow(Email.CONTACT_ID);     
            int recipientLookupColumn        = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
            // Several rows can carry the same address, and each one overwrites the entry's values,
            // so the last row read for an address wins.
            while(cursor.moveToNext()){
                String emailAddress = cursor.getString(recipientEmailAddressColumn);
                long contactId      = cursor.getLong(recipientContactIdColumn);                
                String lookupKey     = cursor.getString(recipientLookupColumn);
                if (emailAddress == null) continue;
                ReceiverList one = receiverListMap.get(emailAddress.toUpperCase(Locale.US).toLowerCase(Locale.US));
                if (one == null) continue;
                one.contactId = contactId;                                           
                // Loads the photo by contact id for each matching row, synchronously on the
                // calling thread.
                one.photo     = ContactPhotoLoader.loadContactPhoto(resolver, contactId);
                // Combines the id and lookup key into a Contacts lookup URI.
                one.lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            }
        }
        if (!cursor.isClosed()) cursor.close();
        return;
    }

    /**
     * Runs the same query as the map version, but matches rows to list items by case-insensitive
     * comparison, scanning the whole list for each row. contactMatched is cleared first and set on
     * a hit, so the first row for an address wins and later rows cannot overwrite it. Duplicate
     * items with the same address each get matched.
     */
    public static void loadContactInfosFromList(Context context, ArrayList<ReceiverList> receiverArray) {
        if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleContactInfos arrayList");
        if (receiverArray == null) {
            if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleContactInfos receiverArray is null");
            return;
        }
        Cursor cursor = null;
        if (receiverArray.size() <= 999) {
            String[] emails = collectLowerEmails(receiverArray);
            String selection = buildContactInClause(emails);
            cursor = ReadScreenUtil.queryEmailContacts(context, LOOKUP_PROJECTION, selection, emails, null);
        }
        else {
            String selection = buildEmailInClause(receiverArray);
            cursor = ReadScreenUtil.queryEmailContacts(context, LOOKUP_PROJECTION, selection, null, null);
        }
        if (null == cursor) return;

        for(ReceiverList item : receiverArray){
            item.contactId = -1;
            item.contactMatched = false;
            item.lookupUri = null;
        }
        ContentResolver resolver = context.getContentResolver();
        if(cursor.getCount() >= 1){
            int recipientEmailAddressColumn  = cursor.getColumnIndexOrThrow(Email.DATA);
            int recipientContactIdColumn     = cursor.getColumnIndexOrThrow(Email.CONTACT_ID);     
            int recipientLookupColumn        = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
            while(cursor.moveToNext()){
                String emailAddress = cursor.getString(recipientEmailAddressColumn);
                long contactId      = cursor.getLong(recipientContactIdColumn);                
                String lookupKey     = cursor.getString(recipientLookupColumn);
                for(ReceiverList item : receiverArray){
                    // An item with a null address never matches, and neither does a row with a
                    // null address.
                    if(!item.contactMatched && emailAddress != null && emailAddress.equalsIgnoreCase(item.emailAddress)){
                        item.contactId = contactId;                                           
                        item.photo     = ContactPhotoLoader.loadContactPhoto(resolver, contactId);
                        item.lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                        item.contactMatched = true;
                    }
                }
            }
        }
        if (!cursor.isClosed()) cursor.close();
        return;
    }

    /**
     * Reads every email of the user's profile, with no selection, and overlays id, photo and
     * lookup URI on the map entries keyed by each row's lowercase address. Nothing is reset first,
     * so entries with no profile match keep what the contact pass gave them, and a match replaces
     * it.
     */
    public static void loadProfileInfosByEmail(Context context, Map<String,ReceiverList> receiverListMap) {
        if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleProfileInfos map");
        if (receiverListMap == null) {
            if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleProfileInfos receiverListMap is null");
            return;
        }
        
        Cursor cursor = ReadScreenUtil.queryProfileEmails(context, LOOKUP_PROJECTION, null, null, null);                        
           if (cursor == null) return;
           
        ContentResolver resolver = context.getContentResolver();
        if(cursor.getCount() >= 1){
            int recipientEmailAddressColumn  = cursor.getColumnIndexOrThrow(Email.DATA);
            int recipientContactIdColumn     = cursor.getColumnIndexOrThrow(Email.CONTACT_ID);     
            int recipientLookupColumn        = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
            while(cursor.moveToNext()){
                String emailAddress = cursor.getString(recipientEmailAddressColumn);
                long contactId      = cursor.getLong(recipientContactIdColumn);                
                String lookupKey     = cursor.getString(recipientLookupColumn);
                if (emailAddress == null) continue;
                ReceiverList one = receiverListMap.get(emailAddress.toUpperCase(Locale.US).toLowerCase(Locale.US));
                if (one == null) continue;
                one.contactId = contactId;                                          
                one.photo     = ContactPhotoLoader.loadContactPhoto(resolver, contactId);
                one.lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            }
        }
        if (!cursor.isClosed()) cursor.close();
        return;
    }
    
    /**
     * List form of the profile pass. There is no reset and no contactMatched check, so a later
     * profile row with the same address overwrites an earlier one, and a profile match overwrites
     * a contact match. A null list throws as soon as a profile row is read.
     */
    public static void loadProfileInfosFromList(Context context, ArrayList<ReceiverList> receiverList) {
        if (DebugFlags.debugLog) Logger.log(TAG, "getMultipleProfileInfos arrayList");
        Cursor cursor = ReadScreenUtil.queryProfileEmails(context, LOOKUP_PROJECTION, null, null, null);                        
        if (cursor == null) return;
           
        ContentResolver resolver = context.getContentResolver();
        if(cursor.getCount() >= 1){
            int recipientEmailAddressColumn  = cursor.getColumnIndexOrThrow(Email.DATA);
            int recipientContactIdColumn     = cursor.getColumnIndexOrThrow(Email.CONTACT_ID);     
            int recipientLookupColumn        = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
            while(cursor.moveToNext()){
                String emailAddress = cursor.getString(recipientEmailAddressColumn);
                long contactId      = cursor.getLong(recipientContactIdColumn);                
                String lookupKey     = cursor.getString(recipientLookupColumn);
                for(ReceiverList item : receiverList){
                    if (emailAddress == null) continue;
                    if(emailAddress.equalsIgnoreCase(item.emailAddress)){
                        item.contactId = contactId;                                           
                        item.photo     = ContactPhotoLoader.loadContactPhoto(resolver, contactId);
                        item.lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                    }
                }
            }
        }
        if (!cursor.isClosed()) cursor.close();
        return;
    }
    
    public static final String[] CONTACT_PROJECTION = {
        ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME, Email.DATA ,BaseColumns._ID, Email.CONTACT_ID, Contactables.MIMETYPE, Email.PHOTO_ID
    };
    
    public static Uri buildLookupUri(String emailAddress) {
        Uri result = null;
        if (!TextUtils.isEmpty(emailAddress)) {
            try {
                JSONObject emailv2Item = new JSONObject();
                emailv2Item.put("data1", emailAddress);
                emailv2Item.put("data2", 0);
                JSONObject emailv2Object = new JSONObject();
                emailv2Object.put("vnd.android.cursor.item/email_v2", emailv2Item);
                JSONObject lookupInfo = new JSONObject();
                lookupInfo.put("display_name", emailAddress);
                lookupInfo.put("display_name_source", 10);
                lookupInfo.put("vnd.android.cursor.item/contact", emailv2Object);
                String externalJsonStr = lookupInfo.toString();
                Builder uriBuilder = Contacts.CONTENT_LOOKUP_URI.buildUpon();
                uriBuilder.appendPath("encoded");
                uriBuilder.appendQueryParameter("directory", String.valueOf(Long.MAX_VALUE));
                uriBuilder.encodedFragment(externalJsonStr);
                result = uriBuilder.build();
            } catch (JSONException e) {
            }
        }
        return result;
    }
    
    /**
     * Applies one batch that inserts a raw contact for the account, a structured-name row, and,
     * when the address is non-empty and has visible characters, a work email row. The name and
     * email rows back-reference operation 0 to get the new raw contact's id, so the raw contact
     * insert must stay first in the list. The returned value comes from getSingleContactId by
     * address, not from the batch, so it is -1 when no email row was written.
     */
    public static long insertContactWithEmail(Context context,Account account, String displayName, String email) {
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> contactProviderOperation = new ArrayList<ContentProviderOperation>();
        values.clear();
        ContentProviderOperation.Builder rawOp = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        // account must be non-null; its sync account supplies the name and type stored on the raw
        // contact.
        android.accounts.Account syncAccount = account.toSyncAccount(context);
        values.put(RawContacts.ACCOUNT_NAME, syncAccount.name);
        values.put(RawContacts.ACCOUNT_TYPE, syncAccount.type);
        values.put(RawContacts.VERSION, 1);
        values.put(RawContacts.DIRTY, 0);
        values.put(RawContacts.DELETED, 0);
        values.put(RawContacts.SYNC1, (String)null);
        values.put(RawContacts.SYNC2, (String)null);
        values.put(RawContacts.SYNC3, (String)null);
        values.put(RawContacts.SYNC4, (String)null);
        values.put(RawContacts.AGGREGATION_MODE, 0);
        values.put(RawContacts.SOURCE_ID, "" + System.currentTimeMillis());
        rawOp.withValues(values);
        contactProviderOperation.add(rawOp.build());
        values.clear();
        ContentProviderOperation.Builder nameOp= ContentProviderOperation.newInsert(Data.CONTENT_URI);
        // The name row is always added; without a usable display name it carries only its
        // mimetype.
        if (displayName != null && TextUtils.isGraphic(displayName)) {
            values.put(StructuredName.DISPLAY_NAME, displayName);
        }
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameOp.withValues(values);
        nameOp.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
        contactProviderOperation.add(nameOp.build());
        if (!TextUtils.isEmpty(email) && TextUtils.isGraphic(email)) {
            values.clear();
            values.put(Email.DATA, email);
            values.put(Email.TYPE, Email.TYPE_WORK);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            ContentProviderOperation.Builder emailOp= ContentProviderOperation.newInsert(Data.CONTENT_URI);
            emailOp.withValues(values);
            emailOp.withValueBackReference(Email.RAW_CONTACT_ID, 0);
            contactProviderOperation.add(emailOp.build());
        }
        try{
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.android.contacts", contactProviderOperation);
            if (results != null && results[0] != null) {
            	Uri contactUri = results[0].uri;
            	ContentUris.parseId(contactUri);
            }
        }
        catch(RemoteException e){
            // Batch failures are only logged, and the address lookup below still runs.
            Log.e(TAG, "InsertColleageToContactTask: ",e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "InsertColleageToContactTask: ",e);
        }
        return getSingleContactId(context,email);
    }
    
    
    /**
     * Returns the non-null addresses, lowercased with the default locale, and compacts the array
     * when any item or address is null. Example: three items, one with a null address, give a
     * two-element array. Returns null for a null collection.
     */
    private static String[] collectLowerEmails(Collection<ReceiverList> lists){
        String[] result = null;
        if(lists == null) 
            return result;
        
        int size = lists.size();
        String[] emails = new String[size];
        
        int count = 0;
        for(ReceiverList item : lists){
        	if (item != null && item.emailAddress != null) {
        	    emails[count] = item.emailAddress.toLowerCase();
        	    ++count;
        	}
        }
        
        if(count != size){
            result = new String[count];
            System.arraycopy(emails, 0, result, 0, count);
        }
        else result = emails;
        return result;
    }

	/**
	 * Wraps the joined lowercase addresses in a lower(Email.DATA) IN (...) selection; callers pass
	 * the same array as the query's selection arguments.
	 */
	private static String buildContactInClause(String[] lowerEmails) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("lower(").append(Email.DATA).append(") IN (");
		buffer.append(DeviceUtils.joinSqlStrings(lowerEmails));
		buffer.append(")");
		return buffer.toString();
	}

    /**
     * Splits the to, cc, bcc and reply-to strings into one receivers list in that order, with a
     * count per field so callers can find each field's slice. Example: two to addresses and one cc
     * address give toCount 2, ccCount 1 and ccBccCount 1, and the cc entry sits at index 2.
     */
    public static class RecipientGroup {
        public int toCount = 0;
        public int ccCount = 0;
        public int bccCount = 0;
        public int replyToCount = 0;
        /**
         * The sum of the cc, bcc and reply-to counts; it is set only by the parsing constructor.
         */
        public int ccBccCount = 0;
        public ArrayList<ReceiverList> receivers = new ArrayList<ReceiverList>();
        public boolean hasTo() {
            return 0 < toCount;
        }
                    
        public boolean hasCc() {
            return 0 < ccCount;
        }
        
        public boolean hasBcc() {
            return 0 < bccCount;
        }
       
        public boolean hasReplyTo() {
            return 0 < replyToCount;
        }
        
        public RecipientGroup() {
            /* empty */
        }
        
        /**
         * Each of data's to, cc, bcc and replyTo must be non-null, since each is trimmed without a
         * check.
         */
        public RecipientGroup(ReadScreenRecipientData data) {
            String commaSeparatorInReceiverTo = data.to.trim();
            ArrayList<Rfc822Token> itemsTo = AddressParser.parseAddresses(commaSeparatorInReceiverTo, false);
            toCount = itemsTo.size();
            // A supplied display name replaces the parsed name of the first to address only.
            if(data.toDisplayName != null && toCount > 0) {
                Rfc822Token item0 = itemsTo.get(0);
                item0.name = data.toDisplayName;
            }
            addReceivers(receivers, itemsTo);
           
            String commaSeparatorInReceiverCc = data.cc.trim();
            ArrayList<Rfc822Token> itemsCc = AddressParser.parseAddresses(commaSeparatorInReceiverCc, false);
            ccCount = itemsCc.size();
            addReceivers(receivers, itemsCc);
            
            String commaSeparatorInReceiverBcc = data.bcc.trim();
            ArrayList<Rfc822Token> itemsBcc = AddressParser.parseAddresses(commaSeparatorInReceiverBcc, false);
            bccCount = itemsBcc.size();
            addReceivers(receivers, itemsBcc);
            
            String commaSeparatorInReceiverReplyTo = data.replyTo.trim();
            ArrayList<Rfc822Token> itemsReplyTo = AddressParser.parseAddresses(commaSeparatorInReceiverReplyTo, false);
            replyToCount = itemsReplyTo.size();
            addReceivers(receivers, itemsReplyTo);
            
            ccBccCount = ccCount + bccCount + replyToCount;
        }
        
        public RecipientGroup(String recipientTo, String recipientCc, String recipientBcc, String recipientReplyTo, String misdata) {
            this(new ReadScreenRecipientData(recipientTo, recipientCc, recipientBcc, recipientReplyTo, misdata));
        }
        
        /**
         * A token with a null or empty name becomes a receiver that uses its address as the
         * display name, with isFromContacts false. A named token keeps its name and passes true.
         * Both kinds get sortKey and contactId -1.
         */
        private void addReceivers(ArrayList<ReceiverList> result, ArrayList<Rfc822Token> items){
            for(Rfc822Token item : items){
                if(item.name == null || "".equals(item.name)){
                    ReceiverList receiver = new ReceiverList(false, item.address, item.address, -1, -1);
                    result.add(receiver);
                }
                else{
                    ReceiverList receiver = new ReceiverList(true, item.name, item.address, -1, -1);
                    result.add(receiver);
                }
            }
        }
    }
    
    /**
     * Inlines each lowercase address as an escaped SQL string literal, so the query needs no
     * selection arguments and the 999-argument limit does not apply. A comma is written after an
     * address whenever the iterator has more items.
     */
    private static String buildEmailInClause(Collection<ReceiverList> lists) {
        StringBuilder sb = new StringBuilder();
        sb.append("lower(");
        sb.append(Email.DATA);
        sb.append(") IN ");
        sb.append('(');      
        if (lists != null) {

            for (Iterator ite = lists.iterator(); ite.hasNext();) {

                ReceiverList item = (ReceiverList)ite.next();
                if (item != null && item.emailAddress != null) {
                    String email = item.emailAddress.toLowerCase();
                    sb.append(DatabaseUtils.sqlEscapeString(email));
                    if (ite.hasNext()) {
                        sb.append(',');
                    }
                }
            }
        }
        sb.append(')');
        return sb.toString();        
    }

    /**
     * Removes from groupNames, in place, each group the contact already belongs to, and returns
     * that same list. remove drops one occurrence per existing group, so names [A, A, B] with an
     * existing [A] give [A, B]. The list is returned unchanged when either list is null.
     */
    private static ArrayList<String> removeAlreadySelectedGroups(Context context,
    		long contactId, ArrayList<String> groupNames) {
    	if (DebugFlags.debugLog) Logger.log(TAG, "Enter getGroupList()");
    	ArrayList<String> existingGroups = ComposeRecipientUtil.getContactGroupNames(context, contactId);
    	if (existingGroups == null || groupNames == null) return groupNames;
    	int count = existingGroups.size();
    	for (int i=0; i<count; ++i) {
    		String one = existingGroups.get(i);
    		if (one == null) continue;
    		if (groupNames.contains(one)) {
    			groupNames.remove(one);
    			if (DebugFlags.debugLog) Logger.log(TAG, one + " is already selected");
    		}
    	}
    	return groupNames;
    }
    
    /**
     * -1 is the no-contact marker set by the constructors and by the map and list contact passes
     * before matching.
     */
    public boolean hasContactId() {
        boolean result = false;
        if(contactId != -1) {
            result = true;
        }
        return result;
    }

    /**
     * An empty string counts as having no display name.
     */
    public boolean hasDisplayName() {
        boolean result = false;
        if(displayName != null && !"".equals(displayName)){
            result = true;
        }
        return result;
    }

    /**
     * Set to -1 by both public constructors and never changed by the loaders.
     */
    public long         rawContactId;
    /**
     * -1 until a contact or profile row matches this recipient's address.
     */
    public long         contactId;
    public long sortKey;
    public String         displayName;
    public String         emailAddress;
    int          recipientType;
    public long         extraId;
    public int          sendType;

    public boolean      isFromContacts = false;
    public boolean      isNewContact = false;
    public Bitmap       photo = null;
    /**
     * Read only by loadContactInfosFromList, to keep the first matching row; it is not written to
     * the Parcel.
     */
    public boolean      contactMatched = false;
    /**
     * Filled by the loaders but not written to the Parcel, so an unparceled copy has a null lookup
     * URI.
     */
    public Uri          lookupUri;
    /**
     * Not written to the Parcel, so an unparceled copy keeps the -1 default.
     */
    public long         photoId = -1;

    /**
     * Fields not set here keep their Java defaults: sortKey and extraId are 0, and the strings are
     * null.
     */
    public ReceiverList() {
        this.rawContactId = -1;
        this.contactId = -1;
        this.photo = null;
    }
    
    /**
     * Field initializers run before readFromParcel, so fields outside the Parcel, such as photoId,
     * lookupUri and contactMatched, hold their defaults.
     */
    ReceiverList(Parcel source) {
        readFromParcel(source);
    }
    
    /**
     * contactId is first reset to -1 and then replaced by the argument; the int sortKey and
     * contactId widen to long.
     */
    public ReceiverList(boolean isFromContacts, String displayName, String emailAddress, int sortKey, int contactId) {
        this.rawContactId = -1;
        this.contactId = -1;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.sortKey = sortKey;
        this.contactId = contactId;
        this.photo = null;
    }

    public Drawable getPhotoDrawable(Context context) {
        return ImageUtils.createRoundedDrawable(context, photo);
    }

    @Override
    public int describeContents() {
    	return 0;
    }
          
    /**
     * The write order defines the format: four longs, the address, the display name, two ints, two
     * flag bytes, then the photo. readFromParcel must read in exactly this order, and a new field
     * must go into both methods at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rawContactId);
        dest.writeLong(contactId);
        dest.writeLong(sortKey);
        dest.writeLong(extraId);
        dest.writeString(emailAddress);
        dest.writeString(displayName);
        dest.writeInt(sendType);
        dest.writeInt(recipientType);
        dest.writeByte((byte)(isFromContacts ? 1 : 0));
        dest.writeByte((byte)(isNewContact ? 1 : 0));
        // A null photo is written as a null parcelable and is read back as null.
        dest.writeParcelable(photo, 0);
    }
    
    public void readFromParcel(Parcel source) {
        rawContactId = source.readLong();
        contactId = source.readLong();
        sortKey = source.readLong();
        extraId = source.readLong();
        emailAddress = source.readString();
        displayName = source.readString();
        sendType = source.readInt();
        recipientType = source.readInt();
        isFromContacts = (source.readByte() == (byte)1);
        isNewContact = (source.readByte() == (byte)1);
        photo = (Bitmap)source.readParcelable(null);
    }
    
    /**
     * Required by the Parcelable contract to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ReceiverList> CREATOR
        = new ReceiverListCreator();
}
