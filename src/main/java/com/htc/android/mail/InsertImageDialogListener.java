/*
 * Maps the chosen item of the insert-image dialog to a launch of the camera, the image album
 * picker or the drawing tool, each with its own request code.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class InsertImageDialogListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    InsertImageDialogListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "insertImage listener: " + which);
        switch (which) {
        case 0:
            activity.launchCamera(28);
            break;
        case 1:
            // Only image MIME types are offered to the picker, and any index other than 0, 1 or 2
            // is ignored.
            activity.launchAlbumPicker(false, "image/*", 29);
            break;
        case 2:
            activity.launchDrawing(null, 30);
            break;
        default:
            break;
        }
    }

}
