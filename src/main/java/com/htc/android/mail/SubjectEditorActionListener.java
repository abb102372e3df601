/*
 * Editor-action handler for the subject line. The action is consumed only when the activity
 * reports the composer empty, the body has no selection and there is no enabled meeting location.
 * In that case focus moves to the body editor and it is made editable. Otherwise it returns false,
 * so the default editor action handling runs.
 */
package com.htc.android.mail;

import android.view.KeyEvent;
import android.widget.TextView;

class SubjectEditorActionListener implements TextView.OnEditorActionListener {
    final ComposeActivity activity;

    SubjectEditorActionListener(final ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
        boolean consumed=false;

        if(activity.isComposerEmpty())
        {
            boolean isBodyFocused = activity.bodyEditor.hasSelection();
            boolean isLocationFocused = (activity.mMeetingLocation != null) && activity.mMeetingLocation.isEnabled();
            if(MailSettings.debugLog)
            {
                Logger.debug("ComposeActivity", "subjectText.onEditorAction>" + isBodyFocused + ", " + isLocationFocused);
            }
            if (!isBodyFocused &&!isLocationFocused)
            {

                activity.bodyEditor.requestFocus();
                activity.bodyEditor.setEditable(true);
                consumed=true;
            }
        }
        return consumed;
    }
};
