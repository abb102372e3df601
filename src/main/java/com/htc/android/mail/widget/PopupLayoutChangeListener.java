/*
 * When the watched view's layout changes while the style bar's popup is both open and showing,
 * dismisses the popup and calls setPopupWindowStatus(true) on the bar.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class PopupLayoutChangeListener implements View.OnLayoutChangeListener {
    final ComposeStyleBar owner;
    PopupLayoutChangeListener(ComposeStyleBar owner){
        this.owner = owner;
    }
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        // Without a popup there is nothing to dismiss; the warning is logged only when debug
        // logging is on.
        if (owner.popupWindow == null) {
            if (DebugFlags.debugLog) {
                Logger.warn("ComposeStyleBar", "addLayoutChangeListener> mPopup is null.");
            }
            return;
        }

        if (owner.popupWindow.getStatus() == ComposeStyleBarPopupMenu.PopupState.OPEN && owner.popupWindow.isShowing()) {
            owner.popupWindow.dismiss();
            owner.setPopupWindowStatus(true);
        }
    }

}
