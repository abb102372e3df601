/*
 * Runnable that switches the compose fields between locked and editable. A true argument makes the
 * To, Cc, Bcc and subject fields and the body container unfocusable, and turns body spell check
 * off. A false argument makes them focusable in touch mode and puts the body editor in compose
 * mode.
 */
package com.htc.android.mail;

class SetFocusableRunnable implements Runnable {
    final ComposeActivity activity;
    final boolean focusable;

    SetFocusableRunnable(final ComposeActivity activity, boolean focusable)
    {
        this.activity=activity;
        this.focusable=focusable;
    }

    @Override
    public void run()
    {
        // True disables focus and false enables it. Cc, Bcc and the body container may be null and
        // are then skipped, while To, subject and the body editor are used without a check.
        if(focusable)
        {
            activity.toField.setFocusable(false);
            if(activity.ccField != null)
                activity.ccField.setFocusable(false);
            if(activity.bccField != null)
                activity.bccField.setFocusable(false);
            activity.bodyEditor.setSpellCheck(false);

            activity.subjectText.setFocusable(false);

            if (activity.bodyContainer != null) {
                activity.bodyContainer.setFocusable(false);
            }
        }
        else
        {
            activity.toField.setFocusableInTouchMode(true);
            if(activity.ccField != null)
                activity.ccField.setFocusableInTouchMode(true);
            if(activity.bccField != null)
                activity.bccField.setFocusableInTouchMode(true);
            activity.bodyEditor.setComposeMode(true);

            activity.subjectText.setFocusableInTouchMode(true);

            if (activity.bodyContainer != null) {
                activity.bodyContainer.setFocusableInTouchMode(true);

            }
        }
    }
};
