/*
 * Opens the detail screen on the recipient fragment for this item, passing the app context, weak
 * activity reference, item data and account.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.util.ReadScreenUtil;

class RecipientFragmentClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    RecipientFragmentClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        ReadScreenUtil.openDetailScreen(owner.mAppContext, owner.mActivityRef, owner.mItemData, owner.mAccount, "fragment_recipient");
    }
}
