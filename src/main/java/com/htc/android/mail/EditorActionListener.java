/*
 * Editor-action handler shared by the recipient fields. It maps the view to a field code (To 0, Cc
 * 1, Bcc 2) and lets the activity commit the typed address text, returning whether that consumed
 * the action. Any other view returns false.
 */
package com.htc.android.mail;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
    final ComposeActivity activity;

    EditorActionListener(final ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
        boolean consumed=false;

        if (view == activity.toField){
            consumed=activity.commitAddressText(view, 0);
        }else if (view == activity.ccField){
           consumed=activity.commitAddressText(view, 1);
        } else if (view == activity.bccField){
           consumed=activity.commitAddressText(view, 2);
        }
        return consumed;
    }
};
