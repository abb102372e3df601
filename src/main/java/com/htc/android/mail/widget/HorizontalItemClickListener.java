/*
 * Holds one child's position and item id, and on click forwards them to the parent layout's
 * item-click listener, passing null as the AdapterView.
 */
package com.htc.android.mail.widget;

import android.view.View;

class HorizontalItemClickListener implements View.OnClickListener {
    final int position;
    final long itemId;
    final HorizontalAdapterLayout parent;

    HorizontalItemClickListener(HorizontalAdapterLayout pre, int pos, long id) {
        parent = pre;
        position = pos;
        itemId = id;
    }

    /**
     * Does nothing when no item-click listener has been set at the moment of the click.
     */
    public void onClick(View v) {
        if (parent.itemClickListener != null) {
            parent.itemClickListener.onItemClick(null, v, position, itemId);
        }
    }
}
