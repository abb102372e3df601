/*
 * Resolves an image content URI to a file URI by reading the _data column of the first query row,
 * then posts that string to the attachment adapter's body update. Nothing changes when the query
 * returns no cursor.
 */
package com.htc.android.mail;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;

class ReplaceImageTask implements Runnable {
    final ComposeActivity activity;
    final Uri imageUri;

    ReplaceImageTask(ComposeActivity composeactivity, Uri uri) {
        activity = composeactivity;
        imageUri = uri;
    }

    public void run() {
        String filePath = null;
        Cursor cursor = activity.getContentResolver().query(imageUri, null, null, null, null);
        String result = null;
        Uri imageFileUri = null;
        if (cursor != null) {
            // Only the first row is used; a missing or null _data column leaves the attachment
            // unchanged.
            if (cursor.moveToFirst()) {
                int i = cursor.getColumnIndex("_data");
                if (i != -1 && !cursor.isNull(i)) {
                    filePath = cursor.getString(i);
                    File file = new File(filePath);
                    imageFileUri = Uri.fromFile(file);
                    result = imageFileUri.toString();
                    activity.attachmentAdapter.postUpdateBody(result);
                }
            }
        }
        // Closed through the activity's closeCursor helper whether or not a row was read.
        if (cursor != null) {
            activity.closeCursor(cursor);
        }
        if (DebugFlags.extraDebugLog) {
            Logger.debug("ComposeActivity", (new StringBuilder()).append("finish ReplaceImageThread>").append(imageFileUri).toString());
        }
    }
}
