/*
 * Creates the object held in popup for the given activity during construction and anchors it to
 * this view. Adapter, item-click listener, show and dismiss calls are passed straight through to
 * it.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class ListPopupWrapper extends com.htc.lib1.cc.widget.k {
    private com.htc.lib1.cc.widget.cc popup;

    public ListPopupWrapper(Activity context) {
        super(context);
        initPopup(context);
    }

    public ListPopupWrapper(Activity context , int style) {
        super(context, style);
        initPopup(context);
    }

    /**
     * Both constructors call this right after super, so popup is set before any forwarding method
     * can run.
     */
    private void initPopup(Activity activity) {
        popup = new com.htc.lib1.cc.widget.cc(activity);
        popup.setAnchorView(this);
    }

    public void setAdapter(ListAdapter adapter) {
        popup.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        popup.setOnItemClickListener(listener);
    }

    public void show() {
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
