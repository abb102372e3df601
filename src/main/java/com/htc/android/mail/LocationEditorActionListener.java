/*
 * Editor-action handler for the location field; its return value decides whether the editor action
 * is consumed.
 */
package com.htc.android.mail;

import android.view.KeyEvent;
import android.widget.TextView;

class LocationEditorActionListener implements TextView.OnEditorActionListener {
    final ComposeActivity activity;

    LocationEditorActionListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isEmpty = true;
        // Returns true, consuming the action, only when the composer is empty and the body editor
        // is not dirty; in that case it also clears the editor and hides the keyboard. Every other
        // case returns false.
        if (activity.isComposerEmpty()) {
            boolean hasPendingText = activity.bodyEditor.isDirty();
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "locationText.onEditorAction>" + hasPendingText);
            if (!hasPendingText) {
                activity.bodyEditor.clear();
                activity.bodyEditor.hideKeyboard();
                isEmpty = true;
            } else {
                isEmpty = false;
            }
        } else {
            isEmpty = false;
        }

        return isEmpty;
    }

}
