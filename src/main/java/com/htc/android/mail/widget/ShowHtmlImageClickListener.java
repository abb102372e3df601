/*
 * Handles the show-images button. If the item already has inline images they are loaded and the
 * image display rebound; otherwise, for every account type, storage read permission is requested
 * with pending action code 12, and full content is shown only when the request reports permission.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.ReadThreadActivity;

class ShowHtmlImageClickListener implements View.OnClickListener {
    final ReadScreenExpandItem owner;

    ShowHtmlImageClickListener(ReadScreenExpandItem owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug("ReadScreenExpandItem", "mShowHtmlImageBtnOnClickListener onClick");
        }

        if (owner.mItemData.hasInlineImages()) {
            owner.mItemData.loadInlineImages(owner.mAppContext, null);
            // The display is rebound only after the images have been loaded.
            owner.rebindDisplayImage();
        } else {
            Activity ac = owner.mActivityRef.get();
            if(ac != null && !ac.isFinishing() && !ac.isDestroyed()){
                ReadScreenExpandItem.ActionPendingPermissionRunnable pendingPermissionRunnable = null;
                pendingPermissionRunnable = new ReadScreenExpandItem.ActionPendingPermissionRunnable(owner.mActivityRef, 12, owner.mReadCallback, owner.mItemData);
                // Unlike the POP and IMAP check in the sibling listeners, no account test guards
                // this request.
                if(!((ReadThreadActivity) ac).requestPermission(owner.mActivityRef, "android.permission.READ_EXTERNAL_STORAGE", 3, pendingPermissionRunnable)) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ReadScreenExpandItem", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
                    }
                }else{
                    owner.showFullContent();
                }
            }else{
                if (DebugFlags.debugLog) {
                    Logger.debug("ReadScreenExpandItem", "target is null");
                }
            }
        }
    }
}
