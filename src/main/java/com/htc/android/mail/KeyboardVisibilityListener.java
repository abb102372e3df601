/*
 * Reacts to the soft keyboard showing or hiding on the compose screen by updating the activity's
 * dirty flag, the action bar and the overlap layout. It also records a height value whenever the
 * keyboard height changes. When the keyboard is shown, isDirtyFlag is set and the attachment
 * adapter posts a body-message insert. When it is hidden, the flag is cleared, pending layout is
 * flushed and the cached pending image is inserted.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ListItemUtil;

class KeyboardVisibilityListener implements ImeUtil.OnKeyboardVisibilityListener {
    final ComposeActivity activity;

    KeyboardVisibilityListener(final ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (MailSettings.verboseCharsetLog)
            Logger.debug("ComposeActivity", "onVisibilityChanged>" + visible);
        activity.resources.getConfiguration();
        if(visible){
            ComposeUtil.logWithTimestamp("keyboardVisible");
        }
        if(visible){
            activity.isDirtyFlag = true;
            if(activity.attachmentAdapter!=null){
                activity.attachmentAdapter.postInsertBodyMessage();
            }
        }else{
            activity.isDirtyFlag = false;

            activity.flushPendingLayout();

            activity.insertPendingImage(ComposeActivity.cachedUrl, ComposeActivity.cachedFilePath, ComposeActivity.mPendingBounds);
        }
        InputMethodManager manager = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs on both show and hide, whenever the input method is in full-screen mode.
        if(manager.isFullscreenMode())
        {
            activity.closeOptionsMenu();
            if(activity.actionBar!=null&&activity.actionBar.titleView!= null) {
                activity.actionBar.titleView.dismiss();
            }
        }
        if(!activity.isCompactFooter && activity.actionBar!=null) {

            // In multi-window mode the action bar stays visible. Otherwise it is shown only while
            // isDirtyFlag, set just above, is false, that is while the keyboard is hidden.
            if(((Activity) activity.appContext).isInMultiWindowMode()) {
                activity.actionBar.setActionBarVisible(true, activity.overlapLayout);
            }else{
                activity.actionBar.setActionBarVisible(!activity.isDirtyFlag, activity.overlapLayout);
            }
            
        }

        if(activity.overlapLayout!=null){
            activity.overlapLayout.refreshLayout();
        }
    }

    @Override
    public void onHeightChanged(int height)
    {
        // Height minus the status bar, and also minus the navigation bar when the footer is
        // compact and there are attachments. For example, 900 - 60 - 120 gives 720.
        activity.attachmentCount3 = height - ListItemUtil.getStatusBarHeight(activity.appContext);
        if(activity.isCompactFooter && activity.hasAttachments)
        {
            activity.attachmentCount3-=ListItemUtil.getNavigationBarHeight(activity.appContext);
        }
    }
}
