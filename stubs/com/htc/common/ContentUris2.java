// Stand-in for the device maker's tasks provider contract (com.htc.common.ContentUris2): the URIs of the maker's tasks
// provider (authority com.htc.task), per source package and per account.
package com.htc.common;

import android.net.Uri;

public final class ContentUris2 {

    private static final Uri AUTHORITY_URI = Uri.parse("content://com.htc.task");

    private ContentUris2() {
    }

    private static Uri source(String packageName) {
        return AUTHORITY_URI.buildUpon().appendPath(packageName).build();
    }

    private static Uri account(String accountType, String accountName) {
        return source(accountType).buildUpon().appendPath(accountName).build();
    }

    /** The sync state of a source package. */
    public static Uri getSyncInfoUri(String packageName) {
        return Uri.withAppendedPath(source(packageName), "syncinfo");
    }

    /** The custom lists of a source package. */
    public static Uri getCustomListsUri(String packageName) {
        return Uri.withAppendedPath(source(packageName), "customlists");
    }

    /** The sync state of one account. */
    public static Uri getAccountSyncInfoUri(String accountType, String accountName) {
        return Uri.withAppendedPath(account(accountType, accountName), "syncinfo");
    }

    /** The tasks of one account. */
    public static Uri getTasksUri(String accountType, String accountName) {
        return Uri.withAppendedPath(account(accountType, accountName), "tasks");
    }

    /** The task lists of one account. */
    public static Uri getTaskListsUri(String accountType, String accountName) {
        return Uri.withAppendedPath(account(accountType, accountName), "tasklists");
    }
}
