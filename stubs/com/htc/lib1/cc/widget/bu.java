// Stand-in for the device maker's list separator rule under its shrunk name (com.htc.lib1.cc.widget.bu): the separator
// style of a position (0 none, 1 a line under the item).
package com.htc.lib1.cc.widget;

public interface bu {
    int a(int position);
}
