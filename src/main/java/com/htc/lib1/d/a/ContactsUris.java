/*
 * Builds content URIs for contact groups once, at class initialization, under the contacts
 * provider authority.
 */
package com.htc.lib1.d.a;

import android.net.Uri;
import android.provider.ContactsContract;

public final class ContactsUris {
    public static final class GroupUris {
        /**
         * Must stay declared first, because static initializers run top to bottom and the next two
         * URIs append to it.
         */
        private static final Uri authorityUri = Uri
                .parse("content://com.android.contacts");
        public static final Uri blacklistUri = Uri.withAppendedPath(
                authorityUri, "blacklist");
        public static final Uri groupsNameListUri = Uri.withAppendedPath(
                authorityUri, "groups_name_list");
        public static Uri favoriteContactOrderUri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI, "order_group_favorite_contact");
    }
}
