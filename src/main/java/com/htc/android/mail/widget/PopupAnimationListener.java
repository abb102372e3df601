/*
 * Press listener that turns a press followed by a release into one popup click on the style bar; a
 * release with no earlier press does nothing.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.lib1.popup.widget.PressStateHelper;

class PopupAnimationListener implements PressStateHelper.OnPressListener{
    final ComposeStyleBar bar;
    boolean touched;
    PopupAnimationListener(ComposeStyleBar bar){
        this.bar = bar;
        touched = false;
    }
    @Override
    public void onPress(View parent) {
        touched = true;
    }
    @Override
    public void onRelease(View parent) {
        if (touched) {
            bar.performPopupClick(parent);
            touched = false;
        }
    }
    @Override
    public void onCancel(View parent) { }
}
