/*
 * Opens an attachment on click after requesting storage read permission from the hosting activity,
 * whatever the account type. A pending action with code 11 goes with the request, and the
 * attachment is opened only when the request reports permission.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.ReadThreadActivity;

class StorageAccessClickListener implements View.OnClickListener {
    final ReadScreenExpandItem owner;

    StorageAccessClickListener(ReadScreenExpandItem owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        Activity ac = owner.mActivityRef.get();
        // A missing, finishing or destroyed activity leaves the click with just a debug log.
        if(ac != null && !ac.isFinishing() && !ac.isDestroyed()){
            ReadScreenExpandItem.ActionPendingPermissionRunnable pendingPermissionRunnable = null;
            pendingPermissionRunnable = new ReadScreenExpandItem.ActionPendingPermissionRunnable(owner.mActivityRef, 11, owner.mReadCallback, owner.mItemData);
            // The hosting activity must be a ReadThreadActivity for this cast to succeed.
            if(!((ReadThreadActivity) ac).requestPermission(owner.mActivityRef, "android.permission.READ_EXTERNAL_STORAGE", 3, pendingPermissionRunnable)) {
                if (DebugFlags.debugLog) {
                    Logger.debug("ReadScreenExpandItem", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
                }
            }else{
                owner.openAttachment();
            }
        } else {
            if (DebugFlags.debugLog) {
                Logger.debug("ReadScreenExpandItem", "target is null");
            }
        }
    }
}
