package com.htc.android.mail.widget;

import android.view.View;

/**
 * Passes clicks of the resize-image button (group A) to the style bar listener.
 */
class StyleBarGroupAClickListener implements View.OnClickListener{
    final ComposeStyleBar owner;
    StyleBarGroupAClickListener(ComposeStyleBar owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        owner.listener.onResizeImageClicked();
    }
}
