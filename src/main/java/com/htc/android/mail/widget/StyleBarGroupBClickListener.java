package com.htc.android.mail.widget;

import android.view.View;

/**
 * Passes clicks of the redraw-image button (group B) to the style bar listener.
 */
class StyleBarGroupBClickListener implements View.OnClickListener{
    final ComposeStyleBar owner;
    StyleBarGroupBClickListener(ComposeStyleBar owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        owner.listener.onRedrawImageClicked();
    }
}
