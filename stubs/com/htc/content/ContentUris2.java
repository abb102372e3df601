// Stand-in for the device maker's tasks provider contract (com.htc.content.ContentUris2): the URI of a source package in
// the maker's tasks provider (authority com.htc.task).
package com.htc.content;

import android.net.Uri;

public final class ContentUris2 {

    private ContentUris2() {
    }

    public static Uri getContentUri(String packageName) {
        return Uri.parse("content://com.htc.task").buildUpon().appendPath(packageName).build();
    }
}
