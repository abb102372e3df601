package com.htc.android.mail.eassvc.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Contacts of an Exchange account in the phone's contact store.
 */
public class ContactsHelper {
    /**
     * Deletes every raw contact of the account (as its sync adapter, so they leave the store at
     * once when asSyncAdapter is set). Returns the number deleted.
     */
    public static int removeAllSyncPeople(Context context, ContentResolver resolver, String accountType, String accountName, boolean asSyncAdapter) {
        // Without the sync-adapter flag, the contact store only flags raw contacts as deleted so a
        // sync can send the deletion. With the flag, they are removed at once.
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        if (asSyncAdapter) {
            uri = uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .build();
        }
        try {
            // Any provider failure gives 0, the same as an account with no contacts.
            return resolver.delete(uri, ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] {accountName, accountType});
        } catch (Exception e) {
            // no contacts provider on this device
            return 0;
        }
    }
}
