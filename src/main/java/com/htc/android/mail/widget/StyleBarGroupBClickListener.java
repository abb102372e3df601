package com.htc.android.mail.widget;

import android.view.View;

/**
 * Passes group B clicks to the style bar listener.
 */
class StyleBarGroupBClickListener implements View.OnClickListener{
    final ComposeStyleBar owner;
    StyleBarGroupBClickListener(ComposeStyleBar owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        owner.listener.onGroupBClick();
    }
}
