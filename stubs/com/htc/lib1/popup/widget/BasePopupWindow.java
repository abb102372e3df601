// Stand-in for the device maker's pop-up window base (com.htc.lib1.popup.widget.BasePopupWindow): an android PopupWindow.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {

    /** Told when the window is dismissed. */
    public interface OnDismissListener extends PopupWindow.OnDismissListener {
    }

    public BasePopupWindow(Context context) {
        super(context);
    }
}
