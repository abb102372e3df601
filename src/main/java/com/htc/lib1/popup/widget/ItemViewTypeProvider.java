/*
 * Extends DividerController with a per-position view type lookup.
 */
package com.htc.lib1.popup.widget;

public interface ItemViewTypeProvider extends DividerController {
    int getItemViewType(int i);
}
