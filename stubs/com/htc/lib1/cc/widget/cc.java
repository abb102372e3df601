// Stand-in for the device maker's list pop-up under its shrunk name (com.htc.lib1.cc.widget.cc): an android
// ListPopupWindow.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.ListPopupWindow;

public class cc extends ListPopupWindow {

    public cc(Context context) {
        super(context);
    }

    /** The view the pop-up is anchored to. */
    public android.view.View m() {
        return getAnchorView();
    }

    public void a(android.view.View anchor) {
        setAnchorView(anchor);
    }

    /** Whether the pop-up shows. */
    public boolean z() {
        return isShowing();
    }

    public void j() {
        show();
    }

    public void l() {
        dismiss();
    }
}
