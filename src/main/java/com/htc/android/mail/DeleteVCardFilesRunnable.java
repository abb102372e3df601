/*
 * Runnable that deletes every file whose path is listed in the activity's attachmentNames and logs
 * how many deletions succeeded.
 */
package com.htc.android.mail;

import java.io.File;

class DeleteVCardFilesRunnable implements Runnable {
    final ComposeActivity activity;

    DeleteVCardFilesRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int count = 0;
        for (String name : activity.attachmentNames) {
            // Files that are missing or cannot be deleted are skipped without error; only
            // successful deletions are counted.
            if (new File(name).delete()) {
                count++;
            }
        }

        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "finish DeleteVCardFileThread> deleted count: " + count);

    }

}
