/*
 * Shows a message's full content on click. For POP and IMAP accounts it first requests storage
 * read permission from the activity, passing a pending action with code 13, and returns if that
 * request reports no permission; other accounts show the content at once.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.ReadThreadActivity;

class ShowAllMailClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    ShowAllMailClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        if(DebugFlags.debugLog) {
            Logger.debug("ReadScreenExpandItem", "mShowAllMailOnClickLisener onClick");
        }
        Activity ac = owner.mActivityRef.get();
        // The activity is held weakly; if it is gone, finishing or destroyed, the click only logs.
        if(ac != null && !ac.isFinishing() && !ac.isDestroyed()){
            ReadScreenExpandItem.ActionPendingPermissionRunnable pendingPermissionRunnable = null;
            if (owner.mAccount.isPopAccount() || owner.mAccount.isImapAccount()) {
                pendingPermissionRunnable = new ReadScreenExpandItem.ActionPendingPermissionRunnable(owner.mActivityRef, 13, owner.mReadCallback, owner.mItemData);
                // The cast requires the hosting activity to be a ReadThreadActivity.
                if(!((ReadThreadActivity) ac).requestPermission(owner.mActivityRef, "android.permission.READ_EXTERNAL_STORAGE", 3, pendingPermissionRunnable)) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ReadScreenExpandItem", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
                    }
                    return ;
                }
            }
            owner.showAllMailContent();
        }else{
            if (DebugFlags.debugLog) {
                Logger.debug("ReadScreenExpandItem", "target is null");
            }
        }
    }
}
