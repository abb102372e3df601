// Stand-in for the device maker's compose pop-up under its shrunk name (com.htc.lib1.cc.widget.cf): an android PopupWindow.
package com.htc.lib1.cc.widget;

import android.widget.PopupWindow;

public class cf extends PopupWindow {
}
