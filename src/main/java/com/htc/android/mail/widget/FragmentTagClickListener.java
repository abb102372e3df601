package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.util.ReadScreenUtil;

/**
 * Click handler that opens the detail screen on the tag fragment.
 */
class FragmentTagClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    FragmentTagClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        // The click is ignored when the item has no tags.
        if(owner.itemData.hasTags(owner.appContext)) {
            ReadScreenUtil.openDetailScreen(owner.appContext, owner.activityRef, owner.itemData, owner.account, "fragment_tag");
        }
    }
}
