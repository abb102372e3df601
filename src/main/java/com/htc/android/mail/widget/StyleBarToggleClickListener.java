/*
 * Toggles the style bar between expanded and collapsed, updating the toggle button before starting
 * the animation; clicks during an animation are ignored.
 */
package com.htc.android.mail.widget;

import android.view.View;

class StyleBarToggleClickListener implements View.OnClickListener{
    final ComposeStyleBar owner;
    StyleBarToggleClickListener(ComposeStyleBar owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        if(!owner.animating) {
            boolean expandState = !owner.expanded;
            owner.setTootgleButton(expandState);
            owner.setAnimation(expandState);
        }
    }
}
