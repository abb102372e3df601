/*
 * Opens the detail screen on its tag fragment, but only when the item reports having tags;
 * otherwise the click is ignored.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.util.ReadScreenUtil;

class FragmentTagClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    FragmentTagClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        if(owner.mItemData.hasTags(owner.mAppContext)) {
            ReadScreenUtil.openDetailScreen(owner.mAppContext, owner.mActivityRef, owner.mItemData, owner.mAccount, "fragment_tag");
        }
    }
}
