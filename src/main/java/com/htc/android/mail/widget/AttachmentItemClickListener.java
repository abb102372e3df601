/*
 * Forwards a click on the attachment frame to its inner list item by calling that item's
 * performClick.
 */
package com.htc.android.mail.widget;

import android.view.View;

class AttachmentItemClickListener implements View.OnClickListener{
    final AttachmentItemView owner;
    AttachmentItemClickListener(AttachmentItemView owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        owner.attachItem.performClick();
    }
}
