/*
 * Turns parsed mail recipients into ReceiverList entries and fills those entries with contact
 * details from the contacts provider. appendAccountDomain builds the entries and completes bare
 * names and addresses with the account's domain. matchContactsBatched or matchContactsByEmail then
 * look up the entries' addresses in contact email rows, and matchContactsByName looks them up in
 * the user's profile rows. Every match goes through updateReceiverContact, which copies a row's
 * contact id, name and photo id into each entry with that address, so these lookups change the
 * list in place and return nothing.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import com.htc.android.mail.Account;
import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.Logger;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.util.ArrayList;

public class RecipientCommonUtil {
    /**
     * Columns read by both queries; the loops fetch them with getColumnIndexOrThrow, so dropping
     * one makes those lookups throw IllegalArgumentException.
     */
    private final static String[] DEFAULT_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Email.DATA,
        ContactsContract.CommonDataKinds.Email._ID,
        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Email.PHOTO_ID};
    // Returns true only if the address contains exactly one @ and it is not the first character
    public static boolean hasSingleAt( String addr ) {
        if (addr == null) {
            if(MailSettings.VERBOSE) Logger.debug("RecipientCommonUtil", "checkEmailAddrByAt> addr is null");
            return false;
        }
        // Example: with @ at indexes 1 and 3, lastIndexOf gives 3 and indexOf gives 1, so the
        // result is false; a leading @ gives 0 and fails the check below.
        int lastEmailPos = addr.lastIndexOf("@");
        if (lastEmailPos <= 0) {
            return false;
        }
        //if there are more than one @, return false
        return lastEmailPos == addr.indexOf("@");
    }

    /**
     * Converts each entry of the input list of recipients to a ReceiverList entry and adds it to output,
     * in the same order. If output is null, a new list is created locally.
     *
     * When an Account is given, a name without an email address, or an email address without @,
     * is completed with the domain of the account's email address.
     */
    public static void appendAccountDomain( Account account,
            ArrayList<Rfc822Token> recipients,
            ArrayList<ReceiverList> output ) {       
        // A null or empty recipient list returns before output is touched.
        if(null == recipients || 0 == recipients.size() ) {
            return;
        }
        if( null == output ) {
            output = new ArrayList<ReceiverList>();
        }
        final int numberOfRecipients = recipients.size();
        for(int i=0; i<numberOfRecipients; i++) {
            String name  = (recipients.get(i)).name;
            String address = (recipients.get(i)).address;
            // Each token's name must be non-null, since equals is called on it; an empty name, a
            // single space or a pair of double quotes counts as no name.
            if( name.equals("") || name.length() == 0 || name.equals(" ") || name.equals("\"\"") ) {
                name = null;
            }
            //auto-fix account, if account exsits, and addrss is a name, replace name into a mail address
            if( account != null ) {
                // Example: name sam with no address, and an account address with @ at index 4,
                // gives sam plus @ plus the account address from index 5 to its end. This branch
                // requires a non-null account address.
                if( name != null && address == null ) {
                    int at = account.getEmailAddress().indexOf("@");
                    if( at > 0 ) {
                        address = name + "@" + account.getEmailAddress().substring( at + 1, account.getEmailAddress().length() );
                    }
                }
                //an address without @ gets the domain of the account's email address
                if( address != null && (address.indexOf("@") < 0) &&
                        account.getEmailAddress() != null ) {
                    int at = account.getEmailAddress().indexOf("@");
                    if( at > 0 ) {
                        address = address + "@" + account.getEmailAddress().substring( at + 1, account.getEmailAddress().length() );
                    }
                }
            }
            ReceiverList recipientEntry = new ReceiverList();
            // updateReceiverContact's case-insensitive branch writes only to entries whose b is
            // still negative, which is how b is set below.
            if( name == null) {
                recipientEntry.i = false;
                recipientEntry.f = address;
            } else {
                recipientEntry.i = true;
                recipientEntry.f = name;
            }
            recipientEntry.c = -1;
            recipientEntry.e = address;
            recipientEntry.b = -1;
            output.add(recipientEntry);
        }
    }

    /**
     * Updates every entry whose address equals email, not just the first. An exact match always
     * overwrites. A match that differs only in letter case writes only while the entry's b is
     * negative. So once a row has filled an entry, later rows that match only when case is ignored
     * leave it alone, but an exact-case row can still replace it.
     */
    private static void updateReceiverContact(long contactId, String email, ArrayList<ReceiverList> recipientList, String name, long photoid) {
        if (recipientList == null || recipientList.size() == 0) {
            return;
        }
        int size = recipientList.size();
        for(int i = 0; i < size; i++) {
            if(recipientList.get(i).e != null && recipientList.get(i).e.equals(email)) {
                recipientList.get(i).b = contactId;
                recipientList.get(i).f = name;
                recipientList.get(i).m = photoid;
            } else if (recipientList.get(i).e != null && email!= null && recipientList.get(i).e.toLowerCase().equals(email.toLowerCase()) && recipientList.get(i).b < 0) {               
                recipientList.get(i).b = contactId;
                recipientList.get(i).f = name;
                recipientList.get(i).m = photoid;
            }
        }
    }

    /**
     * Runs two passes over the profile rows returned by ReadScreenUtil.queryProfileData: the first
     * only decides which name to use, and the second matches rows to recipients. With an empty
     * cursor nothing is updated, but the cursor is still closed.
     */
    public static void matchContactsByName(Context context, ArrayList<ReceiverList> recipientList) {
        if (null == recipientList || recipientList.size() <= 0) {
            return;
        }

        Cursor listCursor = ReadScreenUtil.queryProfileData(context, 
                DEFAULT_PROJECTION, null, null, null);

        if(listCursor != null && listCursor.getCount() >= 1) {
            listCursor.moveToFirst();
            String email;
            String name = null;
            long photoid = -1;
            String contactId;
            String idColumnName = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
            String emailColumnName = ContactsContract.CommonDataKinds.Email.DATA;
            String emailColumnNameLocal = ContactsContract.CommonDataKinds.Email.DATA;
            String nameColumnName = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME;
            //Use the "me" label unless a row carries a structured name
            boolean isNeedChangeName = true;
            // Every row must be read before any recipient is updated, because one structured-name
            // row anywhere in the cursor switches all updates to each row's display name.
            do {
                String userMimeFrom = listCursor.getString(listCursor.getColumnIndexOrThrow(
                        ContactsContract.Data.MIMETYPE));
                String userEmail = listCursor.getString(listCursor.getColumnIndexOrThrow(
                        emailColumnNameLocal));
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(userMimeFrom) && userEmail != null) {
                    isNeedChangeName = false;
                }
            } while (listCursor.moveToNext());
           
            // Rewinds, because the first pass left the cursor past its last row.
            listCursor.moveToFirst();
            do {               
                email = listCursor.getString(listCursor.getColumnIndexOrThrow(emailColumnName));
                contactId = listCursor.getString(listCursor.getColumnIndexOrThrow(idColumnName));
                name = listCursor.getString(listCursor.getColumnIndexOrThrow(nameColumnName));
                photoid = listCursor.getLong(listCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.PHOTO_ID));

                for (int i = 0, size = recipientList.size(); i < size; i++) {
                    String itemEmail = recipientList.get(i).e;
                    if (itemEmail != null && itemEmail.equalsIgnoreCase(email)) {
                        // Long.parseLong throws NumberFormatException for a null or non-numeric
                        // id, so that row is logged and skipped rather than ending the scan.
                        try {
                            if (isNeedChangeName == true) {                                
                                long lMineContactId = Long.parseLong(contactId);
                                updateReceiverContact(lMineContactId, email, recipientList, context.getString(R.string.common_nn_me),photoid);
                            } else {
                                updateReceiverContact(Long.parseLong(contactId), email, recipientList, name,photoid);
                            }
                        } catch (NumberFormatException ex) {
                            Logger.debug("RecipientCommonUtil", "NumberFormatException occurs in getContactId()");
                            ex.printStackTrace();
                        }
                    }
                }
            } while (listCursor.moveToNext());
        }
        if (listCursor != null){
            listCursor.close();
        }
    }

    /**
     * Splits the list into consecutive batches of at most 200 and runs matchContactsByEmail on
     * each, so no query's IN list holds more than 200 addresses. Example: 450 recipients give
     * batches of 200, 200 and 50, while exactly 200 take the single-call path. The batches hold
     * the caller's own ReceiverList objects, so updates reach the original list.
     */
    public static void matchContactsBatched(Context context, ArrayList<ReceiverList> recipientList) {
        if (null == recipientList || recipientList.size() <= 0) {
            return;
        }
        
        if (recipientList.size() <= 200) {
            matchContactsByEmail(context, recipientList);
            return;
        }
        
        int itemsHandled = 0;
        int batchStart = 0;
        for (int size = recipientList.size(); itemsHandled < size;) {
            int itemsInBatch = 0;
            ArrayList<ReceiverList> subRecipientList = new ArrayList<ReceiverList>();
            // itemsHandled minus batchStart counts the entries in the current batch; batchStart
            // moves forward by the batch size after each query.
            while(itemsHandled - batchStart < 200 && itemsHandled < recipientList.size()) {
                subRecipientList.add(recipientList.get(itemsHandled));
                itemsHandled++;
                itemsInBatch++;
        	}
            matchContactsByEmail(context, subRecipientList);
            batchStart += itemsInBatch;
        }
    }

    /**
     * Queries contact email rows whose lowercased address is one of the recipient addresses, then
     * passes each returned row to updateReceiverContact. Entries with a null address are left out
     * of the query and are not updated.
     */
    public static void matchContactsByEmail(Context context, ArrayList<ReceiverList> recipientList) {
        if (null == recipientList || recipientList.size() <= 0) {
            return;
        }

        StringBuffer where = new StringBuffer();
        where.append("lower(" + ContactsContract.CommonDataKinds.Email.DATA + ") IN (");      
        boolean first = true;
        for (int i = 0, size = recipientList.size(); i < size; i++) {
            String itemEmail = recipientList.get(i).e;
            if (itemEmail == null) continue;
            if (!first) {
                where.append(",");
            }
            where.append(DatabaseUtils.sqlEscapeString(itemEmail.toLowerCase()));
            first = false;
        }
        where.append(")");
        
        String selection=where.toString();

        Cursor listCursor = ReadScreenUtil.queryContactData(context, 
                DEFAULT_PROJECTION, selection, null, null);

        if(listCursor != null && listCursor.getCount() >= 1) {
            String name = null;
            long photoid = -1;
            String contactId;
            String idColumnName = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
            String nameColumnName = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME;
            String emailColumnName = ContactsContract.CommonDataKinds.Email.DATA;

            String email;
            // The cursor starts before its first row, so moveToNext alone visits every row; an id
            // that fails to parse skips only that row.
            while (listCursor.moveToNext()) {
                email = listCursor.getString(listCursor.getColumnIndexOrThrow(emailColumnName));
                contactId = listCursor.getString(listCursor.getColumnIndexOrThrow(idColumnName));
                name = listCursor.getString(listCursor.getColumnIndexOrThrow(nameColumnName));
                photoid = listCursor.getLong(listCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
                try {
                    updateReceiverContact(Long.parseLong(contactId), email, recipientList, name,photoid);
                } catch (NumberFormatException ex) {
                    Logger.debug("RecipientCommonUtil", "NumberFormatException occurs in getContactId()");
                    ex.printStackTrace();
                }
            }
        }
        // The cursor is closed whenever one was returned, even when it has no rows.
        if (listCursor != null){
            listCursor.close();
        }
    }
}
