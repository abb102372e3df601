/*
 * Each click toggles the quoted area's expanded state, except while its slide layout is animating;
 * with no slide layout the toggle always happens.
 */
package com.htc.android.mail.widget;

import android.view.View;

class QuotedAreaClickListener implements View.OnClickListener{
    final ComposeQuotedArea owner;
    QuotedAreaClickListener(ComposeQuotedArea owner){
        this.owner = owner;
    }
    public void onClick(View v) {
        if (owner.slideLayout == null || !owner.slideLayout.isAnimating()) {
            owner.expanded = !owner.expanded;
            owner.setExpanded(owner.expanded);
        }
    }
}
