// Stand-in for the device maker's divider rule (com.htc.lib1.popup.widget.DividerController): tells a list the type of
// each position; type 0 is a section row, under which no divider is drawn.
package com.htc.lib1.popup.widget;

public interface DividerController {
    int getItemViewType(int position);
}
