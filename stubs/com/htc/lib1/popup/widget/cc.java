// Stand-in for the device maker's list pop-up under its shrunk name (com.htc.lib1.popup.widget.cc): an android
// ListPopupWindow.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.widget.ListPopupWindow;

public class cc extends ListPopupWindow {

    public cc(Context context) {
        super(context);
    }
}
