// Stand-in for the device maker's list view type rule under its shrunk name (com.htc.lib1.popup.widget.bu): the view type
// of a position.
package com.htc.lib1.popup.widget;

public interface bu {
    int a(int position);
}
