/*
 * Loads the rest of a message's remote content when clicked. For POP and IMAP accounts it first
 * asks the activity for storage read permission, handing over a pending action with code 14, and
 * stops if that request reports no permission; other account types load straight away.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.ReadThreadActivity;

class GetRemainingClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    GetRemainingClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug("ReadScreenExpandItem", "mGetRemainingOnClick onClick");
        }
        Activity ac = owner.mActivityRef.get();
        // A collected, finishing or destroyed activity leaves nothing to act on, so only a debug
        // log is written.
        if(ac != null && !ac.isFinishing() && !ac.isDestroyed()){
            ReadScreenExpandItem.ActionPendingPermissionRunnable pendingPermissionRunnable = null;
            if (owner.mAccount.isPopAccount() || owner.mAccount.isImapAccount()) {
                pendingPermissionRunnable = new ReadScreenExpandItem.ActionPendingPermissionRunnable(owner.mActivityRef, 14, owner.mReadCallback, owner.mItemData);
                // The activity is cast to ReadThreadActivity, so any other activity type throws
                // here.
                if(!((ReadThreadActivity) ac).requestPermission(owner.mActivityRef, "android.permission.READ_EXTERNAL_STORAGE", 3, pendingPermissionRunnable)) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ReadScreenExpandItem", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
                    }
                    return;
                }
            }
            owner.loadRemoteContent(true);
        }else{
            if (DebugFlags.debugLog) {
                Logger.debug("ReadScreenExpandItem", "target is null");
            }
        }
    }
}
