/*
 * On click, sends the previousMail action together with the item's message id to the item's
 * callback, logging the click first when debug logging is on.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ReadScreenUtil;

class NewerMailClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    NewerMailClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug("ReadScreenExpandItem", "mNewerMailOnClickLisener onClick");
        }
        owner.mItemCallback.onAction(ReadScreenUtil.ReadScreenAction.previousMail, owner.mItemData.messageId);
    }
}
